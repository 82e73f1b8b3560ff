/*
 * Wraps calls to the pmsIntegration Firebase callable function, and each call picks its server
 * operation through the "action" parameter. The two booking lookups first require a signed-in,
 * non-anonymous user and read config/pms/pmsSystem once from the location's database branch. Only
 * when that node exists do they call the function, then store the in-house flag under "isInHouse"
 * in the "resort_navigator" preferences and update the "subscribeInHouse" subscription. The other
 * three methods call the function directly. Results reach callers through a ParameterizedRunnable,
 * whose params are set before run, or through a Handler, from a continueWith with no executor,
 * which Tasks runs on the main thread.
 */
package com.galrodor.resortnavigator.integrations.pms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ParameterizedRunnable;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class PMSIntegrationUtils {

    /**
     * Refreshes only the in-house flag and subscription and returns nothing to the caller. The
     * guest counts as in house when the "get_inhouse" reply is a non-empty array, so two bookings
     * give true and an empty array gives false.
     */
    public static void getFutureBookings(final Context context) {
        FirebaseUser user =  FirebaseAuth.getInstance().getCurrentUser();
        if (user==null || user.isAnonymous()) {
            return;
        }

        // A single read; when the pmsSystem node is absent the location has no PMS set up, and
        // nothing is called or stored.
        FirebaseUtils.getDatabaseLocationRef(context).child("config").child("pms").child("pmsSystem").addListenerForSingleValueEvent(
            new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        Map<String, Object> params = new HashMap<>();

                        // Read once here so that the preference write and the subscription update
                        // use the same location as the request.
                        final String locationID = ResortNavigatorUtils.getLocationID(context);
                        params.put("action", "get_inhouse");
                        params.put("cLocation", locationID);
                        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
                        mFunctions.getHttpsCallable("pmsIntegration")
                            .call(params)
                            .continueWith(task -> {
                                boolean isInHouse = false;
                                try {
                                    Object result = task.getResult().getData();
                                    Gson gson = new Gson();
                                    JsonElement jsonElement = gson.toJsonTree(result);
                                    JsonArray bookingArray = jsonElement.getAsJsonArray();
                                    if (bookingArray.size() > 0) {
                                        isInHouse = true;
                                    }
                                    StyleUtils.debugText("isInHouse", isInHouse);
                                    SharedPreferences prefs = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("isInHouse", isInHouse);
                                    editor.apply();
                                    FirebaseUtils.updateSubscription(context, locationID, "subscribeInHouse", isInHouse);
                                } catch (Exception e) {
                                    StyleUtils.debugText("e", e);
                                }
                                return true;
                            });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            }
        );

    }

    /**
     * Same gate and flag update as getFutureBookings, but the "get_user_bookings" reply is an
     * object. Its "inHouse" boolean sets the flag, and the whole object is passed to pr as
     * params[0] so the caller can read its "all" array.
     */
    public static void getUserBookings(final Context context, final ParameterizedRunnable pr) {
        FirebaseUser user =  FirebaseAuth.getInstance().getCurrentUser();
        // pr is never run on this path, so a caller that waits on it must check the login itself.
        if (user==null || user.isAnonymous()) {
            return;
        }

        FirebaseUtils.getDatabaseLocationRef(context).child("config").child("pms").child("pmsSystem").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            Map<String, Object> params = new HashMap<>();

                            final String locationID = ResortNavigatorUtils.getLocationID(context);
                            params.put("action", "get_user_bookings");
                            params.put("cLocation", locationID);
                            FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
                            mFunctions.getHttpsCallable("pmsIntegration")
                                    .call(params)
                                    .continueWith(task -> {
                                        Object result = task.getResult().getData();
                                        Gson gson = new Gson();
                                        JsonElement jsonElement = gson.toJsonTree(result);
                                        JsonObject reply = jsonElement.getAsJsonObject();
                                        StyleUtils.debugText("after JSON");
                                        StyleUtils.debugText("obj.getBoolean(\"inHouse\")", reply.get("all").getAsJsonArray().size());
                                        SharedPreferences prefs = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        boolean isInHouse = reply.get("inHouse").getAsBoolean();
                                        editor.putBoolean("isInHouse", isInHouse);
                                        editor.apply();
                                        FirebaseUtils.updateSubscription(context, locationID, "subscribeInHouse", isInHouse);
                                        // pr runs only after the flag is saved; if the call fails
                                        // or the reply lacks these fields, an exception ends the
                                        // continuation before this point and pr is not run.
                                        pr.setParams(reply);
                                        pr.run();
                                        return true;
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }
        );

    }

    /**
     * Fetches the charges on one booking account, sent as "bookingId"; unlike the booking lookups
     * it checks neither the user nor the pmsSystem config.
     */
    public static void getBookingCharges(final Context context, String accountId, final ParameterizedRunnable pr) {
        Map<String, Object> params = new HashMap<>();

        final String locationID = ResortNavigatorUtils.getLocationID(context);
        params.put("action", "get_charges");
        params.put("bookingId", accountId);
        params.put("cLocation", locationID);
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions.getHttpsCallable("pmsIntegration")
                .call(params)
                .continueWith(task -> {
                    // A failed call or an answer that is no array hands on null, which the caller
                    // treats as charges it cannot read.
                    Object result = task.isSuccessful() ? task.getResult().getData() : null;
                    Gson gson = new Gson();
                    // Gson turns a null result into JsonNull, which is not an array, so that case
                    // ends in the null handed on below.
                    JsonElement jsonElement = gson.toJsonTree(result);
                    JsonArray obj = jsonElement.isJsonArray() ? jsonElement.getAsJsonArray() : null;
                    pr.setParams(obj);
                    pr.run();
                    return true;
                });
    }

    public static void addCartToReservation(final Context context, double total) {
        addCartToReservation(context, total, null);
    }

    /**
     * Sends a cart total to the booking under "cLocationId", taken from the campground location
     * rather than the location ID the other lookups send. pr gets two params: whether "success" is
     * present and true, and the "err" text or an empty string. So {"success":true} gives (true,
     * "") and {"err":"x"} gives (false, "x").
     */
    public static void addCartToReservation(final Context context, double total, final ParameterizedRunnable pr) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "add_item_to_booking");
        params.put("total", total);
        String locationId = FirebaseUtils.getCampgroundLocationId(context);
        params.put("cLocationId", locationId);

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions.getHttpsCallable("pmsIntegration")
                .call(params)
                .continueWith(task -> {
                    StyleUtils.debugText("task.getResult().getData()", task.getResult().getData());
                    try {
                        Gson gson = new Gson();
                        JsonElement jsonElement = gson.toJsonTree(task.getResult().getData());
                        JsonObject response = jsonElement.getAsJsonObject();
                        StyleUtils.debugText("response", response.get("err"));
                        String err = "";
                        if (response.has("err")) {
                            err = response.get("err").getAsString();
                        }
                        pr.setParams(response.has("success") && response.get("success").getAsBoolean(), err);
                        pr.run();
                    } catch (Exception e) {
                        // Parse errors, and errors thrown by pr, are logged here and not passed
                        // on.
                        StyleUtils.debugText("err", e);
                    }
                    return true;
                });
    }

    /**
     * Asks the function for an item's stock and hands the number to handler in msg.arg1.
     */
    public static void checkInventory(final Context context, String itemId, final Handler handler) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "check_item_inventory");
        params.put("itemId", itemId);
        String locationId = FirebaseUtils.getCampgroundLocationId(context);
        params.put("cLocationId", locationId);
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions.getHttpsCallable("pmsIntegration")
                .call(params)
                .continueWith(task -> {
                    Message msg = new Message();
                    // The reply must be a whole number that arrives as an Integer for this cast to
                    // succeed.
                    msg.arg1 = (Integer) task.getResult().getData();
                    // dispatchMessage handles the message at once on the current thread instead of
                    // queueing it, so handler's code runs inside this continuation.
                    handler.dispatchMessage(msg);
                    return msg;
                });
    }
}
