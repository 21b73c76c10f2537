/*
 * Loads a URL given as the "url" intent extra into a JavaScript-enabled WebView and shows a
 * loading dialog until the page finishes or fails. The URL is saved in onSaveInstanceState and
 * read back from the saved bundle when the activity is recreated, instead of from the intent. The
 * shared progressDialog field is dismissed by the WebViewClient callbacks and again in onDestroy.
 */
package com.rennerex.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class WebViewActivity extends AppCompatActivity {
    //Utils
    private Context context;
    SweetAlertDialog progressDialog;

    //Url to load
    private String url;

    //Get views
    private WebView webView;
    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        //Get extras
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                url = "";
            } else {
                url = extras.getString("url");
            }
        } else {
            // Reads back the value stored under the same "url" key in onSaveInstanceState.
            url = (String) savedInstanceState.getSerializable("url");
        }

        //Assign context
        context = this;

        //Start new instance of common
        new AppCommon(getApplicationContext());

        //Get views
        webView = findViewById(R.id.webview);
        closeButton = findViewById(R.id.close_button);

        //Get views
        final TextView webviewTitle = findViewById(R.id.title_textview);

        //Set titles
        webviewTitle.setText(AppCommon.translate(""));

        //Manage close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        //Setup webview
        webView.getSettings().setJavaScriptEnabled(true);
        // The client is set before loadUrl so its callbacks cover this first load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Closes the loading dialog on success; both error callbacks also close it, so a
                // failed load does not leave it spinning.
                AppCommon.dismissDialog(progressDialog);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppCommon.dismissDialog(progressDialog);
                // Shows the WebView's own error description as a short toast.
                Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                AppCommon.dismissDialog(progressDialog);

                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        });

        //Load webview
        webView.loadUrl(url);

        //Show loading dialog
        progressDialog = AppCommon.showLoadingDialog(context);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("url", url);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog does not outlive this activity's window.
        AppCommon.dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void  onResume() {
        super.onResume(); // Always call the superclass method first
    }
}
