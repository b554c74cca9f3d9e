// Stand-in for the Google Mobile Ads SDK initialisation result (com.google.android.gms.ads.initialization).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
