/*
 * Exercises the resort messages feature under Robolectric against a database seeded from the DB
 * fixture, after signing a user in so the fixture's UID placeholder becomes that user's real id.
 * Each test reaches the messages screen by tapping the grid tile, by launching the intent a posted
 * push would send, or directly with a threadId extra. The helpers then find a tab's list, bind
 * rows by hand by title or position, and tell whether a row is collapsed. Assertions read back
 * database paths built from the uid field, usually after idle() so that pending writes and
 * listener callbacks have run.
 */
package com.galrodor.resortnavigator.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.mainmenu.SettingsActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.utils.NotificationService;
import com.google.firebase.auth.AuthAccounts;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * C3, C4, C5 and C7: a push opened into the messages screen, reading the resort's messages,
 * private threads with their replies, and the notification settings; then which messages show,
 * the unread mark and a reply's write.
 */
public class MessagesJobsTest extends AppTestCase {

    /** UID is replaced with the signed-in user's id. */
    private static final String DB = """
            {"resort-navigator": {
              "app-data": {"resortnavigator": {"appType": "single", "cLocationId": "resort-a", "requestLocation": false}},
              "campground-locations": {"resort-a": {"name": "Pine Lake Resort", "timeZone": "America/Chicago",
                "colorPrimary": "#1B5E20", "colorAccent": "#E65100", "colorBackground": "#FFFFFF",
                "colorHighlightedText": "#FF0000", "colorIcon": "#FFFFFF"}},
              "location-data": {"resort-a": {
                "main-menu": {"item-1": {"id": "messages", "uniqueId": "messages", "name": "News", "type": "messages",
                  "grid": true}},
                "messages-config": {"topics": {
                  "pool": {"type": "category", "title": "Pool News", "userSelectable": true},
                  "boats": {"type": "category", "title": "Boat News"},
                  "staff": {"type": "user-group", "title": "Staff", "users": {"UID": true}},
                  "owners": {"type": "user-group", "title": "Owners", "users": {"someone-else": true}}}},
                "messages": {
                  "m1": {"title": "Welcome", "description": "Hello and welcome", "deliveryTime": 1},
                  "m2": {"title": "Pool open", "category": "pool", "userGroup": "all", "deliveryTime": 2},
                  "m3": {"title": "Boat race", "category": "boats", "userGroup": "all", "deliveryTime": 3},
                  "m4": {"title": "Old news", "endTime": 1000, "deliveryTime": 4},
                  "m5": {"title": "Lifeguard shifts", "category": "pool", "userGroup": "staff", "deliveryTime": 5},
                  "m6": {"title": "Owners meeting", "category": "pool", "userGroup": "owners", "deliveryTime": 6},
                  "m7": {"title": "Always on", "endTime": 0, "deliveryTime": 7}}}},
              "user-written": {"resort-a": {
                "message-threads": {"UID": {
                  "t1": {"title": "Your site", "fromUser": "staff1", "toUser": "UID"},
                  "t2": {"title": "My question", "fromUser": "UID", "toUser": "staff1"},
                  "t3": {"title": "Empty", "fromUser": "staff1", "toUser": "UID"}}},
                "messages": {
                  "staff1": {"UID": {"t1": {
                    "a": {"description": "Your site is ready", "fromUser": "staff1", "toUser": "UID", "creator": "staff1"},
                    "b": {"description": "Need anything?", "fromUser": "staff1", "toUser": "UID", "creator": "staff1"}}}},
                  "UID": {"staff1": {"t2": {
                    "a": {"description": "Is the pool heated?", "fromUser": "UID", "toUser": "staff1", "creator": "UID"}}}}}}}}}
            """;

    /**
     * Assigned in setup from the signed-in account; the userMessages and thread paths use it, so
     * it must be set before the fixture is loaded.
     */
    private String uid;

    @Before
    public void setUpMessages() {
        // Sign-in must finish before getUid is read, hence the await; otherwise uid would be null
        // and the fixture would be keyed by the text "null".
        AuthAccounts.create("ann@example.org", "secret1", "Ann Lee");
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.org", "secret1"));
        uid = FirebaseAuth.getInstance().getUid();
        // String.replace swaps every occurrence, so the user's id lands both as map keys (thread
        // owners, staff users) and as fromUser/toUser values.
        loadDatabase(DB.replace("UID", uid));
        selectResort("resort-a");
        // Granted up front so the notification the service posts in push() is actually recorded by
        // the shadow manager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The list of the messages screen's tab (1 messages, 2 private threads). */
    private static RecyclerView list(MessagesActivity screen, int section) {
        // Matches tabs by their "section_number" argument and skips fragments with no arguments;
        // returns null when no fragment carries that section.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments() != null && fragment.getArguments().getInt("section_number") == section) {
                return fragment.getView().findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    /** The row showing that title, bound as the list shows it (titles start with a space). */
    private static MessagesAdapter.MyHolder row(RecyclerView list, String title) {
        MessagesAdapter adapter = (MessagesAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creates a fresh holder for each position instead of using the list's own views,
            // binding positions in order until a title matches.
            MessagesAdapter.MyHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            if ((" " + title).equals(holder.titleTextView.getText().toString())) {
                // Runs pending work only for the matching row, so listeners started by its binding
                // have delivered before the caller asserts.
                idle();
                return holder;
            }
        }
        // Null here is what the expired-message test relies on to show that a title is absent from
        // the adapter.
        return null;
    }

    private static MessagesAdapter.MyHolder rowAt(RecyclerView list, int position) {
        // Same binding as row() but without idle(), so any update a listener delivers later is not
        // yet applied.
        MessagesAdapter.MyHolder holder = (MessagesAdapter.MyHolder) list.getAdapter().createViewHolder(list, 0);
        ((MessagesAdapter) list.getAdapter()).bindViewHolder(holder, position);
        return holder;
    }

    private static boolean shown(MessagesAdapter.MyHolder row) {
        // Hidden messages stay in the adapter but collapse to zero height, so getItemCount still
        // counts them; for example, m3 sits at position 2 of 6.
        return row.view.getLayoutParams().height != 0;
    }

    private String userMessages() {
        // Per-user read marks for resort-a; callers append "<messageId>/read".
        return "resort-navigator/users/" + uid + "/campground-locations/resort-a/messages/";
    }

    private String thread(String from, String to, String key) {
        // For example, thread("staff1", uid, "t1") gives .../messages/staff1/<uid>/t1, the nesting
        // used for t1 in the fixture.
        return "resort-navigator/user-written/resort-a/messages/" + from + "/" + to + "/" + key;
    }

    /** Hands a push to the service and gives the notification it posts. */
    private Notification push(Map<String, String> data) {
        // The service is created directly and fed a data-only message, so the notification comes
        // from the service's own handling of those keys.
        NotificationService service = Robolectric.setupService(NotificationService.class);
        service.onMessageReceived(new RemoteMessage.Builder("resort@fcm.googleapis.com").setData(data).build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted, so each test pushes only once.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** Taps the grid menu's messages item and opens the screen it starts. */
    private MessagesActivity openFromGrid() {
        GridMenuActivity menu = launch(GridMenuActivity.class, new Intent(app, GridMenuActivity.class));
        RecyclerView grid = menu.findViewById(R.id.gridview);
        // Position 0 is the fixture's only main-menu item, the messages entry with grid true.
        RecyclerView.ViewHolder tile = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(tile, 0);
        tile.itemView.performClick();
        // The click only records the started intent; checking its target before launching with
        // that same intent keeps its extras for the screen.
        Intent next = nextStarted();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        return launch(MessagesActivity.class, next);
    }

    /** C4: the grid's messages item opens the resort's messages; tapping one shows it and marks it read. */
    @Test
    public void gridItemOpensTheResortsMessages() {
        MessagesActivity screen = openFromGrid();
        MessagesAdapter.MyHolder welcome = row(list(screen, 1), "Welcome");
        // A message starts collapsed; clicking its header both expands it and writes its read
        // mark.
        assertEquals(View.GONE, welcome.bodyLinearLayout.getVisibility());
        welcome.headerLinearLayout.performClick();
        idle();

        assertEquals(View.VISIBLE, welcome.bodyLinearLayout.getVisibility());
        assertEquals("Hello and welcome", welcome.descriptionTextView.getText().toString());
        assertEquals(true, valueAt(userMessages() + "m1/read"));
    }

    /** C3: a push for the resort is posted; its tap opens the message, expanded and marked read. */
    @Test
    public void pushOpensItsMessage() {
        // No threadId is given, so this is a resort message identified by "id".
        Map<String, String> data = new HashMap<>();
        data.put("cLocationId", "resort-a");
        data.put("id", "m1");
        data.put("title", "Welcome");
        data.put("body", "Hello and welcome");
        Notification notification = push(data);

        assertEquals("Welcome", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello and welcome", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // opens() gives the intent the notification's tap would fire; the push's "id" arrives as
        // the "messageId" extra.
        Intent open = opens(notification);
        assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("m1", open.getStringExtra("messageId"));

        MessagesActivity screen = launch(MessagesActivity.class, open);
        MessagesAdapter.MyHolder welcome = row(list(screen, 1), "Welcome");
        // No click is made, so launching with messageId alone must expand the row and mark it
        // read.
        assertEquals(View.VISIBLE, welcome.bodyLinearLayout.getVisibility());
        assertEquals(true, valueAt(userMessages() + "m1/read"));
    }

    /** C5: a push for a thread opens the private tab on it; its messages are marked seen; a reply is written. */
    @Test
    public void threadPushOpensThePrivateThreadAndReplies() {
        Map<String, String> data = new HashMap<>();
        data.put("cLocationId", "resort-a");
        data.put("title", "Your site");
        data.put("body", "Need anything?");
        // A threadId in place of an id sends the open to the private tab instead of the resort
        // messages.
        data.put("threadId", "t1");
        MessagesActivity screen = launch(MessagesActivity.class, opens(push(data)));

        MessagesAdapter.MyHolder t1 = row(list(screen, 2), "Your site");
        // The thread's first message, a, fills the description and the single chat row holds the
        // other message, b.
        assertEquals("Your site is ready", t1.descriptionTextView.getText().toString());
        assertEquals(1, t1.chatMessages.getChildCount());
        // Message b is addressed to the user, so opening the thread sets its toUserSeen mark.
        assertEquals(true, valueAt(thread("staff1", uid, "t1") + "/b/toUserSeen"));

        t1.chatResponse.setText("A late checkout, please");
        t1.chatSubmitResponse.performClick();
        idle();
        Map<?, ?> messages = (Map<?, ?>) valueAt(thread("staff1", uid, "t1"));
        // Staff started t1, so the reply joins the two existing entries under staff1/<uid>/t1 (3
        // in all) and adds a second chat row.
        assertEquals(3, messages.size());
        assertEquals(2, t1.chatMessages.getChildCount());
    }

    /** C7: the drawer's notification settings list the user-selectable topics; switching one on subscribes it. */
    @Test
    public void notificationSettingsSwitchATopic() {
        GridMenuActivity menu = launch(GridMenuActivity.class, new Intent(app, GridMenuActivity.class));
        ListView drawer = menu.findViewById(R.id.left_drawer);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) drawer.getAdapter();
        // Header rows hold no Map.Entry, so the instanceof check skips them; only the
        // "notifications_settings" entry is clicked.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Map.Entry
                    && "notifications_settings".equals(((Map.Entry<?, ?>) rows.getItem(i)).getKey())) {
                rows.getView(i, null, drawer).performClick();
            }
        }
        Intent next = nextStarted();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = launch(SettingsActivity.class, next);
        // The settings screen uses the framework PreferenceFragment, so it is found through
        // getFragmentManager rather than the support manager.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        SwitchPreference pool = (SwitchPreference) fragment.findPreference("pool");
        assertEquals("Pool News", pool.getTitle().toString());
        // boats has no userSelectable flag, so no switch exists for it, while pool's switch takes
        // its topic title.
        assertNull(fragment.findPreference("boats"));
        pool.performClick(fragment.getPreferenceScreen());
        idle();

        // A single click from the starting state is expected to store true under the user's
        // subscribedTopics.
        assertEquals(true, valueAt("resort-navigator/users/" + uid
                + "/campground-locations/resort-a/subscriptions/subscribedTopics/pool"));
    }

    /**
     * Which messages show: expired ones are left out (an end time of 0 never expires);
     * uncategorised ones always show; a categorised one needs its category and its user group to
     * be allowed (all, user-selectable, or the user listed under the topic).
     */
    @Test
    public void onlyCurrentMessagesOfAllowedTopicsShow() {
        MessagesActivity screen = openFromGrid();
        RecyclerView messages = list(screen, 1);

        // In delivery order m1, m2, m3, m5, m6, m7: the expired m4 is left out.
        assertEquals(6, messages.getAdapter().getItemCount());
        assertNull(row(messages, "Old news"));
        // Position 0 is m1, which has no category; position 1 is m2, pool for all; position 2 is
        // m3, whose boats category is not user-selectable.
        assertTrue(shown(rowAt(messages, 0)));
        assertTrue(shown(rowAt(messages, 1)));
        assertFalse(shown(rowAt(messages, 2)));
        // Position 3 is m5, whose staff group lists the user; position 4 is m6, whose owners group
        // lists only someone else; m4's endTime of 1000 is past, so it is dropped rather than
        // collapsed.
        assertTrue(shown(rowAt(messages, 3)));
        assertFalse(shown(rowAt(messages, 4)));
        assertEquals(" Always on", rowAt(messages, 5).titleTextView.getText().toString());
        assertTrue(shown(rowAt(messages, 5)));
    }

    /** The unread mark: unread titles are highlighted, read ones plain; opening one clears its mark. */
    @Test
    public void unreadMessagesAreHighlightedUntilOpened() {
        // m2 is marked read before the screen opens, so its first binding sees the mark.
        FirebaseDatabase.getInstance().getReference(userMessages() + "m2/read").setValue(true);
        idle();
        MessagesActivity screen = openFromGrid();
        RecyclerView messages = list(screen, 1);

        assertEquals(Color.WHITE, row(messages, "Pool open").titleTextView.getCurrentTextColor());
        MessagesAdapter.MyHolder welcome = row(messages, "Welcome");
        // The unread colour matches the resort's colorHighlightedText, #FF0000.
        assertEquals(Color.RED, welcome.titleTextView.getCurrentTextColor());
        welcome.headerLinearLayout.performClick();
        idle();
        assertEquals(Color.WHITE, welcome.titleTextView.getCurrentTextColor());
    }

    /**
     * A reply's write: an empty one is not sent; in a thread the user started it goes to the other
     * user, in the thread's own path; a thread with no message yet cannot be answered.
     */
    @Test
    public void replyGoesToTheOtherUserOfTheThread() {
        MessagesActivity screen = launch(MessagesActivity.class,
                new Intent(app, MessagesActivity.class).putExtra("threadId", "t2"));
        RecyclerView threads = list(screen, 2);
        MessagesAdapter.MyHolder t2 = row(threads, "My question");
        // The response box is still empty, so the click must leave t2 with its one message.
        t2.chatSubmitResponse.performClick();
        idle();
        assertEquals(1, ((Map<?, ?>) valueAt(thread(uid, "staff1", "t2"))).size());

        t2.chatResponse.setText("Thanks");
        t2.chatSubmitResponse.performClick();
        idle();
        // Reply keys are generated on write, so the reply is found by its text instead of by key.
        Map<?, ?> messages = (Map<?, ?>) valueAt(thread(uid, "staff1", "t2"));
        Map<?, ?> reply = null;
        for (Object message : messages.values()) {
            if ("Thanks".equals(((Map<?, ?>) message).get("description"))) {
                reply = (Map<?, ?>) message;
            }
        }
        assertNotNull(reply);
        // The user started t2, so the reply stays under <uid>/staff1/t2 and is addressed to
        // staff1.
        assertEquals("staff1", reply.get("toUser"));
        assertEquals(uid, reply.get("fromUser"));
        assertEquals(uid, reply.get("creator"));
        assertEquals(true, reply.get("needsSentViaCF"));

        MessagesAdapter.MyHolder t3 = row(threads, "Empty");
        // t3 has no messages in the fixture, and even after expanding it nothing should appear
        // under staff1/<uid>/t3.
        t3.headerLinearLayout.performClick();
        idle();
        t3.chatResponse.setText("Hello?");
        t3.chatSubmitResponse.performClick();
        idle();
        assertNull(valueAt("resort-navigator/user-written/resort-a/messages/staff1/" + uid + "/t3"));
    }

    /**
     * Listeners are let go: a row bound again follows only its new message's read mark, a thread
     * closed and opened again is followed once, and the closed screen follows no messages.
     */
    @Test
    public void rowsAndScreenLetGoOfTheirListeners() {
        ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(app, MessagesActivity.class).putExtra("threadId", "t1")).setup();
        idle();
        RecyclerView threads = list(controller.get(), 2);
        MessagesAdapter.MyHolder t1 = row(threads, "Your site");
        // Baselines are taken after t1 is bound and has started its listeners.
        int reads = listenersOn("/read");
        int thread = listenersOn("staff1/" + uid + "/t1");
        // Binding this holder at position 0 and then rebinding it at 1 and 2 must leave exactly
        // one extra read listener, for its latest message.
        MessagesAdapter.MyHolder again = rowAt(threads, 0);
        for (int i = 1; i < 3; i++) {
            ((MessagesAdapter) threads.getAdapter()).bindViewHolder(again, i);
        }
        // The first click closes the thread, which was opened by the threadId extra, and the
        // second reopens it, so the thread listener count must return to its baseline.
        t1.headerLinearLayout.performClick();
        t1.headerLinearLayout.performClick();
        idle();
        assertEquals(reads + 1, listenersOn("/read"));
        assertEquals(thread, listenersOn("staff1/" + uid + "/t1"));

        // Walking the controller through destroy must remove every listener on threads and on the
        // resort's messages.
        controller.pause().stop().destroy();
        assertEquals(0, listenersOn("message-threads"));
        assertEquals(0, listenersOn("location-data/resort-a/messages"));
    }
}
