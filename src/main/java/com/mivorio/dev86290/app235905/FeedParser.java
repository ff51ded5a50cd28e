/*
 * Pulls an RSS document event by event and adds one FeedEntry per item to the returned feed's
 * entries. The item being read and its two fallback image URLs are loop state: they are set at the
 * item's start tag, filled by its child elements and resolved at its end tag, where the uri is
 * chosen.
 */
package com.mivorio.dev86290.app235905;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an RSS 2.0 feed. The FeedEntry it returns holds one FeedEntry per item in its entries;
 * an item's uri is its photo: media:content, else an image enclosure, else media:thumbnail, and
 * stays empty when the item has none.
 */
final class FeedParser {

    private static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";

    FeedEntry parse(InputStream in) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        // Needed for getNamespace to report the media namespace; without it no media element would
        // match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(in, null);
        // Anything but an RSS document, such as an HTML page, fails here.
        parser.nextTag();
        // A null namespace lets the root match in any namespace.
        parser.require(XmlPullParser.START_TAG, null, "rss");

        final FeedEntry feed = new FeedEntry(this);
        FeedEntry item = null;
        String enclosure = "";
        String thumbnail = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // The name is null for text events, so each branch tests the event type before calling
            // equals on it.
            final String name = parser.getName();
            final boolean media = MEDIA_NAMESPACE.equals(parser.getNamespace());
            if (event == XmlPullParser.START_TAG && name.equals("item") && !media) {
                item = new FeedEntry(this);
                enclosure = "";
                thumbnail = "";
                feed.entries.add(item);
            }
            // Channel elements outside the items are not read.
            else if (event == XmlPullParser.START_TAG && item != null) {
                if (name.equals("title") && !media) {
                    // Character and entity references come back already decoded.
                    item.title = parser.nextText().trim();
                }
                else if (name.equals("content") && media && item.uri.length() == 0) {
                    // Only the first media:content counts, since later ones see a non-empty uri.
                    item.uri = attribute(parser, "url");
                }
                else if (name.equals("enclosure") && !media && enclosure.length() == 0
                        && attribute(parser, "type").startsWith("image/")) {
                    // Later image enclosures are skipped once one is stored.
                    enclosure = attribute(parser, "url");
                }
                else if (name.equals("thumbnail") && media) {
                    // Each thumbnail overwrites the last, so the item's final one is kept.
                    thumbnail = attribute(parser, "url");
                }
            }
            else if (event == XmlPullParser.END_TAG && name.equals("item") && !media && item != null) {
                if (item.uri.length() == 0) {
                    // With no media:content, an image enclosure and a thumbnail give the
                    // enclosure. A thumbnail alone gives the thumbnail, and neither leaves the
                    // empty string.
                    item.uri = (enclosure.length() > 0) ? enclosure : thumbnail;
                }
                item = null;
            }
        }
        return feed;
    }

    private static String attribute(XmlPullParser parser, String name) {
        final String value = parser.getAttributeValue(null, name);
        // A missing attribute becomes empty, so callers test length or startsWith without null
        // checks.
        return (value == null) ? "" : value.trim();
    }
}
