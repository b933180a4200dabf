/*
 * Holds a start and a stop instant as two public long fields.
 */
package com.belromex.nativeService;

class TimeRange{
    public long startsAt;
    public long stopsAt;
}
