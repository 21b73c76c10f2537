/*
 * Robolectric tests of the home screen, driven the way a user would reach it: each test first gets
 * the application from TestHost.setUp, then builds MainActivity (or SplashActivity) and reads
 * which screen it asks for through shadowOf(...).getNextStartedActivity(). Tests that need
 * accounts, chats, purchases or a server version set them up beforehand with TestHost.signup, api
 * and admin, and use TestHost.waitFor to poll until asynchronous results reach the views. State
 * shared with the app lives in static AppCommon fields and AppCommon.prefs, which tests write
 * directly to switch a profile between paid, unpaid and banned.
 */
package com.rennerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Application returned by TestHost.setUp, kept for the package manager lookup and the local
     * broadcast in the tests below.
     */
    private CommonApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
    }

    /**
     * Builds the home screen through its full lifecycle with setup(), then hands time to
     * TestHost.idle so tests begin from a screen whose startup work has had a chance to run.
     */
    private MainActivity openHome() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(500);
        return home;
    }

    /**
     * Follows the launcher path: the splash screen forwards to MainActivity and finishes, and the
     * home screen is then built from that very intent. getNextStartedActivity removes the intent
     * it returns, so each later assertion reads only what the click just before it started.
     */
    @Test
    public void launcherOpensHomeScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("START", ((TextView) home.findViewById(R.id.main_start_button)).getText().toString());
        home.findViewById(R.id.main_start_button).performClick();
        assertEquals(MatchingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.main_profile_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.main_feedback_button).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * An unpaid profile cannot pick a gender: the tap leaves myGender at 0 and opens
     * PremiumActivity instead. Once profilePaid is 1, the same tap sets myGender to 2 and moves
     * the selection from "any" to "woman".
     */
    @Test
    public void genderFilterNeedsPaidProfile() throws Exception {
        MainActivity home = openHome();
        home.findViewById(R.id.main_filter_woman).performClick();
        assertEquals(0, AppCommon.myGender);
        assertEquals(PremiumActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        AppCommon.prefs.edit().putInt("profilePaid", 1).commit();
        home.findViewById(R.id.main_filter_woman).performClick();
        assertEquals(2, AppCommon.myGender);
        assertTrue(home.findViewById(R.id.main_filter_woman).isSelected());
        assertFalse(home.findViewById(R.id.main_filter_any).isSelected());
        // A null result shows the paid tap started nothing, since the earlier premium intent was
        // already taken by the previous assertion.
        assertTrue(shadowOf(home).getNextStartedActivity() == null);
    }

    /**
     * Builds two started chats for one user on the server, a message from Annabel in the first,
     * then a purchase and a set_chat on the second, before logging that user in and opening the
     * home screen.
     */
    @Test
    public void conversationListOpensChatOrPremium() throws Exception {
        JSONObject me = TestHost.signup("homeuser", "secret1", 1);
        JSONObject a = TestHost.signup("annabel", "secret2", 2);
        JSONObject b = TestHost.signup("beatrix", "secret3", 2);
        String chatA = startChat(me, "secret1", a, "secret2");
        String chatB = startChat(me, "secret1", b, "secret3");
        TestHost.api("action", "send_message", "id", a.getString("id"), "password", "secret2", "chat_id", chatA, "message", "hello there");
        // The admin call makes receipts pass, so the purchase that follows succeeds and the
        // set_chat on chatB that comes after it is accepted.
        TestHost.admin("action", "receipts", "state", "valid");
        TestHost.api("action", "purchaseandroid", "id", me.getString("id"), "password", "secret1", "product_type", "x", "receipt", "r");
        TestHost.api("action", "set_chat", "id", me.getString("id"), "password", "secret1", "chat_id", chatB, "friend_id", b.getString("id"));
        TestHost.logIn(me, "secret1");

        MainActivity home = openHome();
        ListView list = home.findViewById(R.id.main_messages_list);
        // The list is filled asynchronously after the screen opens, so the test polls until both
        // conversations are there.
        TestHost.waitFor("two conversations", () -> list.getAdapter().getCount() == 2);
        // Newest activity first: the conversation with the message
        View rowA = list.getAdapter().getView(0, null, list);
        View rowB = list.getAdapter().getView(1, null, list);
        // The row shows the name capitalised although the account was signed up as "beatrix".
        assertEquals("Beatrix", ((TextView) rowB.findViewById(R.id.messages_row_username)).getText().toString());
        assertEquals(View.VISIBLE, rowB.findViewById(R.id.messages_row_right).getVisibility());
        assertEquals("hello there", ((TextView) rowA.findViewById(R.id.messages_row_message)).getText().toString());
        assertEquals(View.VISIBLE, rowA.findViewById(R.id.messages_row_badge).getVisibility());

        // Unpaid: the permanent chat opens, the other one asks for premium
        AppCommon.prefs.edit().putInt("profilePaid", 0).commit();
        // Item click at position 1 and id 1, matching rowB's place in the adapter; opening it also
        // stores the chat in AppCommon.matchContent.
        list.performItemClick(rowB, 1, 1);
        assertEquals(ChatActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(chatB, AppCommon.matchContent.getJSONObject("chat").getString("id"));
        list.performItemClick(rowA, 0, 0);
        assertEquals(PremiumActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Two ways into the banned screen: a "userBanned" local broadcast reaching an open home
     * screen, and the is_banned preference being true when a new home screen is created, in which
     * case it finishes during setup itself.
     */
    @Test
    public void bannedUserSeesBannedScreen() throws Exception {
        MainActivity home = openHome();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("userBanned"));
        TestHost.idle(200);
        assertEquals(BannedActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        AppCommon.prefs.edit().putBoolean("is_banned", true).commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BannedActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /**
     * Once the server reports version 1.10, the home screen finishes itself and opens
     * VersionErrorActivity, recording the required version in AppCommon.requiredVersion; that
     * screen shows the version and its button opens the store page for the app's package.
     */
    @Test
    public void oldVersionOpensVersionError() throws Exception {
        TestHost.admin("action", "version", "version", "1.10");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The version check completes asynchronously, so the test waits for the screen to finish
        // rather than asserting right after setup.
        TestHost.waitFor("version check", () -> controller.get().isFinishing());
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(VersionErrorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1.10", AppCommon.requiredVersion);

        VersionErrorActivity error = Robolectric.buildActivity(VersionErrorActivity.class, next).setup().get();
        assertEquals("V 1.10 AVAILABLE", ((TextView) error.findViewById(R.id.versionerror_subtitle)).getText().toString());
        error.findViewById(R.id.versionerror_button).performClick();
        assertEquals("market://details?id=com.rennerex.app", shadowOf(error).getNextStartedActivity().getData().toString());
    }

    /**
     * Versions are compared number by number, not as text: "1.10" is newer than "1.9" because 10 >
     * 9, "2" beats "1.9.9" on the first number, and extra zero parts in "1.0.0" do not make it
     * newer than "1". An empty string is never newer.
     */
    @Test
    public void versionComparisonIsNumeric() {
        assertTrue(MainActivity.isNewerVersion("1.10", "1.9"));
        assertTrue(MainActivity.isNewerVersion("2", "1.9.9"));
        assertFalse(MainActivity.isNewerVersion("1.0", "1.0"));
        assertFalse(MainActivity.isNewerVersion("1.0.0", "1"));
        assertFalse(MainActivity.isNewerVersion("", "1.0"));
    }

    /** Two users that matched and confirmed: a started conversation. */
    static String startChat(JSONObject a, String passwordA, JSONObject b, String passwordB) throws Exception {
        // Both users enter matching with filter "0"; the second call's response carries the new
        // chat, so a must already be waiting when b asks.
        TestHost.api("action", "match", "id", a.getString("id"), "password", passwordA, "filter", "0");
        JSONObject matched = TestHost.api("action", "match", "id", b.getString("id"), "password", passwordB, "filter", "0");
        String chatId = matched.getJSONObject("content").getJSONObject("chat").getString("id");
        // Both sides confirm the chat, then each makes one more match call, and the chat id read
        // from b's response is returned.
        TestHost.api("action", "confirm", "id", a.getString("id"), "password", passwordA, "chat_id", chatId);
        TestHost.api("action", "confirm", "id", b.getString("id"), "password", passwordB, "chat_id", chatId);
        TestHost.api("action", "match", "id", a.getString("id"), "password", passwordA);
        TestHost.api("action", "match", "id", b.getString("id"), "password", passwordB);
        return chatId;
    }
}
