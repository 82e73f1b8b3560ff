/*
 * Tests how website and document entries become intents. Both tests load the same LOCATION menu
 * first. A plain website entry gives an ACTION_VIEW intent for its URL. An entry with useWebView,
 * or a "-webview" action, targets WebsiteActivity instead, which shows the given title and loads
 * the URL in its WebView. Document URLs are URL-encoded and appended to the online viewer's
 * address.
 */
package com.galrodor.resortnavigator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.galrodor.resortnavigator.activity.WebsiteActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;

import org.junit.Test;

/** D8: a website or file opens in the browser, or in the app's web screen for the *-webview actions. */
public class ContentJobsTest extends ContentTestCase {

    /**
     * Each entry is picked below by its name. Only m3 sets useWebView, and m2's URL ends in .pdf,
     * which sends it through the viewer.
     */
    private static final String LOCATION = """
            {"main-menu": {
               "m1": {"id": "website", "uniqueId": "website", "name": "Our Website", "type": "website",
                 "url": "https://example.org/", "grid": true},
               "m3": {"id": "news", "uniqueId": "news", "name": "News", "type": "website", "useWebView": true,
                 "url": "https://example.org/news", "grid": true},
               "m2": {"id": "rules", "uniqueId": "rules", "name": "Park Rules", "type": "website",
                 "url": "https://example.org/rules.pdf", "grid": true}}}
            """;

    @Test
    public void websiteOpensInTheBrowserOrTheWebScreen() {
        loadResort(LOCATION);

        Intent browser = openMenuItem("Our Website");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());

        // News has useWebView, so its intent names WebsiteActivity rather than a browser view.
        Intent intent = openMenuItem("News");
        assertEquals(WebsiteActivity.class.getName(), intent.getComponent().getClassName());
        WebsiteActivity screen = launch(WebsiteActivity.class, intent);
        assertEquals("News", screen.getSupportActionBar().getTitle().toString());
        assertEquals("https://example.org/news", shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());

        // The website-webview action reaches the same screen without a menu entry, and its last
        // argument becomes the action bar title.
        intent = ResortNavigatorUtils.getActionIntent("website-webview", "https://example.org/events", app, 0, "", "Events");
        screen = launch(WebsiteActivity.class, intent);
        assertEquals("Events", screen.getSupportActionBar().getTitle().toString());
        assertEquals("https://example.org/events", shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** Documents (.pdf, .docx, .xlsx) go through the online viewer, from the menu and from actions. */
    @Test
    public void documentsOpenThroughTheViewer() {
        loadResort(LOCATION);
        String viewer = "http://docs.google.com/gview?embedded=true&url=";

        assertEquals(viewer + "https%3A%2F%2Fexample.org%2Frules.pdf", openMenuItem("Park Rules").getDataString());
        assertEquals(viewer + "https%3A%2F%2Fexample.org%2Fmap.xlsx",
                ResortNavigatorUtils.getActionIntent("file", "https://example.org/map.xlsx", app).getDataString());
        // A .html URL is not a document, so it passes through unchanged.
        assertEquals("https://example.org/page.html",
                ResortNavigatorUtils.getActionIntent("website", "https://example.org/page.html", app).getDataString());

        // file-webview loads the viewer address inside WebsiteActivity instead of the browser.
        WebsiteActivity screen = launch(WebsiteActivity.class,
                ResortNavigatorUtils.getActionIntent("file-webview", "https://example.org/form.docx", app));
        assertEquals(viewer + "https%3A%2F%2Fexample.org%2Fform.docx",
                shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
