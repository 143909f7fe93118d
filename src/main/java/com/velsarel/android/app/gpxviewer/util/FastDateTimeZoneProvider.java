/*
 * Supplies Joda-Time zones from the platform's java.util.TimeZone data. The ID set is built once
 * and the same shared set is returned on every call. getZone returns a fixed-offset zone for the
 * current moment rather than a zone with transition rules. TimeZone.getTimeZone maps unknown IDs
 * to GMT, giving offset zero.
 */
package com.velsarel.android.app.gpxviewer.util;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

import org.joda.time.tz.Provider;

public class FastDateTimeZoneProvider implements Provider {
    public FastDateTimeZoneProvider() {
        super();
    }

    public static final Set<String> AVAILABLE_IDS;

    static {
        Set<String> set = new HashSet<String>();
        set.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
        AVAILABLE_IDS = set;
    }

    @Override
    public Set<String> getAvailableIDs() {
        return AVAILABLE_IDS;
    }

    @Override
    public DateTimeZone getZone(String id) {
        if (id == null) {
            return DateTimeZone.UTC;
        }
        TimeZone t = TimeZone.getTimeZone(id);
        if (t == null) {
            return DateTimeZone.UTC;
        }
        // For example, a raw offset of 3600000 ms that is in DST now, with 3600000 ms of savings,
        // yields forOffsetMillis(7200000).
        int offset = t.getRawOffset();
        // Fixed offset for the current moment, including DST if active now
        boolean inDaylightSavings = t.inDaylightTime(new Date());
        if (inDaylightSavings) {
            offset += t.getDSTSavings();
        }
        return DateTimeZone.forOffsetMillis(offset);
    }
}
