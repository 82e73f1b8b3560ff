/*
 * Checks how Action reads a deep link in its two forms. Built with true as the second argument,
 * Action takes the action and key from the path segments after open and keeps any query parameter
 * it does not know as a param. DeepLinkingActivity, run through Robolectric, reads the query form
 * instead and passes the resulting Action to SplashActivity as the "action" extra, or starts
 * nothing when the link's prefix differs.
 */
package com.galrodor.resortnavigator.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.galrodor.resortnavigator.SplashActivity;
import com.galrodor.resortnavigator.utils.DeepLinkingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A deep link turned into an Action: the path form, and the query form that DeepLinkingActivity hands on. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {

    @Test
    public void pathEmbeddedLinkTakesActionAndKeyFromThePath() {
        Action action = new Action(Uri.parse(
                "https://resortnavigator.page.link/open/business/abc?communityKey=resort-a&startTop=true"
                        + "&skipSplashScreen=true&color=red"), true);

        assertEquals("business", action.getAction());
        assertEquals("abc", action.getActionKey());
        assertEquals("resort-a", action.getActionCommunityKey());
        assertTrue(action.getStartTop());
        // Path-style links always show the splash screen.
        assertFalse(action.getSkipSplashScreen());
        // Of the four query parameters only color is left over: communityKey, startTop and
        // skipSplashScreen go into their own fields and are not repeated as params.
        assertEquals(1, action.getActionParams().size());
        assertEquals("color", action.getActionParams().get(0).getText());
        assertEquals("red", action.getActionParams().get(0).getValue());
    }

    @Test
    public void pathEmbeddedLinkWithAShortPathLeavesTheMissingPartsOut() {
        // With no segment after business the key stays null. With no path at all the action is
        // null too, while communityKey is still read from the query.
        Action action = new Action(Uri.parse("https://resortnavigator.page.link/open/business?communityKey=resort-a"), true);
        assertEquals("business", action.getAction());
        assertNull(action.getActionKey());
        assertEquals("resort-a", action.getActionCommunityKey());

        action = new Action(Uri.parse("https://resortnavigator.page.link/?communityKey=resort-a"), true);
        assertNull(action.getAction());
        assertEquals("resort-a", action.getActionCommunityKey());
    }

    @Test
    public void deepLinkingActivityHandsTheQueryFormToTheSplash() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://resortnavigator.page.link/?action=hunt&actionKey=h1&skipSplashScreen=true"));
        // create() runs only onCreate, so the splash must be started from there for the shadow to
        // record it.
        DeepLinkingActivity activity = Robolectric.buildActivity(DeepLinkingActivity.class, link).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        Action action = next.getParcelableExtra("action");
        assertEquals("hunt", action.getAction());
        assertEquals("h1", action.getActionKey());
        // The query form names no communityKey, so it stays null. skipSplashScreen=true is
        // honoured here, unlike in the path form, and with action, actionKey and skipSplashScreen
        // all consumed no param is left.
        assertNull(action.getActionCommunityKey());
        assertTrue(action.getSkipSplashScreen());
        assertFalse(action.getStartTop());
        assertTrue(action.getActionParams().isEmpty());
    }

    @Test
    public void linkWithAnotherPrefixIsIgnored() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/?action=hunt"));
        DeepLinkingActivity activity = Robolectric.buildActivity(DeepLinkingActivity.class, link).create().get();

        // A host outside the expected prefix makes the activity start nothing, so the shadow has
        // no intent to return.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
