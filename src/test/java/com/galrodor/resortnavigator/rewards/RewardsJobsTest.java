/*
 * Drives the rewards screens through the ContentTestCase helpers: a resort is loaded, a guest
 * signs in, and a point total is written under scanned-items/rewards/<uid>. The card,
 * RewardsDetailActivity, shows that total live and opens RewardsListActivity with a menuId for
 * earning, redeeming or history. The card sends an anonymous guest to AuthUIActivity for a result,
 * then follows the total of whoever signed in and drops its listener when destroyed. The last test
 * swaps one string resource to show where getRewardsDBRef reads the rewards from.
 */
package com.galrodor.resortnavigator.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.ContentTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.auth.AuthAccounts;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** D10: the rewards card and its earn, redeem and history lists; then points and where rewards are kept. */
public class RewardsJobsTest extends ContentTestCase {

    /**
     * Resort data holding the Rewards menu item and a resort-level rewards config. Its description
     * differs from ROOT's, which lets rewardsPathFollowsTheSetting tell which copy was read.
     */
    private static final String LOCATION = """
            {"main-menu": {"m1": {"id": "rewards", "uniqueId": "rewards", "name": "Rewards", "type": "rewards",
                "grid": true}},
             "rewards": {"config": {"description": "Points of this resort."}}}
            """;

    /**
     * A fragment, not a whole JSON object, passed as loadResort's second argument. Redeem has a
     * costly and a cheap item, so one test total can afford one and not the other.
     */
    private static final String ROOT = """
            "rewards": {
              "config": {"description": "Earn points at every stay."},
              "earn": {"e1": {"title": "Stay a night", "description": "Per night.", "points": 100}},
              "redeem": {"r1": {"title": "Free night", "points": 20000}, "r2": {"title": "Firewood", "points": 50}}}
            """;

    @Test
    public void menuItemShowsTheCardWithPointsAndOpensTheEarnList() {
        loadResort(LOCATION, ROOT);
        String uid = signInWithAccount();
        // setValue adds the resort-navigator/ prefix, so this lands where the card reads the
        // signed-in uid's total.
        setValue("scanned-items/rewards/" + uid + "/total", 12500L);

        Intent intent = openMenuItem("Rewards");
        assertEquals(RewardsDetailActivity.class.getName(), intent.getComponent().getClassName());
        RewardsDetailActivity card = launch(RewardsDetailActivity.class, intent);
        assertEquals("Earn points at every stay.", text(card, R.id.description));
        // The total is shown with a grouping separator: 12500 becomes "12,500".
        assertEquals("12,500", text(card, R.id.points));
        LinearLayout buttons = card.findViewById(R.id.button_bar);
        // The button order matters: later tests press children 0, 1 and 2 for Earn, Redeem and
        // History.
        assertEquals(List.of("Earn", "Redeem", "History"), texts(buttons));

        buttons.getChildAt(0).performClick();
        Intent earn = shadowOf(card).getNextStartedActivity();
        assertEquals(RewardsListActivity.class.getName(), earn.getComponent().getClassName());
        // The list screen learns which list to show from this menuId, with earn after rewards/.
        assertEquals("rewards/earn", earn.getStringExtra("menuId"));
        RewardsListActivity list = launch(RewardsListActivity.class, earn);
        assertEquals("Current Points: 12,500", text(list, R.id.points));
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        assertEquals("Stay a night", ((TextView) rows.getChildAt(0).findViewById(R.id.list_title)).getText().toString());
        assertEquals("100 points", ((TextView) rows.getChildAt(0).findViewById(R.id.list_points)).getText().toString());
    }

    /** Points follow the stored total; redeem marks what is out of reach; history is newest first. */
    @Test
    public void listsShowPointsAgainstTheTotal() {
        loadResort(LOCATION, ROOT);
        String uid = signInWithAccount();
        // The total and a two-entry history are written in one call; h2 carries the larger date
        // value and a negative point count.
        setValue("scanned-items/rewards/" + uid, Map.of("total", 12500L, "history", Map.of(
                "h1", Map.of("title", "Check-in", "points", 100L, "date", 1700000000000L),
                "h2", Map.of("title", "Firewood", "points", -50L, "date", 1700100000000L))));
        RewardsDetailActivity card = launch(RewardsDetailActivity.class, new Intent(app, RewardsDetailActivity.class));

        // The card is not relaunched here, so the new figure can only come from a live listener on
        // the total.
        setValue("scanned-items/rewards/" + uid + "/total", 12600L);
        assertEquals("12,600", text(card, R.id.points));

        LinearLayout buttons = card.findViewById(R.id.button_bar);
        buttons.getChildAt(1).performClick();
        RecyclerView redeem = launch(RewardsListActivity.class, nextStarted()).findViewById(R.id.recycler_view);
        assertEquals("Firewood", ((TextView) redeem.getChildAt(0).findViewById(R.id.list_title)).getText().toString());
        // Firewood comes first although its key r2 sorts after r1. With 12,600 points, 50 is
        // within reach and keeps full alpha, while the 20000-point Free night is dimmed to 0.5.
        assertEquals(1f, redeem.getChildAt(0).getAlpha(), 0);
        assertEquals(0.5f, redeem.getChildAt(1).getAlpha(), 0);

        buttons.getChildAt(2).performClick();
        RecyclerView history = launch(RewardsListActivity.class, nextStarted()).findViewById(R.id.recycler_view);
        // h2 has the larger date, so it is row 0. Points carry their sign: -50 stays as is and 100
        // is shown as "+100".
        assertEquals("Firewood", ((TextView) history.getChildAt(0).findViewById(R.id.list_title)).getText().toString());
        assertEquals("-50", ((TextView) history.getChildAt(0).findViewById(R.id.list_points)).getText().toString());
        assertEquals("+100", ((TextView) history.getChildAt(1).findViewById(R.id.list_points)).getText().toString());
    }

    /** A guest without an account is sent to sign in: the card closes when none comes back, else shows its points. */
    @Test
    public void guestWithoutAnAccountIsAskedToSignIn() {
        loadResort(LOCATION, ROOT);
        signInAnonymously();
        RewardsDetailActivity card = launch(RewardsDetailActivity.class, new Intent(app, RewardsDetailActivity.class));

        // The card starts the login for a result, which is what lets receiveResult deliver a
        // cancel or an OK to it.
        Intent login = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(AuthUIActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(card).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(card.isFinishing());

        card = launch(RewardsDetailActivity.class, new Intent(app, RewardsDetailActivity.class));
        login = shadowOf(card).getNextStartedActivityForResult().intent;
        // The account is signed in and given a total before the OK arrives, so the card must read
        // the current user when the result comes back, not the anonymous one it started with.
        String uid = signInWithAccount();
        setValue("scanned-items/rewards/" + uid + "/total", 300L);
        shadowOf(card).receiveResult(login, Activity.RESULT_OK, null);
        idle();
        assertFalse(card.isFinishing());
        // Below a thousand there is no separator: 300 shows as "300".
        assertEquals("300", text(card, R.id.points));
    }

    /** The card follows one point total at a time, the signed-in one's after a login, and none once closed. */
    @Test
    public void cardFollowsOnlyTheCurrentTotalUntilClosed() {
        loadResort(LOCATION, ROOT);
        signInAnonymously();
        // setup() runs the card through create, start and resume, and idle lets the login request
        // be issued.
        ActivityController<RewardsDetailActivity> controller = Robolectric.buildActivity(RewardsDetailActivity.class,
                new Intent(app, RewardsDetailActivity.class)).setup();
        idle();
        RewardsDetailActivity card = controller.get();
        Intent login = shadowOf(card).getNextStartedActivityForResult().intent;
        signInWithAccount();
        shadowOf(card).receiveResult(login, Activity.RESULT_OK, null);
        idle();
        // Exactly one listener after switching from the anonymous uid to the account's; two would
        // mean the anonymous total was still being followed.
        assertEquals(1, listenersOn("/total"));

        controller.pause().stop().destroy();
        // Going through pause, stop and destroy must leave no listener on any total.
        assertEquals(0, listenersOn("/total"));
    }

    /** Rewards live at the database root unless campground_based_rewards makes them the resort's. */
    @Test
    public void rewardsPathFollowsTheSetting() {
        loadResort(LOCATION, ROOT);
        // Without the setting, the description is ROOT's.
        assertEquals("Earn points at every stay.", description(app));

        // Only getString for campground_based_rewards is answered with "true"; every other id is
        // passed on to the real resources, so the rest of the app reads as usual.
        Context resortBased = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources resources = app.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.campground_based_rewards ? "true" : resources.getString(id);
                    }
                };
            }
        };
        // With the setting on, the same lookup returns LOCATION's resort-level description.
        assertEquals("Points of this resort.", description(resortBased));
    }

    /**
     * Reads rewards/config/description under whatever reference getRewardsDBRef picks for the
     * context and waits for the value.
     */
    private static Object description(Context context) {
        return await(FirebaseUtils.getRewardsDBRef(context).child("rewards").child("config").child("description")
                .get()).getValue();
    }

    /** Signs in with a new e-mail account, as the login screen does, and gives the uid. */
    private static String signInWithAccount() {
        // The account is created first so the e-mail sign-in that follows has one to match.
        AuthAccounts.create("guest@example.org", "secret1", "Pat Guest");
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword("guest@example.org", "secret1"));
        return FirebaseAuth.getInstance().getUid();
    }

    private static void setValue(String path, Object value) {
        // idle after the write lets listeners deliver the value before the caller asserts on a
        // view.
        await(FirebaseDatabase.getInstance().getReference("resort-navigator/" + path).setValue(value));
        idle();
    }

    private static List<String> texts(LinearLayout layout) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Every child is cast to TextView, so a button bar holding another kind of view would
            // fail here.
            texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
