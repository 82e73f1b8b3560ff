package com.galrodor.resortnavigator.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.EmailSignInActivity;
import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.SplashActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.auth.AuthAccounts;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/**
 * B2 to B6 and B8: signing in (sign-in screen and e-mail link), logging out, the authorisation
 * flags and the e-mail-link setting, each from the launcher, drawer or link that reaches it.
 */
public class SignInJobsTest extends AppTestCase {

    /** One resort; the e-mail-link flag and the authorised uid are filled in per test. */
    private static final String DB = """
            {"resort-navigator": {
              "app-data": {"resortnavigator": {"appType": "single", "cLocationId": "resort-a",
                "requestLocation": false, "splash-screen-data": {"displaySeconds": 0}}},
              "feature-availability": {"useEmailLink": EMAIL_LINK},
              "campground-locations": {"resort-a": {"name": "Pine Lake Resort", "timeZone": "America/Chicago",
                "colorPrimary": "#1B5E20", "colorAccent": "#E65100", "colorBackground": "#FFFFFF",
                "colorHighlightedText": "#000000", "colorIcon": "#FFFFFF", "active": true}},
              "location-data": {"resort-a": {"main-menu": {
                "item-1": {"id": "activities", "uniqueId": "activities", "name": "Activities", "type": "simple",
                  "dbContext": "activities", "grid": true}}}}},
             "user-authorization": {"users": {"STAFF_UID": {
               "resort-a": {"isAdmin": true, "canScan": false},
               "resort-navigator": {"canScan": true, "canNotify": true, "isEditor": false}}}}}
            """;

    // ---- jobs ----

    /** B2: the drawer's Log In row opens the sign-in screen; its answer signs the user in and records them. */
    @Test
    public void signInThroughTheSignInScreen() {
        GridMenuActivity menu = openMenu(false, null);
        tapDrawerRow(menu, "Log In");
        Intent login = nextStarted();
        assertEquals(AuthUIActivity.class.getName(), login.getComponent().getClassName());
        AuthUIActivity authUI = launch(AuthUIActivity.class, login);

        ShadowActivity.IntentForResult request = shadowOf(authUI).getNextStartedActivityForResult();
        assertEquals(EmailSignInActivity.class.getName(), request.intent.getComponent().getClassName());
        EmailSignInActivity screen = launch(EmailSignInActivity.class, request.intent);
        String email = "newbie-" + UUID.randomUUID() + "@example.org";
        LinearLayout fields = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText(email);
        ((EditText) fields.getChildAt(1)).setText("secret1");
        fields.getChildAt(2).performClick();
        idle();
        shadowOf(authUI).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(2);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertFalse(user.isAnonymous());
        assertEquals(email, user.getEmail());
        String userPath = "resort-navigator/users/" + user.getUid();
        assertEquals(email.split("@")[0], valueAt(userPath + "/name"));
        assertNotNull(valueAt(userPath + "/lastLogin"));
        assertNotNull(valueAt(userPath + "/campground-locations/resort-a/lastLogin"));
        assertTrue(authUI.isFinishing());
    }

    /** B3: with e-mail links on, Log In asks for an address; a new one also gives a name, and the link is sent. */
    @Test
    public void askForAnEmailSignInLink() {
        GridMenuActivity menu = openMenu(true, null);
        tapDrawerRow(menu, "Log In");
        Intent login = nextStarted();
        assertEquals(EmailLinkAuthActivity.class.getName(), login.getComponent().getClassName());
        EmailLinkAuthActivity screen = launch(EmailLinkAuthActivity.class, login);

        String email = "eve-" + UUID.randomUUID() + "@example.org";
        EditText address = screen.findViewById(R.id.email_login);
        TextView name = screen.findViewById(R.id.display_name_login);
        Button next = screen.findViewById(R.id.next_button);
        address.setText(email);
        next.performClick();
        idle();
        // The address has no account yet: a name is asked for and the address is locked.
        assertEquals(View.VISIBLE, name.getVisibility());
        assertFalse(address.isEnabled());
        assertEquals("Create Account", next.getText().toString());

        name.setText("Eve");
        next.performClick();
        idle();
        assertEquals("A sign-in link has been sent to your email.", ShadowToast.getTextOfLatestToast());
        assertEquals("Eve", AuthAccounts.find(email).displayName);
        assertEquals(email, prefs().getString("loginEmail", null));
        assertTrue(screen.isFinishing());
    }

    /** B4: the app opened with the mailed link signs the stored address in and records the user. */
    @Test
    public void finishAnEmailLinkSignIn() {
        String email = "fay-" + UUID.randomUUID() + "@example.org";
        AuthAccounts.create(email, null, "Fay");
        String link = AuthAccounts.issueLink(email);
        loadDatabase(db(true, null));
        prefs().edit().putString("loginEmail", email).apply();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        idle(5);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals(email, user.getEmail());
        assertEquals("Fay", valueAt("resort-navigator/users/" + user.getUid() + "/name"));
        assertEquals("You are now signed in.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("loginEmail", null));
        assertEquals(GridMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** B5: the drawer's Log Out row signs the user out and back in anonymously. */
    @Test
    public void logOut() {
        String uid = signIn("gus");
        GridMenuActivity menu = openMenu(false, null);
        tapDrawerRow(menu, "Log Out");
        Intent logout = nextStarted();
        assertEquals(AuthUIActivity.class.getName(), logout.getComponent().getClassName());

        AuthUIActivity authUI = launch(AuthUIActivity.class, logout);
        idle(2);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertTrue(user.isAnonymous());
        assertNotEquals(uid, user.getUid());
        assertEquals("You have been signed out.", ShadowToast.getTextOfLatestToast());
        assertTrue(authUI.isFinishing());
    }

    /** B6: opening the menu as a signed-in user reads the location's flags and adds the app-wide grants. */
    @Test
    public void loadTheAuthorisationFlags() {
        String uid = signIn("hal");
        prefs().edit().putBoolean("isEditor", true).putBoolean("canScore", true).apply();
        openMenu(false, uid);

        assertTrue(prefs().getBoolean("isAdmin", false));
        // canScan is false at the resort, but an app-wide grant adds to the resort's flags.
        assertTrue(prefs().getBoolean("canScan", false));
        assertTrue(prefs().getBoolean("canNotify", false));
        // A flag the database does not grant is reset, whatever was stored before.
        assertFalse(prefs().getBoolean("isEditor", true));
        assertFalse(prefs().getBoolean("canScore", true));
    }

    /** B8: the start keeps the useEmailLink setting in step with the database, and the login screen follows it. */
    @Test
    public void emailLinkSettingFollowsTheDatabase() {
        openMenu(true, null);
        assertTrue(prefs().getBoolean("useEmailLink", false));
        assertEquals(EmailLinkAuthActivity.class.getName(),
                ResortNavigatorUtils.getLoginIntent(app).getComponent().getClassName());

        await(FirebaseDatabase.getInstance().getReference("resort-navigator/feature-availability/useEmailLink").setValue(false));
        idle();
        assertFalse(prefs().getBoolean("useEmailLink", true));
        assertEquals(AuthUIActivity.class.getName(),
                ResortNavigatorUtils.getLoginIntent(app).getComponent().getClassName());
    }

    // ---- rules ----

    /** Leaving the sign-in screen without signing in closes the login with its toast and no user change. */
    @Test
    public void cancelledSignInChangesNothing() {
        openMenu(false, null);
        String uid = FirebaseAuth.getInstance().getUid();
        AuthUIActivity authUI = launch(AuthUIActivity.class, ResortNavigatorUtils.getLoginIntent(app));
        ShadowActivity.IntentForResult request = shadowOf(authUI).getNextStartedActivityForResult();

        shadowOf(authUI).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Sign-in cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(authUI.isFinishing());
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    /** A sign-in answer that comes when no user is signed in any more is refused, not a crash. */
    @Test
    public void signInAnswerWithoutAUserIsRefused() {
        openMenu(false, null);
        AuthUIActivity authUI = launch(AuthUIActivity.class, ResortNavigatorUtils.getLoginIntent(app));
        ShadowActivity.IntentForResult request = shadowOf(authUI).getNextStartedActivityForResult();
        FirebaseAuth.getInstance().signOut();

        shadowOf(authUI).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.unknown_sign_in_response), ShadowToast.getTextOfLatestToast());
    }

    /** An invalid address, or a new address without a name, is refused before any link is asked for. */
    @Test
    public void emailLinkRequestNeedsAValidAddressAndAName() {
        openMenu(true, null);
        EmailLinkAuthActivity screen = launch(EmailLinkAuthActivity.class, ResortNavigatorUtils.getLoginIntent(app));
        EditText address = screen.findViewById(R.id.email_login);
        Button next = screen.findViewById(R.id.next_button);

        address.setText("not-an-address");
        next.performClick();
        idle();
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.display_name_login).getVisibility());

        String email = "ida-" + UUID.randomUUID() + "@example.org";
        address.setText(email);
        next.performClick();
        idle();
        next.performClick();
        idle();
        assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
        assertNull(AuthAccounts.find(email));
        assertFalse(screen.isFinishing());
    }

    /**
     * Without a stored address the link asks for it; an address the link was not sent to is
     * refused with an error and leaves the guest anonymous.
     */
    @Test
    public void emailLinkWithoutStoredAddressAsksForItAndChecksIt() {
        String email = "jo-" + UUID.randomUUID() + "@example.org";
        AuthAccounts.create(email, null, "Jo");
        String link = AuthAccounts.issueLink(email);
        loadDatabase(db(true, null));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        idle(5);
        AlertDialog verify = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(verify.isShowing());
        EditText input = findEditText(verify.findViewById(android.R.id.content));
        input.setText("someone-else@example.org");
        verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(5);

        assertEquals("There was a problem signing you in.", ShadowToast.getTextOfLatestToast());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    /** With e-mail links on, the drawer's Log Out opens the link screen with "logout": it signs out too. */
    @Test
    public void logOutUnderEmailLinkSignsOutToo() {
        String uid = signIn("kim");
        GridMenuActivity menu = openMenu(true, null);
        tapDrawerRow(menu, "Log Out");
        Intent logout = nextStarted();
        assertEquals(EmailLinkAuthActivity.class.getName(), logout.getComponent().getClassName());

        EmailLinkAuthActivity screen = launch(EmailLinkAuthActivity.class, logout);
        idle(2);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertTrue(user.isAnonymous());
        assertNotEquals(uid, user.getUid());
        assertTrue(screen.isFinishing());
    }

    // ---- helpers ----

    private static String db(boolean emailLink, String staffUid) {
        return DB.replace("EMAIL_LINK", String.valueOf(emailLink)).replace("STAFF_UID", staffUid != null ? staffUid : "nobody");
    }

    /** Makes an e-mail account and signs it in; gives its uid. */
    private static String signIn(String name) {
        return signInWithEmail(name + "-" + UUID.randomUUID() + "@example.org", name);
    }

    /** Starts the app as the launcher does and opens its grid menu. */
    private GridMenuActivity openMenu(boolean emailLink, String staffUid) {
        return openMenuFromLauncher(db(emailLink, staffUid));
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
