/*
 * Shows the screen after a random chat ends and offers two ways on. onCreate reads whether the
 * user ended it, fills the texts, and takes the partner's name and the chat and partner ids from
 * the shared matchContent JSON. The first window focus then slides the buttons in. Each button
 * runs animateOut and acts only once the buttons have left. The new-match button just finishes;
 * the permanent-chat button opens premium, or posts set_chat and then opens ChatActivity,
 * PremiumActivity or an error dialog that brings the buttons back.
 */
package com.rennerex.app;

import static com.rennerex.app.AppCommon.contentHeight;
import static com.rennerex.app.AppCommon.dismissDialog;
import static com.rennerex.app.AppCommon.logDebug;
import static com.rennerex.app.AppCommon.matchContent;
import static com.rennerex.app.AppCommon.openPremium;
import static com.rennerex.app.AppCommon.prefs;
import static com.rennerex.app.AppCommon.showLoadingDialog;
import static com.rennerex.app.AppCommon.showPrettyDialog;
import static com.rennerex.app.AppCommon.signParams;
import static com.rennerex.app.AppCommon.statusBarHeight;
import static com.rennerex.app.AppCommon.translate;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ClosedActivity extends AppCompatActivity {

    // Context and Activity
    private Context context;
    /**
     * Same object as context, kept as an activity because statusBarHeight and showLoadingDialog
     * are called with it.
     */
    private AppCompatActivity activity;

    // Flags
    private Boolean closedByYou = false;
    /**
     * Partner's name for the title; it stays empty when matchContent lacks user.username, which
     * leaves the title blank.
     */
    private String username = "";
    /**
     * Read after username, so a failure on either the user or the chat object leaves it null.
     */
    private String chatId;
    /**
     * Read last, so any earlier failure leaves it empty; for example, a missing chat object still
     * sets username but not this.
     */
    private String friendId = "";
    /**
     * Arms animateIn. onCreate and every error path set it true, while animateIn and
     * onSaveInstanceState clear it, so the entry animation runs once per arming.
     */
    private Boolean animateIn = true;

    // Interface
    private ImageView background;
    private RelativeLayout titleContainer;
    private ImageView logo;
    private TextView logoTitle;
    private RelativeLayout buttonsContainer;
    private TextView subtitle;
    private TextView title;
    private Button newButton;
    private TextView permanentTitle;
    private Button permanentButton;
    private ImageView permanentIcon;

    // Animate the activity out
    private void animateOut(final Runnable action) {
        // Animate out the logo title
        logoTitle.animate().alpha(0).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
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

        // Animate out the logo
        logo.animate().scaleX(5.0f).scaleY(5.0f).alpha(0.0f).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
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

        // Animate out the buttons, then run the action
        buttonsContainer.animate().y(contentHeight).setStartDelay(150).setDuration(350).alpha(0.0f).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            // Only this listener runs the action. With its 150 ms delay and 350 ms duration it
            // ends about 500 ms after the click, later than the logo's 300 ms scale-out.
            @Override
            public void onAnimationEnd(Animator animation) {
                // The action is posted rather than run inside the callback, so finish() or a new
                // activity start happens on a later pass of the main thread, after the animator
                // has returned.
                Handler handler = new Handler();
                handler.post(action);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    // Find the views inside your activity
    private void findViews() {
        // Must run after setContentView; every later method uses these fields without a null
        // check.
        background = findViewById(R.id.closed_background);
        titleContainer = findViewById(R.id.closed_title_container);
        logo = findViewById(R.id.closed_logo);
        logoTitle = findViewById(R.id.closed_logo_title);
        buttonsContainer = findViewById(R.id.closed_buttons_container);
        subtitle = findViewById(R.id.closed_subtitle);
        title = findViewById(R.id.closed_title);
        newButton = findViewById(R.id.closed_new_button);
        permanentTitle = findViewById(R.id.closed_permanent_title);
        permanentButton = findViewById(R.id.closed_permanent_button);
        permanentIcon = findViewById(R.id.closed_permanent_icon);
    }

    // Bind text to views
    private void bindText() {
        logoTitle.setText(translate("Random Videochat"));
        permanentButton.setText(translate("PERMANENT CHAT"));
        newButton.setText(translate("FIND NEW MATCH"));
        // True shows the subtitle and hides permanentTitle; false does the reverse, with text
        // saying the partner stopped. In both cases onCreate later puts the partner's name in
        // title.
        if (closedByYou) {
            subtitle.setText(translate("You stopped the conversation with"));
            subtitle.setVisibility(View.VISIBLE);
            permanentTitle.setVisibility(View.GONE);
        } else {
            permanentTitle.setText(translate("has stopped the conversation with you"));
            subtitle.setVisibility(View.GONE);
            permanentTitle.setVisibility(View.VISIBLE);
        }
    }

    // When you open this activity from another activity
    private void setupExtras() {
    }

    // Animate the activity in
    private void animateIn() {
        // Checked and cleared first, so the several focus callbacks, each posting this after 50
        // ms, start the animation only once per arming.
        if (animateIn) {
            // Set animate in flag
            animateIn = false;
            // Get screen size
            Resources resources = getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // Prepare all views
            buttonsContainer.setY(metrics.heightPixels);
            // The container starts at the screen's bottom edge and moves up by its own height plus
            // the status bar. For example, heightPixels 1920, height 400 and status bar 60 give
            // destY -460, ending at y 1460. getHeight returns 0 until the view has been laid out.
            int destY = -buttonsContainer.getHeight()-statusBarHeight(activity);

            // The buttons are now animating
            buttonsContainer.animate().translationYBy(destY).alpha(1.0f).setDuration(500).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible only when the slide starts, so it is never seen at its start
                    // position; alpha goes to 1 over the same 500 ms.
                    buttonsContainer.setVisibility(View.VISIBLE);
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
            // The logo starts at five times its size, the scale animateOut leaves it at, and
            // shrinks back to normal while fading in.
            logo.setScaleX(5.0f);
            logo.setScaleY(5.0f);
            logoTitle.animate().alpha(1.0f);
            logo.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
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

    // Something on your activity happened
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // The default call
        super.onCreate(savedInstanceState);

        // Setup the context
        context = this;
        // Anonymous listeners below use these fields in place of ClosedActivity.this.
        activity = this;

        // Setup the common library
        new AppCommon(getApplicationContext());

        // Get incoming extras
        if (savedInstanceState == null) {
            // On a fresh start the flag comes from the launching intent. A missing extras bundle,
            // or a missing key, leaves it false, since getBoolean defaults to false.
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                closedByYou = false;
            } else {
                try {
                    closedByYou = extras.getBoolean("closedByYou");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                // When the activity is recreated, the flag comes from the value
                // onSaveInstanceState stored as a Serializable.
                closedByYou = (Boolean) savedInstanceState.getSerializable("closedByYou");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Load the activity
        setContentView(R.layout.activity_closed);

        // Find the views in the interface
        findViews();

        // Load translations
        bindText();

        // Setup actions from other activities
        setupExtras();

        // Get chat user infos
        try {
            // The three reads share one try and stop at the first missing key, keeping whatever
            // was read before it. A null matchContent is caught the same way and leaves all three
            // at their defaults.
            username = matchContent.getJSONObject("user").getString("username");
            chatId = matchContent.getJSONObject("chat").getString("id");
            friendId = matchContent.getJSONObject("user").getString("id");
        } catch (Exception e) {
            logDebug(e.toString());
        }

        // Attach text to title views
        title.setText(username);

        // New button pressed - Close activity and open search again
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing is wrapped in a runnable so the exit animation plays before the
                // activity closes.
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // Finish the activity
                        finish();
                    }
                };
                animateOut(action);
            }
        });

        // Request a permanent chat
        permanentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs after the exit animation, so the buttons are off screen during the request
                // or premium screen. Every path that keeps this activity open re-arms animateIn
                // and replays it.
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // Only a stored profilePaid of exactly 1 sends the request; a missing
                        // value defaults to 0 and goes straight to premium.
                        Integer paid = prefs.getInt("profilePaid", 0);
                        if (paid == 1) {
                            // Both callbacks dismiss this dialog before showing anything else.
                            final SweetAlertDialog loadingDialog = showLoadingDialog(activity);
                            RequestParams params = new RequestParams();
                            params.put("bundle_id", AppCommon.packageName);
                            params.put("bundle_version", AppCommon.versionName);
                            params.put("action", "set_chat");
                            params.put("id", prefs.getString("profileUserId", ""));
                            params.put("password", prefs.getString("profilePassword", ""));
                            params.put("chat_id", chatId);
                            params.put("friend_id", friendId);
                            // signParams is given the parameters already put, so hash comes after
                            // all of them.
                            params.put("hash", signParams(params));
                            logDebug("https://api.example/app/api.php - ACTION: set_chat");
                            AsyncHttpClient client = new AsyncHttpClient();
                            client.setTimeout(10);
                            client.post("https://api.example/app/api.php", params, new AppCommon.ApiResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                    AppCommon.dismissDialog(loadingDialog);
                                    // Show error
                                    showPrettyDialog(context, translate("Oops!"), translate("There has been an error during the operation, please retry."), translate("Continue"), null);
                                    // Bring the buttons back, so the user can retry
                                    animateIn = true;
                                    // Setting the flag and then calling animateIn replays the
                                    // entry slide at once. animateIn clears the flag again, so the
                                    // next focus gain does not repeat it.
                                    animateIn();
                                }
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    // Finish loading
                                    AppCommon.dismissDialog(loadingDialog);
                                    try {
                                        // The value of the response field picks the branch:
                                        // success, notpaid, or anything else as an error. A body
                                        // without that field throws into the catch, which ends the
                                        // same way as an error.
                                        if (response.getString("response").equals("success")) {
                                            // Turn the conversation into a chat
                                            logDebug("Conversation became a chat");
                                            AppCommon.unusedFlagC = false;
                                            // Forge new match content manually
                                            JSONObject newChat = matchContent.getJSONObject("chat");
                                            // The chat object in the shared matchContent is
                                            // changed in place and put back, so later readers of
                                            // matchContent see is_chat as 1. finish() comes first,
                                            // so this screen is left off the back stack.
                                            newChat.put("is_chat", "1");
                                            matchContent.put("chat", newChat);
                                            // Start the chat
                                            finish();
                                            Intent intent = new Intent(getBaseContext(), ChatActivity.class);
                                            startActivity(intent);
                                        } else if (response.getString("response").equals("notpaid")) {
                                            // Open premium
                                            finish();
                                            // Reached when the server reports the account unpaid
                                            // even though the stored profilePaid was 1.
                                            Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
                                            startActivity(intent);
                                        } else {
                                            // Show error
                                            showPrettyDialog(context, translate("Oops!"), translate("There has been an error during the operation, please retry."), translate("Continue"), null);
                                            animateIn = true;
                                            animateIn();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showPrettyDialog(context, translate("Oops!"), translate("There has been an error during the operation, please retry."), translate("Continue"), null);
                                        animateIn = true;
                                        animateIn();
                                    }
                                }
                            });
                        } else {
                            // Open premium; the buttons are back when the user returns
                            openPremium(context);
                            animateIn = true;
                            animateIn();
                        }
                    }
                };
                animateOut(action);
            }
        });

        // Start animate in on next window focus
        animateIn = true;
    }

    // Save the state of the activity
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        // Initiate the default call
        super.onSaveInstanceState(savedInstanceState);
        logDebug("onSaveInstanceState");
        // Key and type must match the getSerializable read in onCreate.
        savedInstanceState.putSerializable("closedByYou", closedByYou);
        // Prevent animate in after activity is resumed
        animateIn = false;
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

        // Each focus gain schedules animateIn after 50 ms, but its flag lets only the first one
        // after arming animate. Returning from a dialog or another app therefore replays nothing.
        if (hasFocus) {
            // Animate the activity in
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateIn();
                }
            }, 50);
        } else {
            // Focus was lost
            logDebug("FOCUS LOST");
        }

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
