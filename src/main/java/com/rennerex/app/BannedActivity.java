/*
 * Shows a fixed ban notice: onCreate inflates the layout, hides the title view and fills the
 * subtitle and description with text passed through AppCommon.translate. The activity sets no
 * listeners.
 */
package com.rennerex.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BannedActivity extends AppCompatActivity {

    private TextView titleView;
    private TextView subtitleView;
    private TextView descriptionView;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banned);
        titleView = findViewById(R.id.title_textview);
        subtitleView = findViewById(R.id.subtitle_textview);
        descriptionView = findViewById(R.id.description_textview);

        // INVISIBLE rather than GONE keeps the title's space in the layout, so the other two texts
        // stay where the layout places them.
        titleView.setVisibility(View.INVISIBLE);
        subtitleView.setText(AppCommon.translate("YOU HAVE BEEN BANNED"));
        descriptionView.setText(AppCommon.translate("Your account has been permanently banned. For further informations contact us."));
    }


}
