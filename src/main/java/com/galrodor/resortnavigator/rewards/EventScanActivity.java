package com.galrodor.resortnavigator.rewards;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Staff screen of a legacy event (EventDetailActivity's scan button, for users who can scan): scans
 * the rewards QR code a guest shows on RewardsDetailActivity and adds the event's points to that
 * guest's total under scanned-items, with a history entry. A guest earns the points of one event
 * once. The scanner opens at once and again from the scan button, so staff can scan one guest
 * after another.
 */
public class EventScanActivity extends AppCompatActivity {

    /**
     * Request code of the scanner; the same value as StringConstants.RC_SCAN_USER_DATA.
     */
    private static final int RC_SCAN_USER_DATA = 5010;

    private Event event;
    /**
     * Points one scan adds: the event's own points, or the configured default when the event uses
     * the default (pointsDefault).
     */
    private long eventPoints;
    private TextView resultTextView;
    private StyleUtils su;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_scan);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.scan_event);
        }
        su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);

        event = getIntent().getParcelableExtra("event");
        ((TextView) findViewById(R.id.list_title)).setText(event.getTitle());
        resultTextView = findViewById(R.id.scan_result);

        LinearLayout buttonLayout = findViewById(R.id.button_bar);
        su.createButton(getString(R.string.scan_code), getString(R.string.barcode_read_svg), buttonLayout, this)
                .setOnClickListener(view -> startScan());

        if (event.getPointsDefault()) {
            // The default lives beside the other rewards settings (eventMinutesBefore, description).
            FirebaseUtils.getRewardsDBRef(this)
                    .child("rewards")
                    .child("config")
                    .child("eventPoints")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            Long defaultPoints = dataSnapshot.getValue(Long.class);
                            setPointsAndScan(defaultPoints != null ? defaultPoints : 0);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            StyleUtils.debugText("databaseError", databaseError.getMessage());
                        }
                    });
        } else {
            setPointsAndScan(event.getPoints());
        }
    }

    private void setPointsAndScan(long points) {
        eventPoints = points;
        ((TextView) findViewById(R.id.points)).setText(getString(R.string.event_scan_points, points));
        startScan();
    }

    private void startScan() {
        Intent intent = new Intent(this, QRCodeScannerActivity.class);
        intent.putExtra("qrSnackbarText", getString(R.string.event_scan_prompt, event.getTitle()));
        startActivityForResult(intent, RC_SCAN_USER_DATA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan leaves the screen as it is; the scan button starts another one.
        if (requestCode == RC_SCAN_USER_DATA && resultCode == RESULT_OK && data != null) {
            handleScan(data.getStringExtra("qrJsonResult"));
        }
    }

    /**
     * The rewards code is the JSON {"qrCodeUID": uid, "qrCodeUserName": name} drawn by
     * RewardsDetailActivity; any other code is refused.
     */
    private void handleScan(String qrJson) {
        String guestUid = null;
        String guestName = null;
        try {
            JSONObject jsonObject = new JSONObject(qrJson);
            guestUid = jsonObject.optString("qrCodeUID");
            guestName = jsonObject.optString("qrCodeUserName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(guestUid)) {
            QRCodeScannerActivity.scanFailedTone(this);
            resultTextView.setText(R.string.event_scan_invalid_code);
            return;
        }
        awardPoints(guestUid, TextUtils.isEmpty(guestName) ? getString(R.string.event_scan_guest) : guestName);
    }

    /**
     * Adds the points to scanned-items/.../rewards/<uid>/total (the total RewardsDetailActivity
     * shows) and records them in that user's history under "event-<startDate>", the key the agenda
     * uses for the same event; an existing entry means the guest was already scanned.
     */
    private void awardPoints(final String guestUid, final String guestName) {
        final DatabaseReference userRewardsRef = FirebaseUtils.getDatabaseScannedLocationRef(this)
                .child("rewards")
                .child(guestUid);
        final DatabaseReference historyRef = userRewardsRef.child("history").child("event-" + event.getStartDate());
        historyRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    QRCodeScannerActivity.scanFailedTone(EventScanActivity.this);
                    resultTextView.setText(getString(R.string.event_scan_already_awarded, guestName));
                    return;
                }
                Map<String, Object> entry = new HashMap<>();
                entry.put("title", event.getTitle());
                entry.put("points", eventPoints);
                entry.put("date", System.currentTimeMillis());
                entry.put("type", "event");
                entry.put("scannedBy", FirebaseAuth.getInstance().getUid());
                historyRef.setValue(entry);

                // A transaction, so scans of the same guest at two events cannot lose points.
                userRewardsRef.child("total").runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                        Long total = currentData.getValue(Long.class);
                        currentData.setValue((total != null ? total : 0) + eventPoints);
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                        StyleUtils.debugText("rewards total committed", committed);
                    }
                });
                QRCodeScannerActivity.scanSuccessfulTone(EventScanActivity.this);
                resultTextView.setText(getString(R.string.event_scan_awarded, eventPoints, guestName));
                setResult(RESULT_OK);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                StyleUtils.debugText("databaseError", databaseError.getMessage());
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
