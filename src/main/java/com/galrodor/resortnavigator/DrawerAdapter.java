/*
 * Adapter for the navigation drawer, where each entry's key names an action and its value map
 * supplies the "title" text and, for community entries, a "communityId". getView builds a row with
 * an icon chosen by key. It attaches a click handler that closes the hosting BaseActivity's drawer
 * and then starts the matching screen, changes favorites, or signs in or out. Keys that match no
 * action constant are treated as communities: they are read once from the Firebase
 * "campground-locations" node and opened in GridMenuActivity. The "resort_navigator" shared
 * preferences supply the current location id and are cleared of the location when the user
 * switches resorts.
 */
package com.galrodor.resortnavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;

import com.galrodor.resortnavigator.events.AgendaActivity;
import com.galrodor.resortnavigator.forms.AppAccountActivity;
import com.galrodor.resortnavigator.mainmenu.SettingsActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.messages.MessagesActivity;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.store.OrderHistoryActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawerAdapter extends ArrayAdapter<Map.Entry<String, Map<String, String>>> {

    /**
     * These constants serve both as entry keys in the list and as iconMap keys and switch labels,
     * so a new action needs its key used consistently in all three places.
     */
    static final String ADD_TO_FAVORITES = "add_to_favorites";
    static final String REMOVE_FROM_FAVORITES = "remove_from_favorites";
    static final String FIND_ANOTHER_RESORT = "change_community";
    static final String GUEST_VIEW = "guest_view";
    static final String MAIN_MENU = "main_menu";
    static final String APP_ACCOUNT = "app_account";
    static final String LOGIN = "login";
    static final String LOGOUT = "logout";
    static final String NOTIFICATION_SETTINGS = "notifications_settings";
    static final String NOTIFICATION_SYSTEM_SETTINGS = "notifications_system_settings";
    static final String NOTIFICATIONS = "notifications";
    static final String ORDERS = "orders";
    static final String AGENDA = "myAgenda";

    private final Context mContext;
    private final int layoutResourceId;

    /**
     * This map is static and rebuilt by each constructor; it holds drawable resource names rather
     * than ids, which are resolved when a row is bound.
     */
    private static Map<String, String> iconMap;

    /**
     * The context must be both an Activity and a BaseActivity, because getView casts it to each.
     */
    DrawerAdapter(Context context, int resource, List<Map.Entry<String, Map<String, String>>> objects) {

        super(context, resource, objects);
        iconMap = new HashMap<>();
        iconMap.put(ADD_TO_FAVORITES, "baseline_star_white_36");
        iconMap.put(REMOVE_FROM_FAVORITES, "baseline_star_white_36");
        iconMap.put(FIND_ANOTHER_RESORT, "ic_map_white_36dp");
        iconMap.put(GUEST_VIEW, "baseline_menu_open_white_24");
        iconMap.put(MAIN_MENU, "baseline_menu_open_white_24");
        iconMap.put(APP_ACCOUNT, "baseline_supervisor_account_white_24");
        iconMap.put(LOGIN, "ic_power_settings_new_white_24dp");
        iconMap.put(LOGOUT, "ic_power_settings_new_white_24dp");
        iconMap.put(NOTIFICATION_SETTINGS, "ic_notifications_white_24dp");
        iconMap.put(NOTIFICATION_SYSTEM_SETTINGS, "ic_notifications_white_24dp");
        iconMap.put(NOTIFICATIONS, "baseline_list_white_24");
        iconMap.put(ORDERS, "baseline_receipt_white_24");
        iconMap.put(AGENDA, "ic_event_white_36dp");
        mContext = context;
        this.layoutResourceId = resource;
    }

    @NonNull
    @Override
    public View getView (final int position, View convertView, @NonNull ViewGroup parent) {

        // A new row is inflated on every call and convertView is never reused, so each binding
        // creates a fresh view and a fresh listener.
        View row = ((Activity)mContext).getLayoutInflater().inflate(layoutResourceId, parent, false);

        ImageView imageViewMenu = row.findViewById(R.id.imageview_cover_art);
        TextView textViewMenu = row.findViewById(R.id.textview_menu_item);

        Map.Entry<String, Map<String, String>> menuItem = getItem(position);
        final String name = menuItem.getKey();
        // Names are resolved with getIdentifier at bind time; keys without an icon entry, such as
        // community ids, fall back to the person icon.
        if(iconMap.containsKey(name)) {
            imageViewMenu.setImageResource(mContext.getResources().getIdentifier(iconMap.get(name), "drawable", mContext.getPackageName()));
        } else {
            imageViewMenu.setImageResource(R.drawable.ic_person_white_24dp);
        }

        textViewMenu.setText(menuItem.getValue().get("title"));

        // The icon and the text are both tinted dark gray, overriding the drawable's own color.
        imageViewMenu.setColorFilter(Color.DKGRAY);
        textViewMenu.setTextColor(Color.DKGRAY);

        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                ((BaseActivity) mContext).drawerLayout.closeDrawer(GravityCompat.START);

                SharedPreferences sharedPref = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);

                // An empty string is the default when no location is stored, and the favorites
                // calls receive that value as well.
                final String currentLocationID = sharedPref.getString("currentLocationID", "");

                switch (name) {
                    case ADD_TO_FAVORITES:
                        if (currentLocationID != null) {
                            FirebaseUtils.setCommunityFavorite(mContext, currentLocationID, true, null);
                        }
                        break;

                    case REMOVE_FROM_FAVORITES:
                        if (currentLocationID != null) {
                            FirebaseUtils.setCommunityFavorite(mContext, currentLocationID, false, null);
                        }
                        break;

                    // With CLEAR_TOP, if the activity is already in the task, the activities above
                    // it are removed instead of a new copy being stacked on top.
                    case AGENDA:
                        (mContext).startActivity(new Intent(mContext, AgendaActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        break;

                    case ORDERS:
                        mContext.startActivity(new Intent(mContext, OrderHistoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        break;

                    case NOTIFICATIONS:
                        mContext.startActivity(new Intent(mContext, MessagesActivity.class).putExtra("messageRoot", true));
                        break;

                    case NOTIFICATION_SETTINGS:
                    case NOTIFICATION_SYSTEM_SETTINGS:
                        Intent messagesIntent = new Intent(mContext, SettingsActivity.class);
                        // Both settings entries open SettingsActivity showing only
                        // NotificationPreferenceFragment without the header list; only the system
                        // variant adds "messageRoot".
                        if (NOTIFICATION_SYSTEM_SETTINGS.equals(name)) {
                            messagesIntent.putExtra("messageRoot", true);
                        }
                        messagesIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.NotificationPreferenceFragment.class.getName());
                        messagesIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                        mContext.startActivity(messagesIntent);
                        break;

                    case APP_ACCOUNT:
                        mContext.startActivity(new Intent(mContext, AppAccountActivity.class));
                        break;

                    case LOGOUT:
                        Intent intent = ResortNavigatorUtils.getLoginIntent(mContext);
                        // Logout reuses the login screen's intent and marks it with the "logout"
                        // extra, while the LOGIN entry starts the same intent without that extra.
                        intent.putExtra("logout", true);
                        mContext.startActivity(intent);
                        break;

                    case LOGIN:
                        mContext.startActivity(ResortNavigatorUtils.getLoginIntent(mContext));
                        break;

                    case FIND_ANOTHER_RESORT:

                        // The selector screen's class name comes from AppData at runtime and is
                        // loaded by reflection below.
                        final String CurrentCampgroundSelectScreenName = AppData.getLocationSelectorClass(mContext);

                        try {
                            // Forget the currently selected location.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // The location keys are removed before the class lookup, so a
                            // ClassNotFoundException still leaves the current location cleared,
                            // with only a stack trace and no new screen.
                            editor.remove("currentLocationID");
                            editor.remove("currentLocationJson");
                            editor.apply();

                            Class<?> CurrentCampgroundSelectScreenClass = Class.forName(CurrentCampgroundSelectScreenName);
                            Intent locationIntent = new Intent(mContext, CurrentCampgroundSelectScreenClass);
                            locationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // Finishing the current screen after the start means back does not
                            // return to the resort that was just abandoned.
                            mContext.startActivity(locationIntent);
                            ((Activity)mContext).finish();

                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }

                        break;

                    case GUEST_VIEW:

                        // Guest view opens the main-menu grid directly, without loading a
                        // community.
                        Intent guestViewIntent = new Intent(mContext, GridMenuActivity.class);
                        guestViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        guestViewIntent.putExtra("gridDbContext", "main-menu");
                        mContext.startActivity(guestViewIntent);
                        break;

                    default:
                        // Any key not matched above is a community, and its value map is expected
                        // to carry "communityId".
                        String communityId = menuItem.getValue().get("communityId");

                        DatabaseReference databaseReference = FirebaseUtils.getDatabaseRef(mContext);

                        // keepSynced keeps both nodes for this community cached locally and
                        // refreshed, so later reads of them can be served from the local copy.
                        databaseReference.child("campground-locations").child(communityId).keepSynced(true);

                        // Keep the location data synced as well.
                        databaseReference.child("location-data").child(communityId).keepSynced(true);

                        Query locationReference = databaseReference
                                .child("campground-locations")
                                .child(communityId);

                        final Intent mIntent = new Intent(mContext, GridMenuActivity.class);
                        // This is a single read: the listener fires once with the current data and
                        // is then removed.
                        locationReference.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                // getValue returns null if the node is missing; the tap then does
                                // nothing visible, as a failed read does.
                                CampgroundLocation communityLocation = dataSnapshot.getValue(CampgroundLocation.class);
                                if (communityLocation == null) {
                                    return;
                                }

                                // The node key is set by hand because getValue fills only the
                                // mapped fields, not the key.
                                communityLocation.setID(dataSnapshot.getKey());

                                // This is called before the intent is filled and started, so its
                                // work on the location happens before GridMenuActivity opens.
                                FirebaseUtils.loadSelectedCampgroundParams(communityLocation, mContext);

                                // The location travels as a Parcelable extra together with the
                                // main-menu context, which the GUEST_VIEW entry also sets.
                                mIntent.putExtra("currentLocationParcel", communityLocation);
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mIntent.putExtra("gridDbContext", "main-menu");

                                mContext.startActivity(mIntent);
                            }

                            // A cancelled read is ignored, so the tap then has no visible effect.
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                        break;
                }
            }

        });

        return row;
    }
}
