package com.rennerex.app;

import static com.rennerex.app.AppCommon.logDebug;
import static com.rennerex.app.AppCommon.translate;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {

    // Context
    private Context context;
    private AppCompatActivity activity;

    // Flags
    private Boolean active = true;

    // Interface
    private TextView subtitle;
    private TextView title;
    private ImageView logo;
    private TextView logoTitle;
    private Button signupButton;
    private Button loginButton;
    private ImageView closeIcon;

    // Find the views inside your activity
    private void findViews() {
        subtitle = findViewById(R.id.login_subtitle);
        title = findViewById(R.id.login_title);
        logo = findViewById(R.id.login_logo);
        logoTitle = findViewById(R.id.login_logo_title);
        signupButton = findViewById(R.id.login_signup_button);
        loginButton = findViewById(R.id.login_dologin_button);
        closeIcon = findViewById(R.id.login_close_icon);
    }

    // Bind text to views
    private void bindText() {
        subtitle.setText(translate("Register a new account or login"));
        title.setText(translate("JOIN OMEGLE NOW!"));
        logoTitle.setText(translate("Random Videochat"));
        signupButton.setText(translate("SIGNUP"));
        loginButton.setText(translate("LOGIN"));
    }

    // Setup listeners for views
    private void setupListeners() {
        // Open register activity
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // START REGISTER ACTIVITY
                Intent intent = new Intent(context, ProfileActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Open login activity
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // START LOGIN ACTIVITY
                Intent intent = new Intent(context, LoginDoActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Close the activity
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    // Load the initial state of variables and the application state
    private void setupState() {
    }

    // Setup these views when another activity calls this one
    private void setupExtras() {
    }

    // Pulse the logo twice
    private void pulseLogo() {
        if (active) {
            active = false;
            logo.animate().scaleXBy(0.1f).scaleYBy(0.1f).setDuration(100).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    logo.animate().scaleXBy(-0.1f).scaleYBy(-0.1f).setDuration(100).withLayer().setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            logo.animate().scaleXBy(0.1f).scaleYBy(0.1f).setDuration(100).withLayer().setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }
                                @Override public void onAnimationEnd(Animator animation) {
                                    logo.animate().scaleXBy(-0.1f).scaleYBy(-0.1f).setDuration(100).withLayer().setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }
                                        @Override public void onAnimationEnd(Animator animation) {
                                        }
                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }
                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    });
                                }
                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }
                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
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
        activity = this;

        // Setup the common library
        new AppCommon(getApplicationContext());

        // Load the activity
        setContentView(R.layout.activity_login);

        // Find the views in the interface
        findViews();

        // Load translations
        bindText();

        // Setup variables and application state
        setupState();

        // Setup views listeners
        setupListeners();

        // Setup actions from other activities
        setupExtras();

        // Activity is ready
        active = true;
    }

    // Save the state of the activity
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        // Initiate the default call
        super.onSaveInstanceState(savedInstanceState);
        logDebug("onSaveInstanceState");
        // Prevent the logo pulse after activity is resumed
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
        if (hasFocus) {
            // Pulse logo
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pulseLogo();
                }
            }, 200);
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
