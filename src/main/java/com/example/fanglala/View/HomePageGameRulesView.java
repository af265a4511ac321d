/*
 * Dialog that shows a caller-supplied HTML string in a WebView, centred on a transparent window.
 * onCreate sets the layout first, then initWindow looks up the root layout and the WebView, which
 * initWebView and initListeners need, so the three calls must stay in that order. Touches outside
 * the dialog do not close it; a click on the root layout dismisses it.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.example.fanglala.R;

public class HomePageGameRulesView extends Dialog {
    private RelativeLayout rootLayout;
    private WebView webView;
    private Context context;
    private String htmlContent;

    /**
     * context must be an Activity, since initWindow casts it; htmlContent is rendered as given.
     */
    public HomePageGameRulesView(Context context, String htmlContent) {
        super(context);
        this.context = context;
        this.htmlContent = htmlContent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_game_rules_view);
        setCanceledOnTouchOutside(false);

        initWindow();
        initWebView();
        initListeners();
    }

    private void initWindow() {
        rootLayout = (RelativeLayout) findViewById(R.id.content);
        webView = (WebView) findViewById(R.id.content_view_layout_webview);

        Window dialogWindow = getWindow();
        ((Activity)context).getWindowManager();

        dialogWindow.getAttributes();

        //位置
        dialogWindow.setGravity(Gravity.CENTER);

        // A transparent window background lets only the layout's own drawing show around the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initWebView() {
        webView.setPadding(10,10,10,10);
        // With a null base URL, relative links and resources in the HTML have nothing to resolve
        // against.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // JavaScript in the supplied HTML is allowed to run.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void initListeners() {
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

}
