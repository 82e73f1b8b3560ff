/*
 * Shows the children of one node in the location database as a list fed by a
 * FirebaseRecyclerAdapter. onCreate first resolves dbContext from the launching intent. It then
 * sets up the layout and title, builds the query from getDBRef and getQuery, starts the adapter
 * and shows an ad for the same context. getDBRef, getQuery, setDbContext and createAdapter are
 * protected, so subclasses can point the list at another node or row handling.
 */
package com.galrodor.resortnavigator.simple;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.Simple;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class SimpleActivity extends BaseAppCompatActivity {

    /**
     * Name of the child node under the location reference; null until setDbContext runs, which
     * must happen before setup, the query and the ad use it.
     */
    protected String dbContext;
    FirebaseRecyclerAdapter<Simple, SimpleAdapter.MyHolder> mAdapter;
    private RecyclerView mRecyclerView;

    @Override
    protected String getDbContext() {
        return dbContext;
    }

    @Override
    protected boolean showSearch() {
        return true;
    }

    @Override
    protected String getScreenTitle() {
        // Returns whatever setTitle last stored, which is the menu name once setTitle() has run.
        return getTitle().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDbContext();
        if (isFinishing())
            return;

        ResortNavigatorUtils.setupActvityWithHeader(this, R.layout.content_simple_item, false, dbContext);

        //Set title from menuItem
        setTitle();

        DatabaseReference dbRef = getDBRef();
        createList(this.getQuery(dbRef));
        ResortNavigatorUtils.displayAd(null, dbContext, dbRef, this);
    }

    /**
     * A gridMenuItem extra wins over menuName; with neither, or with an item that has no name, the
     * activity keeps its default title.
     */
    protected void setTitle() {
        if (getSupportActionBar() != null &&
                getIntent().getExtras() != null) {
            if (getIntent().hasExtra("gridMenuItem")) {
                GridMenuItem gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
                if (gridMenuItem != null && gridMenuItem.getName() != null) {
                    getSupportActionBar().setTitle(gridMenuItem.getName());
                    setTitle(gridMenuItem.getName());
                }
            } else if (getIntent().hasExtra("menuName")) {
                getSupportActionBar().setTitle(getIntent().getExtras().getString("menuName"));
                setTitle(getIntent().getExtras().getString("menuName"));
            }
        }
    }

    protected void setDbContext() {
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("gridMenuItem")) {
                GridMenuItem gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
                if (gridMenuItem != null) {
                    // Prefers the item's own dbContext and falls back to its id; e.g. an item with
                    // no dbContext and id dining gives dbContext dining.
                    if (gridMenuItem.getDbContext() != null) {
                        dbContext = gridMenuItem.getDbContext();
                    } else if (gridMenuItem.getId() != null) {
                        dbContext = gridMenuItem.getId();
                    }
                }
            } else if (getIntent().hasExtra("menuId")) {
                dbContext = getIntent().getExtras().getString("menuId");
            }
        }
        if (dbContext == null) {
            // finish() does not end onCreate, so onCreate stops itself once this has run.
            finish();
        }

    }

    protected DatabaseReference getDBRef() {
        return FirebaseUtils.getDatabaseLocationRef(this);
    }

    protected Query getQuery(DatabaseReference mRef) {
        Query simpleQuery;
        // With a null context the query covers the reference itself rather than one of its
        // children.
        if (dbContext != null) {
            simpleQuery = mRef.child(dbContext);
        } else {
            simpleQuery = mRef;
        }
        return simpleQuery;
    }

    protected void createList(Query q) {

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is turned off, so the list takes no part in a parent's nested scroll.
        mRecyclerView.setNestedScrollingEnabled(false);
        mAdapter = createAdapter(q);
        // startListening attaches the adapter to the query so rows fill in as data arrives; until
        // it is called the list stays empty.
        mAdapter.startListening();
        mRecyclerView.setAdapter(mAdapter);

    }

    protected FirebaseRecyclerAdapter<Simple, SimpleAdapter.MyHolder> createAdapter(Query q) {
        FirebaseRecyclerOptions<Simple> options = new FirebaseRecyclerOptions.Builder<Simple>()
                .setQuery(q, Simple.class)
                .build();

        // Row taps reported by the adapter go to handleItemClick with the position and the
        // RecyclerView.
        return new SimpleAdapter(options,
                (position, v) -> handleItemClick(position, v)
        );

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
