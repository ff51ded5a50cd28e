// Stands in for the ad network SDK's AdSlot, which can't be had here: AdManager only holds one, so it is empty and
// shows or requests nothing.
package com.mivorio.dev86290.app235905;

final class AdSlot {
}
