package com.rennerex.app;

import static com.rennerex.app.AppCommon.dismissDialog;
import static com.rennerex.app.AppCommon.logDebug;
import static com.rennerex.app.AppCommon.prefs;
import static com.rennerex.app.AppCommon.showLoadingDialog;
import static com.rennerex.app.AppCommon.showPrettyDialog;
import static com.rennerex.app.AppCommon.signParams;
import static com.rennerex.app.AppCommon.translate;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    // Context
    private Context context;
    private AppCompatActivity activity;

    // Variables
    private Boolean active = true;

    // Interface
    private TextView title;
    private TextView subtitle;
    private ImageView closeIcon;
    private EditText feedbackField;
    private Button saveButton;

    // Find the views inside your activity
    private void findViews() {
        title = findViewById(R.id.feedback_title);
        subtitle = findViewById(R.id.feedback_subtitle);
        closeIcon = findViewById(R.id.feedback_close_icon);
        feedbackField = findViewById(R.id.feedback_field);
        saveButton = findViewById(R.id.feedback_save_button);
    }

    // Bind text to views
    private void bindText() {
        title.setText(translate("Feedback"));
        subtitle.setText(translate("Send us a feedback and help us improve our App. Tell us what you don't like and your ideas to make this app better and more fun to use!"));
        feedbackField.setHint(translate("Write your feedback"));
        saveButton.setText(translate("SEND FEEDBACK"));
    }

    // When you open this activity from another activity
    private void setupExtras() {
    }

    // Setup listeners to views
    private void setupListeners() {
        // Close the activity
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Submit the feedback
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    // Setup the initial state of application state
    private void setupState() {
    }

    // Save feedback
    private void submitFeedback() {
        // Check if the message is longer than 20 characters
        if (feedbackField.getText().toString().length() > 20) {
            final SweetAlertDialog loadingDialog = showLoadingDialog(context);
            RequestParams params = new RequestParams();
            params.put("action", "feedback");
            params.put("bundle_id", AppCommon.packageName);
            params.put("bundle_version", AppCommon.versionName);
            params.put("id", prefs.getString("profileUserId", ""));
            params.put("password", prefs.getString("profilePassword", ""));
            params.put("feedback", feedbackField.getText().toString());
            params.put("hash", signParams(params));
            logDebug("https://api.example/app/api.php - ACTION: feedback");
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10);
            client.post("https://api.example/app/api.php", params, new AppCommon.ApiResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    AppCommon.dismissDialog(loadingDialog);
                    showPrettyDialog(context, translate(""), translate("There has been an error during the operation, please retry."), translate("Continue"), null);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        AppCommon.dismissDialog(loadingDialog);
                        // There are errors?
                        if (response.getString("response").equals("success")) {
                            // Operation successful
                            showPrettyDialog(context, translate("Thanks"), translate("Your feedback has been sent successfully."), translate("Continue"), new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            // Something else went wrong
                            showPrettyDialog(context, translate(""), translate("There has been an error during the operation, please retry."), translate("Continue"), null);
                        }
                    } catch (Exception e) {
                        logDebug("https://api.example/app/api.php - ERROR: "+e.toString());
                        showPrettyDialog(context, translate(""), translate("There has been an error during the operation, please retry."), translate("Continue"), null);
                    }
                }
            });
        } else {
            // The message is 20 characters or shorter
            showPrettyDialog(context, translate(""), translate("Your feedback must be at least 20 characters long."), translate("Continue"), null);
        }
    }

    // Something on your activity happened
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // The default call
        super.onCreate(savedInstanceState);

        // Setup the context
        context = this;
        activity = this;

        // Setup the common library
        new AppCommon(getApplicationContext());

        // Load the activity
        setContentView(R.layout.activity_feedback);

        // Find the views in the interface
        findViews();

        // Load translations
        bindText();

        // Setup actions from other activities
        setupExtras();

        // Setup views listeners
        setupListeners();

        // Setup the current state
        setupState();

        // Submit feedback pressed
        feedbackField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitFeedback();
                }
                return true;
            }
        });

        // Activity is ready
        active = true;
    }

    // Save the state of the activity
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        // Initiate the default call
        super.onSaveInstanceState(savedInstanceState);
        logDebug("onSaveInstanceState");
        active = false;
    }

    // The activity becomes visible
    @Override
    protected void onResume() {
        // Do the default resume
        super.onResume();
    }

    // Focus event
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Do the default focus event
        super.onWindowFocusChanged(hasFocus);
    }

    // The activity is paused
    @Override
    protected void onPause() {
        // Do the default pause
        super.onPause();
    }

    // The activity is no longer visible
    @Override
    protected void onStop() {
        // Do the default stop
        super.onStop();
    }

}
