/*
 * Shows the conversation stored in AppCommon.matchContent. onCreate takes the username and chat id
 * from it, onResume starts a loop in which loadMessages fetches the messages and schedules the
 * next fetch two seconds later, and onPause stops that loop. The active flag gates both the loop
 * and the closing: when the server reports the chat stopped, or the user presses stop, openClosed
 * ends the loop and replaces this screen with ClosedActivity. sendMessage posts the text and
 * reloads at once on success.
 */
package com.rennerex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One conversation with the user of AppCommon.matchContent, refreshed while the screen is open.
 */
public class ChatActivity extends AppCompatActivity {
    private Context context;
    private AppCompatActivity activity;

    private TextView usernameView;
    private Button stopButton;
    private ImageView lockButton;
    private ListView messagesList;
    private EditText messageField;
    private Button sendButton;

    /**
     * Grows only by appending, in server order; the adapter shows this same list.
     */
    private final ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
    private MessageAdapter adapter;
    /**
     * Empty until onCreate reads it from matchContent.
     */
    private String chatId = "";
    /**
     * True from onResume until onPause or openClosed; no refresh is scheduled while it is false.
     */
    private Boolean active = false;
    /**
     * Created on the UI thread, so its posts run there.
     */
    private final Handler handler = new Handler();
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            loadMessages();
        }
    };

    private void bindViews() {
        usernameView = findViewById(R.id.chat_username);
        stopButton = findViewById(R.id.chat_stop_button);
        lockButton = findViewById(R.id.chat_lock_button);
        messagesList = findViewById(R.id.chat_list);
        messageField = findViewById(R.id.chat_message_field);
        sendButton = findViewById(R.id.chat_send_button);
    }

    private void bindTexts() {
        stopButton.setText(AppCommon.translate("STOP"));
        sendButton.setText(AppCommon.translate("SEND"));
        messageField.setHint(AppCommon.translate("Write a message"));
    }

    private void bindListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.toggleUnlock();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the server the conversation ended normally, not cancelled, and then closes
                // as closed by this user.
                AppCommon.stopConversation(chatId, false);
                openClosed(true);
            }
        });
    }

    private RequestParams chatParams(String action) {
        RequestParams params = AppCommon.userParams(action);
        params.put("chat_id", chatId);
        return params;
    }

    private void loadMessages() {
        AppCommon.apiPost(chatParams("get_messages"), new AppCommon.ApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                scheduleRefresh();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getString("response").equals("success")) {
                        JSONObject content = response.getJSONObject("content");
                        // Only the messages not shown yet are added, so rows keep their state
                        JSONArray list = content.getJSONArray("messages");
                        // Starts at the count already held: a list of 5 with 3 shown adds items 3
                        // and 4, and a shorter list adds nothing.
                        for (int i = messages.size(); i < list.length(); i++) messages.add(list.getJSONObject(i));
                        adapter.notifyDataSetChanged();
                        if (content.optInt("stopped") == 1) {
                            // Closed by you when stopped_by matches the stored user id; the return
                            // ends the loop, and while paused no screen is opened.
                            if (active) openClosed(content.optString("stopped_by").equals(AppCommon.prefs.getString("profileUserId", "")));
                            return;
                        }
                    }
                } catch (Exception e) {
                    AppCommon.logDebug("https://api.example/app/api.php - ERROR: " + e.toString());
                }
                // Errors and non-success answers still schedule the next fetch.
                scheduleRefresh();
            }
        });
    }

    private void scheduleRefresh() {
        // Removing first keeps at most one refresh pending, since a successful send also calls
        // loadMessages.
        handler.removeCallbacks(refresh);
        if (active) handler.postDelayed(refresh, 2000);
    }

    private void sendMessage() {
        final String text = messageField.getText().toString().trim();
        // Blank or whitespace-only text sends nothing.
        if (text.isEmpty()) return;
        RequestParams params = chatParams("send_message");
        params.put("type", 0);
        params.put("message", text);
        AppCommon.apiPost(params, new AppCommon.ApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AppCommon.showPrettyDialog(context, AppCommon.translate("Oops!"), AppCommon.translate("There has been an error during the operation, please retry."), AppCommon.translate("Continue"), null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.optString("response").equals("success")) {
                    messageField.setText("");
                    // Reloads at once instead of waiting for the next refresh.
                    loadMessages();
                } else {
                    AppCommon.showPrettyDialog(context, AppCommon.translate("Oops!"), AppCommon.translate("There has been an error during the operation, please retry."), AppCommon.translate("Continue"), null);
                }
            }
        });
    }

    private void openClosed(boolean closedByYou) {
        // Cleared first so that answers still arriving do not schedule another refresh.
        active = false;
        handler.removeCallbacks(refresh);
        Intent intent = new Intent(context, ClosedActivity.class);
        intent.putExtra("closedByYou", closedByYou);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = activity = this;
        // Refreshes the AppCommon statics that userParams and the preference reads below rely on.
        new AppCommon(getApplicationContext());
        setContentView(R.layout.activity_chat);

        bindViews();
        bindTexts();
        bindListeners();

        try {
            // matchContent must hold "user" and "chat" before this screen starts; otherwise the
            // error is logged and chatId stays empty.
            usernameView.setText(AppCommon.matchContent.getJSONObject("user").getString("username"));
            chatId = AppCommon.matchContent.getJSONObject("chat").getString("id");
        } catch (Exception e) {
            AppCommon.logDebug(e.toString());
        }
        adapter = new MessageAdapter(context, messages);
        messagesList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting the loop here and stopping it in onPause keeps it to the visible screen.
        active = true;
        loadMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        handler.removeCallbacks(refresh);
    }

    @Override
    protected void onDestroy() {
        adapter.release();
        super.onDestroy();
    }
}
