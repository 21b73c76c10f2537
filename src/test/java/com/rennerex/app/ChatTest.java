/*
 * Drives ChatActivity and ClosedActivity under Robolectric against the TestHost server, with the
 * partner's side of the conversation played through direct API calls. setUp signs up two users,
 * starts a chat between them, logs in the first and seeds AppCommon.matchContent with the partner
 * and the chat. The tests then read that state back from the screens and from the server. The
 * helpers build the chat screen and wait for its list to fill, render rows fresh from the adapter,
 * and open the closed screen to tap one of its buttons. Playback is checked through Robolectric's
 * ShadowMediaPlayer, reached via the adapter's private player.
 */
package com.rennerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Registered with ShadowMediaPlayer in playAndStopAudio so the player can prepare it.
     */
    private static final String VOICE = "http://api.example/media/voice1.mp3";
    private JSONObject me;
    private JSONObject partner;
    private String chatId;
    private ChatActivity chat;
    /**
     * The list of the screen openChat built last; row reads from its adapter.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        me = TestHost.signup("chatter", "secret1", 1);
        partner = TestHost.signup("friendly", "secret2", 2);
        // The chat id returned here links the two accounts and is passed in every partner call.
        chatId = HomeScreenTest.startChat(me, "secret1", partner, "secret2");
        TestHost.logIn(me, "secret1");
        // is_chat starts at 0; permanentChatNeedsPremium expects it to read "1" once the chat is
        // made permanent.
        AppCommon.matchContent = new JSONObject().put("user", new JSONObject().put("id", partner.getString("id")).put("username", "friendly"))
                .put("chat", new JSONObject().put("id", chatId).put("is_chat", 0));
    }

    /**
     * Sends a message as the partner: eight fixed entries name the action, the partner's
     * credentials and the chat, then the caller's pairs follow, so partnerSays("type", "0",
     * "message", "hi") builds a 12-entry array.
     */
    private JSONObject partnerSays(String... keyValues) throws Exception {
        String[] all = new String[keyValues.length + 8];
        System.arraycopy(new String[] {"action", "send_message", "id", partner.getString("id"), "password", "secret2", "chat_id", chatId}, 0, all, 0, 8);
        System.arraycopy(keyValues, 0, all, 8, keyValues.length);
        return TestHost.api(all);
    }

    private ActivityController<ChatActivity> openChat(int messages) throws Exception {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        chat = controller.get();
        list = chat.findViewById(R.id.chat_list);
        // Messages load from the server after setup, so the wait ends only when the adapter
        // reaches the expected count; openChat(0) waits for an empty list.
        TestHost.waitFor(messages + " messages", () -> list.getAdapter().getCount() == messages);
        return controller;
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a new row, so each call shows the adapter's
        // current state instead of a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsTextPictureAndAudioMessages() throws Exception {
        // The order of sends fixes the row order: 0 partner text, 1 own text, 2 picture, 3 voice.
        partnerSays("type", "0", "message", "hi, how are you?");
        TestHost.api("action", "send_message", "id", me.getString("id"), "password", "secret1", "chat_id", chatId, "message", "fine thanks");
        partnerSays("type", "1", "picture", "http://api.example/media/picture1.png");
        partnerSays("type", "2", "voice", VOICE, "voiceTime", "7");
        openChat(4);
        assertEquals("friendly", ((TextView) chat.findViewById(R.id.chat_username)).getText().toString());

        View theirs = row(0);
        assertEquals("hi, how are you?", ((TextView) theirs.findViewById(R.id.chat_row_message)).getText().toString());
        // The partner's rows sit on the left and the user's own on the right.
        assertEquals(Gravity.LEFT, ((LinearLayout.LayoutParams) theirs.findViewById(R.id.chat_row_layout).getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.chat_row_time).getVisibility());
        View mine = row(1);
        assertEquals("fine thanks", ((TextView) mine.findViewById(R.id.chat_row_message)).getText().toString());
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) mine.findViewById(R.id.chat_row_layout).getLayoutParams()).gravity);
        View picture = row(2);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.chat_row_picture_layout).getVisibility());
        assertEquals(View.GONE, picture.findViewById(R.id.chat_row_message).getVisibility());
        // A picture from a partner whose media is still locked shows its overlay and hides the
        // text field.
        assertEquals(View.VISIBLE, picture.findViewById(R.id.chat_row_picture_overlay_layout).getVisibility());
        View audio = row(3);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.chat_row_audio).getVisibility());
        // The voiceTime value 7 is shown as 7" Audio.
        assertEquals("7\" Audio", ((TextView) audio.findViewById(R.id.chat_row_audio_message)).getText().toString());
    }

    @Test
    public void sentMessageReachesThePartner() throws Exception {
        openChat(0);
        ((EditText) chat.findViewById(R.id.chat_message_field)).setText("  nice to meet you  ");
        chat.findViewById(R.id.chat_send_button).performClick();
        // The text had surrounding spaces; the partner must receive it trimmed, and the field must
        // be empty after sending.
        TestHost.waitFor("the sent message", () -> list.getAdapter().getCount() == 1);
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_message_field)).getText().toString());
        JSONArray theirs = TestHost.api("action", "get_messages", "id", partner.getString("id"), "password", "secret2", "chat_id", chatId)
                .getJSONObject("content").getJSONArray("messages");
        assertEquals("nice to meet you", theirs.getJSONObject(0).getString("message"));
        assertEquals(me.getString("id"), theirs.getJSONObject(0).getString("user_id"));
    }

    @Test
    public void unlockAndLockPictures() throws Exception {
        partnerSays("type", "1", "picture", "http://api.example/media/picture1.png");
        openChat(1);
        // Tapping a locked picture asks before unlocking; confirming stores 1 under the partner's
        // id in the unlockedMediaDict JSON in prefs and hides the overlay.
        row(0).findViewById(R.id.chat_row_picture).performClick();
        assertTrue(TestHost.dialogText().startsWith("Do you really want to unlock the photos from this user."));
        TestHost.tapDialog(cn.pedant.SweetAlert.R.id.confirm_button);
        assertEquals(1, new JSONObject(AppCommon.prefs.getString("unlockedMediaDict", "")).getInt(partner.getString("id")));
        assertEquals(View.GONE, row(0).findViewById(R.id.chat_row_picture_overlay_layout).getVisibility());

        // The lock button removes the partner's key again, and the overlay returns.
        chat.findViewById(R.id.chat_lock_button).performClick();
        assertFalse(new JSONObject(AppCommon.prefs.getString("unlockedMediaDict", "")).has(partner.getString("id")));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.chat_row_picture_overlay_layout).getVisibility());
    }

    @Test
    public void playAndStopAudio() throws Exception {
        String other = "http://api.example/media/voice2.mp3";
        // Both clips last 60 seconds; the first prepares with no delay, the second after 500 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOICE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(60000, 500));
        partnerSays("type", "2", "voice", VOICE, "voiceTime", "60");
        partnerSays("type", "2", "voice", other, "voiceTime", "60");
        ActivityController<ChatActivity> controller = openChat(2);
        // The first tap starts playback and swaps the play picture for the indicator; the second
        // tap stops it and swaps them back.
        row(0).findViewById(R.id.chat_row_audio).performClick();
        TestHost.idle(200);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.chat_row_audio_indicator).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.chat_row_audio_picture).getVisibility());

        row(0).findViewById(R.id.chat_row_audio).performClick();
        assertEquals(View.GONE, row(0).findViewById(R.id.chat_row_audio_indicator).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.chat_row_audio_picture).getVisibility());

        // A second clip tapped while the first one is still preparing takes its place
        Field field = MessageAdapter.class.getDeclaredField("player");
        // The adapter holds the one MediaPlayer that plays every row, read here so its state can
        // be checked directly.
        field.setAccessible(true);
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(list.getAdapter()));
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);  // as a device's player
        // The second clip is still inside its 500 ms preparation when the first is tapped again;
        // 200 ms later the player must hold the first clip and be playing it.
        row(1).findViewById(R.id.chat_row_audio).performClick();
        row(0).findViewById(R.id.chat_row_audio).performClick();
        TestHost.idle(200);
        assertEquals(DataSource.toDataSource(VOICE), player.getDataSource());
        assertTrue(player.isReallyPlaying());

        // Leaving the chat frees the player
        controller.pause().stop().destroy();
        // END is the released state, so destroying the screen must have released the player.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void stopTheChat() throws Exception {
        openChat(0);
        // Stopping starts the closed screen marked as closed by the user and finishes the chat.
        chat.findViewById(R.id.chat_stop_button).performClick();
        Intent closed = shadowOf(chat).getNextStartedActivity();
        assertEquals(ClosedActivity.class.getName(), closed.getComponent().getClassName());
        assertTrue(closed.getBooleanExtra("closedByYou", false));
        assertTrue(chat.isFinishing());
        // The stop reaches the server asynchronously, so the partner's view of the chat is polled
        // until stopped reads 1; checked exceptions are wrapped so the lambda can throw them.
        TestHost.waitFor("the stop on the server", () -> {
            try {
                return TestHost.api("action", "get_messages", "id", partner.getString("id"), "password", "secret2", "chat_id", chatId)
                        .getJSONObject("content").getInt("stopped") == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // recreate() rebuilds the closed screen, so its texts must survive the rebuild.
        ClosedActivity screen = Robolectric.buildActivity(ClosedActivity.class, closed).setup().recreate().get();
        assertEquals("You stopped the conversation with", ((TextView) screen.findViewById(R.id.closed_subtitle)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.closed_subtitle).getVisibility());
        // The title shows the partner's username from matchContent.
        assertEquals("friendly", ((TextView) screen.findViewById(R.id.closed_title)).getText().toString());
    }

    @Test
    public void stoppedByThePartner() throws Exception {
        openChat(0);
        // The partner stops the chat through the API; the open chat screen must notice this by
        // itself and finish.
        TestHost.api("action", "stop_conversation", "id", partner.getString("id"), "password", "secret2", "chat_id", chatId, "cancelled", "0");
        TestHost.waitFor("the closed screen", chat::isFinishing);
        Intent closed = shadowOf(chat).getNextStartedActivity();
        assertFalse(closed.getBooleanExtra("closedByYou", true));
        ClosedActivity screen = Robolectric.buildActivity(ClosedActivity.class, closed).setup().get();
        // Closed by the partner, the screen shows the permanent-chat title and hides the subtitle.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.closed_permanent_title).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.closed_subtitle).getVisibility());
    }

    private ClosedActivity tapOnClosed(int buttonId) throws Exception {
        // Each closed screen opens as stopped by the partner; the second of idle lets the tapped
        // button's work and alpha changes settle before the checks.
        ClosedActivity screen = Robolectric.buildActivity(ClosedActivity.class, new Intent().putExtra("closedByYou", false)).setup().get();
        screen.findViewById(buttonId).performClick();
        TestHost.idle(1000);
        return screen;
    }

    @Test
    public void findNewMatchClosesTheScreen() throws Exception {
        assertTrue(tapOnClosed(R.id.closed_new_button).isFinishing());
    }

    @Test
    public void permanentChatNeedsPremium() throws Exception {
        // Without profilePaid the permanent button leads to PremiumActivity.
        ClosedActivity unpaid = tapOnClosed(R.id.closed_permanent_button);
        assertEquals(PremiumActivity.class.getName(), shadowOf(unpaid).getNextStartedActivity().getComponent().getClassName());
        // Back from premium, the buttons are there again
        assertEquals(1f, unpaid.findViewById(R.id.closed_buttons_container).getAlpha(), 0f);

        // A failed request tells so and brings the buttons back for a retry
        AppCommon.prefs.edit().putInt("profilePaid", 1).commit();
        // The outage makes the permanent request fail, which must show the error and restore the
        // buttons without closing the screen.
        TestHost.admin("action", "outage");
        ClosedActivity failed = tapOnClosed(R.id.closed_permanent_button);
        TestHost.waitFor("the error", () -> TestHost.dialogText().equals("There has been an error during the operation, please retry."));
        TestHost.idle(1000);
        assertEquals(1f, failed.findViewById(R.id.closed_buttons_container).getAlpha(), 0f);
        assertFalse(failed.isFinishing());

        // Paid here but not on the server: the server answers notpaid
        ClosedActivity refused = tapOnClosed(R.id.closed_permanent_button);
        TestHost.waitFor("notpaid", refused::isFinishing);
        assertEquals(PremiumActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());

        // A valid receipt recorded for vip_1_month makes the server count the user as paid, so
        // this permanent request succeeds.
        TestHost.admin("action", "receipts", "state", "valid");
        TestHost.api("action", "purchaseandroid", "id", me.getString("id"), "password", "secret1", "product_type", "vip_1_month", "receipt", "r1");
        ClosedActivity paid = tapOnClosed(R.id.closed_permanent_button);
        TestHost.waitFor("the permanent chat", paid::isFinishing);
        // Success opens the chat again with matchContent now marking it permanent, and the
        // partner's chat list must show is_chat 1 as well.
        assertEquals(ChatActivity.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", AppCommon.matchContent.getJSONObject("chat").getString("is_chat"));
        JSONObject listed = TestHost.api("action", "get_chats", "id", partner.getString("id"), "password", "secret2")
                .getJSONObject("content").getJSONArray("chats").getJSONObject(0);
        assertEquals(1, listed.getJSONObject("chat").getInt("is_chat"));
    }
}
