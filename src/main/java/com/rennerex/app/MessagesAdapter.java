/*
 * Binds the conversation list, one row per JSON chat summary, with the other user's capitalised
 * name, the last message, its time, a gender-based avatar and either an unread badge or a status
 * icon. Picture and audio messages arrive as marker strings and are shown as short translated
 * labels. The time follows the same rules as the chat rows: stored in GMT, then shown as today,
 * yesterday or a relative date. The whole binding sits in one try block, so an exception stops it
 * partway and leaves later fields as the recycled row last had them.
 */
package com.rennerex.app;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class MessagesAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    public ArrayList<JSONObject> items;
    LayoutInflater inflater;
    /**
     * Rewritten for each row as it is bound, so it only holds the count of the row bound last.
     */
    int unreadCount = 0;

    static class ViewHolder {
        ImageView avatarImage;
        ImageView lockIcon;
        ImageView rightIcon;
        TextView usernameText;
        TextView messageText;
        TextView timeText;
        TextView badgeText;
    }

    public MessagesAdapter(Context context, ArrayList<JSONObject> items) {
        super(context,R.layout.row_messages,items);
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.row_messages, parent, false);
            holder = new ViewHolder();
            holder.avatarImage = convertView.findViewById(R.id.messages_row_avatar);
            holder.lockIcon = convertView.findViewById(R.id.messages_row_lock);
            holder.rightIcon = convertView.findViewById(R.id.messages_row_right);
            holder.usernameText = convertView.findViewById(R.id.messages_row_username);
            holder.messageText = convertView.findViewById(R.id.messages_row_message);
            holder.timeText = convertView.findViewById(R.id.messages_row_time);
            holder.badgeText = convertView.findViewById(R.id.messages_row_badge);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }
        try {

            final JSONObject item = items.get(position);

            final String username= org.apache.commons.lang3.StringUtils.capitalize(item.getJSONObject("user").getString("username"));
            holder.usernameText.setText(username);

            String message = item.getString("message");
            // Markers are compared after translation, so the stored message must equal the
            // translated marker text for the label to replace it.
            if(message.equals(AppCommon.translate("##-##Picture##-##"))){
                holder.messageText.setText(AppCommon.translate("Picture"));
            }
            else if(message.equals(AppCommon.translate("##-##Audio##-##"))){
                holder.messageText.setText(AppCommon.translate("Audio"));
            }
            else {
                holder.messageText.setText(message);
            }


            String time = item.getString("time");

            // An empty time leaves the time view untouched, so it keeps the text of whatever row
            // it last showed.
            if(!time.isEmpty()) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    Date date = df.parse(time);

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
                        timeString = DateUtils.getRelativeDateTimeString(
                                context,
                                date.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.WEEK_IN_MILLIS, 0
                        ).toString();
                    }

                    holder.timeText.setText(timeString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Gender 2 selects the "woman" prefix and any other value, including a missing one,
            // keeps "man"; the avatar number defaults to 1.
            int gender = 1;
            try {
                gender = item.getJSONObject("user").getInt("gender");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String avatarImagePrefix = "man";
            String avatarImage;
            if (gender == 2) {
                avatarImagePrefix = "woman";
            }
            int avatarNumber = 1;

            try {
                avatarNumber = item.getJSONObject("user").getInt("avatar");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // For example, gender 2 with avatar 3 gives "woman3", which is then looked up by name
            // among the app's drawables.
            avatarImage = avatarImagePrefix + avatarNumber;

            final int imageResource = context.getResources().getIdentifier(avatarImage, "drawable", context.getPackageName());
            AppCommon.logDebug("AVATAR avatarImage: " + avatarImage);
            holder.avatarImage.setImageResource(imageResource);
            unreadCount = 0;
            if(item.has("unread")){
                unreadCount = item.getInt("unread");
            }

            holder.badgeText.setText(unreadCount + "");
            // Unread messages show the count badge and hide both icons; with none, the right arrow
            // appears if the profile is paid or the chat has "is_chat" equal to 1, and the lock
            // appears otherwise.
            if(unreadCount > 0){
                holder.badgeText.setVisibility(View.VISIBLE);
                holder.lockIcon.setVisibility(View.GONE);
                holder.rightIcon.setVisibility(View.GONE);
            }
            else {

                holder.badgeText.setVisibility(View.GONE);
                if(AppCommon.prefs.getInt("profilePaid",0) == 1){
                    holder.lockIcon.setVisibility(View.GONE);
                    holder.rightIcon.setVisibility(View.VISIBLE);
                }
                else if(item.getJSONObject("chat").getInt("is_chat") == 1){
                    holder.lockIcon.setVisibility(View.GONE);
                    holder.rightIcon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                    holder.rightIcon.setVisibility(View.GONE);
                }

            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
