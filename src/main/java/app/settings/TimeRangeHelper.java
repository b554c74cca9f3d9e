/*
 * Turns a small set of integer types (-1 and 1 to 10) into a start time, a button label and an
 * icon, and shows a popup of range buttons that reports the chosen type. Types 1 to 6 reach back a
 * fixed number of minutes from now, and 7 to 10 start at a fixed hour of the previous day. -1
 * marks no range. showOptionsPopup labels each button through mapButtonToType and getLabel. A tap
 * goes through sendButtonMessage, which puts the type in arg1 and the button text in obj.
 */
package app.settings;

import ui.PopupBuilder;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.Calendar;

public abstract class TimeRangeHelper {

    /**
     * Beregner starttiden for valgt tidsrom, med sekunder satt til 0.
     * type  : -1, 1 … 10
     * nowMs : aktuell tid i ms
     * Returnerer -1 for type -1.
     */
    public static long computeStartMillis(int type, long nowMs) {

        // Uses the default time zone, so the fixed hours of types 7 to 10 are local hours. Only
        // seconds are zeroed; milliseconds stay as in nowMs.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nowMs);
        c.set(Calendar.SECOND, 0);
        switch (type) {
            case 1:
                // E.g. nowMs at 14:07:42 with type 1 gives 14:02:00 the same day.
                c.add(Calendar.MINUTE, -5);
                break;
            case 2:
                c.add(Calendar.MINUTE, -15);
                break;
            case 3:
                c.add(Calendar.MINUTE, -30);

                break;
            case 4:
                c.add(Calendar.MINUTE, -60);

                break;
            case 5:
                c.add(Calendar.MINUTE, -120);

                break;
            case 6:
                c.add(Calendar.MINUTE, -240);

                break;
            case 7: // akkumulerer fra kl. 08:00 i forgående dag
                // Calendar carries across month and year ends: at 00:30 on the 1st of a month,
                // type 7 gives 08:00 on the last day of the previous month.
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 8);
                c.set(Calendar.MINUTE, 0);
                break;
            case 8: // fra kl. 11:00 i forgående dag
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 11);
                c.set(Calendar.MINUTE, 0);
                break;
            case 9: // fra kl. 16:00 i forgående dag
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 16);
                c.set(Calendar.MINUTE, 0);
                break;
            case 10: // fra kl. 19:00 i forgående dag
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 19);
                c.set(Calendar.MINUTE, 0);
                break;
            // Unknown types such as 0 or 11 fall through and yield nowMs with seconds zeroed.
            default:
                break;
        }
        // Type -1 also passes through default above, but its result is replaced by -1 here.
        return type == -1 ? -1 : c.getTimeInMillis();
    }

    /**
     * Labels mirror the offsets of computeStartMillis: a number plus a unit word for types 1 to 6,
     * a clock time plus a from word for 7 to 10, and an empty string for any other type except -1.
     */
    public static String getLabel(Context ctx, int type) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        switch (type) {

            case -1:
                return ctx.getString(R.string.tipLabelInvalid);

            case 1:
                return "5 " + ctx.getString(R.string.tipText_minutes);

            case 2:
                return "15 " + ctx.getString(R.string.tipText_minutes);

            case 3:
                return "30 " + ctx.getString(R.string.tipText_minutes);

            case 4:
                return "1 " + ctx.getString(R.string.tipText_hours);

            case 5:
                return "2 " + ctx.getString(R.string.tipText_hours);

            case 6:
                return "4 " + ctx.getString(R.string.tipText_hours);

            case 7: // akkumulerer i forgående dag
                // Only hour and minute are read, so the day shift does not change the label; it
                // stays in step with computeStartMillis.
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 8);
                c.set(Calendar.MINUTE, 0);
                return DateFormatter.formatTime(ctx,c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE))+" "+ ctx.getString(R.string.tipText_from);

            case 8: // akkumulerer i forgående dag
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 11);
                c.set(Calendar.MINUTE, 0);
                return DateFormatter.formatTime(ctx,c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE))+" "+ ctx.getString(R.string.tipText_from);


            case 9: // akkumulerer i forgående dag
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 16);
                c.set(Calendar.MINUTE, 0);
                return DateFormatter.formatTime(ctx,c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE))+" "+ ctx.getString(R.string.tipText_from);


            case 10: // akkumulerer i forgående dag
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 19);
                c.set(Calendar.MINUTE, 0);
                return DateFormatter.formatTime(ctx,c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE))+" "+ ctx.getString(R.string.tipText_from);

        }
        return "";
    }

    public static int getIconResource(Context ctx, int type) {
        // Any type outside -1 and 1 to 10 gets the same sun icon as -1. Icons are resolved from
        // theme attributes, so they follow the current theme.
        switch (type) {

            case -1: return ViewStyler.resolveResourceId(ctx, R.attr.sunIcon);
            case 1:  return ViewStyler.resolveResourceId(ctx, R.attr.vector_drawable_5m);
            case 2:  return ViewStyler.resolveResourceId(ctx, R.attr.vector_drawable_15m);
            case 3:  return ViewStyler.resolveResourceId(ctx, R.attr.vector_drawable_30m);
            case 4:  return ViewStyler.resolveResourceId(ctx, R.attr.vector_drawable_1h);
            case 5:  return ViewStyler.resolveResourceId(ctx, R.attr.vector_drawable_2h);
            case 6:  return ViewStyler.resolveResourceId(ctx, R.attr.vector_drawable_4h);
            case 7:  return ViewStyler.resolveResourceId(ctx, R.attr.vector_drawable_8a);
            case 8:  return ViewStyler.resolveResourceId(ctx, R.attr.vector_drawable_11a);
            case 9:  return ViewStyler.resolveResourceId(ctx, R.attr.punch);
            case 10: return ViewStyler.resolveResourceId(ctx, R.attr.vector_drawable_19a);
            default: return ViewStyler.resolveResourceId(ctx, R.attr.sunIcon);

        }
    }

    // Mapper knapp-id -> type (brukes av showOptionsPopup)
    static int mapButtonToType(Context ctx, int idButton) {
        // An id not listed maps to -1, the same as buttonTimeRange, so such a button gets the
        // invalid label and a start time of -1.
        switch (idButton) {

            case R.id.buttonTimeRange:             return -1;
            case R.id.buttonShowLastTripInvoices3HOrShorter:           return 1;
            case R.id.buttonShowLastTripInvoices15HOrShorter:          return 2;
            case R.id.buttonShowLastTripInvoices30MOrShorter:          return 3;
            case R.id.buttonShowLastTripInvoices60MOrShorter:        return 4;
            case R.id.buttonShowLastTripInvoices2HOrShorter:        return 5;
            case R.id.buttonShowLastTripInvoices4HOrShorter:        return 6;
            case R.id.buttonShowLastTripInvoices08OrShorter:        return 7;
            case R.id.buttonShowLastTripInvoices11OrShorter:        return 8;
            case R.id.buttonShowLastTripInvoices16OrShorter:       return 9;
            case R.id.buttonShowLastTripInvoices19OrShorter:        return 10;
            default:
                return -1;
        }
    }


    /**
     * Assumes v is a Button; the cast throws otherwise. The message is queued on the current
     * thread's looper, so call runs after onClick returns, by which time the popup is dismissed.
     */
    public static boolean sendButtonMessage(View v, Handler.Callback call) {
        Handler h = new Handler(call);
        Message msg = new Message();
        Context c = v.getContext();
        msg.arg1 = mapButtonToType(c, v.getId());
        msg.obj = ((Button) v).getText().toString();
        h.sendMessage(msg);
        return true;
    }

    /**
     * Viser option-popup.
     *
     * @param activity    aktiv activity
     * @param caller      ankerview
     * @param popUpTitle  tittel på popup
     * @param layoutId    R.layout.* med knapper
     * @param ids         liste over knapp-ID-er
     * @param call        handler som mottar valgt type via arg1
     */
    public static void showOptionsPopup(Activity activity,
                                        View caller,
                                        String popUpTitle,
                                        int layoutId,
                                        int[] ids,
                                        Handler.Callback call) {

        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, layoutId);

        View popupView = popupBuilder.getContentView();
        PopupWindow pw = popupBuilder.getPopupWindow();
        popupBuilder.setTitle(popUpTitle);
        // Ids not found in layoutId are skipped, so the id list may hold buttons that a given
        // layout lacks.
        for (int i = 0; i < ids.length; i++) {
            final int idButton = ids[i];
            Button button = (Button) popupView.findViewById(idButton);
            if (button != null){
                // The layout's button text is replaced by the computed label; e.g. type 4 gives "1
                // " plus the hours word.
                button.setText(getLabel(activity, mapButtonToType(activity, idButton)));
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The popup is dismissed before sending; the callback gets the type in
                        // arg1 and the label just set in obj.
                        pw.dismiss();
                        sendButtonMessage(v, call);
                    }
                });
            }
        }
        int paddingPx  = ViewStyler.getPopupPadding(activity);
        popupBuilder.show(activity, caller, paddingPx);
    }
}
