/*
 * Lets the user choose whether message and alert sound is enabled or disabled, and returns the
 * choice as "settingsValue". onCreate restores the value from the launch extras or saved state. It
 * then shows the matching check mark without animation. After that, the two row click handlers
 * cross-fade the check marks and update selection. When the window first gains focus, a short
 * delayed task slides both row icons in from the left edge. The introPending flag makes sure that
 * slide-in runs once per instance.
 */
package com.rennerex.app;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ProfileSettingsActivity extends AppCompatActivity {

  private AppCompatActivity activity;
  private Context context;

  private ImageView backgroundView;
  private TextView titleView;
  private TextView subtitleView;
  private ImageView closeIconView;
  private TextView enabledLabel;
  private TextView enabledValue;
  private ImageView enabledIcon;
  private ImageView enabledCheck;
  private LinearLayout enabledContainer;
  private TextView disabledLabel;
  private TextView disabledValue;
  private ImageView disabledIcon;
  private ImageView disabledCheck;
  private LinearLayout disabledContainer;
  private Button saveButton;

  /**
   * True until the intro slide-in has started. onCreate sets it to true, and both
   * playIntroAnimation and onSaveInstanceState set it to false.
   */
  private Boolean introPending = true;
  /**
   * 0 means sound enabled and 1 means sound disabled. 0 is the default and, unlike the gender
   * screen, it is not remapped. updateCheckState shows the enabled check for any value other than
   * 1.
   */
  private int selection = 0;

  private void bindViews() {
    backgroundView    = findViewById(R.id.profilesettings_background);
    titleView         = findViewById(R.id.profilesettings_title);
    subtitleView      = findViewById(R.id.profilesettings_subtitle);
    closeIconView     = findViewById(R.id.profilesettings_close_icon);
    enabledLabel      = findViewById(R.id.profilesettings_field_enabled_label);
    enabledValue      = findViewById(R.id.profilesettings_field_enabled_value);
    enabledIcon       = findViewById(R.id.profilesettings_field_enabled_icon);
    enabledCheck      = findViewById(R.id.profilesettings_field_enabled_check);
    disabledLabel     = findViewById(R.id.profilesettings_field_disabled_label);
    disabledValue     = findViewById(R.id.profilesettings_field_disabled_value);
    disabledIcon      = findViewById(R.id.profilesettings_field_disabled_icon);
    disabledCheck     = findViewById(R.id.profilesettings_field_disabled_check);
    saveButton      = findViewById(R.id.profilesettings_save_button);
    enabledContainer = findViewById(R.id.profilesettings_field_enabled_container);
    disabledContainer  = findViewById(R.id.profilesettings_field_disabled_container);
  }

  private void bindTexts() {
    titleView.setText(AppCommon.translate("Settings"));
    subtitleView.setText(AppCommon.translate("Customize your options"));
    enabledLabel.setText(AppCommon.translate("Messages and alerts"));
    enabledValue.setText(AppCommon.translate("Sound enabled"));
    disabledLabel.setText(AppCommon.translate("Messages and alerts"));
    disabledValue.setText(AppCommon.translate("Sound disabled"));
    saveButton.setText(AppCommon.translate("SELECT"));
  }

  /**
   * Sets the starting check visibility without animation. It is called once from onCreate, and
   * after that only the click handlers' fades change the checks.
   */
  private void updateCheckState() {

    if (selection == 1) {
      enabledCheck.setVisibility(View.INVISIBLE);
      disabledCheck.setVisibility(View.VISIBLE);
    } else {
      enabledCheck.setVisibility(View.VISIBLE);
      disabledCheck.setVisibility(View.INVISIBLE);
    }

  }

  private void bindListeners() {
    closeIconView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    // Returns the current selection to the caller under the same key used for launch extras and
    // saved state. Closing through the close icon instead leaves the default canceled result.
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("settingsValue",selection);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
      }
    });

    // Choosing enabled: both checks cross-fade only when disabled (1) was the current choice.
    // Tapping enabled while it is already chosen just sets selection to 0 again without animating.
    enabledContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (selection == 1) {

          // Alpha is forced to 0 before fading to 1 over 100 ms. The view is made VISIBLE at
          // animation start, so the check fades in rather than popping in.
          enabledCheck.setAlpha(0f);
          enabledCheck.animate()
            .alpha(1)
            .setDuration(100)
            .setInterpolator(new AccelerateInterpolator())
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) {
                enabledCheck.setVisibility(View.VISIBLE);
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

          // The disabled check stays visible while its alpha drops from 1 to 0, then is set
          // INVISIBLE at the end. This leaves it as updateCheckState would for selection 0.
          disabledCheck.setAlpha(1f);
          disabledCheck.animate()
            .alpha(0)
            .setDuration(100)
            .setInterpolator(new AccelerateInterpolator())
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) {
                disabledCheck.setVisibility(View.VISIBLE);
              }
              @Override
              public void onAnimationEnd(Animator animation) {
                disabledCheck.setVisibility(View.INVISIBLE);
              }
              @Override
              public void onAnimationCancel(Animator animation) {
              }
              @Override
              public void onAnimationRepeat(Animator animation) {
              }
            });

        }
        // Assigned after the check, so the condition above sees the previous choice.
        selection = 0;
      }
    });

    // Mirror of the enabled handler: the checks cross-fade only when the current choice is 0, and
    // selection then becomes 1.
    disabledContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (selection == 0) {

          disabledCheck.setAlpha(0f);
          disabledCheck.animate()
            .alpha(1)
            .setDuration(100)
            .setInterpolator(new AccelerateInterpolator())
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) {
                disabledCheck.setVisibility(View.VISIBLE);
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

          // Fades the enabled check from 1 to 0 and hides it at the end, matching
          // updateCheckState's state for selection 1.
          enabledCheck.setAlpha(1f);
          enabledCheck.animate()
            .alpha(0)
            .setDuration(100)
            .setInterpolator(new AccelerateInterpolator())
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) {
                enabledCheck.setVisibility(View.VISIBLE);
              }
              @Override
              public void onAnimationEnd(Animator animation) {
                enabledCheck.setVisibility(View.INVISIBLE);
              }
              @Override
              public void onAnimationCancel(Animator animation) {
              }
              @Override
              public void onAnimationRepeat(Animator animation) {
              }
            });

        }
        // Assigned last so the condition above compares against the old value.
        selection = 1;
      }
    });
  }

  private void setupExtras() {

  }

  /**
   * View widths are 0 until layout has run, so the intro is started from focus gain instead of
   * onCreate, posted 50 ms later. Each focus gain posts a task, but introPending lets only the
   * first one animate.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    if (hasFocus) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          playIntroAnimation();
        }
      }, 50);
    }

  }

  // Slides both field icons in from the left edge, once.
  private void playIntroAnimation() {
    // The flag is cleared before animating so repeated focus gains or already-posted tasks do
    // nothing.
    if (introPending) {
      introPending = false;

      // Hidden until each animation starts, so the icons do not flash at their laid-out position
      // before sliding.
      enabledIcon.setVisibility(View.INVISIBLE);
      disabledIcon.setVisibility(View.INVISIBLE);

      // setX places each icon fully past the parent's left edge. The move by width plus margin
      // then ends it with x equal to the margin dimension, truncated to int. For example, width 40
      // and margin 12 go from x = -40 to x = 12.
      enabledIcon.setX(-enabledIcon.getWidth());
      disabledIcon.setX(-disabledIcon.getWidth());

      enabledIcon.animate()
        .translationXBy(enabledIcon.getWidth()+(int) getResources().getDimension(R.dimen.profilesettings_fields_icon_marginleft))
        .setDuration(300)
        .withLayer()
        .setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
            enabledIcon.setVisibility(View.VISIBLE);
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
      // Same slide for the disabled icon, starting 100 ms after the enabled icon so the two arrive
      // staggered. withLayer renders each icon on a hardware layer during the move.
      disabledIcon.animate()
        .translationXBy(disabledIcon.getWidth()+(int) getResources().getDimension(R.dimen.profilesettings_fields_icon_marginleft))
        .setStartDelay(100)
        .setDuration(300)
        .withLayer()
        .setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
            disabledIcon.setVisibility(View.VISIBLE);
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

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Boxed Integer, cast back in onCreate. The intro flag is cleared so this instance does not
    // start the slide-in after its state is saved.
    savedInstanceState.putSerializable("settingsValue", selection);

    AppCommon.logDebug("onSaveInstanceState");
    introPending = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    context = activity = this;

    new AppCommon(getApplicationContext());
    setContentView(R.layout.activity_profilesettings);

    // A fresh launch reads the extras, and a recreation reads the saved bundle, so a choice made
    // before rotation is kept. A missing extra key reads as 0, which means enabled.
    if (savedInstanceState == null) {
      Bundle extras = getIntent().getExtras();
      if (extras == null) {
        selection = 0;
      } else {
        selection = extras.getInt("settingsValue");
      }
    } else {
      selection = (Integer) savedInstanceState.getSerializable("settingsValue");
    }

    bindViews();
    bindTexts();
    // Must follow bindViews because it sets visibility on the check views found there.
    updateCheckState();
    bindListeners();
    setupExtras();

    // Re-armed for every new instance, so a recreated activity plays the slide-in again on its
    // first focus gain.
    introPending = true;

  }

  /**
   * These lifecycle overrides only delegate to the superclass.
   */
  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

}
