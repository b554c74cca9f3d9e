/*
 * Shows a full-width popup at the bottom of main_content for paging a date range and, optionally,
 * toggling three menu preferences. Previous and next shift the caller's from/to Calendars in place
 * by the range length before reporting; moveRange does the shift and uses dayNumber to count local
 * days. Close selection and export only report. Every path reports an id through sendAndDismiss as
 * arg1 and closes the popup. The checkboxes read and write booleans in the SharedPreferences file
 * named after the package, defaulting to true.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import java.util.Calendar;

/**
 * Viser filter-popup med forrige/neste-knapper og valgfrie menyvalg.
 */
public class ListOptionsPopup {
    /**
     * The message is queued before the dismiss, so call runs after the popup is gone.
     */
    private void sendAndDismiss( int idButton, PopupWindow popupWindow, Handler.Callback call){
        Handler h = new Handler(call);
        Message msg = new Message();
        msg.arg1 = idButton;
        h.sendMessage(msg);
        popupWindow.dismiss();
    }
    /** Moves both bounds back (-1) or forward (1) by the range's days, both ends counted. */
    private static void moveRange(Calendar from, Calendar to, int direction) {
        // From the 8th to the 14th gives 14 - 8 + 1 = 7 days, so next moves the range to the
        // 15th–21st and previous to the 1st–7th.
        int days = (int) (dayNumber(to) - dayNumber(from) + 1);
        from.add(Calendar.DATE, direction * days);
        to.add(Calendar.DATE, direction * days);
    }

    /**
     * The zone and DST offsets are added before dividing, so the result counts local calendar
     * days, not UTC ones. Two times on the same local date give the same number whatever their
     * hour.
     */
    private static long dayNumber(Calendar c) {
        return (c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / DateUtils.DAY_IN_MILLIS;
    }

    public void showFilterPopup(final Activity a, final Handler.Callback call, Calendar fromDate, Calendar toDate, boolean showMenuChoice){
        // inflate the layout of the popup window
        LayoutInflater inflater =
                LayoutInflater.from(a);
        // Inflated without a parent; the PopupWindow below supplies the size (full width, content
        // height), and true makes it focusable.
        final View popupView = inflater.inflate(R.layout.filter_popup, null, false);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        if(!showMenuChoice) {
            popupView.findViewById(R.id.filterOptionLayout).setVisibility(View.GONE);
        }else {
            popupView.findViewById(R.id.filterOptionLayout).setVisibility(View.VISIBLE);

            SharedPreferences prefs = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);
            CheckBox longClickLocation = popupView.findViewById(R.id.filterMenuGps);
            // The checkboxes are set before their listeners are attached, so these starting values
            // neither write back nor close the popup.
            longClickLocation.setChecked(prefs.getBoolean(a.getString(R.string.OPTION_KEY_LONG_CLICK_LOCATION), true));

            CheckBox nearestMenu = popupView.findViewById(R.id.nearest_menu);
            nearestMenu.setChecked(prefs.getBoolean(a.getString(R.string.OPTION_KEY_SHOW_NEAREST_MENU), true));

            CheckBox mapRouteMenu = popupView.findViewById(R.id.map_route_menu);
            mapRouteMenu.setChecked(prefs.getBoolean(a.getString(R.string.OPTION_KEY_SHOW_GPS_MENU), true));

            longClickLocation.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton btn, boolean isChecked){
                            SharedPreferences prefs = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(a.getString(R.string.OPTION_KEY_LONG_CLICK_LOCATION), isChecked);
                            // commit writes synchronously, so the stored value is in place before
                            // the callback runs.
                            editor.commit();
                            sendAndDismiss( R.id.filterMenuGps, popupWindow, call);

                        }
                    }
            );
            mapRouteMenu.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton btn, boolean isChecked){
                            SharedPreferences prefs = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(a.getString(R.string.OPTION_KEY_SHOW_GPS_MENU), isChecked);
                            editor.commit();
                            sendAndDismiss( R.id.filterMenuGps, popupWindow, call);

                        }
                    }
            );


            nearestMenu.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton btn, boolean isChecked){
                            SharedPreferences prefs = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(a.getString(R.string.OPTION_KEY_SHOW_NEAREST_MENU), isChecked);
                            editor.commit();
                            sendAndDismiss( R.id.filterMenuGps, popupWindow, call);

                        }
                    }
            );



        }
        // Previous, next, close selection and export are wired in both modes, and arg1 carries
        // the id of the pressed button. Previous and next first move the handed range by its length.
        int[] buttonIds = {R.id.filterPrevious, R.id.filterNext, R.id.item_close_selection, R.id.item_export_filter};
        // Declaring the id final lets each listener keep its own button id.
        for (final int idButton: buttonIds) {
            popupView.findViewById(idButton).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if (idButton == R.id.filterPrevious || idButton == R.id.filterNext) {
                        // fromDate and toDate are the caller's own objects. They change here
                        // before the message is queued, so the callback already sees the new
                        // range.
                        moveRange(fromDate, toDate, idButton == R.id.filterNext ? 1 : -1);
                    }
                    sendAndDismiss( idButton, popupWindow, call);
                }
            });
        }
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        // Needs the activity's main_content view to anchor the popup at the bottom.
        popupWindow.showAtLocation((View) a.findViewById(R.id.main_content), Gravity.BOTTOM, 0, 0);

    }
}
