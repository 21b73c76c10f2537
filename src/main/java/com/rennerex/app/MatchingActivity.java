/*
 * Runs the full-screen matching flow: a waiting panel slides up, an ad view moves between the
 * waiting and matched panels, and the user's own gender icon pulses until a match arrives. A match
 * arrives either as a broadcast that makes restoreMatch replay AppCommon.matchContent, or as a
 * locally built user from simulateMatch when AppCommon.simulatedMatches is set. showMatchedUser
 * swaps the waiting panel for the matched panel. requestChat and the cancel paths then either
 * confirm the match or return the screen to waiting through resetToWaiting. The static flag
 * AppCommon.matchingBlocked is set during each animation chain and cleared at its end, and every
 * click handler checks it first.
 */
package com.rennerex.app;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Random;

import org.json.JSONObject;

/**
 * Nearly every transition is a chain of ViewPropertyAnimator listeners in which each
 * onAnimationEnd starts the next step. The order of nested callbacks is therefore the order on
 * screen, and clearing AppCommon.matchingBlocked in the last callback is what lets input back in.
 */
public class MatchingActivity extends AppCompatActivity {
    private AppCompatActivity activity;
    /**
     * Set to this activity in onCreate; used to look up avatar drawables by name and passed to
     * AppCommon.openPremium.
     */
    private Context context;

    // Layout references
    private ImageView genderImage;
    private ImageView backgroundImage;
    private ImageView logoDark;
    private View waitBackground;
    private LinearLayout waitContainer;
    private TextView waitSubtitle;
    private TextView waitTitle;
    private AVLoadingIndicatorView loadingIndicator;
    private Button waitCancelButton;
    private LinearLayout waitAdContainer;
    private ImageView closeIcon;
    private RelativeLayout matchedContainer;
    private TextView matchedSubtitle;
    private TextView matchedTitle;
    private Button matchedCancelButton;
    private Button matchedChatButton;
    private TextView waitingOtherLabel;
    private LinearLayout matchedAdContainer;

    /**
     * Overwritten in onCreate with a random value from 2000 to 6999 ms, so the 10000 here holds
     * only until onCreate runs.
     */
    private int waitDuration = 10000;
    /**
     * Lets the entrance animation run at most once per instance: maybeStartEntrance clears it
     * before animating, and onSaveInstanceState clears it too.
     */
    private Boolean entrancePending = true;
    /**
     * True from showMatchedUser until a cancel path runs; requestChat, cancelMatch and
     * cancelMatchNoDb do nothing while it is false, so a repeated cancel broadcast is ignored.
     */
    private Boolean matched = false;
    /**
     * Stops a second chat request for the same match; it is reset whenever a new match is shown or
     * the screen returns to waiting.
     */
    private Boolean chatPressed = false;
    /**
     * Loop condition for pulseLogo; clearing it lets the current pulse finish, but no further
     * pulse is scheduled.
     */
    private Boolean pulseActive = false;

    // Broadcast receivers
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        // Each of the four receivers below is registered in onResume under its own action string
        // and unregistered in onPause, so broadcasts sent while the screen is paused are not
        // delivered to it.
        @Override
        public void onReceive(Context context, Intent intent) {
            closeMatching();
        }
    };

    /**
     * Replays the stored match content, if any, through showMatchedUser.
     */
    BroadcastReceiver openPopupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restoreMatch();
        }
    };

    /**
     * Full cancel, which for a real match also ends the conversation through AppCommon.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelMatch();
        }
    };

    /**
     * Cancel that returns to waiting without the AppCommon.stopConversation call made by
     * cancelMatch.
     */
    BroadcastReceiver cancelNoDbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelMatchNoDb();
        }
    };

    /**
     * Plays one two-phase pulse of the dark logo at targetY. It grows to scale 2 while fading in
     * to 0.2 alpha over 500 ms, then grows to 3 while fading out. Unless pulseActive has been
     * cleared, it schedules itself again 1000 ms after the second phase ends. The entry check
     * stops a call that was queued before the flag was cleared.
     */
    private void pulseLogo(float targetY) {
        if (!pulseActive) return;

        // Position and alpha are reset on every cycle, so each pulse starts invisible at the same
        // spot even if the layout moved the view.
        logoDark.setY(targetY);
        logoDark.setAlpha(0f);

        logoDark.animate()
                .alpha(0.2f)
                .scaleX(2f).scaleY(2f)
                .setDuration(500)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationStart(Animator animation) {
                        logoDark.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        logoDark.animate()
                                .alpha(0f)
                                .scaleX(3f).scaleY(3f)
                                .setInterpolator(new DecelerateInterpolator())
                                .setListener(new Animator.AnimatorListener() {
                                    @Override public void onAnimationCancel(Animator animation) {}
                                    @Override public void onAnimationRepeat(Animator animation) {}
                                    @Override public void onAnimationStart(Animator animation) {}
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Scale is set back to 0 so the next cycle grows from
                                        // nothing to 2; only the first cycle starts from whatever
                                        // scale the layout gives.
                                        logoDark.setVisibility(View.INVISIBLE);
                                        logoDark.setScaleX(0);
                                        logoDark.setScaleY(0);

                                        // Checked again here because pulseActive may have been
                                        // cleared while the two phases were running; without this
                                        // check the loop would go on.
                                        if (pulseActive) {
                                            // The Handler is created in an animation callback on
                                            // the main thread, so the next pulse also runs on the
                                            // main thread.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pulseLogo(targetY);
                                                }
                                            }, 1000);
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Replaces the waiting panel with the matched panel for the user in result.user, read as
     * username, gender and avatar. A missing field keeps its default of an empty string or 0, with
     * a stack trace. The steps run strictly in turn: the icon drops, the waiting panel leaves to
     * the left, the matched panel enters. After that the panel lifts while the avatar and both
     * buttons rise. Input stays blocked and the pulse stops until the last button finishes.
     */
    private void showMatchedUser(JSONObject result) {
        AppCommon.matchingBlocked = true;
        matched = true;
        chatPressed = false;
        pulseActive = false;

        String username = "";
        try { username = result.getJSONObject("user").getString("username"); } catch (Exception e) { e.printStackTrace(); }
        matchedTitle.setText(username);

        int gender = 0;
        int avatar = 0;
        try { gender = result.getJSONObject("user").getInt("gender"); } catch (Exception e) { e.printStackTrace(); }
        try { avatar = result.getJSONObject("user").getInt("avatar"); } catch (Exception e) { e.printStackTrace(); }

        String genderString = "man";
        // Only gender 2 maps to "woman"; 0, 1 or any other value gives "man". For example, gender
        // 2 with avatar 7 gives the drawable name "woman7", which is looked up when the avatar
        // animation starts.
        if (gender == 2) genderString = "woman";
        final String avatarString = genderString + avatar;

        // Moves the icon down by its own height, off the top edge of the panel it sat on, before
        // the panels swap.
        genderImage.animate()
                .translationYBy(genderImage.getHeight())
                .withLayer()
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        genderImage.setVisibility(View.INVISIBLE);

                        // Slide wait container out to the left
                        waitContainer.animate()
                                .x(-AppCommon.screenWidth)
                                .withLayer()
                                .setListener(new Animator.AnimatorListener() {
                                    @Override public void onAnimationCancel(Animator animation) {}
                                    @Override public void onAnimationRepeat(Animator animation) {}
                                    @Override public void onAnimationStart(Animator animation) {}
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        waitContainer.setVisibility(View.INVISIBLE);
                                        // The ad view is removed from the waiting panel before it
                                        // is added to the matched panel, because Android refuses
                                        // to add a view that still has a parent. The try blocks
                                        // keep a failed move from breaking the chain.
                                        try { waitAdContainer.removeView(AppCommon.adView); } catch (Exception e) { e.printStackTrace(); }

                                        // Show matched container
                                        matchedContainer.animate()
                                                .x(0)
                                                .withLayer()
                                                .setListener(new Animator.AnimatorListener() {
                                                    @Override public void onAnimationCancel(Animator animation) {}
                                                    @Override public void onAnimationRepeat(Animator animation) {}
                                                    @Override public void onAnimationStart(Animator animation) {
                                                        matchedContainer.setVisibility(View.VISIBLE);
                                                        try { matchedAdContainer.addView(AppCommon.adView); } catch (Exception e) { e.printStackTrace(); }
                                                    }
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        // The matched panel starts with its top where the
                                                        // waiting panel's top was, and is raised by the
                                                        // difference in height. With contentHeight 1800,
                                                        // waiting 600 and matched 900, its top moves from
                                                        // 1200 to 900, so its bottom meets the content
                                                        // bottom at 1800.
                                                        matchedContainer.animate()
                                                                .translationYBy(-(matchedContainer.getHeight() - waitContainer.getHeight()))
                                                                .withLayer()
                                                                .setListener(new Animator.AnimatorListener() {
                                                                    @Override public void onAnimationCancel(Animator animation) {}
                                                                    @Override public void onAnimationRepeat(Animator animation) {}
                                                                    @Override public void onAnimationStart(Animator animation) {}
                                                                    @Override public void onAnimationEnd(Animator animation) {}
                                                                });

                                                        // Show avatar image
                                                        genderImage.setY(AppCommon.contentHeight - matchedContainer.getHeight());
                                                        genderImage.animate()
                                                                .translationYBy(-genderImage.getHeight())
                                                                .withLayer()
                                                                .setListener(new Animator.AnimatorListener() {
                                                                    @Override public void onAnimationCancel(Animator animation) {}
                                                                    @Override public void onAnimationRepeat(Animator animation) {}
                                                                    @Override public void onAnimationStart(Animator animation) {
                                                                        genderImage.setVisibility(View.VISIBLE);
                                                                        // getIdentifier returns 0 when no drawable has that
                                                                        // name.
                                                                        int resID = context.getResources().getIdentifier(avatarString, "drawable", context.getPackageName());
                                                                        genderImage.setImageResource(resID);
                                                                    }
                                                                    @Override public void onAnimationEnd(Animator animation) {}
                                                                });

                                                        // Show cancel button
                                                        matchedCancelButton.setX((AppCommon.screenWidth - (matchedCancelButton.getWidth() * 2 + getResources().getDimension(R.dimen.matching_matched_buttons_space_width))) / 2);
                                                        matchedCancelButton.setY(AppCommon.contentHeight);
                                                        matchedCancelButton.animate()
                                                                .y(matchedTitle.getY() + matchedTitle.getHeight() + getResources().getDimension(R.dimen.matching_matched_buttons_margintop))
                                                                .withLayer()
                                                                .setListener(new Animator.AnimatorListener() {
                                                                    @Override public void onAnimationCancel(Animator animation) {}
                                                                    @Override public void onAnimationRepeat(Animator animation) {}
                                                                    @Override public void onAnimationStart(Animator animation) {
                                                                        matchedCancelButton.setVisibility(View.VISIBLE);
                                                                    }
                                                                    @Override public void onAnimationEnd(Animator animation) {}
                                                                });

                                                        // Show chat button
                                                        matchedChatButton.setX((AppCommon.screenWidth - (matchedChatButton.getWidth() * 2 + getResources().getDimension(R.dimen.matching_matched_buttons_space_width))) / 2 + matchedChatButton.getWidth() + getResources().getDimension(R.dimen.matching_matched_buttons_space_width));
                                                        matchedChatButton.setY(AppCommon.contentHeight);

                                                        matchedChatButton.animate()
                                                                .y(matchedTitle.getY() + matchedTitle.getHeight() + getResources().getDimension(R.dimen.matching_matched_buttons_margintop))
                                                                .withLayer()
                                                                .setStartDelay(50)
                                                                .setListener(new Animator.AnimatorListener() {
                                                                    @Override public void onAnimationCancel(Animator animation) {}
                                                                    @Override public void onAnimationRepeat(Animator animation) {}
                                                                    @Override public void onAnimationStart(Animator animation) {
                                                                        matchedChatButton.setVisibility(View.VISIBLE);
                                                                    }
                                                                    @Override
                                                                    public void onAnimationEnd(Animator animation) {
                                                                        // Input is released in the chat button's end
                                                                        // callback, so taps stay ignored until this delayed
                                                                        // last rise is over.
                                                                        AppCommon.matchingBlocked = false;
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * Must run after setContentView and before any other setup step, since they all use these
     * references.
     */
    private void findViews() {
        genderImage = findViewById(R.id.matching_gender);
        backgroundImage = findViewById(R.id.matching_background);
        logoDark = findViewById(R.id.matching_logo_dark);
        waitBackground = findViewById(R.id.matching_wait_background);
        waitContainer = findViewById(R.id.matching_wait_container);
        waitSubtitle = findViewById(R.id.matching_wait_subtitle);
        waitTitle = findViewById(R.id.matching_wait_title);
        loadingIndicator = findViewById(R.id.matching_wait_indicator);
        waitCancelButton = findViewById(R.id.matching_wait_cancel_button);
        waitAdContainer = findViewById(R.id.matching_wait_ad);
        closeIcon = findViewById(R.id.matching_close_icon);
        matchedContainer = findViewById(R.id.matching_matched_container);
        matchedSubtitle = findViewById(R.id.matching_matched_subtitle);
        matchedTitle = findViewById(R.id.matching_matched_title);
        matchedCancelButton = findViewById(R.id.matching_matched_cancel_button);
        matchedChatButton = findViewById(R.id.matching_matched_chat_button);
        waitingOtherLabel = findViewById(R.id.matching_matched_waitingother);
        matchedAdContainer = findViewById(R.id.matching_matched_ad);
    }

    /**
     * The matched title is left out here because showMatchedUser fills it with the username.
     */
    private void localizeTexts() {
        waitSubtitle.setText(AppCommon.translate("Searching for a match"));
        waitTitle.setText(AppCommon.translate("PLEASE WAIT"));
        matchedSubtitle.setText(AppCommon.translate("You have been matched with"));
        waitingOtherLabel.setText(AppCommon.translate("Waiting for user to accept"));
        waitCancelButton.setText(AppCommon.translate("Cancel"));
    }

    /**
     * myGender 0, 1 and 2 select the any, man and woman icons; any other value keeps the layout's
     * image. A searchType of 0 gives the chat button the chat background; every other value gives
     * the video one.
     */
    private void applyImages() {
        // Gender image
        if (AppCommon.myGender == 0) genderImage.setImageResource(R.drawable.any);
        else if (AppCommon.myGender == 1) genderImage.setImageResource(R.drawable.man);
        else if (AppCommon.myGender == 2) genderImage.setImageResource(R.drawable.woman);

        // Chat button background
        if (AppCommon.searchType == 0) matchedChatButton.setBackgroundResource(R.drawable.matched_chat);
        else matchedChatButton.setBackgroundResource(R.drawable.matched_video);
    }

    /**
     * Every handler checks AppCommon.matchingBlocked first, so taps during an animation chain are
     * dropped instead of starting a second chain on the same views.
     */
    private void bindClickListeners() {
        waitCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppCommon.matchingBlocked) closeMatching();
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppCommon.matchingBlocked) closeMatching();
            }
        });

        matchedCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppCommon.matchingBlocked) cancelMatch();
            }
        });

        matchedChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppCommon.matchingBlocked) requestChat();
            }
        });
    }

    /**
     * Uses the application context's LocalBroadcastManager; the actions must match the strings
     * that the broadcasting code sends.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(AppCommon.appContext).registerReceiver(closeReceiver, new IntentFilter("closeMatchingViewController"));
        LocalBroadcastManager.getInstance(AppCommon.appContext).registerReceiver(openPopupReceiver, new IntentFilter("openMatchingViewControllerPopup"));
        LocalBroadcastManager.getInstance(AppCommon.appContext).registerReceiver(cancelReceiver, new IntentFilter("matchedViewControllerCancel"));
        LocalBroadcastManager.getInstance(AppCommon.appContext).registerReceiver(cancelNoDbReceiver, new IntentFilter("matchedViewControllerCancelNoDb"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(AppCommon.appContext).unregisterReceiver(closeReceiver);
        LocalBroadcastManager.getInstance(AppCommon.appContext).unregisterReceiver(openPopupReceiver);
        LocalBroadcastManager.getInstance(AppCommon.appContext).unregisterReceiver(cancelReceiver);
        LocalBroadcastManager.getInstance(AppCommon.appContext).unregisterReceiver(cancelNoDbReceiver);
    }

    /**
     * Called from the focus callback, which can fire many times; the flag turns every call after
     * the first into a no-op.
     */
    private void maybeStartEntrance() {
        if (entrancePending) {
            entrancePending = false;
            playEntranceAnimation();
        }
    }

    /**
     * Places the waiting background, waiting panel and icon just below the content, and parks the
     * matched panel off the right edge at the height the waiting panel will reach. Then it raises
     * the first two, and the icon afterwards. It reads measured heights, which is why it is
     * started from the focus callback rather than from onCreate.
     */
    private void playEntranceAnimation() {
        AppCommon.matchingBlocked = true;

        waitBackground.setX(0);
        waitBackground.setY(AppCommon.contentHeight);
        waitContainer.setX(0);
        waitContainer.setY(AppCommon.contentHeight);
        genderImage.setX(0);
        genderImage.setY(AppCommon.contentHeight);
        matchedContainer.setX(AppCommon.screenWidth);
        matchedContainer.setY(AppCommon.contentHeight - waitContainer.getHeight());

        // With contentHeight 1800 and a waiting panel 600 high, the background and panel rise from
        // 1800 to 1200.
        waitBackground.animate()
                .y(AppCommon.contentHeight - waitContainer.getHeight())
                .withLayer()
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationStart(Animator animation) {
                        waitBackground.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {}
                });

        waitContainer.animate()
                .y(AppCommon.contentHeight - waitContainer.getHeight())
                .withLayer()
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationStart(Animator animation) {
                        waitContainer.setVisibility(View.VISIBLE);
                        try { waitAdContainer.addView(AppCommon.adView); } catch (Exception e) { e.printStackTrace(); }
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The icon's top is put at the waiting panel's top and then raised by its
                        // own height, so it sits on the panel.
                        genderImage.setY(AppCommon.contentHeight - waitContainer.getHeight());
                        genderImage.animate()
                                .translationYBy(-genderImage.getHeight())
                                .withLayer()
                                .setListener(new Animator.AnimatorListener() {
                                    @Override public void onAnimationCancel(Animator animation) {}
                                    @Override public void onAnimationRepeat(Animator animation) {}
                                    @Override public void onAnimationStart(Animator animation) {
                                        genderImage.setVisibility(View.VISIBLE);
                                        pulseActive = true;
                                        // The pulse is centred on the icon's final top:
                                        // contentHeight minus the waiting panel height minus the
                                        // icon height.
                                        pulseLogo(AppCommon.contentHeight - waitContainer.getHeight() - genderImage.getHeight());
                                    }
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        AppCommon.matchingBlocked = false;
                                    }
                                });
                    }
                });
    }

    /**
     * Calls AppCommon.stopMatch, then sends every view below the content and finishes the
     * activity. The icon leaves in 300 ms and the panels after a 200 ms delay over 500 ms. The
     * activity therefore closes about 700 ms later, when the waiting panel's animation ends, and
     * input stays blocked until then.
     */
    private void closeMatching() {
        AppCommon.stopMatch();

        AppCommon.matchingBlocked = true;
        pulseActive = false;

        genderImage.animate()
                .y(AppCommon.contentHeight)
                .setDuration(300)
                .withLayer()
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        genderImage.setVisibility(View.INVISIBLE);
                    }
                });

        waitContainer.animate()
                .y(AppCommon.contentHeight)
                .setStartDelay(200)
                .setDuration(500)
                .withLayer()
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationStart(Animator animation) {
                        // The panel is hidden as soon as its slide starts, and the ad view leaves
                        // with it, so the ad is not shown while the panel moves.
                        waitContainer.setVisibility(View.INVISIBLE);
                        try { waitAdContainer.removeView(AppCommon.adView); } catch (Exception e) { e.printStackTrace(); }
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        AppCommon.matchingBlocked = false;
                        finish();
                    }
                });

        waitBackground.animate()
                .y(AppCommon.contentHeight)
                .setStartDelay(200)
                .setDuration(500)
                .withLayer()
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        waitBackground.setVisibility(View.INVISIBLE);
                    }
                });

        matchedContainer.animate()
                .y(AppCommon.contentHeight)
                .setStartDelay(200)
                .setDuration(500)
                .withLayer()
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationStart(Animator animation) {
                        matchedContainer.setVisibility(View.INVISIBLE);
                        try { matchedAdContainer.removeView(AppCommon.adView); } catch (Exception e) { e.printStackTrace(); }
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {}
                });
    }

    /**
     * Runs once per match. In simulated mode it closes the screen and opens the premium screen.
     * Otherwise it sets AppCommon.confirmedFlag, fades out the cancel button and moves the chat
     * button to the centre. It then drops the chat button to its confirmed height and raises the
     * "waiting for user" label beneath it.
     */
    private void requestChat() {
        if (matched && !chatPressed) {
            chatPressed = true;

            if (AppCommon.simulatedMatches) {
                closeMatching();
                AppCommon.openPremium(context);
            } else {
                AppCommon.confirmedFlag = true;
                AppCommon.matchingBlocked = true;

                // Hide cancel button
                matchedCancelButton.animate().alpha(0f).withLayer().setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        matchedCancelButton.setVisibility(View.INVISIBLE);
                        // Alpha is restored after hiding, so the button can be shown again later
                        // with full opacity.
                        matchedCancelButton.setAlpha(1f);
                    }
                });

                // Center the chat button
                matchedChatButton.animate()
                        .translationX((AppCommon.screenWidth - matchedChatButton.getWidth()) / 2)
                        .withLayer()
                        .setListener(new Animator.AnimatorListener() {
                            @Override public void onAnimationCancel(Animator animation) {}
                            @Override public void onAnimationRepeat(Animator animation) {}
                            @Override public void onAnimationStart(Animator animation) {}
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Move chat button to its confirmed position
                                float chatButtonNewY = matchedTitle.getY() + matchedTitle.getHeight() + getResources().getDimension(R.dimen.matching_matched_buttons_margintop_confirmed);

                                // The label goes below the chat button's new position: the chat
                                // button's y plus its height plus the label's own margin.
                                float waitingLabelNewY = matchedTitle.getY() + matchedTitle.getHeight()
                                        + getResources().getDimension(R.dimen.matching_matched_buttons_margintop_confirmed)
                                        + matchedChatButton.getHeight()
                                        + getResources().getDimension(R.dimen.matching_matched_waitingother_margintop);

                                matchedChatButton.animate().y(chatButtonNewY).withLayer().setListener(new Animator.AnimatorListener() {
                                    @Override public void onAnimationCancel(Animator animation) {}
                                    @Override public void onAnimationEnd(Animator animation) {}
                                    @Override public void onAnimationRepeat(Animator animation) {}
                                    @Override public void onAnimationStart(Animator animation) {}
                                });

                                // Starts the label at the content bottom so it rises into view
                                // rather than appearing in place.
                                waitingOtherLabel.setY(AppCommon.contentHeight);

                                waitingOtherLabel.animate().y(waitingLabelNewY).withLayer().setListener(new Animator.AnimatorListener() {
                                    @Override public void onAnimationCancel(Animator animation) {}
                                    @Override public void onAnimationRepeat(Animator animation) {}
                                    @Override public void onAnimationStart(Animator animation) {
                                        waitingOtherLabel.setVisibility(View.VISIBLE);
                                    }
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Input is released when the label arrives; the cancel
                                        // fade and the chat drop started earlier.
                                        AppCommon.matchingBlocked = false;
                                    }
                                });
                            }
                        });
            }
        }
    }

    /**
     * Undoes showMatchedUser. Buttons, label and avatar drop below the content, and the icon goes
     * back to the user's own gender. The matched panel returns to waiting height and leaves to the
     * right while the waiting panel slides back from the left. Finally the icon rises, input is
     * released and the pulse starts again.
     */
    private void resetToWaiting() {
        AppCommon.matchingBlocked = true;
        chatPressed = false;

        // Hide buttons and label
        matchedCancelButton.animate().y(AppCommon.contentHeight).withLayer().setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                matchedCancelButton.setVisibility(View.INVISIBLE);
            }
        });
        matchedChatButton.animate().y(AppCommon.contentHeight).withLayer().setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                matchedChatButton.setVisibility(View.INVISIBLE);
            }
        });
        waitingOtherLabel.animate().y(AppCommon.contentHeight).withLayer().setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                waitingOtherLabel.setVisibility(View.INVISIBLE);
            }
        });

        // Hide gender image and restore the own gender icon
        genderImage.animate().y(AppCommon.contentHeight).withLayer().setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                genderImage.setVisibility(View.INVISIBLE);
                // Here any myGender other than 0 or 1 shows the woman icon, while applyImages
                // leaves the image unchanged for such values.
                if (AppCommon.myGender == 0) genderImage.setImageResource(R.drawable.any);
                else if (AppCommon.myGender == 1) genderImage.setImageResource(R.drawable.man);
                else genderImage.setImageResource(R.drawable.woman);
            }
        });

        // Move matched container back down, then slide it out to the right
        matchedContainer.animate()
                .y(AppCommon.contentHeight - waitContainer.getHeight())
                .withLayer()
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Hidden again here in case requestChat showed the label during this
                        // match.
                        waitingOtherLabel.setVisibility(View.INVISIBLE);

                        matchedContainer.animate().x(AppCommon.screenWidth).withLayer().setListener(new Animator.AnimatorListener() {
                            @Override public void onAnimationCancel(Animator animation) {}
                            @Override public void onAnimationRepeat(Animator animation) {}
                            @Override public void onAnimationStart(Animator animation) {}
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                matchedContainer.setVisibility(View.INVISIBLE);
                                // Removing the ad view here, and adding it to the waiting panel
                                // when that slide starts, keeps the ad view with a single parent
                                // as it moves between panels.
                                try { matchedAdContainer.removeView(AppCommon.adView); } catch (Exception e) { e.printStackTrace(); }
                            }
                        });

                        // Slide wait container back in
                        waitContainer.animate().x(0).withLayer().setListener(new Animator.AnimatorListener() {
                            @Override public void onAnimationCancel(Animator animation) {}
                            @Override public void onAnimationRepeat(Animator animation) {}
                            @Override public void onAnimationStart(Animator animation) {
                                waitContainer.setVisibility(View.VISIBLE);
                                try { waitAdContainer.addView(AppCommon.adView); } catch (Exception e) { e.printStackTrace(); }
                            }
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                genderImage.setY(AppCommon.contentHeight - waitContainer.getHeight());
                                genderImage.animate().translationYBy(-genderImage.getHeight()).withLayer().setListener(new Animator.AnimatorListener() {
                                    @Override public void onAnimationCancel(Animator animation) {}
                                    @Override public void onAnimationRepeat(Animator animation) {}
                                    @Override public void onAnimationStart(Animator animation) {
                                        genderImage.setVisibility(View.VISIBLE);
                                    }
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // The pulse restarts only after the icon is back in place,
                                        // so its target y matches the icon's resting position.
                                        AppCommon.matchingBlocked = false;
                                        pulseActive = true;
                                        pulseLogo(AppCommon.contentHeight - waitContainer.getHeight() - genderImage.getHeight());
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * Shows the match stored in AppCommon.matchContent; when it is null, nothing happens and the
     * screen keeps waiting.
     */
    private void restoreMatch() {
        if (AppCommon.matchContent != null) {
            showMatchedUser(AppCommon.matchContent);
        }
    }

    /**
     * Only acts while a match is shown. In simulated mode the next fake match is scheduled for
     * 5000 to 7999 ms later. Otherwise the chat id is read from matchContent.chat.id and the
     * conversation is stopped. A missing key or a null matchContent is caught, and
     * AppCommon.resetMatchState still runs.
     */
    private void cancelMatch() {
        if (matched) {
            matched = false;
            resetToWaiting();

            if (AppCommon.simulatedMatches) {
                Random random = new Random();
                int timer = random.nextInt(3000) + 5000;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        simulateMatch();
                    }
                }, timer);
            } else {
                try {
                    String chatId = AppCommon.matchContent.getJSONObject("chat").getString("id");
                    AppCommon.stopConversation(chatId, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppCommon.resetMatchState();
            }
        }
    }

    /**
     * Same as cancelMatch but without the AppCommon.stopConversation call, so only the local
     * screen and AppCommon.resetMatchState are affected.
     */
    private void cancelMatchNoDb() {
        if (matched) {
            matched = false;
            resetToWaiting();

            if (AppCommon.simulatedMatches) {
                Random random = new Random();
                int timer = random.nextInt(3000) + 5000;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        simulateMatch();
                    }
                }, timer);
            } else {
                AppCommon.resetMatchState();
            }
        }
    }

    /**
     * Builds a match result in the same shape that showMatchedUser reads. The name comes from the
     * list for the user's own gender 1 or 2. For any other gender, random.nextInt(10) > 6 picks a
     * male name in 3 of 10 cases (7, 8 or 9) and a female name otherwise. If a list is empty,
     * nextInt(0) throws and is caught. The name then stays "User" and, in the mixed case, the
     * gender stays myGender.
     */
    private void simulateMatch() {
        // A timer may fire after the screen was closed or destroyed
        if (isFinishing() || isDestroyed()) return;
        String username = "User";
        int userGender = AppCommon.myGender;
        try {
            Random random = new Random();
            if (userGender == 1) {
                username = AppCommon.maleNames.get(random.nextInt(AppCommon.maleNames.size()));
                userGender = 1;
            } else if (userGender == 2) {
                username = AppCommon.femaleNames.get(random.nextInt(AppCommon.femaleNames.size()));
                userGender = 2;
            } else {
                int type = random.nextInt(10);
                if (type > 6) {
                    username = AppCommon.maleNames.get(random.nextInt(AppCommon.maleNames.size()));
                    userGender = 1;
                } else {
                    username = AppCommon.femaleNames.get(random.nextInt(AppCommon.femaleNames.size()));
                    userGender = 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject user = new JSONObject();
        JSONObject result = new JSONObject();

        try { user.put("username", username); } catch (Exception e) { e.printStackTrace(); }
        try { user.put("gender", userGender); } catch (Exception e) { e.printStackTrace(); }
        // The avatar number runs from 1 to 20 and is appended to "man" or "woman" to form a
        // drawable name.
        try { user.put("avatar", new Random().nextInt(20) + 1); } catch (Exception e) { e.printStackTrace(); }
        try { result.put("user", user); } catch (Exception e) { e.printStackTrace(); }

        showMatchedUser(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The context fields and the AppCommon instance are set before the layout and view setup
        // that follow.
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        new AppCommon(getApplicationContext());
        setContentView(R.layout.activity_matching);

        findViews();
        localizeTexts();
        applyImages();
        bindClickListeners();

        Random random = new Random();
        // The random bound is exclusive, so waitDuration falls between 2000 and 6999 ms.
        waitDuration = random.nextInt(5000) + 2000;

        if (AppCommon.simulatedMatches) {
            Random rng = new Random();
            // The first simulated match appears 2000 to 4999 ms after creation, possibly while the
            // entrance animation is still playing.
            int timer = rng.nextInt(3000) + 2000;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    simulateMatch();
                }
            }, timer);
        }

        // Set again explicitly so each new instance plays its entrance once, after the first
        // window focus.
        entrancePending = true;
        // Picasso's fit() waits until the image view has been measured, so the background can be
        // requested before layout.
        Picasso.get().load(R.drawable.background).fit().centerCrop().into(backgroundImage);
    }

    @Override
    protected void onPause() {
        // Receivers are removed when the screen is paused, so broadcasts only reach this screen
        // while it is in the foreground.
        super.onPause();
        unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceivers();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AppCommon.logDebug("onSaveInstanceState");
        // Clearing the flag here means a focus change after the state was saved does not replay
        // the entrance.
        entrancePending = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The 10 ms post lets the window settle before views are measured; every focus gain posts
        // a call, but only the first one animates.
        if (hasFocus) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeStartEntrance();
                }
            }, 10);
        } else {
            AppCommon.logDebug("FOCUS LOST");
        }
    }
}
