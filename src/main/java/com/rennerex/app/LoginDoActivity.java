/*
 * Shows a login form for a username and password, sends them to a remote API and, on a successful
 * reply, stores the returned profile and settings in shared preferences and announces the result
 * through local broadcasts. onCreate builds AppCommon, inflates the layout, then runs initViews,
 * setTexts, initExtras, setListeners and initDefaults, so each later step finds its views already
 * bound. Login starts from the save button or from the username field's keyboard action, and both
 * go through attemptLogin, which checks the lengths, shows a loading dialog and posts the request.
 * When the window gains focus, the two field icons slide in from the left edge, and the
 * animationPending flag limits this to one run.
 */
package com.rennerex.app;

import cz.msebera.android.httpclient.Header;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class LoginDoActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate, then used as the Context for the loading and error dialogs
     * and for the recovery Intent.
     */
    private Context context;
    private AppCompatActivity activity;

    private TextView title;
    private TextView subtitle;
    private ImageView closeIcon;

    private TextView usernameLabel;
    private EditText usernameField;
    private ImageView usernameIcon;

    private TextView passwordLabel;
    private EditText passwordField;
    private ImageView passwordIcon;

    private Button saveButton;
    private Button recoveryButton;

    /**
     * Guards animateFieldIcons. onCreate sets it to true, animateFieldIcons clears it before
     * starting, and onSaveInstanceState clears it as well, so only the first focus gain after
     * creation animates the icons.
     */
    private Boolean animationPending = true;

    //Methods.
    private void initViews() {
        //General ones.
        title = findViewById(R.id.logindo_title);
        subtitle = findViewById(R.id.logindo_subtitle);
        closeIcon = findViewById(R.id.logindo_close_icon);

        //Field 1 - Username.
        usernameLabel = findViewById(R.id.logindo_field_username_label);
        usernameField = findViewById(R.id.logindo_field_username_value);
        usernameIcon = findViewById(R.id.logindo_field_username_icon);

        //Field 2 - Password.
        passwordLabel = findViewById(R.id.logindo_field_password_label);
        passwordField = findViewById(R.id.logindo_field_password_value);
        passwordIcon = findViewById(R.id.logindo_field_password_icon);

        //Buttons.
        saveButton = findViewById(R.id.logindo_save_button);
        recoveryButton = findViewById(R.id.logindo_recovery_button);
    }
    /**
     * Every caption and hint passes through AppCommon.translate before it is shown. initViews must
     * already have run, or these calls would dereference null fields.
     */
    private void setTexts() {
        title.setText(AppCommon.translate("Log In"));
        subtitle.setText(AppCommon.translate("Insert your username and password and tap login to continue."));
        usernameLabel.setText(AppCommon.translate("Username"));
        passwordLabel.setText(AppCommon.translate("Password"));
        usernameField.setHint(AppCommon.translate("Insert your username"));
        passwordField.setHint(AppCommon.translate("Insert your password"));
        saveButton.setText(AppCommon.translate("SAVE"));
        recoveryButton.setText(AppCommon.translate("Forgot your account? Recover it now."));
    }
    private void initExtras() {
    }
    private void initDefaults() {

    }
    /**
     * Close only finishes. Save goes through attemptLogin. Recovery opens RecoveryActivity and
     * finishes this screen, so going back from recovery does not land on the login form.
     */
    private void setListeners() {
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        recoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent recoverIntent = new Intent(context, RecoveryActivity.class);
                startActivity(recoverIntent);
                finish();
            }
        });
    }
    /**
     * Slides each icon from just past the left edge to the margin dimen. Worked example for a 48
     * px icon and a 16 px margin: setX(-48) puts it at x = -48, then translationXBy(48 + 16) moves
     * it by 64, so it ends at x = 16 whatever its layout left was.
     */
    private void animateFieldIcons() {
        //Animate the Fields icons.
        if (animationPending) {
            animationPending = false;

            // Hidden before the move and shown again in each onAnimationStart, so neither icon
            // appears at its layout position while waiting, the password icon included during its
            // delay.
            usernameIcon.setVisibility(View.INVISIBLE);
            passwordIcon.setVisibility(View.INVISIBLE);

            //Place the icons just outside the left edge of the screen.
            usernameIcon.setX(-usernameIcon.getWidth());
            passwordIcon.setX(-passwordIcon.getWidth());

            //Animate the ImageView to its original position to show up from outside the screen.
            usernameIcon.animate().translationXBy(usernameIcon.getWidth() + (int) getResources().getDimension(R.dimen.logindo_fields_icon_marginleft)).setDuration(500)
                    .withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    usernameIcon.setVisibility(View.VISIBLE);
                }
            });

            //The second will be animated with a delay.
            passwordIcon.animate().translationXBy(passwordIcon.getWidth() + (int) getResources().getDimension(R.dimen.logindo_fields_icon_marginleft)).setStartDelay(200).setDuration(500)
                    .withLayer().setListener(new Animator.AnimatorListener()   {
                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    passwordIcon.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    /**
     * Both fields need at least 6 characters, measured on the raw text with spaces counted. If
     * either is shorter, no request is made and only the hint dialog in the else branch appears.
     */
    private void attemptLogin() {
        //Expect at least 6 characters.
        if (usernameField.getText().toString().length() >= 6 && passwordField.getText().toString().length() >= 6) {
            //Loading.
            final SweetAlertDialog dialog = AppCommon.showLoadingDialog(context);

            // The five entries are put first, then the params are passed to AppCommon.signParams,
            // and its result is added last under hash.
            RequestParams params = new RequestParams();
            params.put("action", "login");
            params.put("bundle_id", AppCommon.packageName);
            params.put("bundle_version", AppCommon.versionName);
            params.put("username", usernameField.getText().toString());
            params.put("password", passwordField.getText().toString());
            params.put("hash", AppCommon.signParams(params));
            //The params hold the password, so they are not logged.
            AppCommon.logDebug("https://api.example/app/api.php - login request");

            com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
            client.setTimeout(10);
            // Both callbacks dismiss the loading dialog before they show another dialog or finish
            // the activity.
            client.post("https://api.example/app/api.php", params, new AppCommon.ApiResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    //Dismiss the loading dialog.
                    AppCommon.dismissDialog(dialog);

                    //Error Dialog.
                    AppCommon.showPrettyDialog(context, AppCommon.translate("Oops!"), AppCommon.translate("There has been an error during the operation, please retry."), AppCommon.translate("Continue"), null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        //Dismiss the loading dialog.
                        AppCommon.dismissDialog(dialog);

                        // Only the exact strings success and banned are acted on, and any other
                        // value shows the login error dialog. A missing or non-string response key
                        // throws into the outer catch instead.
                        if (response.getString("response").equals("success")) {
                            //Configure preferences.
                            try {
                                AppCommon.prefs.edit().putString("profileUserId", response.getJSONObject("content").getString("id")).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putString("profileEmail", response.getJSONObject("content").getString("email")).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putString("profileUsername", response.getJSONObject("content").getString("username")).apply();
                            } catch (Exception ignored) {}
                            try {
                                // This value comes from the typed field, not from the reply.
                                AppCommon.prefs.edit().putString("profilePassword", passwordField.getText().toString()).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putInt("profileGender", response.getJSONObject("content").getInt("gender")).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putInt("profileAvatar", response.getJSONObject("content").getInt("avatar")).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putString("profileLanguageId", response.getJSONObject("content").getString("language_id")).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putString("profileFirebaseEmail", response.getJSONObject("content").getString("firebase_email")).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putString("profileFirebasePassword", response.getJSONObject("content").getString("firebase_password")).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putInt("profilePaid", response.getJSONObject("content").getInt("paid")).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putInt("profilePaidEnd", response.getJSONObject("content").getInt("paid_end")).apply();
                            } catch (Exception ignored) {}
                            try {
                                // Stored as the array's JSON text, for example [3,7], so readers
                                // must parse it back into an array.
                                AppCommon.prefs.edit().putString("profileBlocked", response.getJSONObject("content").getJSONArray("blocked").toString()).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putString("profileDate", response.getJSONObject("content").getString("ts_insert")).apply();
                            } catch (Exception ignored) {}
                            //Rate Allowed.
                            try {
                                // Stored as an int under rateIsEnabled, read from the rate field
                                // of content.
                                AppCommon.prefs.edit().putInt("rateIsEnabled", response.getJSONObject("content").getInt("rate")).apply();
                            } catch (Exception ignored) {}
                            //Admob.
                            try {
                                AppCommon.prefs.edit().putString("admobAppId", response.getJSONObject("content").getString("admob_app_id_android")).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putString("admobBannerId", response.getJSONObject("content").getString("admob_banner_android")).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putString("admobInterstitialId", response.getJSONObject("content").getString("admob_interstitial_android")).apply();
                            } catch (Exception ignored) {}
                            try {
                                // Both interstitial counters are stored as ints next to the id
                                // keys above.
                                AppCommon.prefs.edit().putInt("admobInterstitialCounter", response.getJSONObject("content").getInt("admob_interstitial_counter")).apply();
                            } catch (Exception ignored) {}
                            try {
                                AppCommon.prefs.edit().putInt("admobInterstitialFirstCounter", response.getJSONObject("content").getInt("admob_interstitial_first_counter")).apply();
                            } catch (Exception ignored) {}

                            // logged_in is written only after all the profile keys, and apply
                            // updates the in-memory preferences at once, so receivers of loggedIn
                            // read the new profile. The two broadcasts go out in order, first
                            // loggedIn and then firebaseSignIn, and being local broadcasts they
                            // reach only receivers registered in this process.
                            AppCommon.prefs.edit().putBoolean("logged_in", true).apply();
                            //Logged in Broadcast.
                            LocalBroadcastManager.getInstance(AppCommon.appContext).sendBroadcast(new Intent("loggedIn"));
                            //Firebase Login Broadcast.
                            LocalBroadcastManager.getInstance(AppCommon.appContext).sendBroadcast(new Intent("firebaseSignIn"));
                            //Finish.
                            finish();
                        }
                        else if (response.getString("response").equals("banned")) {
                            //Configure preferences.
                            AppCommon.prefs.edit().putBoolean("is_banned", true).apply();
                            //isBanned Broadcast.
                            LocalBroadcastManager.getInstance(AppCommon.appContext).sendBroadcast(new Intent("userBanned"));
                            //Finish.
                            finish();
                        }
                        else {
                            //Error Dialog.
                            AppCommon.showPrettyDialog(context, AppCommon.translate("Oops!"), AppCommon.translate("There has been an error while loggin in, please retry."), AppCommon.translate("Continue"), null);
                        }
                    }
                    catch (Exception e) {
                        // Reached when, for example, the reply has no string response key or a
                        // write outside the per-field tries throws. The exception text is logged
                        // before the generic error dialog.
                        AppCommon.logDebug("https://api.example/app/api.php - ERROR: " + e.toString());
                        //Error Dialog.
                        AppCommon.showPrettyDialog(context, AppCommon.translate("Oops!"), AppCommon.translate("There has been an error during the operation, please retry."), AppCommon.translate("Continue"), null);
                    }
                }
            });
        }
        else {
            //Error Dialog.
            AppCommon.showPrettyDialog(context, AppCommon.translate("Oops!"), AppCommon.translate("Please insert your username and password to login. They must be at least 6 characters long."), AppCommon.translate("Continue"), null);
        }
    }

    /**
     * AppCommon is built before any translate or prefs call. initViews runs before setTexts,
     * setListeners and the editor listener below, because all of them dereference the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Context.
        context = this;
        activity = this;

        //Context and Preferences.
        new AppCommon(getApplicationContext());

        //Layout.
        setContentView(R.layout.activity_logindo);

        //Methods.
        initViews();
        setTexts();
        initExtras();
        setListeners();
        initDefaults();

        //Listener for the username field's keyboard action button.
        usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or unspecified starts a login. A hardware Enter arrives as unspecified
                // together with a KeyEvent, and the ACTION_DOWN check stops the matching key-up
                // from sending a second request. Returning true consumes every action, Next
                // included, after its focus move.
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    //Log in.
                    attemptLogin();
                }
                else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    //Move into the password field.
                    passwordField.requestFocus();
                }

                return true;
            }
        });

        //Animation setting.
        animationPending = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clearing the flag here means that once state is saved, a later focus gain on this instance
     * does not replay the icon animation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        AppCommon.logDebug("onSaveInstanceState");

        //Animation setting.
        animationPending = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs on every focus gain, but animateFieldIcons acts only while animationPending is true.
     * getWidth returns 0 before layout, so the slide is started from focus rather than from
     * onCreate.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            //Animate the Fields icons after a short delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Animate the Fields icons.
                    animateFieldIcons();
                }
            },50);
        }
    }
}
