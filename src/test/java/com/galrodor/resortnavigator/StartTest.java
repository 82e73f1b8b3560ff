package com.galrodor.resortnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.menu.GridMenuActivity;

import org.junit.Test;

/** A1 and A5: launch into the single resort's grid menu, showing the items a guest may see. */
public class StartTest extends AppTestCase {

    @Test
    public void launchOpensTheResortsGridMenu() throws Exception {
        loadSampleDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        idle(5);
        Intent next = nextStarted();
        assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(valueAt("resort-navigator/users/" + com.google.firebase.auth.FirebaseAuth.getInstance().getUid() + "/lastLogin"));

        GridMenuActivity menu = launch(GridMenuActivity.class, next);
        idle(5);
        RecyclerView grid = menu.findViewById(R.id.gridview);
        // The staff item needs the isAdmin flag, so an anonymous guest sees the other four.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("Pine Lake Resort", menu.getTitle().toString());
    }
}
