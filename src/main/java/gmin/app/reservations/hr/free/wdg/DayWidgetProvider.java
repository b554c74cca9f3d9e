/*
 * Every launcher update request goes to WidgetService.update, which redraws all instances of the
 * widget together, whatever the ids passed here.
 */
package gmin.app.reservations.hr.free.wdg;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The home-screen widget with the day's appointments. WidgetService fills it, here when the
 * launcher asks and otherwise when the main screen pauses or the book changes.
 */
public class DayWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetService.update(context);
    }
}
