/*
 * Shows each avatar JSON item as the drawable whose resource name is in "id", with a check mark
 * when "checked" is true or 1. The list passed in is both the adapter's data and the public items
 * field, so changes made to it show after the adapter is notified.
 */
package com.rennerex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Grid of avatars. Each item has the drawable name in "id" and its "checked" state.
 */
public class AvatarGridAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    public ArrayList<JSONObject> items;
    LayoutInflater inflater;

    public AvatarGridAdapter(Context context, ArrayList<JSONObject> items) {
        super(context, R.layout.row_avatar, items);
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_avatar, parent, false);
        }
        JSONObject item = items.get(position);
        ImageView image = convertView.findViewById(R.id.avatar_row_image);
        ImageView check = convertView.findViewById(R.id.avatar_row_check);
        // getIdentifier resolves the name at run time and gives 0 when no drawable has that name.
        image.setImageResource(context.getResources().getIdentifier(AppCommon.optString(item, "id"), "drawable", context.getPackageName()));
        // INVISIBLE rather than GONE keeps the mark's space, so every cell has the same layout.
        check.setVisibility(AppCommon.optBoolean(item, "checked") ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
