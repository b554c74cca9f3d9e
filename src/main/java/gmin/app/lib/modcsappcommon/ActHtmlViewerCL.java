/*
 * Shows a full-screen WebView; both inputs arrive as intent extras, and nothing is kept after
 * onCreate.
 */
package gmin.app.lib.modcsappcommon;

import app.settings.ViewStyler;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows an exported HTML report: a WebView loading the file URI given in the "fp" extra. The "thx"
 * extra is the index of the app theme to show it with.
 */
public class ActHtmlViewerCL extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is built with it; a missing thx
        // extra gives index 0.
        setTheme(ViewStyler.THEMES[getIntent().getIntExtra("thx", 0)]);
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The reports are files of this app, so the view may read files.
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("fp"));
    }
}
