/*
 * A plain CheckBox that carries one appointment id, fixed when it is constructed.
 */
package gmin.app.reservations.hr.free;

import android.content.Context;
import android.widget.CheckBox;

/**
 * The check box of one search result row. It keeps the database id of the appointment in that row,
 * so that ActivityUtils can delete the checked appointments.
 */
public class ItemCheckBox extends CheckBox {

    /**
     * Package-private and final: code in this package reads it, and nothing changes it after
     * construction.
     */
    final long itemId;

    public ItemCheckBox(Context context, long itemId) {
        super(context);
        this.itemId = itemId;
    }
}
