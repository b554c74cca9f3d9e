/*
 * A horizontal row carrying its date and a touch y-coordinate. The highlight is kept only in the
 * view's selected flag, so isHighlighted and anything that reads isSelected always agree, and the
 * background colour only shows it.
 */
package gmin.app.reservations.hr.free.shape;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;

/**
 * One day column of the week grid, holding the day's sub-columns side by side. The highlighted
 * column is the selected one (View.isSelected), which CalendarViews.getSelectedDate reads.
 */
public class DayLinearLayout extends LinearLayout {
    public int year;
    public int month;
    public int day;
    public float touchY;

    public DayLinearLayout(Activity context, int year, int month, int day, boolean open) {
        super(context);
        setOrientation(HORIZONTAL);
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void highlight() {
        setSelected(true);
        // A mostly transparent ARGB colour, so the day's sub-columns stay visible under the tint.
        setBackgroundColor(0x3300A0FF);
    }

    public void unhighlight() {
        setSelected(false);
        // Transparent lets the parent's background show through again.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public boolean isHighlighted() {
        return isSelected();
    }
}
