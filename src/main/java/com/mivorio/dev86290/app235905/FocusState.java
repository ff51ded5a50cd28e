/*
 * Three states: no focus and no ducking, no focus but ducking allowed, and focused.
 */
package com.mivorio.dev86290.app235905;

enum FocusState {
    NoFocusNoDuck,
    NoFocusCanDuck,
    Focused
}
