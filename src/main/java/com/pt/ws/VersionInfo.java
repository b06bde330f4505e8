/*
 * Pairs a version level with its text; toString gives "text,level", such as "1.4,3".
 */
package com.pt.ws;

public class VersionInfo {

    public Integer level;
    public String text;

    public VersionInfo(Integer level_, String text_) {
        level = level_;
        text = text_;
    }

    @Override
    public String toString() {
        return text + "," + level;
    }
}
