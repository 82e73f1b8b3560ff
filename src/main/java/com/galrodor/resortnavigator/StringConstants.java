/*
 * Defines the shared text keys, numeric codes and option values that the app's components pass to
 * one another, so that whoever writes a value and whoever reads it use the same text.
 * BookingAlarmReceiver uses SHARED_PREF_NAME to open the preferences file and CURRENT_LOCATION_ID
 * as an intent extra name. Most of the other strings work the same way, as names under which a
 * value is put or looked up. The RC_ and TRANSACTION_PROCESS_ ints are plain distinct numbers.
 */
package com.galrodor.resortnavigator;

/**
 * Holds only static constants. Changing a string's value, not just the constant's name, changes
 * the key under which data is written and read, so anything saved under the old text would no
 * longer be found.
 */
public class StringConstants {
    /**
     * BookingAlarmReceiver opens this preferences file in private mode and reads its completion
     * timestamps from it, so renaming the file hides every value already saved in it.
     */
    public static final String SHARED_PREF_NAME = "resort_navigator";

    public static final String QUANTITY = "quantity";
    public static final String BUSINESS_ID = "businessId";
    public static final String MESSAGE_ROOT = "messageRoot";
    public static final String MESSAGE_DESCRIPTION = "messageDescription";
    public static final String BUSINESS_TITLE = "businessTitle";
    public static final String MESSAGE_TITLE = "messageTitle";
    public static final String MESSAGE_URL = "messageURL";
    /**
     * The RC_ values in this class, 1500 and 5010 to 5019, are all different from one another, so
     * code that compares against them can tell each one apart. A new code must not reuse any of
     * these numbers.
     */
    public static final int RC_SCAN_USER_DATA = 5010;
    public static final int RC_LOGIN = 1500;
    public static final String EVENT = "event";
    public static final String ACTION = "action";
    /**
     * BookingAlarmReceiver also uses this as the extra that carries the location id through to
     * booking removal.
     */
    public static final String CURRENT_LOCATION_ID = "currentLocationID";
    public static final String RESERVATION_PARCEL = "reservationParcel";
    public static final String DOLLARS_CONFIG = "dollarsConfig";
    public static final String CART_TOTAL = "cartTotal";
    public static final String CART_DELIVERY_FEE = "cartDeliveryFee";

    public static final String METER_ID = "meterId";
    public static final String METER_DATE = "meterDate";
    public static final String USE_EMAIL_LINK = "useEmailLink";
    public static final String EVENT_LOCATION = "eventLocation";
    public static final String EVENT_CONTEXT = "eventContext";
    /**
     * Several constants differ from their stored text. For example, MESSAGE_DETAIL_ID is
     * "detailId" and MESSAGE_THREAD is "threadId". Any lookup must match the string, not the
     * constant's name.
     */
    public static final String MESSAGE_DETAIL_ID = "detailId";
    public static final String IN_CAMPGROUND_LOCATIONS = "inCampgroundLocations";
    public static final String IN_CAMPGROUND_LOCATION = "campgroundLocation";
    public static final String GRID_DB_CONTEXT = "gridDbContext";
    public static final String MESSAGE_DETAIL_TITLE = "detailTitle";
    public static final String CURRENT_SCREEN_TITLE = "currentScreenTitle";
    public static final String COMMUNITY_KEY = "communityKey";
    public static final String COMMUNITY_FAVORITES = "communityFavorites";
    public static final String ITEM_TYPE = "itemType";
    public static final String ITEM_DETAIL_PATH = "itemDetailPath";
    public static final String ITEM_DETAIL_PARCELABLE = "itemDetailParcelable";
    /**
     * Unlike the camel-case keys around it, this key uses a hyphen, as do SYSTEM_DATA,
     * MAIN_MENU_CONTEXT and STAFF_CONTEXT, while CAMPGROUND_BASED_REWARDS uses underscores. Only
     * the exact text matters when matching.
     */
    public static final String BUSINESS_TYPE = "business-type";
    public static final String FORM_ID = "formId";
    public static final String CURRENT_LOCATION_JSON = "currentLocationJson";
    public static final String DB_CONTEXT_PATH = "dbContextPath";
    public static final String MESSAGE_ID = "messageId";
    public static final String MESSAGE_THREAD = "threadId";
    public static final String ACTION_KEY = "actionKey";
    public static final String ACTION_PARAMS = "actionParams";
    public static final String CURRENT_LOCATION_HEADER_INFO = "currentLocationHeaderInfo";
    public static final String CURRENT_LOCATION_PARCEL = "currentLocationParcel";
    public static final String ICON_SET = "iconSet";
    public static final String PRIOR_NOTIFICATION_TIME = "priorNotificationTime";
    /**
     * There are five color keys, each paired below with a _RAW key of its own, so two forms of
     * each color can be kept under separate names.
     */
    public static final String COLOR_PRIMARY = "colorPrimary";
    public static final String COLOR_ACCENT = "colorAccent";
    public static final String COLOR_ICON = "colorIcon";
    public static final String COLOR_HIGHLIGHTEDTEXT = "colorHighlightedText";
    public static final String COLOR_BACKGROUND = "colorBackground";
    public static final String COLOR_PRIMARY_RAW = "colorPrimaryRaw";
    public static final String COLOR_ACCENT_RAW = "colorAccentRaw";
    public static final String COLOR_ICON_RAW = "colorIconRaw";
    public static final String COLOR_HIGHLIGHTEDTEXT_RAW = "colorHighlightedTextRaw";
    public static final String COLOR_BACKGROUND_RAW = "colorBackgroundRaw";
    public static final String DEFAULT_GRID_VIEW = "defaultGridView";
    public static final String LOGIN_EMAIL = "loginEmail";
    public static final String SUBSCRIBE_IN_HOUSE = "subscribeInHouse";
    /**
     * The stored text is "subscribeCurrent", which is easy to confuse with
     * CURRENT_GUEST_SUBSCRIBE_ALL_TOPIC_KEY's "currentSubscribe". They are two different keys.
     */
    public static final String RECEIVE_ALL_LOCAL_NOTIFICATIONS = "subscribeCurrent";

    public static final String QR_CODE_USER_NAME = "qrCodeUserName";
    public static final String QR_CODE_USER_UID = "qrCodeUID";
    public static final String QR_CODE_SPENT = "qrCodeSpent";
    public static final String QR_CODE_TYPE = "qrCodeType";
    public static final String QR_CODE_ID = "qrCodeID";
    public static final String QR_SNACKBAR_TEXT = "qrSnackbarText";

    public static final String USER_IS_ADMIN = "isAdmin";
    public static final String USER_IS_EDITOR = "isEditor";
    /**
     * The constant's name and its text differ: the key actually used is "isResortSystem".
     */
    public static final String USER_IS_RESORT_ADMIN = "isResortSystem";
    public static final String USER_CAN_SCAN = "canScan";
    public static final String USER_CAN_SCORE = "canScore";
    public static final String USER_CAN_NOTIFY = "canNotify";
    public static final String IS_IN_HOUSE = "isInHouse";
    public static final String IS_HISTORY = "isHistory";
    public static final String IS_DOLLARS = "isDollars";
    public static final String SYSTEM_DATA = "system-data";
    public static final String CURRENT_GUEST_TOPIC_KEY = "currentGuest";
    public static final String CURRENT_GUEST_SUBSCRIBE_ALL_TOPIC_KEY = "currentSubscribe";
    public static final String NUMBER_CART_ITEMS = "numberCartItems";
    public static final String MAIN_MENU_CONTEXT = "main-menu";
    public static final String STAFF_CONTEXT = "staff-menu";
    public static final String CAMPGROUND_BASED_REWARDS = "campground_based_rewards";
    public static final String HUNT_CURRENT_KEY = "huntCurrentKey";
    public static final String USER_CANCELLED_LOCATION_CHECK = "userCancelledLocationCheck";
    public static final String USER_CANCELLED_POST_NOTIFICATIONS_CHECK = "userCancelledPostNotificationsCheck";
    public static final String DRAWER_MENU_ENABLED = "drawerMenuEnabled";
    public static final String BOOKING_RESCHEDULE_URL = "bookingRescheduleURL";
    public static final String BOOKING_RESCHEDULE_KEY = "bookingRescheduleKey";

    /**
     * These are three distinct process choices numbered from 0, and 0 is the default.
     */
    public static final int TRANSACTION_PROCESS_DEFAULT = 0;
    public static final int TRANSACTION_PROCESS_WEBSITE = 1;
    public static final int TRANSACTION_PROCESS_CUSTOM = 2;
    public static final int RC_RETURN_FROM_FORM = 5017;
    public static final int RC_STEP_COMPLETED = 5013;
    public static final int RC_RETURN_FROM_EMBED = 5014;
    public static final int RC_REQUEST_CAMERA = 5015;
    public static final int RC_REQUEST_STORAGE = 5016;

    /**
     * This is a prefix that ends in a url= query parameter, so the address to show is appended
     * directly after it.
     */
    public static final String CHROME_PDF_URL = "http://docs.google.com/gview?embedded=true&url=";
    public static final int RC_SCAN_ITEM_INFO = 5011;
    public static final int RC_TAKE_PICTURE = 5012;
    public static final String QR_JSON_RESULT = "qrJsonResult";
    public static final int RC_GALLERY = 5018;
    public static final int RC_SUBMITTED = 5019;
    /**
     * Collects all six USER_ permission flag keys defined above into one array, so code can loop
     * over every authorization flag. A new flag key is not included until it is added here.
     */
    public static final String[] USER_AUTHORIZATION_ITEMS = {USER_CAN_SCAN, USER_IS_EDITOR, USER_CAN_NOTIFY, USER_IS_ADMIN, USER_CAN_SCORE, USER_IS_RESORT_ADMIN};
    public static final String CAMPGROUND_TIME_ZONE = "campgroundTimeZone";
}
