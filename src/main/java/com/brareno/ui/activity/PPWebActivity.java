package com.brareno.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;

/**
 * A page of the platform server in a WebView, with a close button. Subclasses name the page.
 */
public abstract class PPWebActivity extends PPBaseActivity {
    protected WebView webView;

    /**
     * The page's path and query on the platform server.
     */
    protected abstract Uri.Builder page(Uri.Builder serverPage);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_webview);
        webView = findViewById(R.id.pp_webview);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        findViewById(R.id.pp_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        PPCore core = PPCore.getInstance();
        Uri.Builder url = Uri.parse(core.getServerUrl()).buildUpon()
                .appendQueryParameter("app_id", String.valueOf(core.getConfig().appId));
        webView.loadUrl(page(url).build().toString());
    }

    protected String extra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }
}
