/*
 * Checks that ResortNavigatorUtils.getActionIntent turns each action name into the right Intent:
 * which screen it opens, and which extras it fills from the key, the detail path, the date-time
 * and the params list. The three helpers feed every case. params builds the list, action fixes the
 * date-time at 0 and the title at "Tapped", and opens checks the screen and the title, then hands
 * the Intent back for the case's own checks. An action name it does not know gives null.
 */
package com.galrodor.resortnavigator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galrodor.resortnavigator.AppTestCase;
import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.activity.BookingDetailActivity;
import com.galrodor.resortnavigator.activity.BookingWebActivity;
import com.galrodor.resortnavigator.activity.WebsiteActivity;
import com.galrodor.resortnavigator.amcevents.AMCEventDetailActivity;
import com.galrodor.resortnavigator.amcevents.AMCEventsListingActivity;
import com.galrodor.resortnavigator.business.BusinessListingActivity;
import com.galrodor.resortnavigator.events.EventDetailActivity;
import com.galrodor.resortnavigator.favorites.FavoritesActivity;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.forms.DollarsPurchaseActivity;
import com.galrodor.resortnavigator.forms.DollarsTransferActivity;
import com.galrodor.resortnavigator.hunts.ScavengerHuntActivity;
import com.galrodor.resortnavigator.integrations.pms.PMSReservationsActivity;
import com.galrodor.resortnavigator.integrations.wildenergy.WildEnergyActivity;
import com.galrodor.resortnavigator.maps.MapsActivity;
import com.galrodor.resortnavigator.maps.SearchableMapActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.DetailButton.DetailActionParams;
import com.galrodor.resortnavigator.store.StoreListingActivity;
import com.galrodor.resortnavigator.user.AuthUIActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** ResortNavigatorUtils.getActionIntent: the screen and extras of each action that takes a user somewhere. */
public class ActionIntentTest extends AppTestCase {

    /**
     * Wraps one text/value pair in an ArrayList, the type getActionIntent takes for its params;
     * List.of alone would give an immutable list of another type.
     */
    private static ArrayList<DetailActionParams> params(String text, String value) {
        return new ArrayList<>(List.of(new DetailActionParams(text, value)));
    }

    /**
     * Every case goes through here with date-time 0 and title "Tapped", except booking, which
     * calls getActionIntent itself to pass a real time.
     */
    private Intent action(String action, String key, String detailPath, ArrayList<DetailActionParams> params) {
        return ResortNavigatorUtils.getActionIntent(action, key, app, 0, detailPath, "Tapped", params);
    }

    /**
     * Only for intents aimed at an app screen. The dial and browser intents have no component, so
     * getComponent() would be null and they are checked without this helper.
     */
    private static Intent opens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals("Tapped", intent.getStringExtra("title"));
        return intent;
    }

    @Test
    public void eachActionOpensItsScreenWithTheExtrasItReads() {
        // An empty params list for actions whose extras do not depend on params.
        ArrayList<DetailActionParams> none = new ArrayList<>();

        // The key goes to gridDbContext and the "title" param ("Kids") to currentScreenTitle,
        // apart from the "Tapped" title extra.
        Intent i = opens(GridMenuActivity.class, action("categorygrid", "kids-menu", "", params("title", "Kids")));
        assertEquals("kids-menu", i.getStringExtra("gridDbContext"));
        assertEquals("Kids", i.getStringExtra("currentScreenTitle"));

        opens(AuthUIActivity.class, action("login", "", "", none));
        opens(DollarsPurchaseActivity.class, action("dollars_purchase", "", "", none));

        // participant forwards the whole params list as actionParams; reading back the first entry
        // gives "5".
        i = opens(DollarsTransferActivity.class, action("participant", "p1", "", params("amount", "5")));
        assertEquals("p1", i.getStringExtra("itemKey"));
        assertEquals("5", i.<DetailActionParams>getParcelableArrayListExtra("actionParams").get(0).getValue());

        // The date-time must be nonzero here; with the usual 0 the check could not tell a copied
        // extra from getLongExtra's default.
        i = opens(BookingWebActivity.class, ResortNavigatorUtils.getActionIntent("booking", "b1", app, 1700000000000L, "", "Tapped", none));
        assertEquals("b1", i.getStringExtra("itemKey"));
        assertEquals(1700000000000L, i.getLongExtra("dateTime", 0));

        assertEquals("a1", opens(BookingDetailActivity.class, action("acuityBooking", "a1", "", none)).getStringExtra("itemKey"));

        // call builds an ACTION_DIAL intent whose data is "tel:" plus the key, with no screen of
        // the app.
        i = action("call", "555-0100", "", none);
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:555-0100", i.getDataString());

        assertEquals("h1", opens(ScavengerHuntActivity.class, action("hunt", "h1", "", none)).getStringExtra("itemKey"));

        // form and system_form open the same screen with formId. Only system_form sets isSystem,
        // and plain form leaves that extra out entirely.
        i = opens(CustomFormActivity.class, action("form", "f1", "", none));
        assertEquals("f1", i.getStringExtra("formId"));
        assertFalse(i.hasExtra("isSystem"));
        i = opens(CustomFormActivity.class, action("system_form", "f2", "", none));
        assertEquals("f2", i.getStringExtra("formId"));
        assertTrue(i.getBooleanExtra("isSystem", false));

        assertEquals("s1", opens(StoreListingActivity.class, action("store", "s1", "", none)).getStringExtra("storeItemKey"));

        // menuName is the fixed "Map" whatever the key, and the key becomes searchableName.
        i = opens(MapsActivity.class, action("map", "trails", "", none));
        assertEquals("Map", i.getStringExtra("menuName"));
        assertEquals("trails", i.getStringExtra("searchableName"));

        // The key becomes mapKey, and params pass on as actionParams: one zoom param gives size 1.
        i = opens(SearchableMapActivity.class, action("searchablemap", "m1", "", params("zoom", "3")));
        assertEquals("m1", i.getStringExtra("mapKey"));
        assertEquals(1, i.getParcelableArrayListExtra("actionParams").size());

        i = opens(BusinessListingActivity.class, action("business", "dining", "", params("title", "Eat")));
        assertEquals("dining", i.getStringExtra("gridDbContext"));
        assertEquals("Eat", i.getStringExtra("currentScreenTitle"));

        // Business details: the path defaults to business-detail/<key>; the key is the business id
        // for direct and scanned links, or with a keyIsID param.
        i = opens(ItemDetailActivity.class, action("business-detail", "x1", "", none));
        // With an empty detail path the path is built as "business-detail/" + key, and no
        // businessId is set.
        assertEquals("business-detail/x1", i.getStringExtra("itemDetailPath"));
        assertFalse(i.hasExtra("businessId"));
        // business-direct and businessscan also pass the key on as businessId.
        assertEquals("x1", opens(ItemDetailActivity.class, action("business-direct", "x1", "", none)).getStringExtra("businessId"));
        assertEquals("x1", opens(ItemDetailActivity.class, action("businessscan", "x1", "", none)).getStringExtra("businessId"));
        // A given detail path ("shops/x1") is kept, and keyIsID "true" makes the key the
        // businessId.
        i = opens(ItemDetailActivity.class, action("dollars", "x1", "shops/x1", params("keyIsID", "true")));
        assertEquals("shops/x1", i.getStringExtra("itemDetailPath"));
        assertEquals("x1", i.getStringExtra("businessId"));

        // The detail path is sent twice, as itemDetailPath and as EVENT_URL; the key is empty
        // here.
        i = opens(EventDetailActivity.class, action("event", "", "events/e1", none));
        assertEquals("events/e1", i.getStringExtra("itemDetailPath"));
        assertEquals("events/e1", i.getStringExtra("EVENT_URL"));

        i = opens(AMCEventsListingActivity.class, action("amc-events", "events-kids", "", params("title", "Kids")));
        assertEquals("events-kids", i.getStringExtra("actionKey"));
        assertEquals("Kids", i.getStringExtra("currentScreenTitle"));

        // The detail path becomes EVENT_CONTEXT and the key becomes EVENT_ID.
        i = opens(AMCEventDetailActivity.class, action("amcevent", "e7", "amc-events", none));
        assertEquals("amc-events", i.getStringExtra("EVENT_CONTEXT"));
        assertEquals("e7", i.getStringExtra("EVENT_ID"));

        // Documents go through the viewer; other links open as they are.
        i = action("file", "https://example.org/map.pdf", "", none);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fexample.org%2Fmap.pdf", i.getDataString());
        // website passes the key through unchanged as the data URI.
        assertEquals("https://example.org/", action("website", "https://example.org/", "", none).getDataString());

        // website-webview opens the in-app WebsiteActivity instead, with the address as itemKey.
        assertEquals("https://example.org/", opens(WebsiteActivity.class, action("website-webview", "https://example.org/", "", none))
                .getStringExtra("itemKey"));
        opens(FavoritesActivity.class, action("favorites", "", "", none));
        opens(WildEnergyActivity.class, action("wildEnergy", "", "", none));
        opens(PMSReservationsActivity.class, action("myReservations", "", "", none));

        // An unknown action gives null, not an intent to some default screen.
        assertNull(action("no-such-action", "k", "", none));
    }
}
