package com.brivofen.android.ottplayer.utils

import android.content.res.XmlResourceParser
import org.xmlpull.v1.XmlPullParser

/**
 * Reads the src of every <certificates> entry: "system", or a raw resource id as decimal text
 * (compiled XML gives "@<id>", the "@" is dropped).
 */
class NetworkSecurityConfigXmlParser {

    fun parse(parser: XmlResourceParser): Iterable<String> {
        val sources = ArrayList<String>()
        // next() runs before the first check, so START_DOCUMENT is skipped. A certificates tag
        // without src adds nothing.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "certificates") {
                parser.getAttributeValue(null, "src")?.let { sources.add(it.removePrefix("@")) }
            }
        }
        // Sources come back in document order, duplicates included. The list is empty when no
        // certificates entry has a src.
        return sources
    }
}
