package com.galrodor.resortnavigator.user;

import android.content.Intent;
import android.os.Bundle;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Base of screens that need a signed-in user. A missing or anonymous user is sent to the login
 * screen first; the screen goes on once a real user is back, and closes when the login was left
 * without one.
 */
public abstract class LoginRequiredActivity extends BaseAppCompatActivity {

    /**
     * Set before super.onCreate to check the login as the screen is created.
     */
    protected boolean requiresLogin = false;

    /**
     * The menu item that opened the screen, if any; set by setupMenuItem.
     */
    protected GridMenuItem gridMenuItem;

    /**
     * True while the login screen is open, so repeated checks (e.g. onCreate and then onResume)
     * start it only once.
     */
    private boolean loginPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (requiresLogin) {
            checkForLogin();
        }
    }

    /**
     * Starts the login screen when no real user is signed in.
     */
    protected void checkForLogin() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if ((user == null || user.isAnonymous()) && !loginPending && !isFinishing()) {
            loginPending = true;
            startActivityForResult(ResortNavigatorUtils.getLoginIntent(this), StringConstants.RC_LOGIN);
        }
    }

    /**
     * The login screens finish without a result code, so the outcome is read from the signed-in
     * user.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == StringConstants.RC_LOGIN && loginPending) {
            loginPending = false;
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null || user.isAnonymous()) {
                finish();
            }
        }
    }

    /**
     * Reads the menu item that opened the screen and shows its name as the title.
     */
    protected void setupMenuItem() {
        if (getIntent().getExtras() != null && getIntent().hasExtra("gridMenuItem")) {
            gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
            if (gridMenuItem != null && gridMenuItem.getName() != null && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(gridMenuItem.getName());
            }
        }
    }

    /**
     * The opening menu item's context, or none: then the stored search path stays as it is.
     */
    @Override
    protected String getDbContext() {
        return gridMenuItem != null ? gridMenuItem.getDbContext() : null;
    }

    @Override
    protected String getScreenTitle() {
        if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
            return getSupportActionBar().getTitle().toString();
        }
        return getTitle().toString();
    }
}
