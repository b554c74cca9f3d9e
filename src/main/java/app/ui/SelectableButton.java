/*
 * Extends a platform Button with the clock time it stands for and three public flags that other
 * screens set directly.
 */
package app.ui;

import android.content.Context;
import android.widget.Button;

/**
 * One time slot of the main screen's time row. The main screen marks the tapped slot as
 * selected; the week grid marks the slot under a touched row as highlighted. A locked slot opens
 * no slot menu.
 */
public class SelectableButton extends Button {
    public boolean selected = false;
    public boolean highlighted = false;
    public boolean locked = false;
    /**
     * The time is fixed at construction, and all three flags start false.
     */
    public int hour;
    public int minute;

    public SelectableButton(Context context, int hour, int minute) {
        super(context);
        this.hour = hour;
        this.minute = minute;
    }
}
