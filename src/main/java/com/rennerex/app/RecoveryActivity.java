/*
 * Shows an account-recovery screen where the user types an email and sends it to the backend API.
 * onCreate sets the layout and then runs bindViews, setTexts and setListeners in that order,
 * because the later steps use the view fields that bindViews fills. The save button and the
 * keyboard's done action both call sendRecoveryRequest. It posts a signed form, reports the result
 * in dialogs, and closes the screen on success. A slide-in of the email icon starts shortly after
 * the window gains focus, and the animationPending flag lets it run once.
 */
package com.rennerex.app;

import cz.msebera.android.httpclient.Header;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class RecoveryActivity extends AppCompatActivity {
    private Context context;
    private AppCompatActivity activity;

    //Views
    private ImageView          closeIcon;
    private TextView           titleView;
    private TextView           subtitleView;
    private ImageView          emailIcon;
    private TextView           emailLabel;
    private EditText           emailInput;
    private Button             saveButton;
    /**
     * While true, the next animateEmailIcon call plays the slide-in and then clears the flag.
     * onCreate sets it to true, and onSaveInstanceState clears it so later focus events do not
     * replay the animation.
     */
    private Boolean            animationPending = true;

    /**
     * Must run after setContentView, because findViewById searches the inflated activity_recovery
     * layout; every later setup step uses these fields.
     */
    private void bindViews(){
        titleView                   = this.findViewById(R.id.recovery_title);
        subtitleView                = this.findViewById(R.id.recovery_subtitle);
        closeIcon                   = this.findViewById(R.id.recovery_close_icon);
        emailLabel                  = this.findViewById(R.id.recovery_field_email_label);
        emailInput                  = this.findViewById(R.id.recovery_field_email_value);
        emailIcon                   = this.findViewById(R.id.recovery_field_email_icon);
        saveButton                  = this.findViewById(R.id.recovery_save_button);
    }

    /**
     * Each visible string goes through AppCommon.translate, so the labels, hint and button text
     * all follow the same lookup.
     */
    private void setTexts(){
        titleView                   .setText(            AppCommon.translate("Account recovery"));
        subtitleView                .setText(            AppCommon.translate("Insert your email to recover your account."));
        emailLabel                  .setText(            AppCommon.translate("Email"));
        emailInput                  .setHint(            AppCommon.translate("Insert your email"));
        saveButton                  .setText(            AppCommon.translate("SEND EMAIL"));
    }

    private void prepareContent(){
        //Set content
    }


    //Utils
    private void animateEmailIcon() {
        // The flag is cleared before the animation starts, so only the first of repeated focus
        // callbacks animates.
        if (animationPending) {
            animationPending = false;

            // The icon is hidden while it is moved off-screen so it does not show at its layout
            // position first; onAnimationStart makes it visible again.
            emailIcon.setVisibility(View.INVISIBLE);

            //Start the icon just outside the left edge and slide it in
            emailIcon.setX(-emailIcon.getWidth());

            // Slides right by the icon's width plus the margin dimension, so it ends at x equal to
            // that margin. For example, with a width of 48 px and a margin of 16 px, x goes from
            // -48 to 16 over 500 ms on a hardware layer.
            emailIcon.animate()
                    .translationXBy(emailIcon.getWidth() + (int) getResources().getDimension(R.dimen.recovery_fields_icon_marginleft))
                    .setDuration(500)
                    .withLayer()
                    .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    emailIcon.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) { }
                @Override
                public void onAnimationCancel(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
        }
    }

    private void setListeners(){
        //Close button
        closeIcon.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });
        //Save button
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { sendRecoveryRequest(); }
        });
    }

    private void prepareExtras(){ }

    private void sendRecoveryRequest() {
        if(emailInput.getText().toString().length() >= 6) {
            final SweetAlertDialog dialog = AppCommon.showLoadingDialog(context);

            RequestParams params = new RequestParams();
            params.put("action", "recover");

            params.put("bundle_id", AppCommon.packageName);
            params.put("bundle_version", AppCommon.versionName);

            params.put("email", emailInput.getText().toString());
            // The hash is computed over the params as they are at this point, so any field put
            // after this line is left out of the signature.
            params.put("hash", AppCommon.signParams(params));
            AppCommon.logDebug("https://api.backend.example/api/api.php - PARAMS: " + params.toString());
            com.loopj.android.http.AsyncHttpClient apiClient = new com.loopj.android.http.AsyncHttpClient();
            apiClient.setTimeout(10);
            apiClient.post("https://api.backend.example/api/api.php", params, new AppCommon.ApiResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    // The loading dialog is dismissed before the generic error dialog is shown, so
                    // the two are never on screen together.
                    super.onFailure(statusCode, headers, e, response);
                    AppCommon.dismissDialog(dialog);
                    AppCommon.showPrettyDialog(context,
                            AppCommon.translate("Oops!"),
                            AppCommon.translate("There has been an error during the operation, please retry."),
                            AppCommon.translate("Continue"),
                            null);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Dismissed first so the loading dialog closes in every branch, including
                        // the catch below when response is null or lacks the "response" key.
                        AppCommon.dismissDialog(dialog);

                        // Only the exact string "success" counts as success; any other value is
                        // shown as an unregistered email.
                        if(response.getString("response").equals("success")) {
                            AppCommon.showPrettyDialog(context,
                                    AppCommon.translate("Success!"),
                                    AppCommon.translate("You will soon receive a email, follow the steps to recover your account."),
                                    AppCommon.translate("Continue"),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                        } else {
                            AppCommon.showPrettyDialog(context,
                                    AppCommon.translate(""),
                                    AppCommon.translate("This email is not registered. Check your data and retry."),
                                    AppCommon.translate("Continue"),
                                    null);
                        }
                    } catch (Exception e) {
                        AppCommon.logDebug("https://api.backend.example/api/api.php - ERROR: " + e.toString());
                        AppCommon.showPrettyDialog(context,
                                AppCommon.translate("Oops!"),
                                AppCommon.translate("There has been an error during the operation, please retry."),
                                AppCommon.translate("Continue"),
                                null);
                    }
                }
            });
        } else {
            // Input that is too short gets a prompt dialog and makes no network request.
            AppCommon.showPrettyDialog(context,
                    AppCommon.translate(""),
                    AppCommon.translate("Please insert your email to recover your account."),
                    AppCommon.translate("Continue"),
                    null);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Bind components
        context = this;
        activity = this;

        //Start new instance of common
        new AppCommon(getApplicationContext());

        //Init
        setContentView(R.layout.activity_recovery);

        //Proceed
        bindViews();
        setTexts();
        prepareContent();
         setListeners();
        prepareExtras();

        //Set keyboard listener
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft-keyboard actions arrive with a null event; hardware Enter comes with action
                // id 0 and a key event. For key events only ACTION_DOWN triggers the request, so
                // one press does not send twice on down and up. Returning true consumes every
                // editor action, including ones that are ignored.
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == 0) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    sendRecoveryRequest();
                }
                return true;
            }
        });

        //Animate icons
        animationPending = true;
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

    /**
     * Each focus gain posts a delayed animateEmailIcon call, and animationPending makes only the
     * first one animate.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            //Delay so the views have their final size before animating
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    animateEmailIcon();
                }
            }, 50);
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AppCommon.logDebug("onSaveInstanceState");
        // Stops any later focus gain from replaying the slide-in.
        animationPending = false;
    }
}
