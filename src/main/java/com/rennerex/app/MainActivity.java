/*
 * Runs the home screen: the gender filter, buttons that open matching, profile or login, premium
 * and feedback screens, and the list of the user's conversations. onCreate builds the views,
 * registers three local broadcast receivers and then either opens the banned screen or checks the
 * app version. onResume calls refresh, which reloads the AppCommon statics and the conversation
 * list. The receivers stay registered until onDestroy, so login, sign-in and ban broadcasts are
 * handled even while another screen is on top. A paid profile is needed for the man and woman
 * filters and for opening list items whose chat lacks the is_chat flag.
 */
package com.rennerex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen: gender filter, start, profile, premium, feedback and the conversation list.
 */
public class MainActivity extends AppCompatActivity {
    private Context context;
    private AppCompatActivity activity;

    private TextView titleView;
    private Button filterAnyButton;
    private Button filterManButton;
    private Button filterWomanButton;
    private Button startButton;
    private Button profileButton;
    private Button premiumButton;
    private Button feedbackButton;
    private TextView messagesTitle;
    private ListView messagesList;

    /**
     * Holds the server's chat items, each with a "user" and a "chat" object; the adapter shows
     * this same list.
     */
    private final ArrayList<JSONObject> chats = new ArrayList<JSONObject>();
    private MessagesAdapter adapter;

    BroadcastReceiver loggedInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads after a login so the list and the flags follow the new profile.
            refresh();
        }
    };

    BroadcastReceiver firebaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppCommon.startFirebaseSession();
        }
    };

    BroadcastReceiver bannedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openBanned();
        }
    };

    private void bindViews() {
        titleView = findViewById(R.id.main_title);
        filterAnyButton = findViewById(R.id.main_filter_any);
        filterManButton = findViewById(R.id.main_filter_man);
        filterWomanButton = findViewById(R.id.main_filter_woman);
        startButton = findViewById(R.id.main_start_button);
        profileButton = findViewById(R.id.main_profile_button);
        premiumButton = findViewById(R.id.main_premium_button);
        feedbackButton = findViewById(R.id.main_feedback_button);
        messagesTitle = findViewById(R.id.main_messages_title);
        messagesList = findViewById(R.id.main_messages_list);
    }

    private void bindTexts() {
        titleView.setText(AppCommon.translate("Random Videochat"));
        filterAnyButton.setText(AppCommon.translate("ANY"));
        filterManButton.setText(AppCommon.translate("MAN"));
        filterWomanButton.setText(AppCommon.translate("WOMAN"));
        startButton.setText(AppCommon.translate("START"));
        profileButton.setText(AppCommon.translate("Profile"));
        premiumButton.setText(AppCommon.translate("VIP"));
        feedbackButton.setText(AppCommon.translate("Feedback"));
        messagesTitle.setText(AppCommon.translate("Messages"));
    }

    private void bindListeners() {
        filterAnyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilter(0);
            }
        });
        filterManButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilter(1);
            }
        });
        filterWomanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilter(2);
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Polling starts only for a logged-in user; the matching screen opens either way.
                if (AppCommon.prefs.getBoolean("logged_in", false)) AppCommon.startMatch();
                startActivity(new Intent(context, MatchingActivity.class));
            }
        });
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged out, the profile button leads to login instead.
                if (AppCommon.prefs.getBoolean("logged_in", false)) {
                    startActivity(new Intent(context, ProfileActivity.class));
                } else {
                    startActivity(new Intent(context, LoginActivity.class));
                }
            }
        });
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCommon.openPremium(context);
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, FeedbackActivity.class));
            }
        });
        messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = chats.get(position);
                JSONObject chat = item.optJSONObject("chat");
                // A paid profile opens any conversation; otherwise only those whose chat has
                // is_chat set to 1 open, and the rest lead to premium.
                if (AppCommon.prefs.getInt("profilePaid", 0) == 1 || (chat != null && chat.optInt("is_chat") == 1)) {
                    try {
                        // ChatActivity reads its conversation from matchContent, so it is built
                        // from the item before starting; an item without "user" throws and nothing
                        // opens.
                        AppCommon.matchContent = new JSONObject().put("user", item.getJSONObject("user")).put("chat", chat);
                        startActivity(new Intent(context, ChatActivity.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AppCommon.openPremium(context);
                }
            }
        });
    }

    // Man and woman are premium filters
    private void setFilter(int gender) {
        // Unpaid, choosing man or woman opens premium and keeps the current filter.
        if (gender != 0 && AppCommon.prefs.getInt("profilePaid", 0) != 1) {
            AppCommon.openPremium(context);
            return;
        }
        AppCommon.myGender = gender;
        showFilter();
    }

    private void showFilter() {
        // Exactly one button is marked for each of the values 0, 1 and 2.
        filterAnyButton.setSelected(AppCommon.myGender == 0);
        filterManButton.setSelected(AppCommon.myGender == 1);
        filterWomanButton.setSelected(AppCommon.myGender == 2);
    }

    private void refresh() {
        // Reloads the AppCommon statics, so the login, paid state and banner follow the current
        // preferences.
        new AppCommon(getApplicationContext());
        showFilter();
        if (AppCommon.prefs.getBoolean("logged_in", false)) {
            loadChats();
        } else {
            chats.clear();
            // Logged out, the list is emptied instead of asking the server.
            adapter.notifyDataSetChanged();
        }
    }

    private void loadChats() {
        // Failures are ignored, and the list keeps its old items.
        AppCommon.apiPost(AppCommon.userParams("get_chats"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getString("response").equals("success")) {
                        JSONArray list = response.getJSONObject("content").getJSONArray("chats");
                        // Replaces the whole list, so items the server no longer sends disappear.
                        chats.clear();
                        for (int i = 0; i < list.length(); i++) chats.add(list.getJSONObject(i));
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    AppCommon.logDebug("https://api.example/app/api.php - ERROR: " + e.toString());
                }
            }
        });
    }

    private void checkVersion() {
        // Sent without the user id and password, so the check also works logged out.
        RequestParams params = new RequestParams();
        params.put("action", "version");
        params.put("bundle_id", AppCommon.packageName);
        params.put("bundle_version", AppCommon.versionName);
        AppCommon.apiPost(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing content object gives no version, whose parts all parse as 0, so it is
                // never newer than the installed one.
                String version = response.optJSONObject("content") == null ? "" : response.optJSONObject("content").optString("version");
                if (isNewerVersion(version, AppCommon.versionName)) {
                    AppCommon.requiredVersion = version;
                    // requiredVersion is kept for the next screen, and this one closes.
                    startActivity(new Intent(context, VersionErrorActivity.class));
                    finish();
                }
            }
        });
    }

    // Compares dotted versions number by number: "1.10" is newer than "1.9"
    static boolean isNewerVersion(String required, String current) {
        String[] a = required.split("\\.");
        String[] b = current.split("\\.");
        // Runs over the longer of the two, and missing parts count as 0: "2.0" equals "2" and
        // gives false, while "1.10" against "1.9" has equal first parts, then 10 > 9, so true.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseNumber(a[i]) : 0;
            int y = i < b.length ? parseNumber(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int parseNumber(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            // A part that is not a number, such as "3b", counts as 0.
            return 0;
        }
    }

    private void openBanned() {
        startActivity(new Intent(context, BannedActivity.class));
        // finish removes the home screen, so back does not return to it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = activity = this;
        new AppCommon(getApplicationContext());
        setContentView(R.layout.activity_main);

        bindViews();
        bindTexts();
        // The adapter must exist before the list listener and before refresh in onResume use it.
        adapter = new MessagesAdapter(context, chats);
        messagesList.setAdapter(adapter);
        bindListeners();

        // Registered on the manager of the application context, the same one AppCommon.broadcast
        // sends through.
        LocalBroadcastManager.getInstance(AppCommon.appContext).registerReceiver(loggedInReceiver, new IntentFilter("loggedIn"));
        LocalBroadcastManager.getInstance(AppCommon.appContext).registerReceiver(firebaseReceiver, new IntentFilter("firebaseSignIn"));
        LocalBroadcastManager.getInstance(AppCommon.appContext).registerReceiver(bannedReceiver, new IntentFilter("userBanned"));

        // A stored ban skips the version check and closes this screen.
        if (AppCommon.prefs.getBoolean("is_banned", false)) {
            openBanned();
        } else {
            checkVersion();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the list and filter follow changes made
        // elsewhere.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Unregistering matches the registration in onCreate; otherwise the manager would keep
        // holding this activity's receivers.
        LocalBroadcastManager.getInstance(AppCommon.appContext).unregisterReceiver(loggedInReceiver);
        LocalBroadcastManager.getInstance(AppCommon.appContext).unregisterReceiver(firebaseReceiver);
        LocalBroadcastManager.getInstance(AppCommon.appContext).unregisterReceiver(bannedReceiver);
        super.onDestroy();
    }
}
