/*
 * Checks TimeFormatter.format on milliseconds: a negative gives 0:00, partial seconds are dropped
 * (65999 gives 1:05), and hours appear from 3600000 on.
 */
package com.rensalia.straykidsmypace;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesThenHours() {
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }
}
