/*
 * Base activity that sets up a toolbar with an up arrow, an optional search entry and a cart icon
 * with a count badge, and records navigation state in the "resort_navigator" shared preferences.
 * onCreate attaches the toolbar and titles it from the "menuName" extra or the app name. It also
 * loads the preference file and the AppData that the menu code reads later. Each onResume
 * refreshes the badge from "numberCartItems" and writes the subclass's db context into a
 * slash-separated trail, along with its screen title. Menu taps route the up arrow to back
 * navigation, the cart to CartListingActivity and search to a Flutter screen, and handleItemClick
 * scrolls a tapped list row to the top.
 */
package com.galrodor.resortnavigator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.store.CartListingActivity;

import io.flutter.embedding.android.FlutterFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Subclasses supply getDbContext and getScreenTitle, which are written to preferences each time
 * the screen resumes; showSearch and searchAction are optional hooks with defaults.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    protected abstract String getDbContext();
    protected abstract String getScreenTitle();

    private SharedPreferences sharedPref;
    private Toolbar toolbar;

    private AppData mAppData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title falls back to the app name unless the intent carries a "menuName" extra, which
        // replaces it.
        String title = getString(R.string.app_name);
        if (getIntent().getExtras() != null) {
            if(getIntent().hasExtra("menuName")) {
                title = getIntent().getStringExtra("menuName");
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        // Both fields are assigned here and read by onResume and onCreateOptionsMenu, so those
        // callbacks rely on onCreate having run first; DrawerAdapter opens the same preference
        // file.
        sharedPref = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        mAppData = AppData.readFromSharedPreferences(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing "numberCartItems" key defaults to 0, which keeps the badge and cart item
        // hidden.
        int cartCount = sharedPref.getInt("numberCartItems", 0);
        updateCartBadge(cartCount);

        storeDbContextPath();
        storeCurrentScreenTitle();
    }

    /**
     * Safe to call before the menu exists. It does nothing until the toolbar menu contains the
     * cart item, which it shows or hides by the count as onCreateOptionsMenu does.
     */
    public void updateCartBadge(int cartCount) {

        //as toolbar may not be initialised yet, if updateCartBadge is called from onResume
        if (toolbar != null && toolbar.getMenu() != null && toolbar.getMenu().findItem(R.id.action_cart) != null) {
            MenuItem cartMenuItem = toolbar.getMenu().findItem(R.id.action_cart);
            // The name test compares the exact runtime class, so only CartListingActivity itself
            // hides the cart icon, not a subclass of it.
            cartMenuItem.setVisible(cartCount != 0 && !"com.galrodor.resortnavigator.store.CartListingActivity".equals(this.getClass().getName()));
            // requireNonNull throws if the cart item has no action view, whereas
            // onCreateOptionsMenu checks for null and skips the badge.
            View cartView = Objects.requireNonNull(cartMenuItem.getActionView());
            TextView cartBadgeTextView = cartView.findViewById(R.id.cart_badge);

            setupBadge(cartBadgeTextView, cartCount);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Call the super() function to load the default menu.
        super.onCreateOptionsMenu(menu);

        // The search item is added only when a subclass opts in through showSearch and AppData's
        // simplify flag is off; the cart item is inflated after it either way.
        if (showSearch() && !mAppData.getAndroidSimplify()) {
            // Add the search menu option.
            getMenuInflater().inflate(R.menu.menu_search, menu);
        }

        getMenuInflater().inflate(R.menu.menu_cart, menu);

        MenuItem cartMenuItem = menu.findItem(R.id.action_cart);
        int cartCount = sharedPref.getInt("numberCartItems", 0);

        if(cartCount == 0) {
            cartMenuItem.setVisible(false);
        }

        if ("com.galrodor.resortnavigator.store.CartListingActivity".equals(this.getClass().getName())) {
            cartMenuItem.setVisible(false);
        }

        View cartView = cartMenuItem.getActionView();
        if(cartView != null) {
            final TextView cartBadgeTextView = cartView.findViewById(R.id.cart_badge);

            setupBadge(cartBadgeTextView, cartCount);

            // A menu item with a custom action view does not deliver taps to onOptionsItemSelected
            // on its own, so the view's click is forwarded with the cart item to reach the
            // action_cart branch.
            cartView.setOnClickListener(v -> onOptionsItemSelected(cartMenuItem));
        }

        // Finally return true.
        return true;
    }

    private void setupBadge(TextView cartBadgeTextView, int cartCount) {

        if (cartBadgeTextView != null) {
            if (cartCount == 0) {
                if (cartBadgeTextView.getVisibility() != View.GONE) {
                    cartBadgeTextView.setVisibility(View.GONE);
                }
            } else {
                // The badge is capped at two digits: a count of 150 shows "99", a count of 7 shows
                // "7"; the visibility checks avoid redundant changes.
                cartBadgeTextView.setText(String.valueOf(Math.min(cartCount, 99)));
                if (cartBadgeTextView.getVisibility() != View.VISIBLE) {
                    cartBadgeTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // android.R.id.home is the up arrow enabled in onCreate and acts like back; unhandled ids
        // return false so other handlers can consume them.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_cart) {
            Intent mIntent = new Intent(BaseAppCompatActivity.this, CartListingActivity.class);
            startActivity(mIntent);
            return true;
        }
        else if (id == R.id.action_search) {
            searchAction();
            return true;
        }

        return false;
    }

    protected boolean showSearch() {
        return false;
    }

    protected void searchAction() {

        // Opens the Flutter UI on an engine that must already be cached under the id
        // "resortnavigator"; subclasses may override this to search differently.
        startActivity(FlutterFragmentActivity
                .withCachedEngine("resortnavigator")
                .build(this));
    }

    /**
     * Maintains a slash-separated trail of contexts visited, which the search relies on according
     * to the warning below.
     */
    private void storeDbContextPath() {

        String dbContext = getDbContext();
        StringBuilder savedContextPath;
        // With a null context the stored trail is left untouched and nothing is written.
        if (dbContext == null) {
            Log.w(this.getClass().getName(), "dbContext is null and can potentially cause error on search. If this is intended, disregard.");
            return;
        } else {
            savedContextPath = new StringBuilder(sharedPref.getString("dbContextPath", ""));
            // When nothing is stored yet, the trail starts with this context alone.
            if (savedContextPath.toString().isEmpty()) {
                savedContextPath = new StringBuilder(dbContext);
            } else if (savedContextPath.toString().contains("/")) {
                // The trail is cut at the first segment equal to dbContext, or dbContext is
                // appended if none matches: saved "a/b/c" with "b" gives "a/b", and with "d" gives
                // "a/b/c/d".
                String[] savedPath = savedContextPath.toString().split("/");
                List<String> rebuildPath = new ArrayList<>();
                for (int i = 0; i < savedPath.length; i++) {
                    String path = savedPath[i];
                    if (path.equals(dbContext)) {
                        rebuildPath.add(path);
                        break;
                    } else {
                        rebuildPath.add(path);
                        if (i == savedPath.length - 1) {
                            rebuildPath.add(dbContext);
                        }
                    }
                }
                // String.join needs API 26; older versions build the same joined string by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    savedContextPath = new StringBuilder(String.join("/", rebuildPath));
                } else {
                    savedContextPath = new StringBuilder();
                    for (String path : rebuildPath) {
                        if (savedContextPath.length() == 0) {
                            savedContextPath = new StringBuilder(path);
                        } else {
                            savedContextPath.append("/").append(path);
                        }
                    }
                }
            } else if (savedContextPath.toString().equals(dbContext)) {
                return;
            } else {
                savedContextPath.append("/").append(dbContext);
            }
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("dbContextPath", savedContextPath.toString()).apply();

        Log.i(this.getClass().getName(), "savedDbContextPath: " + savedContextPath);
    }

    private void storeCurrentScreenTitle() {

        SharedPreferences.Editor editor = sharedPref.edit();
        // Rewritten on every resume, so the preference holds the title of the screen most recently
        // shown.
        editor.putString("currentScreenTitle", getScreenTitle()).apply();
    }

    /**
     * Posting defers the work until pending layout completes, so the holder and its window
     * position exist; if the row at that position is not bound, the holder is null and nothing
     * scrolls.
     */
    protected void handleItemClick(int position, RecyclerView recyclerView) {

        // Post the action to ensure the RecyclerView and its children are laid out
        recyclerView.post(() -> {

            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolder != null) {

                // Obtain the RecyclerView's location on the screen
                int[] recyclerViewLocation = new int[2];
                recyclerView.getLocationInWindow(recyclerViewLocation);

                // Obtain the location of the itemView within the RecyclerView
                int[] itemViewLocation = new int[2];
                // Both locations are window coordinates, so their difference is the row's offset
                // from the list's top: a list at y 200 with a row at y 650 gives 450.
                viewHolder.itemView.getLocationInWindow(itemViewLocation);

                // Find the NestedScrollView
                NestedScrollView nestedScrollView = findViewById(R.id.nested_scroll_view);

                // Calculate the scroll Y by subtracting the RecyclerView's Y position from the itemView's Y position
                int scrollY = itemViewLocation[1] - recyclerViewLocation[1];

                // Scroll to make the clicked item at the top of the screen
                if (nestedScrollView != null) {
                    // smoothScrollTo moves to an absolute position in the scroll view, whereas the
                    // RecyclerView fallback scrolls by a relative amount from its current
                    // position.
                    nestedScrollView.smoothScrollTo(0, scrollY);
                } else {
                    // If no NestedScrollView, use RecyclerView's smoothScrollBy
                    recyclerView.smoothScrollBy(0, scrollY);
                }
            }
        });
    }
    /**
     * A callback with the same parameters as handleItemClick, so list adapters can hand a tapped
     * position and its list back to the activity.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, RecyclerView recyclerView);
    }
}
