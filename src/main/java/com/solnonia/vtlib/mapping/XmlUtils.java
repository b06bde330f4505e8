/*
 * Writes one element containing only text to an XmlSerializer, as a start tag, text and end tag in
 * the given namespace; the boolean variant writes "true" or "false".
 */
package com.solnonia.vtlib.mapping;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public final class XmlUtils {
    public static void writeTextTag(XmlSerializer out, String tag, String text, String namespace) throws IOException {
        out.startTag(namespace, tag);
        out.text(text);
        out.endTag(namespace, tag);
    }

    public static void writeBooleanTag(XmlSerializer out, String tag, boolean bool, String namespace)
            throws IOException {
        String textValue = String.valueOf(bool);
        writeTextTag(out, tag, textValue, namespace);
    }
}
