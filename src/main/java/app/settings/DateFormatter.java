/*
 * Turns Calendar values and hour/minute pairs into display text in the default locale, and does
 * the minute arithmetic that appointment start and end times need. Every clock text goes through
 * formatTime, so formatClock and formatFullDate share its zero-padded form. End times from
 * computeEndTime are capped at 24:00, which formatTime prints unchanged.
 */
package app.settings;

import android.content.Context;

import app.report.ReportWriter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date, time and duration texts, and minute arithmetic on hour/minute pairs.
 */
public class DateFormatter {

    /** "N hours" and "M minutes"; the one implementation is ReportWriter's. */
    public static String formatDuration(Context ctx, int minutes) {
        // Delegates so that both classes give the same text for a duration.
        return ReportWriter.formatDuration(ctx, minutes);
    }

    /** Day of month and short month, e.g. "5 Mar". */
    public static String formatDate(Context ctx, Calendar cal) {
        // The Calendar is passed twice because each %t conversion takes its own argument; %te
        // gives the day without padding.
        return String.format(Locale.getDefault(), "%te %tb", cal, cal);
    }

    public static String formatYear(Context ctx, Calendar cal) {
        // %tY prints the year with at least four digits.
        return String.format(Locale.getDefault(), "%tY", cal);
    }

    /** The weekday name, e.g. "Monday". */
    public static String formatWeekday(Context ctx, Calendar cal) {
        return String.format(Locale.getDefault(), "%tA", cal);
    }

    public static String formatLongDate(Context ctx, Calendar cal) {
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(cal.getTime());
    }

    /** The full date with the time, e.g. "Monday, 5 March 2029 10:30". */
    public static String formatFullDate(Context ctx, Calendar cal) {
        // The date part is in the locale's FULL style, but the time comes from formatClock, so it
        // is always 24-hour HH:MM rather than the locale's own clock.
        return DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(cal.getTime()) + " " + formatClock(ctx, cal);
    }

    public static String formatClock(Context ctx, Calendar cal) {
        return formatTime(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /** "HH:MM"; an end of day shows as 24:00. */
    public static String formatTime(Context ctx, int hour, int minute) {
        // No wrapping is done, so hour 24 prints as 24:00.
        return String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
    }

    /** Minutes from the start h1:m1 to the end h2:m2. */
    public static int minutesBetween(int h1, int m1, int h2, int m2) {
        // Example: 9:15 to 10:00 gives 600 - 555 = 45. An end before the start gives a negative
        // result.
        return (h2 * 60 + m2) - (h1 * 60 + m1);
    }

    /** The end {hour, minute} of a start plus minutes; an end past midnight is 24:00. */
    public static int[] computeEndTime(int hour, int minute, int minutes) {
        // Example: 10:30 plus 45 gives 675, so {11, 15}. 23:00 plus 90 gives 1470, which is at or
        // past 1440, so the result is {24, 0}.
        int end = hour * 60 + minute + minutes;
        return end >= 24 * 60 ? new int[] {24, 0} : new int[] {end / 60, end % 60};
    }
}
