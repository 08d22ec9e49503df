/*
 * Formats the current instant with the system default zone's offset in ISO_OFFSET_DATE_TIME style.
 */
package com.ly.spat.dsf.utils;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtils {

    /**
     * 当前时间，带时区，例如 2020-01-01T12:00:00.000+08:00
     */
    public static String getZoneTime() {
        return ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
