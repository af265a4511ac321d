/*
 * Centred dialog presenting an HTML string in a WebView over a transparent window, built from the
 * dialog_house_code_view layout. initWindow must run after setContentView and before initWebView
 * and initListeners, because it fetches the root layout and WebView they use. Outside touches do
 * not close it; clicking the root layout dismisses it.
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

public class HouseCodeInfoView extends Dialog {
    private RelativeLayout rootLayout;
    private WebView webView;
    private Context context;
    private String htmlContent;

    /**
     * context must be an Activity, since initWindow casts it; htmlContent is rendered as given.
     */
    public HouseCodeInfoView(Context context, String htmlContent) {
        super(context);
        this.context = context;
        this.htmlContent = htmlContent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_house_code_view);
        setCanceledOnTouchOutside(false);

        initWindow();
        initWebView();
        initListeners();
    }

    private void initWindow() {
        rootLayout = (RelativeLayout) findViewById(R.id.house_code_content);
        webView = (WebView) findViewById(R.id.house_code_webview);

        Window dialogWindow = getWindow();
        ((Activity)context).getWindowManager();

        dialogWindow.getAttributes();

        //位置
        dialogWindow.setGravity(Gravity.CENTER);

        // With a transparent window background, only the layout's own drawing shows around the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initWebView(){
        webView.setPadding(10,10,10,10);
        // A null base URL leaves relative links and resources in the HTML nothing to resolve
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
