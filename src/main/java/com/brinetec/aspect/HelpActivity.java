/*
 * Shows one bundled HTML page, chosen by the PageType extra, in a WebView, and opens links from
 * the page outside the app with an ACTION_VIEW intent. Back steps through the WebView's history
 * before leaving the activity.
 */
package com.brinetec.aspect;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class HelpActivity extends android.support.v7.app.AppCompatActivity {
    private WebView webView;
    private String pageType;

    enum HelpPageType {
        HELP, ABOUT, NEWS
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The PageType extra must be present, since toLowerCase is called on it directly. A fixed
        // locale keeps the device language's casing rules out of the file name.
        pageType = getIntent().getStringExtra("PageType").toLowerCase(Locale.ENGLISH);
        setContentView(R.layout.activity_help);

        webView = findViewById(R.id.help_view);

        // Returning true from both overloads means the WebView never follows a link itself. The
        // API 24 overload receives a request and hands its Uri on to the older one, which takes a
        // string.
        WebViewClient webViewClient = new WebViewClient() {
            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
        };

        // The asset name is the help_name string with "help" replaced by the page type, plus
        // ".html", so each page type needs a matching asset file.
        webView.loadUrl("file:///android_asset/" + getString(R.string.help_name).replace("help", pageType) + ".html");
        webView.setWebViewClient(webViewClient);
    }
}
