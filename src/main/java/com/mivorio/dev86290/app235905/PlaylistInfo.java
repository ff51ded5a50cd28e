package com.mivorio.dev86290.app235905;

/**
 * Details of a parsed playlist, as held in ParseResult.info; no parser fills in any yet.
 */
public final class PlaylistInfo {
}
