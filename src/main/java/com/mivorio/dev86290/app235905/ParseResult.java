/*
 * Holder for a parse outcome: playlist info, item list and a loaded flag.
 */
package com.mivorio.dev86290.app235905;

import java.util.List;

public final class ParseResult
{
    public PlaylistInfo info;
    public List items;
    public boolean loaded;
}
