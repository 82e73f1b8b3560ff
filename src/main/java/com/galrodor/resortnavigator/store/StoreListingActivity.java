package com.galrodor.resortnavigator.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.StoreItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Opens a store item by its key: the "store" action and message buttons send "storeItemKey"
 * (a booking's post action adds "quantity"). The item is read from the current resort's
 * "store/<storeItemKey>" and handed to StoreDetailActivity, then this screen closes.
 */
public class StoreListingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_simple_item);
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }
        new StyleUtils(this).setToolbarAndBackground(toolbar);

        String storeItemKey = getIntent().getStringExtra("storeItemKey");
        // Passed on as text, as StoreDetailActivity reads it.
        final String quantity = getIntent().getStringExtra("quantity");
        if (TextUtils.isEmpty(storeItemKey)) {
            finish();
            return;
        }

        FirebaseUtils.getDatabaseLocationRef(this).child("store").child(storeItemKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                StoreItem storeItem = snapshot.getValue(StoreItem.class);
                if (storeItem == null) {
                    Toast.makeText(StoreListingActivity.this, R.string.store_item_not_found, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // The key goes into the cart item; checkout looks the item up again by it.
                storeItem.setKey(snapshot.getKey());
                Intent intent = new Intent(StoreListingActivity.this, StoreDetailActivity.class);
                intent.putExtra("itemDetailParcelable", storeItem);
                if (quantity != null) {
                    intent.putExtra("quantity", quantity);
                }
                // StoreDetailActivity reads the item's resort location itself when
                // "campgroundLocation" is not given.
                startActivity(intent);
                finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                finish();
            }
        });
    }
}
