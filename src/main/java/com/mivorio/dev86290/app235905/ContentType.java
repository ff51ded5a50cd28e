/*
 * Names the one way a feed entry's content is shown.
 */
package com.mivorio.dev86290.app235905;

/**
 * What viewing a feed entry does: SHOW_RSS_CONTENT opens the entry in the feed's detail screen.
 */
enum ContentType {
    SHOW_RSS_CONTENT
}
