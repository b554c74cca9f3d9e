/*
 * Answers the analytics consent question with a constant false, and the private constructor keeps
 * the class static-only.
 */
package app.common;

import android.content.Context;

/**
 * Consent to analytics. The app never asks the user for it, so it is never granted and no
 * analytics event is sent.
 */
public final class AnalyticsConsent {

    private AnalyticsConsent() {
    }

    public static boolean isGranted(Context context) {
        return false;
    }
}
