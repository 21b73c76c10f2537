/*
 * Shows a profile form that either registers a new account or edits the stored one, depending on
 * the "logged_in" preference. onCreate binds the views, sets translated texts and attaches
 * listeners. For a signed-in user it also fills the form from shared preferences, and the next
 * window focus starts a one-time staggered slide-in of the field icons. Gender, avatar and sound
 * setting are picked in separate activities, and their results come back through onActivityResult
 * into the gender, avatar and soundSetting fields. Save checks the input, posts a signed request
 * to the API and, on success, copies the returned profile into preferences and broadcasts
 * "loggedIn"; delete posts a delete request and clears the stored profile.
 */
package com.rennerex.app;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * onCreate sets both context and activity to this, so they are the same object; the callbacks
     * below pass one or the other to the AppCommon dialog helpers.
     */
    private Context context;
    private AppCompatActivity activity;

    // FIELDS: background
    private ImageView backgroundImage;
    private TextView titleView;
    private TextView subtitleView;

    private ImageView closeIcon;

    // FIELDS: form
    private TextView usernameLabel;
    private EditText usernameField;
    private ImageView usernameIcon;
    private TextView passwordLabel;
    private EditText passwordField;
    private ImageView passwordIcon;
    private TextView emailLabel;
    private EditText emailField;
    private ImageView emailIcon;
    private TextView genderLabel;
    private TextView genderValueView;
    private ImageView genderIcon;
    private TextView avatarLabel;
    private TextView avatarValueView;
    private ImageView avatarIcon;
    private TextView settingsLabel;
    private TextView settingsValueView;
    private ImageView settingsIcon;

    private LinearLayout genderContainer;
    private LinearLayout avatarContainer;
    private LinearLayout settingsContainer;

    private Button saveButton;
    private Button deleteButton;

    /**
     * Guards animateFieldsIn so the slide-in runs once. It starts true, onCreate sets it true
     * again, and both the first animation run and onSaveInstanceState set it false.
     */
    private Boolean animationPending = true;

    /**
     * 0 means no gender chosen yet, and the save check rejects it. setGender and setAvatar treat 1
     * as man and any other value as woman.
     */
    private int gender = 0;
    /**
     * Number appended to "man" or "woman" to form a drawable name: gender 1 with avatar 3 gives
     * "man3". It is sent to the API as a decimal string.
     */
    private int avatar = 1;

    /**
     * Sound option returned by the settings activity. It is written to preferences only after a
     * successful save.
     */
    private int soundSetting = 0;

    /**
     * A new gender resets the avatar to 1 and shows the first image of the new set, because avatar
     * numbers are counted within each set. Picking the same gender again keeps the current avatar.
     * Example: gender 1 with avatar 4, then choosing 2, leaves avatar 1 with woman1 shown.
     */
    private void setGender(int theGender) {
        if (gender != theGender) {
            gender = theGender;
            avatar = 1;

            if (theGender == 1) {
                genderValueView.setText(AppCommon.translate("Man"));
                avatarIcon.setImageResource(R.drawable.man1);
            } else {
                genderValueView.setText(AppCommon.translate("Woman"));
                avatarIcon.setImageResource(R.drawable.woman1);
            }
        }
    }

    /**
     * Looks the drawable up by name at runtime rather than through an R constant, so avatar
     * numbers map to resources named man<N> or woman<N>; gender 2 with avatar 5 resolves "woman5".
     * Passing the current value does nothing. getIdentifier returns 0 when no drawable has that
     * name.
     */
    private void setAvatar(int theAvatar) {
        if (avatar != theAvatar) {
            avatar = theAvatar;
            String imageName = ((gender == 1 ? "man" : "woman") + avatar);
            int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            avatarIcon.setImageResource(id);
        }
    }

    /**
     * Only records the value; nothing on screen shows the sound setting.
     */
    private void setSoundSetting(int theSoundSetting) {
        if (soundSetting != theSoundSetting) {
            soundSetting = theSoundSetting;
        }
    }


    // region STANDARD ACTIVITY SETUP

    private void bindViews() {
        // Every view field must be bound here before applyTexts, setupListeners and the logged-in
        // block in onCreate use it.
        backgroundImage = findViewById(R.id.profile_background);
        titleView = findViewById(R.id.profile_title);
        subtitleView = findViewById(R.id.profile_subtitle);

        closeIcon = findViewById(R.id.profile_close_icon);

        usernameLabel = findViewById(R.id.profile_field_username_label);
        usernameField = findViewById(R.id.profile_field_username_value);
        usernameIcon = findViewById(R.id.profile_field_username_icon);
        passwordLabel = findViewById(R.id.profile_field_password_label);
        passwordField = findViewById(R.id.profile_field_password_value);
        passwordIcon = findViewById(R.id.profile_field_password_icon);
        emailLabel = findViewById(R.id.profile_field_email_label);
        emailField = findViewById(R.id.profile_field_email_value);
        emailIcon = findViewById(R.id.profile_field_email_icon);
        genderLabel = findViewById(R.id.profile_field_gender_label);
        genderValueView = findViewById(R.id.profile_field_gender_value);
        genderIcon = findViewById(R.id.profile_field_gender_icon);
        avatarLabel = findViewById(R.id.profile_field_avatar_label);
        avatarValueView = findViewById(R.id.profile_field_avatar_value);
        avatarIcon = findViewById(R.id.profile_field_avatar_icon);
        settingsLabel = findViewById(R.id.profile_field_settings_label);
        settingsValueView = findViewById(R.id.profile_field_settings_value);
        settingsIcon = findViewById(R.id.profile_field_settings_icon);

        saveButton = findViewById(R.id.profile_save_button);
        deleteButton = findViewById(R.id.profile_delete_button);

        genderContainer = findViewById(R.id.profile_field_gender_container);
        avatarContainer = findViewById(R.id.profile_field_avatar_container);
        settingsContainer = findViewById(R.id.profile_field_settings_container);
    }

    private void applyTexts() {
        // Every visible string, hints and placeholder values included, goes through
        // AppCommon.translate.
        titleView.setText(AppCommon.translate("Profile"));

        // The subtitle depends on whether an account is already stored: an editing hint when
        // logged in, registration steps otherwise.
        subtitleView.setText(AppCommon.translate(AppCommon.prefs.getBoolean("logged_in", false) ? "Edit your profile, change your password or edit your avatar in just a few taps." : "Please fill in all the required fields and tap REGISTER to create your account."));

        usernameLabel.setText(AppCommon.translate("Username"));
        passwordLabel.setText(AppCommon.translate("Password"));
        emailLabel.setText(AppCommon.translate("Email"));
        genderLabel.setText(AppCommon.translate("Gender"));
        avatarLabel.setText(AppCommon.translate("Avatar"));
        settingsLabel.setText(AppCommon.translate("Settings"));

        usernameField.setHint(AppCommon.translate("Insert your username"));
        passwordField.setHint(AppCommon.translate("Insert your password"));
        emailField.setHint(AppCommon.translate("Insert your email"));

        // setGender or the logged-in block in onCreate later replaces the gender placeholder; the
        // avatar and settings placeholders stay as set here.
        genderValueView.setText(AppCommon.translate("Select your gender"));
        avatarValueView.setText(AppCommon.translate("Select your avatar"));
        settingsValueView.setText(AppCommon.translate("Customize your options"));

        saveButton.setText(AppCommon.translate("SAVE"));
        deleteButton.setText(AppCommon.translate("Permanently delete your account"));
    }

    private void initState() {
    }

    private void setupListeners() {
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing does not save, so a gender, avatar or setting picked on this screen is
                // dropped.
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while AppCommon.saveDisabled is true.
                if (!AppCommon.saveDisabled) {
                    // First check: an empty username or password, or gender 0, shows the sign-up
                    // requirements dialog. Email is not required. Example: username "johnny",
                    // empty password and gender 1 fail here.
                    if (usernameField.getText().toString().length() <= 0 || passwordField.getText().toString().length() <= 0 || gender <= 0) {
                        AppCommon.showPrettyDialog(activity, AppCommon.translate("Oops!"), AppCommon.translate("You must enter a username, a password and a gender to complete sign up."), AppCommon.translate("Continue"), null);
                    } else if (usernameField.getText().toString().length() < 6 || passwordField.getText().toString().length() < 6) {
                        AppCommon.showPrettyDialog(activity, AppCommon.translate("Oops!"), AppCommon.translate("Username and password must be at least 6 characters long."), AppCommon.translate("Continue"), null);
                    } else {
                        // The loading dialog stays up until the request ends; each callback
                        // dismisses it before showing any result dialog.
                        final SweetAlertDialog loadingDialog = AppCommon.showLoadingDialog(activity);

                        final RequestParams params = new RequestParams();
                        // Signup sends the typed password as "password". An edit authenticates
                        // with the stored user id and stored password instead, and sends the typed
                        // value as "newpassword", so editing the password field changes the
                        // account password.
                        if (AppCommon.prefs.getBoolean("logged_in", false) == false) {
                            params.put("action", "signup");
                            params.put("bundle_id", AppCommon.packageName);
                            params.put("bundle_version", AppCommon.versionName);
                            params.put("password", passwordField.getText().toString());
                        } else {
                            params.put("action", "profile");
                            params.put("bundle_id", AppCommon.packageName);
                            params.put("bundle_version", AppCommon.versionName);
                            params.put("id", AppCommon.prefs.getString("profileUserId", ""));
                            params.put("password", AppCommon.prefs.getString("profilePassword", ""));
                        }
                        // Shared by both actions. gender and avatar go as strings, and language_id
                        // is the device locale's language code, such as "en".
                        params.put("username", usernameField.getText().toString());
                        params.put("newpassword", passwordField.getText().toString());
                        params.put("email", emailField.getText().toString());
                        params.put("gender", "" + gender);
                        params.put("avatar", "" + avatar);
                        params.put("language_id", Locale.getDefault().getLanguage());
                        params.put("tz", AppCommon.timezoneOffset);
                        // hash is computed from the params put so far, so it must stay the last
                        // put; a param added after it is not covered by it.
                        params.put("hash", AppCommon.signParams(params));

                        // Params carry the password, so they are not logged
                        AppCommon.logDebug("https://api.profileapp.example/api/api.php - request sent");
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(10);
                        // onFailure handles transport and HTTP errors. onSuccess gets the parsed
                        // JSON reply, and its "response" value decides the outcome.
                        client.post("https://api.profileapp.example/api/api.php", params, new AppCommon.ApiResponseHandler() {

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                                // Calls the shared handler first, then removes the loader and
                                // shows a generic retry dialog. Nothing is stored and the form
                                // stays open.
                                super.onFailure(statusCode, headers, throwable, response);
                                AppCommon.dismissDialog(loadingDialog);
                                AppCommon.showPrettyDialog(activity, AppCommon.translate("Oops!"), AppCommon.translate("There has been an error during the process. Please retry."), AppCommon.translate("Continue"), null);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                AppCommon.dismissDialog(loadingDialog);
                                try {
                                    // Only "success" stores data. A reply with no "response" key
                                    // throws and falls into the catch below.
                                    if (response.getString("response").equals("success")) {
                                        // The EULA is shown only after a first-time signup, never
                                        // after an edit.
                                        boolean showEula = false;
                                        if (AppCommon.prefs.getBoolean("logged_in", false) == false) {
                                            showEula = true;
                                            // Each key is copied in its own try, so a missing or
                                            // mistyped field in "content" skips only that key and
                                            // the rest are still stored. apply() updates the
                                            // in-memory preferences at once and writes to disk in
                                            // the background.
                                            try{
                                                AppCommon.prefs.edit().putString("profileUserId", response.getJSONObject("content").getString("id")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                // The password comes from the field, not the reply;
                                                // later edits and deletion send it back as
                                                // "password".
                                                AppCommon.prefs.edit().putString("profilePassword", passwordField.getText().toString()).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putString("profileEmail", response.getJSONObject("content").getString("email")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putString("profileUsername", response.getJSONObject("content").getString("username")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putInt("profileGender", response.getJSONObject("content").getInt("gender")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putInt("profileAvatar", response.getJSONObject("content").getInt("avatar")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putString("profileLanguageId", response.getJSONObject("content").getString("language_id")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putString("profileFirebaseEmail", response.getJSONObject("content").getString("firebase_email")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putString("profileFirebasePassword", response.getJSONObject("content").getString("firebase_password")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putInt("profilePaid", response.getJSONObject("content").getInt("paid")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putInt("profilePaidEnd", response.getJSONObject("content").getInt("paid_end")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                // The blocked array is stored as its JSON text.
                                                AppCommon.prefs.edit().putString("profileBlocked", response.getJSONObject("content").getJSONArray("blocked").toString()).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putString("profileDate", response.getJSONObject("content").getString("ts_insert")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putInt("rateIsEnabled", response.getJSONObject("content").getInt("rate")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putString("admobAppId", response.getJSONObject("content").getString("admob_app_id_android")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putString("admobBannerId", response.getJSONObject("content").getString("admob_banner_android")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putString("admobInterstitialId", response.getJSONObject("content").getString("admob_interstitial_android")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putInt("admobInterstitialCounter", response.getJSONObject("content").getInt("admob_interstitial_counter")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putInt("admobInterstitialFirstCounter", response.getJSONObject("content").getInt("admob_interstitial_first_counter")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                // logged_in is written last in this branch, so it is
                                                // set only after the profile values above have been
                                                // stored.
                                                AppCommon.prefs.edit().putBoolean("logged_in", true).apply();
                                            } catch(Exception ex) {}
                                        } else {
                                            // An edit keeps the stored id, username and gender,
                                            // and refreshes only the password, avatar and email.
                                            showEula = false;
                                            try{
                                                AppCommon.prefs.edit().putString("profilePassword", passwordField.getText().toString()).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putInt("profileAvatar", response.getJSONObject("content").getInt("avatar")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putString("profileEmail", response.getJSONObject("content").getString("email")).apply();
                                            } catch(Exception ex) {}
                                            try{
                                                AppCommon.prefs.edit().putBoolean("logged_in", true).apply();
                                            } catch(Exception ex) {}
                                        }

                                        // Save sound settings
                                        try{
                                            // Stored for both signup and edit. The value is either
                                            // the one picked in the settings activity or the one
                                            // loaded in onCreate.
                                            AppCommon.prefs.edit().putInt("profileSettingsSound", soundSetting).apply();
                                        } catch(Exception ex) {}

                                        AppCommon.logDebug("logged in");
                                        // Called only after the preferences above are written, for
                                        // both signup and edit.
                                        AppCommon.startFirebaseSession();

                                        // The broadcast is sent before the EULA dialog appears, so
                                        // receivers react before the user confirms it.
                                        LocalBroadcastManager.getInstance(AppCommon.appContext).sendBroadcast(new Intent("loggedIn"));
                                        if (showEula) {
                                            // After signup the activity closes only from this
                                            // dialog's button, so leaving by this path requires
                                            // acknowledging the EULA text.
                                            AppCommon.showPrettyDialog(context, AppCommon.translate("EULA"), AppCommon.translate("I confirm that i am an adult, at least 18 (eighteen) years of age or older and i will use this application responsibly. I will not post any sexual photos or text in my profile. I will not harass, abuse or threaten other users in any way. I will not exchange any content that could cause offence. I will not engage in any unlawful activities. I will not solicit, advertise or sell any services on this application. I have fully reviewed the TERMS OF USE (the full version is found by visiting " + AppCommon.termsUrl + "). I understand that any violation of any of this terms will result in the immediate termination of my account."), AppCommon.translate("I understand and agree"), new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                }
                                            });
                                        } else {
                                            // Edits close the screen at once.
                                            finish();
                                        }

                                    } else {
                                        // "explicit" and "dupusername" get their own messages; any
                                        // other reply gets the generic retry dialog. In every case
                                        // the form stays open for another attempt.
                                        if (response.getString("response").equals("explicit")) {
                                            AppCommon.showPrettyDialog(activity, AppCommon.translate("Oops!"), AppCommon.translate("This username contains bad words, emails or phone numbers. Please change your username and retry."), AppCommon.translate("Continue"), null);
                                        } else if (response.getString("response").equals("dupusername")) {
                                            AppCommon.showPrettyDialog(activity, AppCommon.translate("Oops!"), AppCommon.translate("This username is already taken, please try another one."), AppCommon.translate("Continue"), null);
                                        } else {
                                            AppCommon.showPrettyDialog(activity, AppCommon.translate("Oops!"), AppCommon.translate("There has been an error during the process. Please retry."), AppCommon.translate("Continue"), null);
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Catches JSON errors or a null reply. Only the exception text
                                    // is logged, never the params.
                                    AppCommon.logDebug("https://api.profileapp.example/api/api.php - ERROR: " + ex.toString());
                                    AppCommon.showPrettyDialog(activity, AppCommon.translate("Oops!"), AppCommon.translate("There has been an error during the operation, please retry."), AppCommon.translate("Continue"), null);
                                }
                            }
                        });
                    }
                }
            }
        });

        genderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current gender goes to the picker, and the choice comes back through
                // onActivityResult under genderRequestCode.
                Intent i = new Intent(context, ProfileGenderActivity.class);
                i.putExtra("genderValue", gender);
                startActivityForResult(i, AppCommon.genderRequestCode);
            }
        });

        avatarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ProfileAvatarActivity.class);
                // Both gender and avatar are sent, because the avatar images depend on the gender.
                i.putExtra("genderValue", gender);
                i.putExtra("avatarValue", avatar);
                startActivityForResult(i, AppCommon.avatarRequestCode);
            }
        });

        settingsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ProfileSettingsActivity.class);
                // The current sound value goes out; the result returns under settingsRequestCode.
                i.putExtra("settingsValue", soundSetting);
                startActivityForResult(i, AppCommon.settingsRequestCode);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm runs deleteAccount. Cancel is given no action.
                AppCommon.showPrettyDialogThreeButtons(activity,
                        AppCommon.translate("Delete your account"),
                        AppCommon.translate("If you proceed your account will be permanently deleted. This action cannot be undone!"),
                        AppCommon.translate("Confirm and delete"),
                        new Runnable() {
                            @Override
                            public void run() {
                                deleteAccount();
                            }
                        },
                        AppCommon.translate("Cancel"),
                        null);
            }
        });
    }

    private void setupExtras() {

    }

    /**
     * Slides the six field icons in from the left edge one after another, at most once per arming
     * of animationPending. It reads getWidth, which needs a finished layout, so it is started from
     * window focus rather than from onCreate.
     */
    private void animateFieldsIn() {
        if (animationPending) {
            animationPending = false;

            // Hidden first so each icon stays invisible during its start delay; each one becomes
            // visible in its own onAnimationStart.
            usernameIcon.setVisibility(View.INVISIBLE);
            passwordIcon.setVisibility(View.INVISIBLE);
            emailIcon.setVisibility(View.INVISIBLE);
            genderIcon.setVisibility(View.INVISIBLE);
            avatarIcon.setVisibility(View.INVISIBLE);
            settingsIcon.setVisibility(View.INVISIBLE);

            // setX moves the icon one width past the left edge; translating by width plus the left
            // margin then ends it at x = margin. Example: width 48 px and margin 16 px start it at
            // x = -48, move it by 64 and leave it at 16.
            usernameIcon.setX(-(usernameIcon.getWidth()));
            passwordIcon.setX(-(passwordIcon.getWidth()));
            emailIcon.setX(-(emailIcon.getWidth()));
            genderIcon.setX(-(genderIcon.getWidth()));
            avatarIcon.setX(-(avatarIcon.getWidth()));
            settingsIcon.setX(-(settingsIcon.getWidth()));

            usernameIcon.animate().translationXBy((usernameIcon.getWidth() + (int)getResources().getDimension(R.dimen.profile_fields_icon_marginleft))).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    usernameIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // Start delays grow by 100 ms per field, from 0 to 500, and each run lasts 300 ms. The
            // settings icon, last, finishes 800 ms after the username icon starts.
            passwordIcon.animate().translationXBy((passwordIcon.getWidth() + (int)getResources().getDimension(R.dimen.profile_fields_icon_marginleft))).setStartDelay(100).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    passwordIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            emailIcon.animate().translationXBy((emailIcon.getWidth() + (int)getResources().getDimension(R.dimen.profile_fields_icon_marginleft))).setStartDelay(200).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    emailIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            genderIcon.animate().translationXBy((genderIcon.getWidth() + (int) getResources().getDimension(R.dimen.profile_fields_icon_marginleft))).setStartDelay(300).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    genderIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            avatarIcon.animate().translationXBy((avatarIcon.getWidth() + (int) getResources().getDimension(R.dimen.profile_fields_icon_marginleft))).setStartDelay(400).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    avatarIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            settingsIcon.animate().translationXBy((settingsIcon.getWidth() + (int) getResources().getDimension(R.dimen.profile_fields_icon_marginleft))).setStartDelay(500).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    settingsIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    // endregion

    // region RESTRICTED

    private void deleteAccount() {
        // Only a stored account can be deleted; otherwise the call does nothing. The delete button
        // is also hidden when no account is stored.
        if (AppCommon.prefs.getBoolean("logged_in", false)) {

            final SweetAlertDialog loadingDialog = AppCommon.showLoadingDialog(activity);

            final RequestParams params = new RequestParams();
            params.put("action", "delete");
            params.put("bundle_id", AppCommon.packageName);
            params.put("bundle_version", AppCommon.versionName);
            // Authenticates with the stored id and password; the form fields play no part.
            params.put("id", AppCommon.prefs.getString("profileUserId", ""));
            params.put("password", AppCommon.prefs.getString("profilePassword", ""));
            // Added last, as in save, so it covers every param above.
            params.put("hash", AppCommon.signParams(params));

            // Params carry the password, so they are not logged
            AppCommon.logDebug("https://api.profileapp.example/api/api.php - request sent");
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10);
            client.post("https://api.profileapp.example/api/api.php", params, new AppCommon.ApiResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // Failure leaves the stored profile and the screen unchanged.
                    super.onFailure(statusCode, headers, throwable, response);
                    AppCommon.dismissDialog(loadingDialog);
                    AppCommon.showPrettyDialog(activity, AppCommon.translate("Oops!"), AppCommon.translate("There has been an error during the process. Please retry."), AppCommon.translate("Continue"), null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    AppCommon.dismissDialog(loadingDialog);
                    try {
                        if (response.getString("response").equals("success")) {
                            // clearProfile and finish run only when the user confirms the success
                            // dialog, not when the reply arrives.
                            AppCommon.showPrettyDialog(context, AppCommon.translate("Success!"), AppCommon.translate("Your account has been permanently deleted."), AppCommon.translate("Continue"), new Runnable() {
                                @Override
                                public void run() {
                                    AppCommon.clearProfile();
                                    finish();
                                }
                            });
                        } else {
                            // A reply other than "success" keeps the stored account and the screen
                            // open.
                            AppCommon.showPrettyDialog(activity, AppCommon.translate("Oops!"), AppCommon.translate("There has been an error during the process. Please retry."), AppCommon.translate("Continue"), null);
                        }
                    } catch (Exception ex) {
                        AppCommon.logDebug("https://api.profileapp.example/api/api.php - ERROR: " + ex.toString());
                        AppCommon.showPrettyDialog(activity, AppCommon.translate("Oops!"), AppCommon.translate("There has been an error during the operation, please retry."), AppCommon.translate("Continue"), null);
                    }
                }
            });
        }
    }

    // endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each picker result is applied only on RESULT_OK, so cancelling a picker keeps the
        // current value. Missing extras default to gender 1, avatar 1 and sound 0.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppCommon.genderRequestCode) {
            if (resultCode == RESULT_OK) {
                // Goes through setGender, so a different gender also resets the avatar to 1.
                setGender(data.getIntExtra("genderValue", 1));
            }
        } else if (requestCode == AppCommon.avatarRequestCode) {
            if (resultCode == RESULT_OK) {
                setAvatar(data.getIntExtra("avatarValue", 1));
            }
        } else if (requestCode == AppCommon.settingsRequestCode) {
            if (resultCode == RESULT_OK) {
                // Only recorded here; it is stored when the user saves.
                setSoundSetting(data.getIntExtra("settingsValue", 0));
            }
        }
    }

    // region LIFECYCLE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Context
        context = this;
        activity = this;

        // Created before the setup calls below, all of which use AppCommon statics.
        new AppCommon(getApplicationContext());

        setContentView(R.layout.activity_profile);

        // Order matters. Views must be bound before texts and listeners are applied.
        // setupListeners must also run before the logged-in block: setOnClickListener makes a view
        // clickable, which would undo the setClickable(false) on the gender row.
        bindViews();
        applyTexts();
        initState();
        setupListeners();
        setupExtras();

        // Arms the slide-in for this instance, so the next focus gain runs it.
        animationPending = true;

        if (AppCommon.prefs.getBoolean("logged_in", false)) {
            // The username cannot change once registered, and the gender row stops responding, so
            // only password, email, avatar and settings stay editable.
            usernameField.setEnabled(false);
            usernameField.setText(AppCommon.prefs.getString("profileUsername", ""));
            passwordField.setText(AppCommon.prefs.getString("profilePassword", ""));
            genderContainer.setClickable(false);
            // Stored gender 1 shows Man; any other value, including the 0 default, shows Woman.
            gender = AppCommon.prefs.getInt("profileGender", 0);

            if (gender == 1) {
                genderValueView.setText(AppCommon.translate("Man"));
            } else {
                genderValueView.setText(AppCommon.translate("Woman"));
            }

            // The name is built from the stored values, with gender 2 picking woman and any other
            // value man: gender 2 with avatar 3 gives "woman3". gender and avatar are assigned
            // directly rather than through setGender or setAvatar, so the stored avatar is not
            // reset to 1.
            String imageName = ((gender == 2 ? "woman" : "man") + AppCommon.prefs.getInt("profileAvatar", 0));
            avatar = AppCommon.prefs.getInt("profileAvatar", 0);
            int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            avatarIcon.setImageResource(id);

            // Loaded so that saving without opening settings keeps the stored value.
            soundSetting = AppCommon.prefs.getInt("profileSettingsSound", 0);

            // Delete button
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppCommon.logDebug("onSaveInstanceState");
        // Cleared so that a focus gain after the state save does not start the slide-in.
        animationPending = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Fires on every focus gain, such as a return from a picker, but animationPending limits
        // the animation to the first time. The 50 ms post runs it after this callback returns.
        if (hasFocus) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateFieldsIn();
                }
            }, 50);
        }
    }

    // endregion
}
