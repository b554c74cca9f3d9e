/*
 * Gathers static helpers that the screens share. One private preferences file per package stores
 * both the theme index and the last guide page. Theme attributes are resolved through the theme of
 * the given Context, and the dialog and toast helpers style or wrap platform widgets. setTheme
 * must run before setContentView, and applyTheme after it.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Theme, attribute and style helpers. The theme is picked by the index saved under THEME_KEY in
 * the package preferences (the settings screen writes it); indices below 4 are light themes, the
 * others dark.
 */
public abstract class ViewStyler {

    public static final String THEME_KEY = "theme";
    /**
     * Preference key of the guide page last shown; getSavedIndex reads it and saveIndex writes it.
     */
    private static final String GUIDE_KEY = "guide_idx";

    // One entry per index of R.array.theme_names.
    public static final int[] THEMES = {
            R.style.AppTheme, R.style.AppTheme_Blue, R.style.AppTheme_Green, R.style.AppTheme_Orange,
            R.style.AppTheme_Dark, R.style.AppTheme_Dark_Blue};

    /**
     * Title of each guide page, indexed by page position.
     */
    private static final int[] GUIDE_TITLES = {
            R.string.guide_usage_method, R.string.guide_current_queue, R.string.guide_remote_control,
            R.string.guide_remote_control_2, R.string.guide_queue, R.string.guide_queue_2, R.string.guide_queue_3};

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    // ---- theme index

    public static int getThemeId(Context ctx) {
        // Returns 0 when nothing has been saved yet, so a fresh install gets the first theme.
        return prefs(ctx).getInt(THEME_KEY, 0);
    }

    // ---- theme before setContentView

    public static void setTheme(Activity a) {
        int id = getThemeId(a);
        // An index outside THEMES falls back to 0; for example, a saved 9 with six themes gives
        // AppTheme.
        a.setTheme(THEMES[id >= 0 && id < THEMES.length ? id : 0]);
    }

    // ---- after setContentView / on configuration change: the root view takes the theme's background

    public static void applyTheme(Activity a, int rootId) {
        View root = a.findViewById(rootId);
        if (root != null) {
            // A rootId that is not found in the layout is skipped without error.
            root.setBackgroundColor(resolveColor(a, android.R.attr.colorBackground));
        }
    }

    // ---- theme attributes

    public static int resolveColor(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(attr, tv, true);
        // Direct colour values are returned as they are; anything else is taken as a colour
        // resource and resolved through its resource id.
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        // a colour state list: its default colour
        return ctx.getColor(tv.resourceId);
    }

    public static int resolveResourceId(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(attr, tv, true);
        // A fresh TypedValue has resourceId 0, so 0 comes back when nothing fills it.
        return tv.resourceId;
    }

    // ---- text styles

    public static void applyTextAppearance(Context ctx, TextView view, int style) {
        view.setTextAppearance(style);
    }

    // ---- popups and dialogs

    /** Padding in pixels (8 dp) around popup and dialog contents. */
    public static int getPopupPadding(Context ctx) {
        // For example, density 2.75 gives 8 × 2.75 = 22 px, and density 1.5 gives 12 px.
        return Math.round(8 * ctx.getResources().getDisplayMetrics().density);
    }

    public static void styleDialog(Dialog dialog) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(resolveColor(dialog.getContext(), android.R.attr.colorBackground)));
        // A tap outside the dialog closes it.
        dialog.setCanceledOnTouchOutside(true);
    }

    /** Yes/no question; the callback hears only of yes. */
    public static void showConfirmDialog(Activity a, String message, String title, Handler.Callback call) {
        CheckDialog.showCheckDialog(a.getWindow().getDecorView(), title, message, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Because && short-circuits, a message whose arg1 is any other button never
                // reaches call, and false is returned.
                return msg.arg1 == R.id.yes_button && call.handleMessage(msg);
            }
        }, false);
    }

    public static void showToast(Context ctx, String text) {
        Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
        // Centres the toast vertically instead of using the default bottom position.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    public static void hideKeyboard(Context ctx, View input) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }

    // ---- guide pages

    public static String getTitle(Context ctx, int position) {
        // A position outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        return ctx.getString(GUIDE_TITLES[position]);
    }

    public static int getSavedIndex(Context ctx) {
        // Returns 0, the first page, until saveIndex has been called.
        return prefs(ctx).getInt(GUIDE_KEY, 0);
    }

    public static void saveIndex(Context ctx, int index) {
        // apply() writes asynchronously, so the call returns before the file is written.
        prefs(ctx).edit().putInt(GUIDE_KEY, index).apply();
    }
}
