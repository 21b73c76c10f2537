/*
 * Binds the rows of one chat conversation, showing each JSON message as a text bubble, a picture
 * or a voice clip according to its "type". Messages whose user id matches the stored profile user
 * id sit on the right, and all others sit on the left. Pictures stay behind an overlay until the
 * match's user is unlocked. That flag is kept in a preferences JSON keyed by the user id, read in
 * the constructor and flipped by toggleUnlock, which rebinds every row. Voice rows share one
 * MediaPlayer and an "isPlaying" flag written into the items, so starting one clip stops any
 * other; release frees the player.
 */
package com.rennerex.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

class MessageAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups; it is created
     * once per inflated row and stored as the row's tag.
     */
    static class ViewHolder {
        LinearLayout bubbleLayout;
        LinearLayout audioLayout;
        RelativeLayout pictureLayout;
        ImageView pictureImage;
        LinearLayout overlayLayout;
        ImageView overlayIcon;
        TextView overlayText;
        TextView messageText;
        TextView audioText;
        TextView timeText;
        ImageView audioIcon;
        AVLoadingIndicatorView audioIndicator;
        AVLoadingIndicatorView pictureIndicator;
    }

    /**
     * This is the same list handed to the ArrayAdapter superclass, and the audio click handler
     * replaces entries in it, so changes show up on the next notifyDataSetChanged.
     */
    public final ArrayList<JSONObject> items;
    private final Context context;
    /**
     * A single player serves every audio row, so only one clip can sound at a time.
     */
    private MediaPlayer        player;
    private LayoutInflater     inflater;
    /**
     * Holds the URL of the clip last started, or empty when none is playing; a tap compares
     * against it to tell "stop this clip" from "switch to another clip".
     */
    private String             playingUrl = "";
    /**
     * Decides whether picture rows load the real image or the locked placeholder; click listeners
     * read it when tapped, not when bound.
     */
    private boolean            unlocked   = false;

    public MessageAdapter(Context context, ArrayList<JSONObject> items) {
        super(context,R.layout.row_chat,items);
        this.context = context;
        this.items = items;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setVolume(1.0f,1.0f);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The default "" is not valid JSON, so with nothing stored the parse throws, the empty
        // catch runs and the photos stay locked; a missing key or a missing match user ends the
        // same way.
        JSONObject unlockedDict = new JSONObject();
        try {
            unlockedDict = new JSONObject(AppCommon.prefs.getString("unlockedMediaDict",""));
            // Only a stored value of exactly 1 for the match's user id counts as unlocked; for
            // example, {"42":1} with user id "42" unlocks, and {"42":0} does not.
            if(unlockedDict.getInt(AppCommon.matchContent.getJSONObject("user").getString("id")) == 1){
                unlocked = true;
            }
            else {
                unlocked = false;
            }
        }catch (Exception e){

        }
    }

    // Flips the unlocked state of the current match's photos and stores it in the preferences.
    public void toggleUnlock(){
        JSONObject unlockedDict = new JSONObject();
        try {
            // Here the default is "{}", so a first toggle starts from an empty dict rather than
            // failing to parse.
            unlockedDict = new JSONObject(AppCommon.prefs.getString("unlockedMediaDict","{}"));

            // A present key with value 1 is removed, which relocks; any other present value, or no
            // key at all, is set to 1, which unlocks. For example, {"42":1} toggled for "42"
            // becomes {}, and a second toggle gives {"42":1}.
            if (unlockedDict.has(AppCommon.matchContent.getJSONObject("user").getString("id"))) {
                if (unlockedDict.getInt(AppCommon.matchContent.getJSONObject("user").getString("id")) == 1) {
                    unlockedDict.remove(AppCommon.matchContent.getJSONObject("user").getString("id"));
                    unlocked = false;
                }
                else {
                    unlockedDict.put(AppCommon.matchContent.getJSONObject("user").getString("id"), 1);
                    unlocked = true;
                }

            }
            else {
                unlockedDict.put(AppCommon.matchContent.getJSONObject("user").getString("id"), 1);
                unlocked = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // The dict is saved even after an exception above; if the stored string failed to parse,
        // what gets written is the empty object created first.
        AppCommon.prefs.edit().putString("unlockedMediaDict",unlockedDict.toString()).apply();

        // Rebinds every row so each picture switches between its image and its overlay at once.
        notifyDataSetChanged();
    }

    // Frees the shared player once the chat screen is gone.
    public void release() {
        // The player cannot be used after this, so no audio row should be tapped once it has run.
        player.release();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final JSONObject item = items.get(position);
        ViewHolder holder;
        View rowView;

        if(convertView == null) {
            // The overlay label is the same for every row, so it is set once when the row is first
            // inflated rather than on each bind.
            rowView = inflater.inflate(R.layout.row_chat, parent, false);
            holder = new ViewHolder();
            holder.pictureImage = rowView.findViewById(R.id.chat_row_picture);
            holder.messageText =  rowView.findViewById(R.id.chat_row_message);
            holder.audioText =  rowView.findViewById(R.id.chat_row_audio_message);
            holder.timeText =  rowView.findViewById(R.id.chat_row_time);
            holder.bubbleLayout = rowView.findViewById(R.id.chat_row_layout);
            holder.pictureLayout = rowView.findViewById(R.id.chat_row_picture_layout);
            holder.audioLayout = rowView.findViewById(R.id.chat_row_audio);
            holder.audioIcon = rowView.findViewById(R.id.chat_row_audio_picture);
            holder.audioIndicator = rowView.findViewById(R.id.chat_row_audio_indicator);
            holder.pictureIndicator =rowView.findViewById(R.id.chat_row_picture_indicator);
            holder.overlayLayout = rowView.findViewById(R.id.chat_row_picture_overlay_layout);
            holder.overlayIcon = rowView.findViewById(R.id.chat_row_picture_overlay_icon);
            holder.overlayText = rowView.findViewById(R.id.chat_row_picture_overlay_textview);
            holder.overlayText.setText(AppCommon.translate("Unlock"));
            rowView.setTag(holder);
        }
        else {
            rowView = convertView;
            holder = (ViewHolder)rowView.getTag();
        }

        String userId = AppCommon.optString(item,"user_id");
        final int type = AppCommon.optInteger(item,"type");

        // New layout params are built on every bind because a recycled row may still carry the
        // gravity of a message from the other side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RoundedCornersTransformation.CornerType cornerSide;
        // Own messages get the "from" bubble on the right, with pictures rounded on their left
        // corners; messages from the other user mirror this.
        if(userId.equals(AppCommon.prefs.getString("profileUserId",""))){
            holder.bubbleLayout.setBackground(context.getResources().getDrawable(R.drawable.chat_from_background_drawable));
            layoutParams.gravity = Gravity.RIGHT;
            cornerSide = RoundedCornersTransformation.CornerType.LEFT;
        }
        else {

            holder.bubbleLayout.setBackground(context.getResources().getDrawable(R.drawable.chat_to_background_drawable));
            layoutParams.gravity = Gravity.LEFT;
            cornerSide = RoundedCornersTransformation.CornerType.RIGHT;
        }
        holder.bubbleLayout.setLayoutParams(layoutParams);

        // Whether a row shows its time is set per item by the "must_show_date" flag; when it is
        // false the time view is removed from the layout.
        if(AppCommon.optBoolean(item,"must_show_date")) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Stored times are read as GMT and then shown in the device zone; for example,
            // 12:30:00 stored time reads "Today 14:30" on a device two hours ahead of GMT.
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                Date date = df.parse(AppCommon.optString(item, "time"));
                long timestamp = date.getTime();

                String timeString;
                if (DateUtils.isToday(timestamp)) {
                    SimpleDateFormat dfFormat = new SimpleDateFormat("HH:mm");
                    dfFormat.setTimeZone(java.util.TimeZone.getDefault());
                     timeString = AppCommon.translate("Today") + " " + dfFormat.format(date);
                }
                else if(AppCommon.isYesterday(timestamp)){
                    SimpleDateFormat dfFormat = new SimpleDateFormat("HH:mm");
                    dfFormat.setTimeZone(java.util.TimeZone.getDefault());
                    timeString = AppCommon.translate("Yesterday") + " " + dfFormat.format(date);
                }
                else {
                    // For older messages the platform helper gives a relative day with the time
                    // for up to a week back and an absolute date beyond that, to minute
                    // resolution.
                    timeString = DateUtils.getRelativeDateTimeString(
                            context,
                            date.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.WEEK_IN_MILLIS, 0
                    ).toString();
                }

                holder.timeText.setText(timeString);
            }catch (Exception e){
                e.printStackTrace();
            }
            holder.timeText.setVisibility(View.VISIBLE);
        }
        else {
            holder.timeText.setVisibility(View.GONE);
        }



        // Type 0 is text, 1 is a picture and 2 is a voice clip; each branch shows its own section
        // and hides the other two, while any other type leaves the sections as the recycled row
        // had them.
        if(type == 0) {
            String message = AppCommon.optString(item, "message");
            holder.messageText.setText(message);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.pictureLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.GONE);
        }
        else if(type == 1){
            holder.messageText.setVisibility(View.GONE);
            holder.pictureLayout.setVisibility(View.VISIBLE);
            holder.audioLayout.setVisibility(View.GONE);

            // Only the side chosen above is rounded, with the bubble radius from resources and no
            // margin.
            RoundedCornersTransformation transform = new RoundedCornersTransformation(context.getResources().getDimensionPixelSize(R.dimen.chat_row_background_radius),0, cornerSide);
            if(unlocked) {
                holder.overlayLayout.setVisibility(View.GONE);
                // Once the image loads, the bubble background is cleared so the rounded picture
                // stands on its own, and the loading indicator is hidden.
                Picasso.get().load(AppCommon.optString(item, "picture")).transform(transform).into(holder.pictureImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.bubbleLayout.setBackgroundResource(0);
                        holder.pictureIndicator.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }
            else {
                holder.overlayLayout.setVisibility(View.VISIBLE);
                // When locked, the placeholder drawable is drawn with the same rounding while the
                // overlay with the "Unlock" label covers it.
                Picasso.get().load(R.drawable.chat_image_placeholder).transform(transform).into(holder.pictureImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.bubbleLayout.setBackgroundResource(0);
                        holder.pictureIndicator.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }

            final String pictureUrl = AppCommon.optString(item,"picture");
            // The holder is copied into a final local so the confirmation Runnable below can reach
            // the indicator of this row.
            final ViewHolder current = holder;
            holder.pictureImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(unlocked) {
                        // Opens the picture full screen in a zoomable PhotoView over a translucent
                        // black background; a tap outside the photo dismisses the dialog.
                        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.black_alpha_30)));
                        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });

                        PhotoView photoView = new PhotoView(context);
                        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        Picasso.get().load(pictureUrl).into(photoView);
                        photoView.setOnOutsidePhotoTapListener(new com.github.chrisbanes.photoview.OnOutsidePhotoTapListener() {
                            @Override
                            public void onOutsidePhotoTap(ImageView imageView) {
                                dialog.dismiss();
                            }
                        });

                        dialog.addContentView(photoView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        dialog.show();
                    }
                    else {
                        // When locked, a tap asks for confirmation first; "Unlock now" shows this
                        // row's indicator and calls toggleUnlock, which unlocks every picture from
                        // this user, and "Cancel" does nothing.
                        AppCommon.showPrettyDialogThreeButtons(context, AppCommon.translate(""), AppCommon.translate("Do you really want to unlock the photos from this user. You can lock them again through the top right button."), AppCommon.translate("Unlock now"), new Runnable() {
                            @Override
                            public void run() {
                                current.pictureIndicator.setVisibility(View.VISIBLE);
                                toggleUnlock();
                            }
                        }, AppCommon.translate("Cancel"), null);
                    }
                }
            });
        }
        else if(type == 2) {
            holder.messageText.setVisibility(View.GONE);
            holder.pictureLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.VISIBLE);

            AppCommon.logDebug(item.toString());
            // Shows the clip length followed by a double quote and the label; for example, a
            // "voiceTime" of 12 gives 12" Audio.
            holder.audioText.setText(AppCommon.optString(item,"voiceTime") + "\" " + AppCommon.translate("Audio"));

            // A row marked playing swaps its play icon for the animated indicator; the flag is set
            // and cleared by the click and completion handlers below.
            if(AppCommon.optInteger(item,"isPlaying") == 1){
                holder.audioIcon.setVisibility(View.GONE);
                holder.audioIndicator.setVisibility(View.VISIBLE);
            }
            else {
                holder.audioIndicator.setVisibility(View.GONE);
                holder.audioIcon.setVisibility(View.VISIBLE);
            }

            holder.audioLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean shouldPlay = true;

                    // All audio rows are marked not playing first, so at most one row can show the
                    // indicator once this row is marked below.
                    for(int i = 0; i<items.size(); i++){
                        JSONObject  arrayItem = items.get(i);
                        int arrayItemType = AppCommon.optInteger(arrayItem,"type");
                        if(arrayItemType == 2){
                            items.set(i,AppCommon.putJsonValue(arrayItem,"isPlaying",0));
                        }
                    }
                    String voiceUrl = AppCommon.optString(item,"voice");
                    // If a clip is sounding, it is stopped; a tap on that same clip only stops it
                    // and clears playingUrl, while a tap on a different clip falls through to
                    // start the new one.
                    if(player.isPlaying()){
                        notifyDataSetChanged();
                        player.stop();
                        player.reset();
                        if(playingUrl.equals(voiceUrl)){
                            shouldPlay = false;
                            playingUrl = "";
                        }
                        else {
                            shouldPlay = true;
                        }

                    }

                    // Starting marks this row as playing and installs a completion listener that
                    // resets the player and clears this row's flag; the listener keeps the
                    // position and item of the row that started it.
                    if(shouldPlay){
                        playingUrl = voiceUrl;
                        items.set(position,AppCommon.putJsonValue(item,"isPlaying",1));
                        notifyDataSetChanged();
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                player.reset();
                                items.set(position,AppCommon.putJsonValue(item,"isPlaying",0));
                                notifyDataSetChanged();
                            }
                        });

                        try {
                            // setDataSource is valid only on an idle player. A clip may still be
                            // preparing, so the player is reset to that state first.
                            player.reset();
                            player.setDataSource(voiceUrl);
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    player.start();
                            }
                          });

                            // Preparation runs in the background, and the prepared listener starts
                            // playback once the stream is ready; a failure in setDataSource is
                            // only printed.
                            player.prepareAsync();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });

        }


        return rowView;
    }


}
