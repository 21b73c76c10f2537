/*
 * Robolectric tests of the matching screen. startFromHome reaches it the way a user does, through
 * the home screen's start button, gives it window focus and waits for the gender entrance. Partner
 * accounts act on the server directly through TestHost.api calls (match, confirm,
 * stop_conversation), while the screen's state is read from its views and from static AppCommon
 * fields. waitForMatch and waitForSearch describe the two states a test moves between.
 */
package com.rennerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchingTest {
    private CommonApplication app;
    /**
     * Set by startFromHome, which every test here calls before any helper reads this field.
     */
    private MatchingActivity matching;

    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
    }

    /** Taps start on the home screen and opens the matching screen it asks for. */
    private void startFromHome() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.main_start_button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MatchingActivity.class.getName(), next.getComponent().getClassName());
        // After setup the screen is also given window focus, as a visible activity would have.
        matching = Robolectric.buildActivity(MatchingActivity.class, next).setup().windowFocusChanged(true).get();
        TestHost.waitFor("the entrance", () -> shown(R.id.matching_gender));
    }

    private String matchedName() {
        return ((TextView) matching.findViewById(R.id.matching_matched_title)).getText().toString();
    }

    private boolean shown(int id) {
        // A view counts as shown only while AppCommon.matchingBlocked is false, so a view that is
        // visible while matching is blocked does not end a wait.
        return matching.findViewById(id).getVisibility() == View.VISIBLE && !AppCommon.matchingBlocked;
    }

    private void waitForMatch() throws Exception {
        TestHost.waitFor("a match", () -> shown(R.id.matching_matched_chat_button));
    }

    private void waitForSearch() throws Exception {
        // The search state: no match content, the chat button hidden and matching not blocked.
        TestHost.waitFor("the search", () -> AppCommon.matchContent == null && matching.findViewById(R.id.matching_matched_chat_button).getVisibility() != View.VISIBLE && !AppCommon.matchingBlocked);
    }

    /**
     * Signs up a second account with gender gender and puts it into matching with filter filter,
     * so the seeker can be paired with it.
     */
    private JSONObject partner(String name, int gender, String filter) throws Exception {
        JSONObject user = TestHost.signup(name, "secret9", gender);
        TestHost.api("action", "match", "id", user.getString("id"), "password", "secret9", "filter", filter);
        return user;
    }

    /**
     * One more match call for a partner; the tests read its "response" value, such as "started",
     * "waiting", "expired" or "matched".
     */
    private static JSONObject poll(JSONObject user) throws Exception {
        return TestHost.api("action", "match", "id", user.getString("id"), "password", "secret9", "filter", "0");
    }

    /**
     * Without a login the match shown uses a name from the app's built-in name lists. Cancelling
     * resets the screen and another match appears, and tapping chat as a guest opens
     * PremiumActivity and closes matching.
     */
    @Test
    public void simulatedMatchCancelAndChat() throws Exception {
        startFromHome();
        waitForMatch();
        String first = matchedName();
        assertTrue(first, AppCommon.maleNames.contains(first) || AppCommon.femaleNames.contains(first));

        matching.findViewById(R.id.matching_matched_cancel_button).performClick();
        TestHost.waitFor("the reset", () -> matching.findViewById(R.id.matching_matched_chat_button).getVisibility() != View.VISIBLE);
        waitForMatch();

        matching.findViewById(R.id.matching_matched_chat_button).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(matching).getNextStartedActivity().getComponent().getClassName());
        TestHost.waitFor("closing", matching::isFinishing);
    }

    /**
     * Real pairing: the seeker taps chat and waits for the partner, the partner's confirm finishes
     * the screen, and ChatActivity is started on the application, so it is read from shadowOf(app)
     * and not from the matching activity.
     */
    @Test
    public void twoAccountsMatchAndBothConfirm() throws Exception {
        TestHost.logIn(TestHost.signup("seeker1", "secret1", 1), "secret1");
        startFromHome();
        JSONObject other = partner("partner1", 2, "0");
        waitForMatch();
        assertEquals("partner1", matchedName());
        String chatId = AppCommon.matchContent.getJSONObject("chat").getString("id");

        matching.findViewById(R.id.matching_matched_chat_button).performClick();
        TestHost.waitFor("waiting label", () -> shown(R.id.matching_matched_waitingother));
        TestHost.api("action", "confirm", "id", other.getString("id"), "password", "secret9", "chat_id", chatId);
        TestHost.waitFor("chat", matching::isFinishing);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("started", poll(other).getString("response"));
        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        assertEquals("partner1", ((TextView) screen.findViewById(R.id.chat_username)).getText().toString());
    }

    /**
     * After the partner cancels, the screen returns to the search and the next partner is matched,
     * so the cancelled partner is not offered again.
     */
    @Test
    public void partnerCancelsAndTheSearchGoesOn() throws Exception {
        TestHost.logIn(TestHost.signup("seeker2", "secret1", 1), "secret1");
        startFromHome();
        JSONObject other = partner("leaver", 2, "0");
        waitForMatch();
        String chatId = AppCommon.matchContent.getJSONObject("chat").getString("id");
        TestHost.api("action", "stop_conversation", "id", other.getString("id"), "password", "secret9", "chat_id", chatId, "cancelled", "1");
        waitForSearch();

        partner("stayer", 2, "0");
        waitForMatch();
        assertEquals("stayer", matchedName());
    }

    /**
     * After 1.5 seconds of searching the seeker closes the screen; a partner arriving afterwards
     * gets "waiting", showing the seeker is no longer in the pool.
     */
    @Test
    public void closeWhileSearching() throws Exception {
        TestHost.logIn(TestHost.signup("seeker3", "secret1", 1), "secret1");
        startFromHome();
        TestHost.idle(1500);
        matching.findViewById(R.id.matching_close_icon).performClick();
        TestHost.waitFor("closing", matching::isFinishing);
        TestHost.idle(500);
        assertEquals("waiting", poll(partner("latecomer", 2, "0")).getString("response"));
    }

    /**
     * The seeker signs up as gender 1 and sets myGender to 2. wantsmantoo (1 wanting 1) is not the
     * gender the seeker wants, wantswoman (2 wanting 2) does not want the seeker, and only
     * wantsman (2 wanting 1) fits both sides.
     */
    @Test
    public void genderFilterPairsOnlyWhatBothWant() throws Exception {
        TestHost.logIn(TestHost.signup("seeker4", "secret1", 1), "secret1");
        AppCommon.myGender = 2;
        startFromHome();
        partner("wantsmantoo", 1, "1");
        partner("wantswoman", 2, "2");
        partner("wantsman", 2, "1");
        waitForMatch();
        assertEquals("wantsman", matchedName());
    }

    /**
     * With a 2 second timeout and no confirmation, the match lapses and the screen goes back to
     * searching. The partner's next poll reads "expired"; the one after that reads "matched"
     * again.
     */
    @Test
    public void unconfirmedMatchExpires() throws Exception {
        TestHost.admin("action", "timeout", "seconds", "2");
        TestHost.logIn(TestHost.signup("seeker5", "secret1", 1), "secret1");
        startFromHome();
        JSONObject other = partner("slowpoke", 2, "0");
        waitForMatch();
        waitForSearch();
        assertEquals("expired", poll(other).getString("response"));
        // Both search on and find each other again
        assertEquals("matched", poll(other).getString("response"));
    }
}
