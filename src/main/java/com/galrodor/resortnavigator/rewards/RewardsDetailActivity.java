/*
 * Shows a signed-in user's rewards screen: a QR code holding their account id and display name, a
 * description read once from the rewards database, a live point total, and three buttons that open
 * RewardsListActivity for earning, redeeming or history. It overrides the content hooks of
 * ItemDetailActivity. getModel stores the current user in the user field that setHeader later
 * reads, and sends absent or anonymous users to a login screen. onActivityResult then either
 * leaves the screen or rebuilds the content through buildContent once a real user is signed in.
 */
package com.galrodor.resortnavigator.rewards;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardsDetailActivity extends ItemDetailActivity {

    /**
     * Request code for the login screen; onActivityResult matches on it to tell the login result
     * apart from any other result.
     */
    private static final int RC_LOGIN = 1500;
    /**
     * Current Firebase user, set in getModel and refreshed after login; setHeader reads its id and
     * display name for the QR code.
     */
    FirebaseUser user;
    /**
     * The live point-total listener of createButtons and the node it listens to; a rerun of
     * createButtons replaces it, and onDestroy removes it.
     */
    private DatabaseReference pointsRef;
    private ValueEventListener pointsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //Set Back button to item color
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar may have no navigation icon, so it is checked before tinting; SRC_ATOP keeps
        // the icon's shape and paints it in the accent colour.
        if (myToolbar.getNavigationIcon() != null) {
            myToolbar.getNavigationIcon().setColorFilter(su.getColorAccent(), PorterDuff.Mode.SRC_ATOP);
        }

    }

    @Override
    protected Boolean getModel() {
        // Ask for a login when there is no user or only an anonymous one
        user = FirebaseAuth.getInstance().getCurrentUser();
        // A null or anonymous user starts the login screen, whose result arrives in
        // onActivityResult under RC_LOGIN.
        if (user == null || user.isAnonymous()) {
            startActivityForResult(ResortNavigatorUtils.getLoginIntent(mContext), RC_LOGIN);
        }
        // An anonymous user still yields true, so the caller carries on with that user while login
        // is shown; only a missing user yields false.
        return user != null;
    }

    @Override
    protected void setHeader() {

        // Set title from menu
        final String menuName = (getIntent().getExtras() != null &&
                getIntent().hasExtra("menuName")
        ) ?
                getIntent().getExtras().getString("menuName") : "Rewards";
        // The action bar can be absent, so the title is only set when one exists; without a
        // menuName extra the title falls back to Rewards.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(menuName);
        }

        // Create QR Code
        JSONObject jsonObject = new JSONObject();
        try {
            String currentUserId = user.getUid();
            // The QR payload is a JSON object with the keys qrCodeUID and qrCodeUserName, turned
            // into a string before ResortNavigatorUtils.getQRCode draws it into the ic_search
            // view.
            jsonObject.put("qrCodeUID", currentUserId);
            StyleUtils.debugText("mUserId", currentUserId);
            jsonObject.put("qrCodeUserName", user.getDisplayName());
            SimpleDraweeView imageView = (SimpleDraweeView) findViewById(R.id.ic_search);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundColor(Color.WHITE);
            imageView.setScrollY(50);
            ResortNavigatorUtils.getQRCode(jsonObject.toString(), imageView, mContext);
        } catch (
                JSONException e) {
            // A JSONException here can only come from put; it is printed and the image is left
            // without a QR code.
            e.printStackTrace();
        }

    }


    @Override
    protected void setDescription() {
        final DatabaseReference rewardsDbRef = FirebaseUtils.getRewardsDBRef(RewardsDetailActivity.this);
        // The description lives under rewards/config/description of the rewards database and is
        // read once, not kept in sync.
        final DatabaseReference configRef = rewardsDbRef.child("rewards").child("config").child("description");
        configRef.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing node leaves the description view as it was; the value is cast
                        // to String, so the node must hold text.
                        if (dataSnapshot.getValue() != null) {
                            su.htmlToTextView((TextView) findViewById(R.id.description), (String) dataSnapshot.getValue());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    @Override
    protected void createButtons() {
        final DatabaseReference databaseRef = FirebaseUtils.getDatabaseScannedLocationRef(this);
        // With no scanned-location reference, the points display and buttons are skipped and the
        // description is cleared instead.
        if (databaseRef != null) {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            String uid = mAuth.getUid();
            // uid is null when no one is signed in; then neither the point total nor the buttons
            // are shown.
            if (uid != null) {
                //Get current points from location and set the points Display
                DatabaseReference userRef = databaseRef.child("rewards").child(
                        uid
                ).child("total");
                // A persistent listener: every change to rewards/<uid>/total reruns onDataChange,
                // so the display and the buttons always carry the latest total. The one of an
                // earlier run is removed first.
                if (pointsListener != null) {
                    pointsRef.removeEventListener(pointsListener);
                }
                pointsRef = userRef;
                pointsListener = userRef.addValueEventListener(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                long totalPoints = 0;
                                if (dataSnapshot.getValue() != null) {
                                    // Firebase returns whole numbers as Long, so a numeric total
                                    // unboxes directly; a missing total counts as 0.
                                    totalPoints = (long) dataSnapshot.getValue();
                                }
                                TextView textView = findViewById(R.id.points);
                                textView.setTextSize(22);
                                // Uses the device locale's digit grouping, e.g. 12500 shows as
                                // 12,500 in an English locale and 12.500 in a German one.
                                NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());

                                textView.setText(nf.format(totalPoints));
                                textView.setVisibility(View.VISIBLE);
                                TextView textViewPointsLabel = findViewById(R.id.points_label);
                                textViewPointsLabel.setText(R.string.current_points);
                                textViewPointsLabel.setVisibility(View.VISIBLE);

                                LinearLayout layout = (LinearLayout) findViewById(R.id.button_bar);
                                // This runs on every change to the total, so the old buttons are
                                // removed first; without this, each update would append three more
                                // buttons.
                                layout.removeAllViews();
                                TextView button = su.createButton(getString(R.string.earn), getString(R.string.chart_line_svg), layout, mContext);
                                // Each button is given the total as of this update, and the click
                                // passes it on in the intent.
                                createRewardsButton("rewards/earn", "How To Earn", button, totalPoints);
                                button = su.createButton(getString(R.string.redeem), getString(R.string.gift_svg), layout, mContext);
                                createRewardsButton("rewards/redeem", "How To Redeem", button,totalPoints);
                                button = su.createButton(getString(R.string.history), getString(R.string.history_svg), layout, mContext);
                                createRewardsButton("rewards/history", "Points History", button,totalPoints);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

            }
        } else {
            // Clearing to empty text means no earlier description stays on screen when there is no
            // location.
            su.htmlToTextView((TextView) findViewById(R.id.description), "");
        }
    }

    /**
     * Makes the button open RewardsListActivity with the node path, screen title and point total
     * in the extras menuId, menuName and totalPoints.
     */
    private void createRewardsButton(final String menuId, final String menuName, TextView button, final long totalPoints) {
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), RewardsListActivity.class);
                        intent.putExtra("menuId", menuId);
                        intent.putExtra("menuName", menuName);
                        intent.putExtra("totalPoints", totalPoints);
                        mContext.startActivity(intent);
                    }
                }
        );


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pointsListener != null) {
            pointsRef.removeEventListener(pointsListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login has finished
        if (requestCode == RC_LOGIN) {
            user = FirebaseAuth.getInstance().getCurrentUser();
            // Still having no real user means login was abandoned, so the screen is left;
            // otherwise the content is built again for the new user.
            if (user == null || user.isAnonymous()) {
                onBackPressed();
            } else {
                buildContent();
            }
        }
    }
}
