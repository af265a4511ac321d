/*
 * Displays the page whose address arrives as the "url" intent extra in a WebView with JavaScript
 * enabled, drawn under a transparent status bar on API 21 and later with the action bar hidden;
 * tapping the close area finishes the activity.
 */
package com.example.fanglala.Activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.example.fanglala.R;

public class ArticleWebActivity extends AppCompatActivity {
    private WebView webView;
    private String articleUrl;
    private RelativeLayout closeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_web_layout);
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            // These flags let the layout extend under the status bar while keeping insets stable,
            // and the transparent color below lets the page show through it.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        initViews();
        initWebView();
        initBackButton();

    }
    private void initViews(){
        closeLayout = findViewById(R.id.close_layout);
        webView = findViewById(R.id.web_view);
    }
    private void initWebView(){
        // The address comes only from the intent; ArticleListActivity supplies it from the tapped
        // article's "url" field.
        articleUrl = getIntent().getStringExtra("url");
        if (Build.VERSION.SDK_INT
                >= 21) {
            // Inside https pages, http scripts and other active content are not loaded; http
            // images and media still are.
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(articleUrl);
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //使用自己的WebView组件来响应Url加载事件，而不是使用默认游览器器加载页面
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }
    private void initBackButton(){
        // Closing just finishes this activity, returning to the activity that started it.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleWebActivity.this.finish();
            }
        });
    }
}
