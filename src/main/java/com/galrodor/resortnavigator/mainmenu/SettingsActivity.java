package com.galrodor.resortnavigator.mainmenu;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * Notification settings. The drawer opens it straight on NotificationPreferenceFragment, with
 * EXTRA_SHOW_FRAGMENT and EXTRA_NO_HEADERS; "messageRoot" = true (the drawer item of the location
 * selector) shows the system-wide ("system-data") topics instead of the current community's.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.drawer_item_notification_settings);
        // Present only when the theme has a framework action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only this activity's fragment may be shown through EXTRA_SHOW_FRAGMENT.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Event reminder lead times (default SharedPreferences, read by EventAlarmReceiver) and, for a
     * signed-in user, one switch per user-selectable push topic of the community. A switch
     * subscribes or unsubscribes the topic and records the choice under the user's
     * subscriptions/subscribedTopics, as FirebaseUtils.updateSubscription does.
     */
    public static class NotificationPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);

            Context context = getActivity();
            boolean isRoot = getActivity().getIntent().getBooleanExtra(StringConstants.MESSAGE_ROOT, false);
            String communityId = isRoot ? StringConstants.SYSTEM_DATA : FirebaseUtils.getCampgroundLocationId(context);
            DatabaseReference userRef = FirebaseUtils.getUserRef(context);
            PreferenceCategory topicsCategory = (PreferenceCategory) findPreference("notification_topics");
            if (userRef == null || TextUtils.isEmpty(communityId)) {
                // Topic choices are stored on the user node, so they need a signed-in user.
                getPreferenceScreen().removePreference(topicsCategory);
                return;
            }

            DatabaseReference subscribedRef = userRef.child("campground-locations").child(communityId)
                    .child("subscriptions").child("subscribedTopics");
            subscribedRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot subscribed) {
                    // The "always receive" switch is offered only where the app enables it, and
                    // only for a community.
                    if (!isRoot && Boolean.TRUE.equals(AppData.getIncludeAlwaysReceiveGuestNotifications(context))) {
                        topicsCategory.addPreference(createTopicSwitch(context, communityId,
                                StringConstants.RECEIVE_ALL_LOCAL_NOTIFICATIONS,
                                context.getString(R.string.pref_title_subscribe_current), subscribed));
                    }
                    FirebaseUtils.getDatabaseLocationRefWithID(context, communityId).child("messages-config/topics")
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot topics) {
                                    for (DataSnapshot topic : topics.getChildren()) {
                                        Boolean userSelectable = topic.child("userSelectable").getValue(Boolean.class);
                                        if (Boolean.TRUE.equals(userSelectable)) {
                                            String title = topic.child("title").getValue(String.class);
                                            topicsCategory.addPreference(createTopicSwitch(context, communityId,
                                                    topic.getKey(), title != null ? title : topic.getKey(), subscribed));
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

        /**
         * A switch for one topic key, on when the user's stored choice is true. It is not kept in
         * SharedPreferences: the database holds the choice.
         */
        private static SwitchPreference createTopicSwitch(Context context, String communityId, String key,
                                                          String title, DataSnapshot subscribed) {
            SwitchPreference topicSwitch = new SwitchPreference(context);
            topicSwitch.setPersistent(false);
            topicSwitch.setKey(key);
            topicSwitch.setTitle(title);
            topicSwitch.setChecked(Boolean.TRUE.equals(subscribed.child(key).getValue(Boolean.class)));
            topicSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
                FirebaseUtils.updateSubscription(context, communityId, key, (Boolean) newValue);
                return true;
            });
            return topicSwitch;
        }
    }
}
