/*
 * Holds plain public counters and a list of taken sub-column indexes for one slot; it has no
 * behaviour of its own.
 */
package gmin.app.reservations.hr.free;

import java.util.ArrayList;

/**
 * Per-slot bookkeeping of CalendarViews.buildWeekEvents: how many appointments and sub-columns a
 * slot holds, and which sub-columns are taken.
 */
public class CalendarViewsColumn {
    public int apptCount;
    public int columnCount;
    public int offset;
    public ArrayList<Integer> usedColumns;
}
