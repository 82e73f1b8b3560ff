/*
 * Exercises the two map screens. MapsActivity has tabs, and its resort page highlights bundled
 * overlay drawables chosen by a search box or by an action key. SearchableMapActivity draws SVG
 * shapes for locations picked from an autocomplete or named by action parameters. The assertions
 * inspect the Fresco drawee hierarchy of the zoomable map: leaves() flattens array and forwarding
 * drawables into a list of leaves. overlayNames() maps each leaf back to its resource entry name,
 * and svgOverlays() counts PictureDrawable leaves as drawn shapes. waitForFilter gives the
 * autocomplete's background filtering time to post its result back.
 */
package com.galrodor.resortnavigator.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.galrodor.resortnavigator.ContentTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.drawable.ArrayDrawable;
import com.facebook.drawee.drawable.ForwardingDrawable;
import com.facebook.drawee.view.DraweeView;
import com.facebook.samples.zoomable.ZoomableDraweeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * D6 and D7: the resort and local maps with their highlight search, and the searchable map; then
 * which bundled overlays a search highlights.
 */
public class MapsJobsTest extends ContentTestCase {

    /**
     * A 10 by 10 SVG holding a single 5 by 5 rectangle. The tests only count the shapes drawn, so
     * its drawing content does not matter.
     */
    private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'>"
            + "<rect width='5' height='5'/></svg>";

    /**
     * formatted() substitutes the SVG for each %1$s, so pool and office get a shape and gate has
     * none. The resort map names a bundled drawable by resource name, while the local map uses a
     * URL.
     */
    private static final String LOCATION = """
            {"main-menu": {
               "m1": {"id": "maps", "uniqueId": "maps", "name": "Resort Map", "type": "maps", "grid": true},
               "m2": {"id": "campus", "uniqueId": "campus", "name": "Find It", "type": "searchablemap",
                 "dbContext": "campus", "grid": true}},
             "maps-resort": {"r1": {"drawable": "map_overlay_resort"}},
             "maps-local": {"l1": {"drawable": "https://example.org/local.png"}},
             "searchablemap-detail": {"campus": {"title": "Campus Map", "drawable": "https://example.org/campus.png",
               "androidScrim": "#80000000", "locations": [
                 {"key": "pool", "title": "Pool", "svg": "%1$s"},
                 {"key": "office", "title": "Office", "svg": "%1$s"},
                 {"key": "gate", "title": "Gate"}]}}}
            """.formatted(SVG);

    @Test
    public void menuItemShowsResortAndLocalMapsAndSearchHighlights() {
        loadResort(LOCATION);

        // openMenuItem returns the intent that tapping the named tile would start, without
        // starting it.
        Intent intent = openMenuItem("Resort Map");
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        MapsActivity screen = launch(MapsActivity.class, intent);
        assertEquals("Resort Map", screen.getSupportActionBar().getTitle().toString());
        List<Fragment> pages = screen.getSupportFragmentManager().getFragments();
        // The test takes the first fragment as the resort page and the second as the local page.
        View resort = pages.get(0).getView();
        View local = pages.get(1).getView();

        EditText search = resort.findViewById(R.id.search_map);
        assertEquals(View.VISIBLE, search.getVisibility());
        // The local map has no overlays, so no search.
        assertEquals(View.GONE, local.findViewById(R.id.search_map).getVisibility());

        // setText runs the text watcher synchronously, so the highlight is checked without idling
        // the looper.
        search.setText("pool");
        // Matching draws the scrim plus each matched overlay. overlayNames returns a TreeSet, and
        // Set.equals ignores order, so only membership is compared.
        assertEquals(Set.of("map_overlay_scrim", "map_overlay_pool"), overlayNames(resort.findViewById(R.id.photoDraweeView)));
    }

    /** An exact overlay name, or 3+ letters of one of its terms, highlights it over the scrim. */
    @Test
    public void searchHighlightsTheOverlaysWhoseTermsMatch() {
        loadResort(LOCATION);
        MapsActivity screen = launch(MapsActivity.class, ResortNavigatorUtils.getActionIntent("map", "", app));
        View resort = screen.getSupportFragmentManager().getFragments().get(0).getView();
        EditText search = resort.findViewById(R.id.search_map);
        ZoomableDraweeView map = resort.findViewById(R.id.photoDraweeView);

        search.setText("store");
        // "store" matches a term of the office overlay, not its name.
        assertEquals(Set.of("map_overlay_scrim", "map_overlay_office"), overlayNames(map));
        search.setText("PAR");
        // "PAR" in capitals still finds the playground overlay, so matching ignores case.
        assertEquals(Set.of("map_overlay_scrim", "map_overlay_playground"), overlayNames(map));
        // Two letters match no term; text matching nothing shows no scrim either.
        search.setText("sp");
        assertEquals(Set.of(), overlayNames(map));
        search.setText("sauna");
        assertEquals(Set.of(), overlayNames(map));

        // A "map" action names the place: the map opens highlighted, with no tabs and no search box.
        screen = launch(MapsActivity.class, ResortNavigatorUtils.getActionIntent("map", "kids", app));
        resort = screen.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(View.GONE, screen.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, resort.findViewById(R.id.search_map).getVisibility());
        assertEquals(Set.of("map_overlay_scrim", "map_overlay_playground"), overlayNames(resort.findViewById(R.id.photoDraweeView)));
    }

    /** Leaving a named map before its data arrives closes it quietly. */
    @Test
    public void leavingTheMapBeforeItsDataArrives() {
        loadResort(LOCATION);
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class,
                ResortNavigatorUtils.getActionIntent("map", "kids", app)).create().start().resume();
        // The first layout makes the pages; the user leaves while their map reads are on the way.
        ReflectionHelpers.setField(controller.get(), "mDecor", controller.get().getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(Activity.class, controller.get(), "makeVisible");
        // Runs one main-looper task at a time and stops as soon as any fragment exists. The map
        // reads those pages started are therefore still pending when the activity is destroyed.
        while (controller.get().getSupportFragmentManager().getFragments().isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        controller.pause().stop().destroy();
        // idle() delivers the late map callbacks after destroy. Reaching the assertion without an
        // exception is part of what this test checks.
        idle();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void searchableMapHighlightsTheChosenLocation() throws Exception {
        loadResort(LOCATION);

        Intent intent = openMenuItem("Find It");
        assertEquals(SearchableMapActivity.class.getName(), intent.getComponent().getClassName());
        SearchableMapActivity screen = launch(SearchableMapActivity.class, intent);
        assertEquals("Campus Map", screen.getSupportActionBar().getTitle().toString());
        AutoCompleteTextView search = screen.findViewById(R.id.search_map);
        ZoomableDraweeView map = screen.findViewById(R.id.photoDraweeView);
        assertEquals(View.VISIBLE, search.getVisibility());

        // "off" begins the Office title, so exactly one shape is drawn and the map gets a colour
        // filter.
        search.setText("off");
        waitForFilter();
        assertEquals(1, svgOverlays(map));
        assertNotNull(map.getColorFilter());

        // Clearing the text removes both the shape and the colour filter.
        search.setText("");
        waitForFilter();
        assertEquals(0, svgOverlays(map));
        assertNull(map.getColorFilter());
    }

    /** Action parameters name the locations to draw; a suggestion without a shape shows its title. */
    @Test
    public void searchableMapActionDrawsTheNamedLocations() throws Exception {
        loadResort(LOCATION);
        // Each parameter named "location" carries a location key to draw.
        ArrayList<DetailButton.DetailActionParams> params = new ArrayList<>();
        params.add(new DetailButton.DetailActionParams("location", "pool"));
        params.add(new DetailButton.DetailActionParams("location", "office"));
        SearchableMapActivity screen = launch(SearchableMapActivity.class,
                ResortNavigatorUtils.getActionIntent("searchablemap", "campus", app, params));
        // Both named locations have an SVG, so two shapes are drawn, and the search box is hidden.
        assertEquals(2, svgOverlays(screen.findViewById(R.id.photoDraweeView)));
        assertEquals(View.GONE, screen.findViewById(R.id.search_map).getVisibility());
        // A parameter without a value names no location.
        params.set(1, new DetailButton.DetailActionParams("gate", null));
        screen = launch(SearchableMapActivity.class, ResortNavigatorUtils.getActionIntent("searchablemap", "campus", app, params));
        assertEquals(1, svgOverlays(screen.findViewById(R.id.photoDraweeView)));

        // With only a value-less parameter, no location is named. The autocomplete's first
        // suggestion here is Gate, which has no SVG.
        screen = launch(SearchableMapActivity.class, ResortNavigatorUtils.getActionIntent("searchablemap", "campus", app,
                new ArrayList<>(List.of(new DetailButton.DetailActionParams("gate", null)))));
        AutoCompleteTextView search = screen.findViewById(R.id.search_map);
        waitForFilter();
        // The listener is called directly with a null parent, a null view and position 0, so the
        // position alone picks the suggestion. A suggestion without a shape is reported as a toast
        // of its title.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Gate", ShadowToast.getTextOfLatestToast());
    }

    /** The autocomplete filter runs on its own thread and answers on the main looper. */
    private static void waitForFilter() throws InterruptedException {
        // Twenty rounds of a 20 ms sleep followed by idle, about 400 ms in all. This lets the
        // filter thread finish and lets its posted result run on the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Names of the bundled overlay drawables the map's hierarchy draws. */
    private Set<String> overlayNames(DraweeView<?> view) {
        Set<String> names = new TreeSet<>();
        for (Drawable leaf : leaves(view.getHierarchy().getTopLevelDrawable(), new ArrayList<>())) {
            // The shadow records the resource id a drawable was loaded from. Leaves not loaded
            // from a resource carry no positive id, and the resId check skips them.
            int resId = ((ShadowDrawable) Shadow.extract(leaf)).getCreatedFromResId();
            // The prefix test keeps only bundled overlay resources, so the base map image and
            // other resource drawables are left out.
            if (resId > 0 && app.getResources().getResourceEntryName(resId).startsWith("map_overlay_")) {
                names.add(app.getResources().getResourceEntryName(resId));
            }
        }
        return names;
    }

    /** How many SVG shapes the map's hierarchy draws over the image. */
    private static int svgOverlays(DraweeView<?> view) {
        int count = 0;
        for (Drawable leaf : leaves(view.getHierarchy().getTopLevelDrawable(), new ArrayList<>())) {
            if (leaf instanceof PictureDrawable) {
                count++;
            }
        }
        return count;
    }

    /**
     * Depth-first walk. Every layer of an ArrayDrawable, and the drawable wrapped by a
     * ForwardingDrawable, is visited in turn. Any other non-null drawable is a leaf and is
     * appended to out, which is returned so callers can start with a new list. Null layers and
     * null wrapped drawables add nothing.
     */
    private static List<Drawable> leaves(Drawable drawable, List<Drawable> out) {
        if (drawable instanceof ArrayDrawable) {
            ArrayDrawable layers = (ArrayDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                leaves(layers.getDrawable(i), out);
            }
        } else if (drawable instanceof ForwardingDrawable) {
            leaves(((ForwardingDrawable) drawable).getDrawable(), out);
        } else if (drawable != null) {
            out.add(drawable);
        }
        return out;
    }
}
