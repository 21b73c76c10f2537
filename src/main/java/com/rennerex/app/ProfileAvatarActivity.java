/*
 * Lets the user pick one numbered avatar from a grid and hands the choice back to the calling
 * screen. onCreate takes the current avatar number and gender from the launch extras, or from
 * saved state after recreation, and turns 0 into 1. It then builds one JSON entry per avatar, with
 * an id and a checked flag, for AvatarGridAdapter. Tapping a tile moves the checked flag to that
 * entry and stores its 1-based number. The select button returns that number as the activity
 * result.
 */
package com.rennerex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProfileAvatarActivity extends AppCompatActivity {

  private AppCompatActivity activity;
  private Context context;

  private ImageView backgroundView;
  private TextView titleView;
  private TextView subtitleView;
  private ImageView closeIconView;
  private Button saveButton;
  private GridView avatarGrid;
  private AvatarGridAdapter adapter;

  /**
   * 1-based avatar number. Grid taps store position+1, so position 0 is avatar 1, and a 0 from the
   * caller is turned into 1 in onCreate.
   */
  private int selectedAvatar = 1;
  /**
   * Chooses which avatar set is built: 1 gives 25 "man" avatars and any other value gives 21
   * "woman" avatars. It is read and saved here but no handler changes it.
   */
  private int gender = 1;

  private void bindViews() {
    backgroundView  = findViewById(R.id.profileavatar_background);
    titleView       = findViewById(R.id.profileavatar_title);
    subtitleView    = findViewById(R.id.profileavatar_subtitle);
    closeIconView   = findViewById(R.id.profileavatar_close_icon);
    saveButton      = findViewById(R.id.profileavatar_save_button);
    avatarGrid      = findViewById(R.id.profileavatar_gridview);
  }

  private void bindTexts() {
    titleView.setText(AppCommon.translate("Avatar"));
    subtitleView.setText(AppCommon.translate("Select your avatar")+"\n"+
                         AppCommon.translate("tap an avatar to personalize your profile."));
    saveButton.setText(AppCommon.translate("SELECT"));
  }

  private void setupDefaults() {

  }

  private void bindListeners() {
    // Finishing without setResult leaves the result as Activity's default RESULT_CANCELED, so the
    // caller gets no avatar value.
    closeIconView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent returnIntent = new Intent();
        // Uses the same "avatarValue" key as the launch extra and the saved state, so a result can
        // be passed straight back in as the next launch extra.
        returnIntent.putExtra("avatarValue", selectedAvatar);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
      }
    });
  }

  private void setupExtras() {

  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Both values are stored boxed and cast back to Integer in onCreate. Gender is saved too, so a
    // recreated instance rebuilds the same avatar set.
    savedInstanceState.putSerializable("avatarValue", selectedAvatar);
    savedInstanceState.putSerializable("genderValue", gender);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    context = activity = this;

    new AppCommon(getApplicationContext());
    setContentView(R.layout.activity_profileavatar);

    // A fresh launch reads the extras, and a recreation reads the saved bundle instead, so a tap
    // made before rotation is kept. Bundle.getInt returns 0 for a missing key, which is handled
    // below.
    if (savedInstanceState == null) {
      Bundle extras = getIntent().getExtras();
      if (extras == null) {
        selectedAvatar = 1;
        gender = 1;
      } else {
        selectedAvatar = extras.getInt("avatarValue");
        gender = extras.getInt("genderValue");
      }
    } else {
      selectedAvatar = (Integer) savedInstanceState.getSerializable("avatarValue");
      gender = (Integer) savedInstanceState.getSerializable("genderValue");
    }
    // 0 means unset. Other out-of-range numbers pass through, and a number above the set size
    // checks no tile: for example avatar 23 with gender 2 (21 tiles).
    if (selectedAvatar == 0) selectedAvatar = 1;
    if (gender == 0) gender = 1;

    // Views must be bound before the text and listener steps dereference them.
    bindViews();
    bindTexts();
    setupDefaults();
    bindListeners();
    setupExtras();

    int numAvatars = 21; //woman
    String prefix = "woman";
    if (gender == 1) {
      numAvatars = 25; //man
      prefix = "man";
    }

    final ArrayList<JSONObject> avatars = new ArrayList<JSONObject>();

    // Ids run prefix1 to prefixN, so list index i-1 holds avatar i. With gender 1 that is man1 to
    // man25.
    for (int i=1; i<=numAvatars; i++) {
      JSONObject json = new JSONObject();
      String id = prefix+i;
      try {
        json.put("id", id);
        if (i == selectedAvatar) {
          json.put("checked", true);
        } else {
          json.put("checked", false);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      avatars.add(json);
    }

    adapter = new AvatarGridAdapter(context, avatars);
    avatarGrid.setAdapter(adapter);
    avatarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Resets the checked flag on each entry up to the adapter's item count, setting it only at
        // the tapped position, and refreshes the grid. For example, tapping position 4 with gender
        // 1 checks man5 and sets selectedAvatar to 5.
        for (int i = 0; i < adapter.items.size(); i++) {
          try {
            JSONObject json = avatars.get(i);
            if (i == position) {
              json.put("checked", true);
              selectedAvatar=position+1;
            } else {
              json.put("checked", false);
            }
            avatars.set(i, json);
            adapter.notifyDataSetChanged();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });

  }

  /**
   * These lifecycle and focus overrides only delegate to the superclass.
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

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
  }



}
