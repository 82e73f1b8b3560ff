/*
 * Shows a two-page messages screen. The first page lists broadcast messages from a database
 * location chosen by intent extras, filtered by topic and by end time. The second page lists the
 * signed-in user's message threads. onCreate copies the extras into fields and builds a pager that
 * cannot be swiped. Each page fragment reads those fields back from its hosting activity when its
 * view is created, keeps one live database listener while the view exists, and removes it in
 * onDestroyView. The up button leads to the grid menu, to the location selector, or back,
 * depending on how the screen was opened.
 */
package com.galrodor.resortnavigator.messages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.helpers.LockableViewPager;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.Message;
import com.galrodor.resortnavigator.model.Tab;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MessagesActivity extends BaseAppCompatActivity {

    /**
     * Menu item that opened the screen; it is null when the screen was opened with menuId or
     * without extras, and the fragments then use "messages" as the adapter's node instead of its
     * id.
     */
    protected GridMenuItem mGridMenuItem;
    /**
     * Message id from a notification, or empty when the extra is absent; if the live snapshot
     * lacks this key, the messages page adds a placeholder built from the intent's title and
     * description.
     */
    protected String mMessageId;
    /**
     * A non-empty thread id makes the pager start on the threads page.
     */
    protected String mThreadId;
    /**
     * When true, both messages and threads are read under "system-data" instead of the current
     * location.
     */
    protected Boolean isRootMessage = false;
    /**
     * When non-empty, messages come from the detail-pages node and the tab bar stays hidden.
     */
    protected String mDetailId;

    /**
     * Tab definitions from the intent, used only for page titles; stays an empty list when the
     * extra is missing or null.
     */
    private ArrayList<Tab> tabs = new ArrayList<>();

    private TabLayout tabLayout;

    /**
     * Set from the grid item's dbContext, falling back to its id, or from the menuId extra; it
     * stays null when neither extra is present, which also skips the ad.
     */
    protected String dbContext;

    @Override
    protected String getDbContext() {
        return dbContext;
    }

    @Override
    protected String getScreenTitle() {
        // Throws NullPointerException if there is no action bar or its title was never set.
        return Objects.requireNonNull(Objects.requireNonNull(getSupportActionBar()).getTitle()).toString();
    }

    private void updateTitle(String screenTitle) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(screenTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned style object is kept so the tab layout can be styled after it is found.
        StyleUtils style = ResortNavigatorUtils.setupActvityWithHeaderLocakable(this);

        // With no extras at all, the id fields stay null and isRootMessage stays false; later
        // checks use TextUtils.isEmpty, which treats null the same as empty.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("gridMenuItem")) {
                mGridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
                updateTitle(mGridMenuItem.getName());
                if (mGridMenuItem.getDbContext() != null) {
                    dbContext = mGridMenuItem.getDbContext();
                } else {
                    dbContext = mGridMenuItem.getId();
                }
            } else if (getIntent().hasExtra("menuId")){
                dbContext = getIntent().getExtras().getString("menuId");
                String screenTitle = getIntent().getExtras().getString("menuName");
                updateTitle(screenTitle);
            }

            if (getIntent().hasExtra("itemTabs")) {
                ArrayList<Tab> tabs = getIntent().getParcelableArrayListExtra("itemTabs");
                if (tabs != null) {
                    this.tabs = tabs;
                }
            }

            // Absent ids become empty strings so later emptiness checks need no null handling.
            mMessageId = getIntent().hasExtra("messageId") ? getIntent().getExtras().getString("messageId") : "";
            mThreadId = getIntent().hasExtra("threadId") ? getIntent().getExtras().getString("threadId") : "";
            if (!TextUtils.isEmpty(mMessageId)) {
                FirebaseUtils.logViewItemEvent("notification_open", mMessageId, this);
            }
            isRootMessage = getIntent().getExtras().getBoolean("messageRoot", false);
            mDetailId = getIntent().hasExtra("detailId") ? getIntent().getStringExtra("detailId") : "";
            // Runs after the menu title was set, so a detail title takes priority over it.
            if (getIntent().hasExtra("detailTitle")) {
                String detailTitle = getIntent().getStringExtra("detailTitle");
                updateTitle(detailTitle);
            }
            // Opens the link in another activity right away, while this screen keeps building
            // underneath.
            if (getIntent().hasExtra("messageURL")) {
                String messageURL = getIntent().getExtras().getString("messageURL");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(messageURL)));
            }
        }

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        LockableViewPager mViewPager = findViewById(R.id.container);
        tabLayout = findViewById(R.id.tabs);

        // Swiping is off, so pages change only through the tab bar.
        mViewPager.setSwipeable(false);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // For example, threadId "t1" selects index 1, the threads page (section number 2); an
        // empty or null thread id selects the messages page.
        int currentItem = !TextUtils.isEmpty(mThreadId) ? 1 : 0;
        mViewPager.setCurrentItem(currentItem);

        style.setTabLayout(tabLayout);
        tabLayout.setupWithViewPager(mViewPager);

        // The ad needs a context id, so it is skipped when no menu extra supplied one.
        if (!TextUtils.isEmpty(dbContext)) {
            ResortNavigatorUtils.displayAd(null, dbContext, FirebaseUtils.getDatabaseLocationRef(this), this);
        }
    }

    /**
     * One pager page: section number 1 shows broadcast messages and any other number shows the
     * user's threads.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Hosting activity, captured in onCreateView; the listeners read its fields and tab
         * layout.
         */
        MessagesActivity activity;
        /**
         * The page's live messages or threads listener and the query it listens to; it is removed
         * in onDestroyView and added again when onCreateView builds the page.
         */
        private Query listenedQuery;
        private ValueEventListener listener;

        /**
         * The section number is stored in the arguments bundle so it survives fragment recreation
         * by the framework.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        private RecyclerView setupMessagesRecyclerView(View rootView, Context context) {
            // Setup Messages RecyclerView
            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            // Reverse layout with stack-from-end draws adapter position 0 at the bottom and fills
            // from the bottom edge, so later keys appear above earlier ones.
            layoutManager.setReverseLayout(true);
            layoutManager.setStackFromEnd(true);
            recyclerView.setLayoutManager(layoutManager);

            return recyclerView;
        }

        /**
         * A detail id takes precedence over the root flag: detailId "d1" with isRootMessage true
         * still reads remote-management/detail-pages/d1.
         */
        private DatabaseReference getMessageRef(Boolean isRootMessage, String mDetailId, Context context) {
            if (!TextUtils.isEmpty(mDetailId)) {
                return FirebaseUtils.getDatabaseRef(context)
                        .child("remote-management").child("detail-pages").child(mDetailId);
            } else if (isRootMessage) {
                return FirebaseUtils.getDatabaseLocationRefWithID(context, "system-data");
            } else {
                return FirebaseUtils.getDatabaseLocationRef(context);
            }
        }

        /**
         * Orders the messages children by deliveryTime, and the snapshot's children arrive in that
         * order.
         */
        public static Query getMessageQuery(DatabaseReference dbMessagesRef) {
            return dbMessagesRef.child("messages").orderByChild("deliveryTime");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.content_simple_item, container, false);
            activity = (MessagesActivity) getActivity();
            // A detached fragment returns a bare view with no adapter or listener.
            if (activity == null) {
                return rootView;
            }
            Context context = rootView.getContext();
            String messageId = activity.mMessageId;
            String node = activity.mGridMenuItem != null ? activity.mGridMenuItem.getId() : "messages";

            RecyclerView recyclerView = setupMessagesRecyclerView(rootView, context);
            // Null when nobody is signed in; topic subscriptions then cannot match, and the
            // threads page loads nothing.
            String uid = FirebaseAuth.getInstance().getUid();

            SharedPreferences sharedPref = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
            // The stored location JSON may be null, in which case Gson returns a null location for
            // the adapter.
            String mLocationJson = sharedPref.getString("currentLocationJson", null);

            // Defaults to the messages page when no arguments are set.
            int tabNumber = 1;
            if(getArguments() != null) {
                tabNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            }

            CampgroundLocation cLocation = new Gson().fromJson(mLocationJson, CampgroundLocation.class);

            // Setup messages map
            final LinkedHashMap<String,Message> messageMap =  new LinkedHashMap<>();
            final List<String> messageKeys = new ArrayList<>();

            // Nothing loads unless a location has been stored or the screen is in root or detail
            // mode.
            if (mLocationJson != null || activity.isRootMessage || !TextUtils.isEmpty(activity.mDetailId)) {
                if (tabNumber == 1) {

                    // Get a reference to our messages in the DB
                    DatabaseReference dbMessageRef = getMessageRef(activity.isRootMessage, activity.mDetailId, context);

                    Query dbMessagesQuery = getMessageQuery(dbMessageRef);
                    // Topic settings live next to the messages under the same base reference and
                    // are read once, before the message listener is attached.
                    DatabaseReference dbTopicsRef = dbMessageRef.child("messages-config").child("topics");

                    dbTopicsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            // "all" and "currentGuest" are allowed for every user regardless of
                            // the topic settings.
                            Set<String> allowedTopicIds = new HashSet<>();
                            allowedTopicIds.add("all");
                            allowedTopicIds.add("currentGuest");
                            for (DataSnapshot topicSnapshot : dataSnapshot.getChildren()) {
                                // A topic is allowed if it is user-selectable or the user's uid is
                                // marked true under its users node. For example, a topic with
                                // userSelectable false and users/uid true is allowed, while one
                                // with neither is left out. Missing values count as false.
                                Boolean topicUserSelectable = topicSnapshot.child("userSelectable").getValue(Boolean.class);
                                if (topicUserSelectable == null) {
                                    topicUserSelectable = false;
                                }
                                Boolean userIsSubscribed = false;
                                if (uid != null) {
                                    userIsSubscribed = topicSnapshot.child("users").child(uid).getValue(Boolean.class);
                                    if (userIsSubscribed == null) {
                                        userIsSubscribed = false;
                                    }
                                }
                                if (topicUserSelectable || userIsSubscribed) {
                                    allowedTopicIds.add(topicSnapshot.getKey());
                                }
                            }

                            // The adapter is created only after the topics arrive because it needs
                            // the allowed set.
                            final MessagesAdapter mAdapter = new MessagesAdapter(activity, messageMap, node, messageId, cLocation, allowedTopicIds, recyclerView, messageKeys, activity.isRootMessage, activity.mDetailId, activity::handleItemClick);
                            recyclerView.setAdapter(mAdapter);

                            // Listen for updates to the messages
                            ValueEventListener resortChangeEventListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // Cleared on every snapshot so deleted or expired messages
                                    // disappear.
                                    messageMap.clear();
                                    final Long currentTime = Calendar.getInstance().getTimeInMillis();
                                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                        final String key = ds.getKey();
                                        StyleUtils.debugText("key", key);
                                        Message m = ds.getValue(Message.class);
                                        if (key != null && m != null) {
                                            // A message is kept when its endTime is null, zero, or
                                            // later than now; for example, endTime 1000 with a
                                            // current time of 2000 drops it.
                                            if (m.getEndTime() == null || m.getEndTime() > currentTime || m.getEndTime() == 0) {
                                                messageMap.put(key, m);
                                            }
                                        }
                                    }
                                    StyleUtils.debugText("messageMap size", messageMap.keySet().size());

                                    // A notification's message that is absent from the snapshot is
                                    // still shown from the intent's title and description, with
                                    // endTime 0 and placed after all loaded messages.
                                    if (!TextUtils.isEmpty(messageId) && !dataSnapshot.hasChild(messageId)) {
                                        if (activity.getIntent().getExtras() != null) {
                                            Message m = new Message();
                                            String messageTitle = activity.getIntent().getExtras().getString("messageTitle");
                                            m.setTitle(messageTitle);

                                            String messageDescription = activity.getIntent().getExtras().getString("messageDescription");
                                            m.setDescription(messageDescription);
                                            m.setEndTime(0L);
                                            messageMap.put(messageId, m);
                                        }
                                    }

                                    // Rebuilt from the map so the key order matches insertion
                                    // order, including the placeholder.
                                    messageKeys.clear();
                                    StyleUtils.debugText("messageMap size", messageMap.keySet().size());
                                    for (Map.Entry<String,Message> message : messageMap.entrySet()) {
                                        messageKeys.add(message.getKey());
                                    }

                                    mAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            };
                            // Kept so onDestroyView can detach this listener.
                            listenedQuery = dbMessagesQuery;
                            listener = dbMessagesQuery.addValueEventListener(resortChangeEventListener);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                } else {
                    DatabaseReference threadsRef;
                    // Threads come from the user-written area, under "system-data" in root mode.
                    if (!activity.isRootMessage) {
                        threadsRef = FirebaseUtils.getUserWrittenRef(context);
                    } else {
                        threadsRef = FirebaseUtils.getUserWrittenRef(context, "system-data");
                    }
                    // Without a signed-in uid or a threads reference, the page stays empty with no
                    // adapter.
                    if (!TextUtils.isEmpty(uid) && threadsRef != null) {
                        String threadId = activity.mThreadId;

                        // Threads are not topic-filtered, so no allowed-topic set is passed.
                        final MessagesAdapter mAdapter = new MessagesAdapter(activity, messageMap, node, threadId, cLocation, null, recyclerView, messageKeys, activity.isRootMessage, activity.mDetailId, activity::handleItemClick);
                        recyclerView.setAdapter(mAdapter);

                        // Listen for updates to the user's message threads
                        ValueEventListener resortChangeEventListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // The tab bar is hidden when the user has no threads or the screen
                                // shows a detail page; for example, zero threads sets it to GONE,
                                // leaving only the messages page reachable.
                                activity.tabLayout.setVisibility(dataSnapshot.getChildrenCount() != 0 && TextUtils.isEmpty(activity.mDetailId) ? TabLayout.VISIBLE : TabLayout.GONE);
                                messageMap.clear();
                                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                    final String key = ds.getKey();
                                    StyleUtils.debugText("key", key);
                                    Message m = ds.getValue(Message.class);
                                    if (key != null && m != null) {
                                        messageMap.put(key, m);
                                    }
                                }

                                // Same placeholder rule as the messages page, keyed by the thread
                                // id from the notification.
                                if (!TextUtils.isEmpty(threadId) && !dataSnapshot.hasChild(threadId)) {
                                    if (activity.getIntent().getExtras() != null) {
                                        Message m = new Message();
                                        String messageTitle = activity.getIntent().getExtras().getString("messageTitle");
                                        m.setTitle(messageTitle);

                                        String messageDescription = activity.getIntent().getExtras().getString("messageDescription");
                                        m.setDescription(messageDescription);
                                        m.setEndTime(0L);
                                        messageMap.put(threadId, m);
                                    }
                                }

                                messageKeys.clear();
                                for (Map.Entry<String,Message> message : messageMap.entrySet()) {
                                    messageKeys.add(message.getKey());
                                }
                                StyleUtils.debugText("messageKeys", messageKeys);

                                mAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        };
                        // The user's threads sit under message-threads keyed by uid.
                        listenedQuery = threadsRef.child("message-threads").child(uid);
                        listener = listenedQuery.addValueEventListener(resortChangeEventListener);
                    }
                }
            }
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // listener is null when this page never attached one, for example on an early return
            // or before the topics callback ran.
            if (listener != null) {
                listenedQuery.removeEventListener(listener);
                listener = null;
            }
        }
    }

    /**
     * Inner class so page titles can read the activity's tabs and strings.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            // Only the visible page's fragment is moved to the resumed state.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 becomes section 1 (messages) and position 1 becomes section 2 (threads).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The default messages and private titles are passed along with the tabs list, which
            // may override them for this position.
            CharSequence tabTitle = ResortNavigatorUtils.getTabTitle(getString(R.string.title_section_messages_messages), getString(R.string.title_section_messages_private), tabs, position, MessagesActivity.this);
            return tabTitle;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled here; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            // When the screen was opened as the task root or from a notification, going back might
            // leave the app, so an explicit destination is started instead.
            if (isTaskRoot() || getIntent().hasExtra("messageId")) {
                if (getIntent().hasExtra("detailId") || isRootMessage) {
                    SharedPreferences sharedPref = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                    String mLocationJson = sharedPref.getString("currentLocationJson", null);

                    // Outside root mode, a stored location or a disabled selector leads to the
                    // grid menu; otherwise the stored location is cleared and the configured
                    // selector screen is opened.
                    if (!isRootMessage && (!TextUtils.isEmpty(mLocationJson) || !AppData.getSelectorEnabled(this))) {
                        startActivity(new Intent(this, GridMenuActivity.class));
                        finish();
                    } else {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("currentLocationJson", null);
                        editor.putString("currentLocationID", null);
                        editor.apply();

                        String locationSelector = AppData.getLocationSelectorClass(this);

                        try {
                            // The selector activity is looked up by class name; if lookup fails,
                            // the trace is printed and the screen still finishes.
                            startActivity(new Intent(this, Class.forName(locationSelector)));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                } else {
                    startActivity(new Intent(this, GridMenuActivity.class));
                    finish();
                }
            } else {
                // Opened from inside the app, so the normal back behaviour returns to the previous
                // screen.
                onBackPressed();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
