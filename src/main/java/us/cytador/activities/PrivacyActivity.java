/*
 * Shows the privacy policy in a web view, loaded from a fixed remote text file.
 */
package us.cytador.activities;

import app.screen.ScreenRegistry;

import android.os.Bundle;
import android.webkit.WebView;

import us.cytador.R;

public class PrivacyActivity extends DrawerBaseActivity {
    private void loadPrivacyPolicy () {
        WebView webView = (WebView) findViewById(R.id.webLegal);
        webView.loadUrl("https://app.service-portal.example/privacy-policy.txt");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenId = ScreenRegistry.ScreenId.PrivacyActivity;
        super.onCreate(savedInstanceState);
        setContentView(screenId.getLayoutId());

        highlightViewId = R.id.tab_welcome;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading in onResume rather than onCreate fetches the text again each time the screen
        // returns.
        loadPrivacyPolicy();
    }
}
