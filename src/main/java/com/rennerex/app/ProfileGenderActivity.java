/*
 * Lets the user choose between a woman and a man option and returns the choice as "genderValue".
 * onCreate restores the value from the launch extras or saved state and turns 0 into 1. It then
 * shows the matching check mark without animation. After that, the two row click handlers
 * cross-fade the check marks and update gender. When the window first gains focus, a short delayed
 * task slides both row icons in from the left edge. The introPending flag makes sure that slide-in
 * runs once per instance.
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

public class ProfileGenderActivity extends AppCompatActivity {

  private AppCompatActivity activity;
  private Context context;

  private ImageView backgroundView;
  private TextView titleView;
  private TextView subtitleView;
  private ImageView closeIconView;
  private TextView womanLabel;
  private TextView womanValue;
  private ImageView womanIcon;
  private ImageView womanCheck;
  private LinearLayout womanContainer;
  private TextView manLabel;
  private TextView manValue;
  private ImageView manIcon;
  private ImageView manCheck;
  private LinearLayout manContainer;
  private Button saveButton;

  /**
   * True until the intro slide-in has started. onCreate sets it to true, and both
   * playIntroAnimation and onSaveInstanceState set it to false.
   */
  private Boolean introPending = true;
  /**
   * 1 selects man and 2 selects woman. updateCheckState treats any value other than 1 as woman.
   */
  private int gender = 1;

  private void bindViews() {
    backgroundView  = findViewById(R.id.profilegender_background);
    titleView       = findViewById(R.id.profilegender_title);
    subtitleView    = findViewById(R.id.profilegender_subtitle);
    closeIconView   = findViewById(R.id.profilegender_close_icon);
    womanLabel      = findViewById(R.id.profilegender_field_woman_label);
    womanValue      = findViewById(R.id.profilegender_field_woman_value);
    womanIcon       = findViewById(R.id.profilegender_field_woman_icon);
    womanCheck      = findViewById(R.id.profilegender_field_woman_check);
    manLabel        = findViewById(R.id.profilegender_field_man_label);
    manValue        = findViewById(R.id.profilegender_field_man_value);
    manIcon         = findViewById(R.id.profilegender_field_man_icon);
    manCheck        = findViewById(R.id.profilegender_field_man_check);
    saveButton      = findViewById(R.id.profilegender_save_button);
    womanContainer = findViewById(R.id.profilegender_field_woman_container);
    manContainer  = findViewById(R.id.profilegender_field_man_container);
  }

  private void bindTexts() {
    titleView.setText(AppCommon.translate("Gender"));
    subtitleView.setText(AppCommon.translate("Select your gender")+"\n"+
                         AppCommon.translate("you can't change it once registered."));
    womanLabel.setText(AppCommon.translate("I am a woman"));
    womanValue.setText(AppCommon.translate("Woman"));
    manLabel.setText(AppCommon.translate("I am a man"));
    manValue.setText(AppCommon.translate("Man"));
    saveButton.setText(AppCommon.translate("SELECT"));
  }

  /**
   * Sets the starting check visibility without animation. It is called once from onCreate, and
   * after that only the click handlers' fades change the checks.
   */
  private void updateCheckState() {

    if (gender == 1) {
      womanCheck.setVisibility(View.INVISIBLE);
      manCheck.setVisibility(View.VISIBLE);
    } else {
      womanCheck.setVisibility(View.VISIBLE);
      manCheck.setVisibility(View.INVISIBLE);
    }

  }

  private void bindListeners() {
    closeIconView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    // Returns the current gender to the caller under the same key used for launch extras and saved
    // state.
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("genderValue",gender);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
      }
    });

    // Selecting woman: the woman check fades in only if woman was not already chosen. The man
    // check fades out only if man was chosen. Tapping woman twice therefore animates nothing the
    // second time.
    womanContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (gender != 2) {

          // Alpha is forced to 0 before fading to 1 over 100 ms. The view is made VISIBLE at
          // animation start, so the check fades in instead of popping in at full opacity.
          womanCheck.setAlpha(0f);
          womanCheck.animate()
            .alpha(1)
            .setDuration(100)
            .setInterpolator(new AccelerateInterpolator())
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) {
                womanCheck.setVisibility(View.VISIBLE);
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
        // The man check stays visible while its alpha drops from 1 to 0, then is set INVISIBLE at
        // the end. This returns it to the same state updateCheckState would give it.
        if (gender == 1) {

          manCheck.setAlpha(1f);
          manCheck.animate()
            .alpha(0)
            .setDuration(100)
            .setInterpolator(new AccelerateInterpolator())
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) {
                manCheck.setVisibility(View.VISIBLE);
              }
              @Override
              public void onAnimationEnd(Animator animation) {
                manCheck.setVisibility(View.INVISIBLE);
              }
              @Override
              public void onAnimationCancel(Animator animation) {
              }
              @Override
              public void onAnimationRepeat(Animator animation) {
              }
            });

        }
        // Assigned after both checks, so the conditions above compare against the previous
        // selection.
        gender = 2;
      }
    });
    // Mirror of the woman handler: fades the man check in unless man is already chosen, and fades
    // the woman check out only if woman was chosen.
    manContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (gender != 1) {

          manCheck.setAlpha(0f);
          manCheck.animate()
            .alpha(1)
            .setDuration(100)
            .setInterpolator(new AccelerateInterpolator())
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) {
                manCheck.setVisibility(View.VISIBLE);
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
        if (gender == 2) {

          womanCheck.setAlpha(1f);
          womanCheck.animate()
            .alpha(0)
            .setDuration(100)
            .setInterpolator(new AccelerateInterpolator())
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) {
                womanCheck.setVisibility(View.VISIBLE);
              }
              @Override
              public void onAnimationEnd(Animator animation) {
                womanCheck.setVisibility(View.INVISIBLE);
              }
              @Override
              public void onAnimationCancel(Animator animation) {
              }
              @Override
              public void onAnimationRepeat(Animator animation) {
              }
            });

        }
        // Assigned last for the same reason as the woman handler: the conditions must see the old
        // value.
        gender = 1;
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
    // The flag is cleared before animating so later focus gains or posted tasks do nothing.
    if (introPending) {
      introPending = false;

      // Hidden until each animation starts, so the icons do not flash at their laid-out position
      // before sliding.
      womanIcon.setVisibility(View.INVISIBLE);
      manIcon.setVisibility(View.INVISIBLE);

      // setX places the icon's left edge one width past the parent's left edge. The move by width
      // plus margin then ends it with x equal to the margin dimension, truncated to int. For
      // example, width 48 and margin 16 go from x = -48 to x = 16.
      womanIcon.setX(-womanIcon.getWidth());
      manIcon.setX(-manIcon.getWidth());

      womanIcon.animate()
        .translationXBy(womanIcon.getWidth()+(int) getResources().getDimension(R.dimen.profilegender_fields_icon_marginleft))
        .setDuration(300)
        .withLayer()
        .setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
            womanIcon.setVisibility(View.VISIBLE);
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
      // Same slide for the man icon, starting 100 ms after the woman icon, so the two arrive
      // staggered. withLayer renders each icon on a hardware layer during its move.
      manIcon.animate()
        .translationXBy(manIcon.getWidth()+(int) getResources().getDimension(R.dimen.profilegender_fields_icon_marginleft))
        .setStartDelay(100)
        .setDuration(300)
        .withLayer()
        .setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
            manIcon.setVisibility(View.VISIBLE);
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
    savedInstanceState.putSerializable("genderValue", gender);

    AppCommon.logDebug("onSaveInstanceState");
    introPending = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    context = activity = this;

    new AppCommon(getApplicationContext());
    setContentView(R.layout.activity_profilegender);

    // A fresh launch reads the extras, and a recreation reads the saved bundle, which keeps a
    // choice made before rotation. A missing extra key reads as 0.
    if (savedInstanceState == null) {
      Bundle extras = getIntent().getExtras();
      if (extras == null) {
        gender = 1;
      } else {
        gender = extras.getInt("genderValue");
      }
    } else {
      gender = (Integer) savedInstanceState.getSerializable("genderValue");
    }
    // 0 means unset and becomes man. Any other value is kept as is.
    if (gender == 0) gender = 1;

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
