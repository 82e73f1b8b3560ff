/*
 * Shows scavenger hunts from the location's database in one of two ways. With itemKey "hunts" or
 * "hunts-admin", it lists hunts in a RecyclerView through a HuntAdapter fed by a
 * FirebaseRecyclerOptions query. With any other key, it reads the one hunt whose "key" child
 * equals itemKey once and opens HuntDetailActivity for it with request code 5014. When that detail
 * screen returns, onActivityResult closes this screen as well, so on that path this screen only
 * passes the user through. itemKey and title come from the intent extras or, when there are no
 * extras at all, from the bundle written by onSaveInstanceState.
 */
package com.galrodor.resortnavigator.hunts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Iterator;

public class ScavengerHuntActivity extends AppCompatActivity {

    /**
     * Starts empty, so when only an itemKey extra is passed the toolbar title set below is blank.
     */
    String title = "";
    String itemKey;
    StyleUtils su;
    /**
     * The hunt list's adapter, when the screen lists hunts; it listens until onDestroy.
     */
    HuntAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_simple_item);
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);

        GridMenuItem gridMenuItem;
        // A gridMenuItem extra takes precedence over an itemKey extra, and the saved bundle is
        // read only when the intent carries no extras at all.
        if (getIntent().getExtras() != null) {
            if(getIntent().hasExtra("gridMenuItem")){
                gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
                itemKey = gridMenuItem.getUniqueId();
                title = gridMenuItem.getName();
            } else if(getIntent().hasExtra("itemKey")){
                itemKey = getIntent().getStringExtra("itemKey");
            }
        } else {
            if (savedInstanceState != null) {
                itemKey = savedInstanceState.getString("itemKey");
                title = savedInstanceState.getString("title");
            }
        }

        getSupportActionBar().setTitle(title);

        DatabaseReference ref =  FirebaseUtils.getDatabaseLocationRef(this);

        // The two list keys share one query path and differ only in the listed filter and the
        // admin flag given to the adapter.
        if(itemKey.equals("hunts") || itemKey.equals("hunts-admin")) {

            Query query;
            query = ref.child("hunts");

            // Only the public list keeps hunts whose "listed" child is true; the admin list shows
            // every child under "hunts".
            if(itemKey.equals("hunts"))
                query = query.orderByChild("listed").equalTo(true);

            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            FirebaseRecyclerOptions<Hunt> options =
                    new FirebaseRecyclerOptions.Builder<Hunt>()
                            .setQuery(query, Hunt.class)
                            .build();
            // The third argument is true only for "hunts-admin".
            mAdapter = new HuntAdapter(options, this, itemKey.equals("hunts-admin"));
            // Listening starts at once and stops in onDestroy.
            mAdapter.startListening();
            recyclerView.setAdapter(mAdapter);

            ResortNavigatorUtils.displayAd(null, itemKey, ref, this);
        } else {
            final Context context = this;
            // Any other key is treated as one hunt's "key" value, and the lookup is a single read
            // with no ongoing listener.
            FirebaseUtils.getDatabaseLocationRef(this).child("hunts").orderByChild("key").equalTo(itemKey).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    Iterator<DataSnapshot> children = dataSnapshot.getChildren().iterator();
                    // Only the first match is used; with no match nothing opens and this screen
                    // stays open with an empty layout.
                    if(children.hasNext()) {
                        Hunt hunt = children.next().getValue(Hunt.class);
                        Intent intent = new Intent(context, HuntDetailActivity.class);
                        intent.putExtra("itemDetailParcelable", hunt);
                        // Request code 5014 is the one onActivityResult checks to close this
                        // screen after the detail screen returns.
                        intent.putExtra("itemType", "hunt");
                        ((Activity) context).startActivityForResult(intent, 5014);
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {}
            });
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Stored under the same keys that onCreate reads back when the intent has no extras.
        bundle.putString("itemKey", itemKey);
        bundle.putString("title", title);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mAdapter != null) {
            mAdapter.stopListening();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for 5014, whatever resultCode, closes this screen too, so going back from the
        // hunt detail skips this screen.
        if(requestCode == 5014) {
            onBackPressed();
        }
    }
}
