// Stand-in for the outside systems behind acuityConnector (Acuity appointment booking) and
// pmsIntegration (the property-management system). They keep their records in the JSON file that
// the system property "resortnavigator.services" names (no property or no file: empty records),
// and write changes back to it:
// {"acuity": {"<cLocationId>": [appointment{id, datetime, duration, ...}]},
//  "pms": {"<cLocationId>": {"bookings": [PMSBooking fields + "email"],
//                            "charges": {"<accountID>": [{amount, description, ...}]},
//                            "inventory": {"<itemId>": count}}}}
package com.google.firebase.functions;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** The booking and property-management records, and the actions the app calls on them. */
final class BookingServices {
    private static final String RECORDS_PROPERTY = "resortnavigator.services";

    private static JsonObject records;
    /** The file the records were read from, so that naming another file reads that one. */
    private static String recordsPath;

    private BookingServices() {
    }

    /**
     * "get" {cLocationId, apptId, confirmationId "1,2"}: the appointments with those ids.
     * "cancel" {cLocationId, apptIds "1,2", cancelNote}: marks them canceled and answers them.
     */
    static JsonElement acuity(JsonObject in) throws IOException {
        String action = CloudFunctions.string(in, "action");
        JsonArray appointments = section("acuity", CloudFunctions.string(in, "cLocationId"), JsonArray.class);
        JsonArray answer = new JsonArray();
        if ("get".equals(action)) {
            List<String> ids = Arrays.asList((CloudFunctions.string(in, "apptId") + "," + CloudFunctions.string(in, "confirmationId")).split(","));
            for (JsonElement appointment : appointments) {
                if (ids.contains(appointment.getAsJsonObject().get("id").getAsString())) {
                    answer.add(appointment);
                }
            }
        } else if ("cancel".equals(action)) {
            List<String> ids = Arrays.asList(CloudFunctions.string(in, "apptIds").split(","));
            for (JsonElement appointment : appointments) {
                JsonObject record = appointment.getAsJsonObject();
                if (ids.contains(record.get("id").getAsString())) {
                    record.addProperty("canceled", true);
                    record.addProperty("cancelNote", CloudFunctions.string(in, "cancelNote"));
                    answer.add(record);
                }
            }
            save();
        } else {
            throw new IllegalArgumentException("INVALID_ARGUMENT: unknown action " + action);
        }
        return answer;
    }

    /**
     * The signed-in user's bookings (matched by e-mail) and their charges:
     * get_inhouse {cLocation}: the bookings in house now; get_user_bookings {cLocation}:
     * {all, inHouse}; get_charges {bookingId, cLocation}: that account's charges;
     * add_item_to_booking {total, cLocationId}: charges the in-house booking, {success, err};
     * check_item_inventory {itemId, cLocationId}: the count left.
     */
    static JsonElement pms(JsonObject in) throws IOException {
        String action = CloudFunctions.string(in, "action");
        String location = in.has("cLocation") ? CloudFunctions.string(in, "cLocation") : CloudFunctions.string(in, "cLocationId");
        JsonObject pms = section("pms", location, JsonObject.class);
        switch (action) {
            case "get_inhouse":
                return inHouse(userBookings(pms));
            case "get_user_bookings": {
                JsonObject answer = new JsonObject();
                answer.add("all", userBookings(pms));
                answer.addProperty("inHouse", inHouse(userBookings(pms)).size() > 0);
                return answer;
            }
            case "get_charges":
                return child(child(pms, "charges", JsonObject.class), CloudFunctions.string(in, "bookingId"), JsonArray.class);
            case "add_item_to_booking": {
                JsonArray inHouse = inHouse(userBookings(pms));
                JsonObject answer = new JsonObject();
                if (inHouse.size() == 0) {
                    answer.addProperty("success", false);
                    answer.addProperty("err", "No in-house reservation was found to charge.");
                    return answer;
                }
                String accountId = inHouse.get(0).getAsJsonObject().get("accountID").getAsString();
                JsonObject charge = new JsonObject();
                charge.addProperty("amount", in.get("total").getAsDouble());
                charge.addProperty("description", "Store order");
                charge.addProperty("date", System.currentTimeMillis());
                child(child(pms, "charges", JsonObject.class), accountId, JsonArray.class).add(charge);
                save();
                answer.addProperty("success", true);
                return answer;
            }
            case "check_item_inventory": {
                JsonObject inventory = child(pms, "inventory", JsonObject.class);
                String itemId = CloudFunctions.string(in, "itemId");
                return new JsonPrimitive(inventory.has(itemId) ? inventory.get(itemId).getAsInt() : 0);
            }
            default:
                throw new IllegalArgumentException("INVALID_ARGUMENT: unknown action " + action);
        }
    }

    /** The location's bookings made with the signed-in user's e-mail. */
    private static JsonArray userBookings(JsonObject pms) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String email = user != null ? user.getEmail() : null;
        JsonArray answer = new JsonArray();
        for (JsonElement booking : child(pms, "bookings", JsonArray.class)) {
            JsonElement bookingEmail = booking.getAsJsonObject().get("email");
            if (email != null && bookingEmail != null && email.equalsIgnoreCase(bookingEmail.getAsString())) {
                answer.add(booking);
            }
        }
        return answer;
    }

    /** The bookings whose stay includes now and that are not cancelled. */
    private static JsonArray inHouse(JsonArray bookings) {
        long now = System.currentTimeMillis();
        JsonArray answer = new JsonArray();
        for (JsonElement element : bookings) {
            JsonObject booking = element.getAsJsonObject();
            if (booking.get("arrival").getAsLong() <= now && now < booking.get("departure").getAsLong()
                    && !booking.get("cancelled").getAsBoolean()) {
                answer.add(booking);
            }
        }
        return answer;
    }

    /** records[system][location], made empty when missing. */
    private static synchronized <T extends JsonElement> T section(String system, String location, Class<T> type) throws IOException {
        String path = System.getProperty(RECORDS_PROPERTY);
        if (records == null || !Objects.equals(path, recordsPath)) {
            records = new JsonObject();
            recordsPath = path;
            if (path != null && new File(path).exists()) {
                try (Reader reader = new FileReader(path)) {
                    records = JsonParser.parseReader(reader).getAsJsonObject();
                }
            }
        }
        return child(child(records, system, JsonObject.class), location, type);
    }

    /** parent[key], added empty when missing. */
    private static <T extends JsonElement> T child(JsonObject parent, String key, Class<T> type) {
        if (!parent.has(key)) {
            parent.add(key, type == JsonArray.class ? new JsonArray() : new JsonObject());
        }
        return type.cast(parent.get(key));
    }

    /** Writes the records back to the file, when one is named. */
    private static synchronized void save() throws IOException {
        String path = System.getProperty(RECORDS_PROPERTY);
        if (path != null) {
            try (Writer writer = new FileWriter(path)) {
                new Gson().toJson(records, writer);
            }
        }
    }
}
