/*
 * Every predicate ends in isAdFree, so changing that one method changes the answer of all four at
 * once.
 */
package app.settings;

import android.content.Context;

/**
 * The ad tier of the free app. The app sells nothing and has no purchase, so no user is ever
 * ad-free: every predicate answers false, and each caller shows its banner when it gets false.
 * The four names are read by four screens; they are one policy.
 */
public final class AdPolicy {

    private AdPolicy() {
    }

    /** False: there is no purchase that could make the app ad-free. */
    public static boolean isAdFree(Context context) {
        return false;
    }

    /**
     * isPremium, shouldShowAds and isAdRequired all delegate, so they always equal isAdFree and
     * are false as the code stands.
     */
    public static boolean isPremium(Context context) {
        return isAdFree(context);
    }

    public static boolean shouldShowAds(Context context) {
        return isAdFree(context);
    }

    public static boolean isAdRequired(Context context) {
        return isAdFree(context);
    }
}
