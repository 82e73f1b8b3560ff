// Stand-in for the app's server (Cloud Functions): getUserData (e-mail sign-in links through the
// local sign-in service), storeHelper (inventory check against the database), stripeConnector and
// stripeGetPaymentMethods (billing: card payments are not available), and acuityConnector and
// pmsIntegration (BookingServices). Data goes in and out as JSON, as over the wire.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthAccounts;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/** The server functions, by name. */
final class CloudFunctions {
    private static final String TAG = "CloudFunctions";
    /** The app's database root (its app_db string), as the server is configured. */
    private static final String DB_ROOT = "resort-navigator";
    private static final Executor MAIN = command -> new Handler(Looper.getMainLooper()).post(command);

    private CloudFunctions() {
    }

    /** Runs the named function; the task completes on the main looper with the decoded answer. */
    static Task<Object> call(String name, Object data) {
        JsonObject in = data != null ? new Gson().toJsonTree(data).getAsJsonObject() : new JsonObject();
        switch (name) {
            case "getUserData":
                return answer(() -> getUserData(in));
            case "storeHelper":
                return storeHelper(in);
            case "stripeConnector":
                return answer(() -> object("err", "Card payments are not available"));
            case "stripeGetPaymentMethods":
                return answer(JsonArray::new);
            case "acuityConnector":
                return answer(() -> BookingServices.acuity(in));
            case "pmsIntegration":
                return answer(() -> BookingServices.pms(in));
            default:
                return answer(() -> {
                    throw new Exception("NOT_FOUND: no function named " + name);
                });
        }
    }

    private static Task<Object> answer(Callable<JsonElement> function) {
        return Tasks.call(MAIN, () -> decode(function.call()));
    }

    /**
     * Sends a sign-in link ("loginLink" for a known e-mail; "uid" first makes the account with
     * that name). The link is written to the log. An unknown e-mail for "loginLink" is answered
     * with the error auth/user-not-found, which the app reads from the answer's text.
     */
    private static JsonElement getUserData(JsonObject in) {
        String email = string(in, "email");
        if ("uid".equals(string(in, "type"))) {
            if (AuthAccounts.find(email) == null) {
                AuthAccounts.create(email, null, string(in, "name"));
            }
        } else if (AuthAccounts.find(email) == null) {
            return object("code", "auth/user-not-found");
        }
        String link = AuthAccounts.issueLink(email);
        Log.i(TAG, "getUserData: sign-in link for " + email + ": " + link);
        return object("sent", email);
    }

    /**
     * checkInventory: compares the quantity of each store item in the user's cart
     * (user-written/<loc>/cart/<uid>) with what the item (location-data/<loc>/store/<key>) has
     * left; answers {err} for the first item that is short, else {}. The dollars cart has no
     * inventory.
     */
    private static Task<Object> storeHelper(JsonObject in) {
        if (!"checkInventory".equals(string(in, "action"))) {
            return answer(() -> {
                throw new Exception("INVALID_ARGUMENT: unknown action " + string(in, "action"));
            });
        }
        if (in.has("isDollars") && in.get("isDollars").getAsBoolean()) {
            return answer(JsonObject::new);
        }
        String location = string(in, "cLocationId");
        DatabaseReference root = FirebaseDatabase.getInstance().getReference(DB_ROOT);
        Task<DataSnapshot> cart = root.child("user-written").child(location).child("cart").child(string(in, "uid")).get();
        Task<DataSnapshot> store = root.child("location-data").child(location).child("store").get();
        return Tasks.whenAllSuccess(cart, store)
                .continueWith(MAIN, task -> decode(checkInventory(cart.getResult(), store.getResult())));
    }

    private static JsonElement checkInventory(DataSnapshot cart, DataSnapshot store) {
        Map<String, Integer> quantities = new LinkedHashMap<>();
        for (DataSnapshot item : cart.getChildren()) {
            quantities.merge((String) item.child("storeItemKey").getValue(), number(item.child("quantity")), Integer::sum);
        }
        for (Map.Entry<String, Integer> entry : quantities.entrySet()) {
            DataSnapshot item = store.child(entry.getKey());
            if (!Boolean.TRUE.equals(item.child("manageInventory").getValue())) {
                continue;
            }
            int available = "Ticket".equals(item.child("itemType").getValue())
                    ? number(item.child("totalTickets")) - number(item.child("ticketsPurchased"))
                    : number(item.child("currentInventory"));
            if (entry.getValue() > available) {
                return object("err", "There are only " + available + " of " + item.child("title").getValue() + " available.");
            }
        }
        return new JsonObject();
    }

    private static int number(DataSnapshot snapshot) {
        Object value = snapshot.getValue();
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    static String string(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : null;
    }

    static JsonObject object(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    /** JSON to the types Firebase hands the app: HashMap, ArrayList, Integer, Long, Double, String, Boolean. */
    private static Object decode(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) {
                list.add(decode(element));
            }
            return list;
        }
        if (json.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), decode(entry.getValue()));
            }
            return map;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        BigDecimal number = primitive.getAsBigDecimal();
        if (number.stripTrailingZeros().scale() > 0) {
            return number.doubleValue();
        }
        long value = number.longValue();
        if (value == (int) value) {
            return (int) value;
        }
        return value;
    }
}
