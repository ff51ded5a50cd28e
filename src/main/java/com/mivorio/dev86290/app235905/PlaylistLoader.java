/*
 * Contract for loaders that parse a byte stream plus source details into a ParseResult, and that
 * expose the items, refresh and readiness.
 */
package com.mivorio.dev86290.app235905;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface PlaylistLoader
{
    public abstract ParseResult load(ByteArrayInputStream inputStream, String string1, String string2, String string3, PlaylistSource ps, String string4);
    public abstract List getItems();
    public abstract void refresh();
    public abstract boolean isReady();
}
