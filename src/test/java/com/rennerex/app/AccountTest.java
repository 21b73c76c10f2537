/*
 * Exercises the account screens under Robolectric against the test server that TestHost drives:
 * sign-up, profile edits and deletion, login, bans, recovery and feedback. Each test builds the
 * screens directly, types into their fields and taps their buttons. It then checks the SweetAlert
 * dialog text, the values in AppCommon.prefs and, through TestHost.api or TestHost.admin, what the
 * server holds. The pick helper runs one profile sub-screen from the start-for-result request
 * through to the result handed back. Server answers arrive asynchronously, so steps that depend on
 * them go through TestHost.waitFor instead of asserting at once.
 */
package com.rennerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Ids of the SweetAlert dialog's confirm and cancel buttons, handed to TestHost.tapDialog to
     * answer whichever dialog is showing.
     */
    private static final int CONFIRM = cn.pedant.SweetAlert.R.id.confirm_button;
    private static final int CANCEL = cn.pedant.SweetAlert.R.id.cancel_button;
    /**
     * Kept from TestHost.setUp for LocalBroadcastManager registration and resource lookups.
     */
    private CommonApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
    }

    /**
     * Replaces the whole text of the EditText with that id, so a second call overwrites the
     * earlier value instead of adding to it.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the picker the profile screen asked for, lets the user act on it and hands the result back. */
    private static <T extends Activity> void pick(ProfileActivity profile, int containerId, Class<T> picker, java.util.function.Consumer<T> act) {
        // Tapping the container is what makes the profile screen start the picker for a result.
        profile.findViewById(containerId).performClick();
        // The request just started by the profile screen; its intent is used both to build the
        // picker and to route the picker's result back.
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(picker.getName(), request.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(picker, request.intent).setup().get();
        act.accept(screen);
        // A picker that has not finished would have no result to hand back.
        assertTrue(screen.isFinishing());
        // Delivers the picker's result code and intent to the profile screen as an activity
        // result; without this the profile screen never sees the choice.
        shadowOf(profile).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void signUpWithGenderAvatarAndSettings() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        type(profile, R.id.profile_field_username_value, "newcomer");
        type(profile, R.id.profile_field_password_value, "secret1");
        type(profile, R.id.profile_field_email_value, "newcomer@mail.example");
        // Woman is chosen here, so the gender field must later read "Woman" and profileGender must
        // be stored as 2.
        pick(profile, R.id.profile_field_gender_container, ProfileGenderActivity.class, g -> {
            g.findViewById(R.id.profilegender_field_woman_container).performClick();
            g.findViewById(R.id.profilegender_save_button).performClick();
        });
        pick(profile, R.id.profile_field_avatar_container, ProfileAvatarActivity.class, a -> {
            GridView grid = a.findViewById(R.id.profileavatar_gridview);
            // The avatar grid offers 21 avatars; tapping position 4 must store profileAvatar as 5.
            assertEquals(21, grid.getAdapter().getCount());
            grid.performItemClick(null, 4, 4);
            a.findViewById(R.id.profileavatar_save_button).performClick();
        });
        pick(profile, R.id.profile_field_settings_container, ProfileSettingsActivity.class, s -> {
            // Choosing the disabled option must store profileSettingsSound as 1.
            s.findViewById(R.id.profilesettings_field_disabled_container).performClick();
            s.findViewById(R.id.profilesettings_save_button).performClick();
        });
        assertEquals("Woman", ((TextView) profile.findViewById(R.id.profile_field_gender_value)).getText().toString());

        // Saving a complete new profile signs up on the server; the EULA dialog is awaited because
        // it appears only after that answer, and the prefs are checked before it is confirmed.
        profile.findViewById(R.id.profile_save_button).performClick();
        TestHost.waitFor("EULA", () -> TestHost.dialogText().startsWith("I confirm that i am an adult"));
        assertTrue(AppCommon.prefs.getBoolean("logged_in", false));
        assertEquals("newcomer", AppCommon.prefs.getString("profileUsername", ""));
        assertEquals(2, AppCommon.prefs.getInt("profileGender", 0));
        assertEquals(5, AppCommon.prefs.getInt("profileAvatar", 0));
        assertEquals(1, AppCommon.prefs.getInt("profileSettingsSound", 0));
        // The default of -1 makes a stored 0 distinguishable from a missing key.
        assertEquals(0, AppCommon.prefs.getInt("profilePaid", -1));
        TestHost.tapDialog(CONFIRM);
        // Confirming the EULA dialog closes the profile screen.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void signUpErrors() throws Exception {
        // Registers takenname first so the later save under the same name gets the taken-username
        // answer.
        TestHost.signup("takenname", "secret1", 1);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        type(profile, R.id.profile_field_username_value, "takenname");
        type(profile, R.id.profile_field_password_value, "secret1");
        // No gender has been picked yet, so the save stops at the missing-fields message, shown at
        // once without waiting on the server.
        profile.findViewById(R.id.profile_save_button).performClick();
        assertEquals("You must enter a username, a password and a gender to complete sign up.", TestHost.dialogText());
        TestHost.tapDialog(CONFIRM);

        // The gender picker is saved without tapping an option; the next error is about length, so
        // the missing-fields check no longer stops the save.
        pick(profile, R.id.profile_field_gender_container, ProfileGenderActivity.class, g -> g.findViewById(R.id.profilegender_save_button).performClick());
        // "short" has 5 characters, one under the 6 the message demands.
        type(profile, R.id.profile_field_password_value, "short");
        profile.findViewById(R.id.profile_save_button).performClick();
        assertEquals("Username and password must be at least 6 characters long.", TestHost.dialogText());
        TestHost.tapDialog(CONFIRM);

        type(profile, R.id.profile_field_password_value, "secret1");
        profile.findViewById(R.id.profile_save_button).performClick();
        // With valid input the check moves to the server, which refuses the existing name;
        // logged_in must stay false.
        TestHost.waitFor("taken username", () -> TestHost.dialogText().equals("This username is already taken, please try another one."));
        assertFalse(AppCommon.prefs.getBoolean("logged_in", false));

        TestHost.tapDialog(CONFIRM);
        // A username the server refuses for its content, answered with a different dialog from the
        // taken-name one.
        type(profile, R.id.profile_field_username_value, "call5551234567");
        profile.findViewById(R.id.profile_save_button).performClick();
        TestHost.waitFor("explicit username", () -> TestHost.dialogText().startsWith("This username contains bad words"));
    }

    @Test
    public void editProfileThenDeleteAccount() throws Exception {
        // Signs up and logs in editor1, so the profile screen opens filled with the stored
        // profile.
        TestHost.logIn(TestHost.signup("editor1", "secret1", 1), "secret1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText username = profile.findViewById(R.id.profile_field_username_value);
        assertEquals("editor1", username.getText().toString());
        // For a logged-in user the username is shown but cannot be edited.
        assertFalse(username.isEnabled());
        type(profile, R.id.profile_field_email_value, "changed@mail.example");
        type(profile, R.id.profile_field_password_value, "secret2");
        // The outage makes the first save fail with the generic error dialog; the second tap, with
        // no new outage, succeeds and finishes the screen.
        TestHost.admin("action", "outage");
        profile.findViewById(R.id.profile_save_button).performClick();
        TestHost.waitFor("the error page told", () -> TestHost.dialogText().equals("There has been an error during the process. Please retry."));
        TestHost.tapDialog(CONFIRM);
        profile.findViewById(R.id.profile_save_button).performClick();
        TestHost.waitFor("profile saved", profile::isFinishing);
        // The new email and password reach the prefs after the successful save.
        assertEquals("changed@mail.example", AppCommon.prefs.getString("profileEmail", ""));
        assertEquals("secret2", AppCommon.prefs.getString("profilePassword", ""));

        // A fresh profile screen is needed for the delete flow because the first one has finished.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        again.findViewById(R.id.profile_delete_button).performClick();
        assertTrue(TestHost.dialogText().startsWith("If you proceed your account will be permanently deleted."));
        // Cancelling the warning must leave the account in place; the second tap on delete is
        // confirmed.
        TestHost.tapDialog(CANCEL);
        again.findViewById(R.id.profile_delete_button).performClick();
        TestHost.tapDialog(CONFIRM);
        TestHost.waitFor("deleted", () -> TestHost.dialogText().equals("Your account has been permanently deleted."));
        TestHost.tapDialog(CONFIRM);
        // With a default of true, the assertion passes only if logged_in was written as false, not
        // merely left absent.
        assertFalse(AppCommon.prefs.getBoolean("logged_in", true));
        assertEquals("", AppCommon.prefs.getString("profileUserId", ""));
        // The server must now refuse a login with the latest password, so the account is gone
        // there too.
        assertEquals("error", TestHost.api("action", "login", "username", "editor1", "password", "secret2").getString("response"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pickerIconsSlideToTheirMargin() throws Exception {
        // Both picker screens get window focus and a second of idle time before their icon
        // positions are read, since the icons must have reached their margin by then.
        ProfileGenderActivity gender = Robolectric.buildActivity(ProfileGenderActivity.class).setup().windowFocusChanged(true).get();
        ProfileSettingsActivity settings = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().windowFocusChanged(true).get();
        TestHost.idle(1000);
        float margin = app.getResources().getDimension(R.dimen.profilegender_fields_icon_marginleft);
        assertEquals(32f, margin, 0f);
        // getX is the left position plus translationX, so an exact match means each icon ends at
        // the margin with no translation left over.
        assertEquals(margin, gender.findViewById(R.id.profilegender_field_woman_icon).getX(), 0f);
        assertEquals(margin, gender.findViewById(R.id.profilegender_field_man_icon).getX(), 0f);
        assertEquals(margin, settings.findViewById(R.id.profilesettings_field_enabled_icon).getX(), 0f);
        assertEquals(margin, settings.findViewById(R.id.profilesettings_field_disabled_icon).getX(), 0f);
    }

    @Test
    public void loginScreenButtons() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_signup_button).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A fresh login screen for each button keeps getNextStartedActivity from returning an
        // intent started by an earlier tap.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_dologin_button).performClick();
        assertEquals(LoginDoActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_close_icon).performClick();
        // The close icon finishes the screen; no next activity is checked for it.
        assertTrue(login.isFinishing());
    }

    @Test
    public void logInStoresProfileAndSignsInToFirebase() throws Exception {
        JSONObject user = TestHost.signup("loginuser", "secret1", 2);
        List<String> received = new ArrayList<>();
        // Collects the actions of both local broadcasts in the order they arrive.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("loggedIn"));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("firebaseSignIn"));
        // Signing out first means the current Firebase user afterwards can only come from this
        // login.
        FirebaseAuth.getInstance().signOut();
        Robolectric.buildActivity(MainActivity.class).setup();

        LoginDoActivity login = Robolectric.buildActivity(LoginDoActivity.class).setup().get();
        // Typed with different capitals from the signed-up "loginuser"; the login must still
        // succeed.
        type(login, R.id.logindo_field_username_value, "LoginUser");
        type(login, R.id.logindo_field_password_value, "secret1");
        login.findViewById(R.id.logindo_save_button).performClick();
        TestHost.waitFor("logged in", login::isFinishing);
        // A short idle after the screen finishes lets the broadcasts and the Firebase sign-in that
        // follow the login land before the checks.
        TestHost.idle(200);
        assertEquals(user.getString("id"), AppCommon.prefs.getString("profileUserId", ""));
        assertEquals(2, AppCommon.prefs.getInt("profileGender", 0));
        assertTrue(AppCommon.prefs.getBoolean("logged_in", false));
        // loggedIn must arrive before firebaseSignIn, and each only once.
        assertEquals(List.of("loggedIn", "firebaseSignIn"), received);
        // The Firebase account must be the one whose email the server returned for this user as
        // firebase_email.
        assertEquals(user.getString("firebase_email"), FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void logInErrors() throws Exception {
        TestHost.signup("loginuser", "secret1", 1);
        LoginDoActivity login = Robolectric.buildActivity(LoginDoActivity.class).setup().get();
        // A 5-character username is refused locally with the prompt to insert credentials, shown
        // at once without waiting on the server.
        type(login, R.id.logindo_field_username_value, "short");
        type(login, R.id.logindo_field_password_value, "secret1");
        login.findViewById(R.id.logindo_save_button).performClick();
        assertTrue(TestHost.dialogText().startsWith("Please insert your username and password to login."));
        TestHost.tapDialog(CONFIRM);

        type(login, R.id.logindo_field_username_value, "loginuser");
        type(login, R.id.logindo_field_password_value, "wrongpass");
        login.findViewById(R.id.logindo_save_button).performClick();
        // A wrong password comes back from the server as the login error; the screen stays open
        // and nothing is marked as logged in.
        TestHost.waitFor("wrong password", () -> TestHost.dialogText().equals("There has been an error while loggin in, please retry."));
        assertFalse(AppCommon.prefs.getBoolean("logged_in", false));
        assertFalse(login.isFinishing());
    }

    @Test
    public void bannedUserCannotLogIn() throws Exception {
        TestHost.signup("badperson", "secret1", 1);
        // The admin ban is in place before the login, so the server answers this login as banned.
        TestHost.admin("action", "ban", "username", "badperson");
        // The home screen is built first because it is the one expected to start BannedActivity.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginDoActivity login = Robolectric.buildActivity(LoginDoActivity.class).setup().get();
        type(login, R.id.logindo_field_username_value, "badperson");
        type(login, R.id.logindo_field_password_value, "secret1");
        login.findViewById(R.id.logindo_save_button).performClick();
        TestHost.waitFor("banned", login::isFinishing);
        TestHost.idle(200);
        // A banned login records is_banned and leaves logged_in false.
        assertTrue(AppCommon.prefs.getBoolean("is_banned", false));
        assertFalse(AppCommon.prefs.getBoolean("logged_in", false));
        Intent banned = shadowOf(home).getNextStartedActivity();
        assertEquals(BannedActivity.class.getName(), banned.getComponent().getClassName());
        // The banned screen is built from the intent the home screen started, so it receives the
        // same extras.
        BannedActivity screen = Robolectric.buildActivity(BannedActivity.class, banned).setup().get();
        assertEquals("YOU HAVE BEEN BANNED", ((TextView) screen.findViewById(R.id.subtitle_textview)).getText().toString());
    }

    @Test
    public void recoverAccount() throws Exception {
        TestHost.signup("forgetful", "secret1", 1);
        RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        // This address is refused with the insert-email message, shown at once without waiting on
        // the server.
        type(recovery, R.id.recovery_field_email_value, "a@b.c");
        recovery.findViewById(R.id.recovery_save_button).performClick();
        assertEquals("Please insert your email to recover your account.", TestHost.dialogText());
        TestHost.tapDialog(CONFIRM);

        type(recovery, R.id.recovery_field_email_value, "nobody@mail.example");
        recovery.findViewById(R.id.recovery_save_button).performClick();
        // An address that no account uses gets the not-registered answer from the server.
        TestHost.waitFor("unknown email", () -> TestHost.dialogText().equals("This email is not registered. Check your data and retry."));
        TestHost.tapDialog(CONFIRM);

        // The email TestHost.signup gave the forgetful account; only this one yields the recovery
        // message, and confirming it closes the screen.
        type(recovery, R.id.recovery_field_email_value, "forgetful@mail.example");
        recovery.findViewById(R.id.recovery_save_button).performClick();
        TestHost.waitFor("recovery sent", () -> TestHost.dialogText().startsWith("You will soon receive a email"));
        TestHost.tapDialog(CONFIRM);
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void sendFeedback() throws Exception {
        JSONObject user = TestHost.signup("talkative", "secret1", 1);
        TestHost.logIn(user, "secret1");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // This text is refused locally for its length, with the message shown at once.
        type(feedback, R.id.feedback_field, "Too short, sorry!!!!");
        feedback.findViewById(R.id.feedback_save_button).performClick();
        assertEquals("Your feedback must be at least 20 characters long.", TestHost.dialogText());
        TestHost.tapDialog(CONFIRM);

        type(feedback, R.id.feedback_field, "Please add dark mode to the app.");
        // The outage makes the first send fail with the error dialog; the retry sends the same
        // text successfully.
        TestHost.admin("action", "outage");
        feedback.findViewById(R.id.feedback_save_button).performClick();
        TestHost.waitFor("the error page told", () -> TestHost.dialogText().equals("There has been an error during the operation, please retry."));
        TestHost.tapDialog(CONFIRM);
        feedback.findViewById(R.id.feedback_save_button).performClick();
        TestHost.waitFor("feedback sent", () -> TestHost.dialogText().equals("Your feedback has been sent successfully."));
        TestHost.tapDialog(CONFIRM);
        assertTrue(feedback.isFinishing());
        // The first feedback stored on the server must carry the logged-in user's id and exactly
        // the text typed.
        JSONObject stored = TestHost.admin("action", "feedbacks").getJSONObject("content").getJSONArray("feedbacks").getJSONObject(0);
        assertEquals(user.getString("id"), stored.getString("user_id"));
        assertEquals("Please add dark mode to the app.", stored.getString("feedback"));
    }
}
