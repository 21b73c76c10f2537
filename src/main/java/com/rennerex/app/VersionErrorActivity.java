/*
 * Shows a screen announcing a required update, with the version taken from
 * AppCommon.requiredVersion and a button that opens the app's store listing. onCreate sets the
 * layout, then binds views, sets translated texts and wires the listener in that order, because
 * each later step uses the fields that bindViews fills. The button's listener is the only one set
 * here, and it launches the store page.
 */
package com.rennerex.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class VersionErrorActivity extends AppCompatActivity {
    private Context context;
    private AppCompatActivity activity;

    //Views
    private TextView           titleView;
    private TextView           subtitleView;
    private Button             actionButton;

    private void bindViews(){
        titleView                   = this.findViewById(R.id.versionerror_title);
        subtitleView                = this.findViewById(R.id.versionerror_subtitle);
        actionButton                = this.findViewById(R.id.versionerror_button);
    }

    private void setTexts(){
        titleView               .setText(    AppCommon.translate("Install this important update now and continue using the App!"));
        // The inner string is built before the outer translate call. With requiredVersion "2.1" it
        // becomes "V 2.1 " followed by the translated word for AVAILABLE.
        subtitleView            .setText(    AppCommon.translate("V " + AppCommon.requiredVersion + " " + AppCommon.translate("AVAILABLE")));
        actionButton            .setText(    AppCommon.translate("Go to Play Store"));
    }

    private void prepareContent(){
        //Prepare content
    }

    private void setListeners(){
        //Action button
        actionButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The market scheme is tried first so an installed store app handles it. If no
                    // activity can resolve it, startActivity throws ActivityNotFoundException, and
                    // the same package id opens as a web address in a browser instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
    }

    private void prepareExtras(){ }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Bind components
        context = this;
        activity = this;

        //Start new instance of common
        new AppCommon(getApplicationContext());

        //Init
        setContentView(R.layout.activity_versionerror);

        //Proceed
        bindViews();
        setTexts();
        prepareContent();
        setListeners();
        prepareExtras();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void  onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AppCommon.logDebug("onSaveInstanceState");
    }
}
