/*
 * Converts an info type to its stored integer and back: null and NONE both store 0, and 0 reads
 * back as NONE.
 */
package com.crystalmissions.skradio.enums;

/** The kind of info a station carries; stored as its ordinal, with no type stored as 0. */
public enum InfoTypeEnum {
    NONE;

    public static int toInt(InfoTypeEnum type) {
        return type == null ? 0 : type.ordinal();
    }

    public static InfoTypeEnum fromInt(int value) {
        return values()[value];
    }
}
