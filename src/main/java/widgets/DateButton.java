/*
 * A Button that keeps its date and whether it is highlighted, which starts as true for today's
 * date.
 */
package widgets;

import android.app.Activity;
import android.widget.Button;

/**
 * The date label above one day column of the week grid. A click selects its day, a long click
 * opens the day menu.
 */
public class DateButton extends Button {
    public int year;
    public int month;
    public int day;
    public boolean highlighted;

    public DateButton(Activity context, int year, int month, int day, int dayOfWeek, boolean open, boolean isToday) {
        super(context);
        // The width is set to the day column's; the theme's minimum button width must not widen it.
        setMinimumWidth(0);
        // View and TextView each keep their own minimum width, and measuring uses the larger one,
        // so both must be zeroed.
        setMinWidth(0);
        this.year = year;
        this.month = month;
        this.day = day;
        this.highlighted = isToday;
    }
}
