/*
 * Launch screen that gathers what the next screen needs, may show a weighted-random sponsored
 * image, and then starts the activity held in mIntent. onCreate restores any saved location from
 * SharedPreferences and calls getAppData, whose database callback chooses the cache query, runs
 * sign-in and permission prompts, reads an incoming action or dynamic link, and prepares the
 * splash image. Each asynchronous step raises pendingAsyncs before it starts and lowers it through
 * decrementAndTestAsyncs when done; the next activity starts when the count returns to 0. mIntent
 * is built up along the way by the location, selector, deep-link and ad-tap paths, so those paths
 * must finish before the count drains.
 */
package com.galrodor.resortnavigator;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Build.VERSION.SDK_INT;
import static android.widget.Toast.LENGTH_LONG;
import static com.galrodor.resortnavigator.utils.FirebaseUtils.logViewItemEvent;
import static com.galrodor.resortnavigator.utils.FirebaseUtils.logViewItemEventNoLocation;
import static com.galrodor.resortnavigator.utils.FirebaseUtils.updateLocationRef;
import static com.galrodor.resortnavigator.utils.ResortNavigatorUtils.isNetworkAvailable;
import static com.galrodor.resortnavigator.utils.StyleUtils.debugText;
import static java.lang.Boolean.TRUE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.galrodor.resortnavigator.integrations.pms.PMSIntegrationUtils;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.Action;
import com.galrodor.resortnavigator.model.AppData;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.model.LocationAd;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.user.EmailLinkAuthActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.SubscriptionGeofence;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Database root, fetched once in onCreate and used for the location, menu and list paths read
     * later.
     */
    private DatabaseReference dbRef;
    /**
     * Intent of the activity to start when all steps finish. openSpecificLocation supplies a
     * grid-menu default, runUserLoginLogic the selector class, and checkAndOpenLocation a fresh
     * grid-menu intent. Later steps add extras to whichever intent is current, so replacing it
     * drops extras already added.
     */
    private Intent mIntent;
    /**
     * Always this activity, kept as a field so listeners and lambdas can pass an Activity context.
     */
    private Activity mContext;
    /**
     * Query run once after the splash delay so its data is cached before leaving; it is set only
     * in getAppData's success callback, according to which location the app will open.
     */
    private Query cacheQuery;
    /**
     * True only when the splash data has closeEnabled set to true; the close button is shown only
     * with it and a positive splashTime.
     */
    private boolean closeEnabled = false;
    /**
     * Guards the single release of the shown ad's pending step. releaseSplashStep and the ad's
     * action tap both set it, so whichever acts first wins and the other does nothing.
     */
    private boolean splashStepReleased = false;
    /**
     * Set by onRestart and cleared by onResume once it has rerun the checks.
     */
    private boolean restarted = false;
    /**
     * Splash display time in milliseconds (displaySeconds times 1000). It delays the cache query
     * and is reset to 0 when the chosen image was not cached.
     */
    private int splashTime = 0;
    /**
     * Counts pending asynchronous steps. Each step adds 1 before it starts and
     * decrementAndTestAsyncs subtracts 1 when it ends; reaching 0 triggers navigation.
     */
    private int pendingAsyncs = 0;
    /**
     * Null until the app-data read returns; runUserLoginLogic and the permission checks that read
     * it are only reached after that.
     */
    private AppData mAppData;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    /**
     * Location restored from the saved JSON, or an empty instance when none is saved; its ID is
     * reopened when it is a favorite.
     */
    private CampgroundLocation tempLocation;
    /**
     * True only when a saved location has a non-empty ID and is marked favorite; this chooses
     * between reopening it and showing the selector.
     */
    private Boolean isFavoriteLocation;
    /**
     * Set from an incoming action by processDeepLink; getAMCSplashScreen checks it once, when the
     * app-data read returns.
     */
    private boolean mSkipSplashScreen = false;
    /**
     * Lets openSpecificLocation log the open events once per activity instance, even when it reads
     * several locations.
     */
    boolean notLogged = true;
    /**
     * Key of the last location requested, so a repeat request for it, as when onResume reruns the
     * login logic, does not read it again.
     */
    private String locationCalled;
    /**
     * Request codes that route the answers in onRequestPermissionsResult; they only need to differ
     * from each other.
     */
    private static final int REQUEST_LOCATION = 1106;
    private static final int REQUEST_BACKGROUND_LOCATION = 1107;
    private static final int REQUEST_POST_NOTIFICATIONS = 1108;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco must be set up before the layout is inflated, because the layout holds the
        // SimpleDraweeView found later by id.
        Fresco.initialize(this);
        setContentView(R.layout.activity_splash);
        mContext = this;

        dbRef = FirebaseUtils.getDatabaseRef(this);
        sharedPref = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // A saved location counts as a favorite only when it parsed with an ID and its favorite
        // flag set; otherwise, with the selector on, the selector is shown instead of reopening
        // it.
        String currentLocationJson = sharedPref.getString("currentLocationJson", null);
        tempLocation = new CampgroundLocation();
        if(currentLocationJson==null){
            isFavoriteLocation = false;
        }else {
            Gson gson = new Gson();
            tempLocation = gson.fromJson(currentLocationJson, CampgroundLocation.class);
            isFavoriteLocation = !TextUtils.isEmpty(tempLocation.getID()) && tempLocation.getFavorite();
        }

        PMSIntegrationUtils.getFutureBookings(mContext);
        editor = sharedPref.edit();
        FirebaseUtils.updateEmailLink(this, editor);

        // Everything else is driven from this read's callback.
        getAppData();
    }

    public void getAppData() {
        // Derives the app-data key from the package name: it is lower-cased, the com.galrodor.
        // prefix is removed, and then every dot is removed, so com.galrodor.abc.def maps to
        // abcdef.
        String customerSubdomain = getApplicationContext().getPackageName().toLowerCase(Locale.ROOT)
                .replace("com.galrodor.","")
                .replace(".","");

        Query query = FirebaseUtils.getDatabaseRef(this).child("app-data").child(customerSubdomain);
        // keepSynced keeps this node in the local cache, so later launches can read it without
        // waiting on the network.
        query.keepSynced(true);

        // This step is released by getAMCSplashScreen, which the success path always reaches, or
        // by onCancelled. Holding it keeps the count above 0 while the calls below add and release
        // their own steps.
        pendingAsyncs++;
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    mAppData = dataSnapshot.getValue(AppData.class);
                    mAppData.loadDefaults(mContext);
                }else{
                    //deprecated class should be phased out
                    mAppData = new AppData(mContext);
                }

                // Picks what cacheQuery reads. With the selector off, it reads the grid items of
                // the app's fixed location menu. With the selector on and no favorite, it reads
                // the location list named by the location_set string. Otherwise it reads the grid
                // items of the saved favorite's menu.
                if(!mAppData.getSelectorEnabled()){
                    DatabaseReference locationRef = dbRef.child("campground-locations");
                    locationRef.child(mAppData.getcLocationId()).keepSynced(true);
                    DatabaseReference dbRefLocation = dbRef.child("location-data");
                    DatabaseReference menuRef = dbRefLocation.child(mAppData.getcLocationId()).child("main-menu");
                    cacheQuery = menuRef.orderByChild("grid").equalTo(true);
                }else if(!isFavoriteLocation){
                    cacheQuery = dbRef.child(getString(R.string.location_set));
                }else {
                    DatabaseReference dbRefLocation = dbRef.child("location-data");
                    DatabaseReference menuRef = dbRefLocation.child(tempLocation.getID()).child("main-menu");
                    cacheQuery = menuRef.orderByChild("grid").equalTo(true);
                }

                // Order matters here: runUserLoginLogic needs mAppData set, and an action extra
                // handled synchronously by checkForDynamicLink sets mSkipSplashScreen before
                // getAMCSplashScreen reads it.
                runUserLoginLogic();

                checkForDynamicLink();

                getAMCSplashScreen(dataSnapshot.child("splash-screen-data"));
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On failure mAppData stays null and the login, link and splash steps do not run.
                // Releasing this step brings the count to 0 while mIntent is still unset, so
                // startActivityAfterLogin only logs.
                debugText("error", error);
                logViewItemEventNoLocation("splash_screen", "No Splashscreen", mContext);
                decrementAndTestAsyncs();
            }
        });
    }

    /**
     * Walks every current ad, not just the chosen one, so each uncached image is fetched for a
     * later launch while only the chosen one is shown. Ads are matched to the choice by their
     * drawable string, and each disk-cache check holds one step until its callback.
     */
    public void setDrawableFromCache(LocationAd splashScreenSelected, ArrayList<LocationAd> events, SimpleDraweeView simpleDraweeView){
        for (LocationAd event : events) {
            Uri uri = Uri.parse(event.getDrawable());

            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            // A bitmap-memory hit needs no disk check: the selected ad is shown at once, holding a
            // pending step as a disk hit does, and the loop goes on to the remaining ads.
            if (imagePipeline.isInBitmapMemoryCache(uri)) {
                if(event.getDrawable().equals(splashScreenSelected.getDrawable())) {
                    pendingAsyncs++;
                    simpleDraweeView.setImageURI(uri);
                    completeSplashScreen(simpleDraweeView, event);
                }
            } else {
                // Added before the asynchronous check starts, so the count cannot drain while the
                // check runs.
                pendingAsyncs++;
                DataSource<Boolean> diskCache = imagePipeline.isInDiskCache(uri);
                diskCache.subscribe(new BaseDataSubscriber<Boolean>() {
                    @Override
                    protected void onNewResultImpl(DataSource<Boolean> dataSource) {
                        // An intermediate result releases the step without using the answer.
                        if (!dataSource.isFinished()) {
                            debugText("onNewResultImpl");
                            decrementAndTestAsyncs();
                            return;
                        }
                        // A null result counts as not cached.
                        boolean isInCache = (dataSource.getResult() != null)? dataSource.getResult(): false;
                        if (!isInCache) {
                            // Not on disk: fetchEncodedImage starts a download into the cache for
                            // later launches. Nothing is displayed now, so the step is released at
                            // once.
                            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                                    .build();
                            imagePipeline.fetchEncodedImage(request, mContext);
                            if(event.getDrawable().equals(splashScreenSelected.getDrawable())) {
                                //image is not showing, don't load pause
                                splashTime = 0;
                            }
                            debugText("!isInCache");
                            decrementAndTestAsyncs();
                        } else {
                            //exists
                            if(event.getDrawable().equals(splashScreenSelected.getDrawable())) {
                                // The chosen ad's step stays held here; completeSplashScreen
                                // releases it later, through releaseSplashStep or the action tap.
                                simpleDraweeView.setImageURI(uri);
                                completeSplashScreen(simpleDraweeView, event);
                            }else {
                                debugText("onNewResultImpl else");
                                decrementAndTestAsyncs();
                            }
                        }
                    }

                    @Override
                    protected void onFailureImpl(DataSource<Boolean> dataSource) {
                        // A failed lookup only releases its step; no image is shown or fetched.
                        debugText("onFailureImpl");
                        decrementAndTestAsyncs();
                    }
                }, UiThreadImmediateExecutorService.getInstance());
            }
        }
    }

    private void getAMCSplashScreen(DataSnapshot splashDataSnapshot) {
        // A deep link or action that asks to skip the splash releases the getAppData step at once,
        // with no image and no cache wait.
        if(mSkipSplashScreen){
            debugText("getAMCSplashScreen mSkipSplashScreen", mSkipSplashScreen);
            decrementAndTestAsyncs();
            return;
        }

        if(splashDataSnapshot.exists()){
            closeEnabled = splashDataSnapshot.hasChild("closeEnabled") &&
                    TRUE.equals(splashDataSnapshot.child("closeEnabled").getValue(Boolean.class));

            // A displaySeconds of 3 gives 3000 ms; a missing value gives 0, which shows no ad.
            splashTime = (splashDataSnapshot.hasChild("displaySeconds")?
                    splashDataSnapshot.child("displaySeconds").getValue(Integer.class):0)*1000;
            ArrayList<LocationAd> events = new ArrayList<>();
            ArrayList<LocationAd> allEvents = new ArrayList<>();
            if(splashTime>0) {
                // Dates are compared against this value, so they are read as milliseconds since
                // the epoch.
                double unixTimeMsNow = System.currentTimeMillis();
                if(splashDataSnapshot.hasChild("splashScreens")){
                    DataSnapshot splashScreens = splashDataSnapshot.child("splashScreens");
                    for(DataSnapshot snapshot : splashScreens.getChildren()){
                        LocationAd splashScreen = snapshot.getValue(LocationAd.class);
                        if(splashScreen==null){
                            continue;
                        }
                        // An ad can be shown when it has not ended (no end date, 0, or a later
                        // one), has started (no start date or an earlier one), and has a positive
                        // weight.
                        if((splashScreen.getEndDate()==null || splashScreen.getEndDate()==0
                                || splashScreen.getEndDate()>unixTimeMsNow)
                                && (splashScreen.getStartDate()==null || splashScreen.getStartDate()<unixTimeMsNow)
                                && splashScreen.getPercentage()>0){
                            events.add(splashScreen);
                        }
                        // allEvents drops only ads that have ended, so ads not yet started or with
                        // weight 0 still get their images cached ahead of time.
                        if(splashScreen.getEndDate()==null || splashScreen.getEndDate()==0
                                || splashScreen.getEndDate()>unixTimeMsNow){
                            allEvents.add(splashScreen);
                        }
                    }
                }
                LocationAd splashScreenSelected = selectSplashScreen(events);

                if(splashScreenSelected==null){
                    logViewItemEventNoLocation("splash_screen", "No Splashscreen", mContext);
                }else {
                    SimpleDraweeView simpleDraweeView = mContext.findViewById(R.id.splash_screen_drawee);
                    // Passing allEvents lets setDrawableFromCache prefetch every current image
                    // while it displays the chosen one.
                    setDrawableFromCache(splashScreenSelected, allEvents, simpleDraweeView);
                }
            }else{
                logViewItemEventNoLocation("splash_screen", "No Splashscreen", mContext);
            }
        }

        // Releases the getAppData step. The image checks above have already added their own steps,
        // so the count stays above 0 until they finish.
        decrementAndTestAsyncs();
    }

    /**
     * Weighted random pick in which each ad's percentage is its weight, so the weights need not
     * total 100. Example: weights 50, 30 and 20 give a sum of 100; a draw of 65 passes the running
     * total 50, stops at 80 and returns the second ad. An empty list returns null.
     */
    private LocationAd selectSplashScreen(ArrayList<LocationAd> events){
        int sum = 0;
        for(LocationAd event : events) {
            sum+=event.getPercentage();
        }
        if(sum==0) {
            return null;
        }

        Random rand = new Random();
        int random = rand.nextInt(sum);

        int probabilitySum = 0;
        // Only a default: the draw is below sum, the running total ends at sum, and every weight
        // is positive, so the loop always picks an entry.
        LocationAd selectedData = events.get(0);
        for(LocationAd data : events) {
            probabilitySum+=data.getPercentage();
            if(random < probabilitySum){
                selectedData = data;
                break;
            }
        }

        return selectedData;
    }

    /**
     * Finishes showing the chosen ad on the UI thread and decides when its held step is released:
     * at once without a network, otherwise after splashTime plus the cacheQuery read, or earlier
     * on a tap or close.
     */
    private void completeSplashScreen(SimpleDraweeView simpleDraweeView, LocationAd locationAd){
        runOnUiThread(() -> {
            ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.FIT_XY;
            // A scaleType of 2 maps to FIT_CENTER and 3 to CENTER_CROP; any other value stretches
            // the image with FIT_XY.
            if(locationAd.getScaleType()==2){
                scaleType = ScalingUtils.ScaleType.FIT_CENTER;
            }else if(locationAd.getScaleType()==3){
                scaleType = ScalingUtils.ScaleType.CENTER_CROP;
            }
            simpleDraweeView.getHierarchy().setActualImageScaleType(scaleType);
            // Falls back to black when the ad has no background color or one that is not valid.
            int colorBackground = Color.BLACK;
            try {
                colorBackground = Color.parseColor(!TextUtils.isEmpty(locationAd.getColorBackground())?
                        locationAd.getColorBackground():"#000000");
            } catch (IllegalArgumentException e) {
                debugText("colorBackground", e);
            }
            simpleDraweeView.setBackgroundColor(colorBackground);
            logViewItemEventNoLocation("splash_screen", locationAd.getTitle(), mContext);

            simpleDraweeView.setOnClickListener(view -> {
                if(!TextUtils.isEmpty(locationAd.getUrl())) {
                    try {
                        // java.net.URL only checks the form of the address, so a value without a
                        // known scheme throws and the tap is logged as an attempt. A valid address
                        // is carried to the next activity as the openURL extra.
                        URL url = new URL(locationAd.getUrl());
                        logViewItemEventNoLocation("splash_screen_click", locationAd.getTitle(), mContext);
                        mIntent.putExtra("openURL", locationAd.getUrl());
                        debugText("openURL");
                        // Tapping ends the wait early by releasing the ad's pending step.
                        releaseSplashStep();
                    } catch (MalformedURLException e) {
                        logViewItemEventNoLocation("splash_screen_attempt", locationAd.getTitle(), mContext);
                        System.out.println("No valid URL for " + locationAd.getTitle());
                    }
                }else if(!TextUtils.isEmpty(locationAd.getAction())){
                    logViewItemEventNoLocation("splash_screen_click", locationAd.getTitle(), mContext);
                    // checkAndOpenLocation releases the ad's pending step itself, so it runs only
                    // while that step is held.
                    if(!splashStepReleased) {
                        splashStepReleased = true;
                        checkAndOpenLocation(locationAd);
                    }
                }else{
                    logViewItemEventNoLocation("splash_screen_attempt", locationAd.getTitle(), mContext);
                }
            });

            // The close button also detaches the image's tap listener, so a later tap cannot act
            // after the splash was dismissed.
            if(closeEnabled && splashTime>0){
                ImageButton imageButton = mContext.findViewById(R.id.splash_screen_close_button);
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setOnClickListener(view -> {
                    simpleDraweeView.setOnClickListener(null);
                    logViewItemEventNoLocation("splash_screen_close", locationAd.getTitle(), mContext);
                    debugText("splash close button");
                    releaseSplashStep();
                });
            }


            // With a network, the step is held for splashTime and then for one cacheQuery read, so
            // the next screen's data is cached; either outcome of that read releases the step.
            if(isNetworkAvailable(this)) {
                Handler handler = new Handler(Looper.getMainLooper());
                // For displaySeconds 3 the read starts 3000 ms after the image is set. A tap or
                // the close button may release the step first, and the later release then does
                // nothing.
                handler.postDelayed(() -> cacheQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        debugText("cacheQuery Success");
                        releaseSplashStep();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        debugText("cacheQuery fail");
                        releaseSplashStep();
                    }
                }), splashTime);
            }else{
                debugText("Newtowrk Unavailable");
                releaseSplashStep();
            }
        });
    }

    /**
     * Releases the pending step the shown ad holds, once, whichever comes first: a tap, the close
     * button or the delayed cache query.
     */
    private void releaseSplashStep(){
        if(!splashStepReleased){
            splashStepReleased = true;
            decrementAndTestAsyncs();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a return to the splash (it was stopped) runs the login and link checks again; a
        // pause alone, such as a permission dialog, does not.
        restarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This also returns on the first resume right after onCreate, while the app-data read is
        // still pending.
        if(mAppData == null || !restarted){
            return; //getAppData will take care of this when it returns
        }
        // Cleared first, so a further resume without another restart does not rerun the checks.
        restarted = false;

        // One step is held across the checks, so the next activity starts once, after the last.
        pendingAsyncs++;
        runUserLoginLogic();

        checkForDynamicLink();
        decrementAndTestAsyncs();
    }

    /**
     * Signs the user in (anonymously if needed), starts the permission prompts, updates topic
     * subscriptions and sets up mIntent for the location to open. It runs from the app-data
     * callback and again from onResume after a restart.
     */
    private void runUserLoginLogic(){
        DatabaseReference dbRefUsers = FirebaseUtils.getDatabaseRef(this).child("users");
        dbRefUsers.keepSynced(false);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // A user with an empty uid is treated as signed out.
        FirebaseUser currentUser = (auth.getCurrentUser()!=null && auth.getCurrentUser().getUid().length()>0)?
                auth.getCurrentUser():null;

        if(currentUser == null){
            // Held until sign-in completes, whether it succeeds or fails, so the next screen waits
            // for the anonymous account.
            pendingAsyncs++;
            auth.signInAnonymously().addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    // Sign in success, update UI with the signed-in user's information
                    FirebaseUser user = auth.getCurrentUser();
                    if(user!=null){
                        // Permission prompts start only once a user exists; a failed sign-in skips
                        // them.
                        requestPostNotificationPermissions();
                        DatabaseReference dbRefAnonymousUser = dbRefUsers.child(auth.getCurrentUser().getUid());
                        dbRefAnonymousUser.keepSynced(true);
                        AuthUIActivity.updateUser(mContext, dbRefUsers.child(user.getUid()));
                        AuthUIActivity.removeUserAuthorization(user.getUid(), sharedPref);
                        // With the selector off, topics follow the app's fixed location; with it
                        // on, they follow the shared system-data entry.
                        if(!mAppData.getSelectorEnabled()) {
                            DatabaseReference dbRefMajorSubscription = dbRefAnonymousUser
                                    .child("campground-locations")
                                    .child(mAppData.getcLocationId());
                            DatabaseReference dbRefMajorSubscriptionResort = FirebaseUtils.getDatabaseRef(mContext)
                                    .child("location-data")
                                    .child(mAppData.getcLocationId());
                            AuthUIActivity.updateUser(mContext, dbRefMajorSubscription);
                            FirebaseUtils.subscribeToTopics(dbRefMajorSubscription, dbRefMajorSubscriptionResort, mAppData.getcLocationId(), mContext);
                        }else{
                            DatabaseReference dbRefMajorSubscription = dbRefAnonymousUser
                                    .child("campground-locations")
                                    .child("system-data");
                            DatabaseReference dbRefMajorSubscriptionResort = FirebaseUtils.getDatabaseRef(mContext)
                                    .child("location-data")
                                    .child("system-data");
                            FirebaseUtils.subscribeToTopics(dbRefMajorSubscription, dbRefMajorSubscriptionResort, "system-data", mContext);
                        }
                    }
                }
                debugText("signInAnonymously");
                decrementAndTestAsyncs();
            });
        }else{
            requestPostNotificationPermissions();
            DatabaseReference dbRefCurrentUser = dbRefUsers.child(currentUser.getUid());
            AuthUIActivity.updateUser(mContext, dbRefCurrentUser);
            if(!mAppData.getSelectorEnabled()) {
                AuthUIActivity.updateUser(mContext, dbRefCurrentUser
                        .child("campground-locations")
                        .child(mAppData.getcLocationId()));
            }else{
                AuthUIActivity.updateUser(mContext, dbRefUsers);
                FirebaseUtils.checkSubscriptionUpdates(this, "system-data");
            }
            // Runs in both branches; when the selector is on it runs after the system-data check.
            FirebaseUtils.checkSubscriptionUpdates(this, mAppData.getcLocationId());
        }

        if(!mAppData.getSelectorEnabled()) {
            //Specific location at app level, always open it
            if(!TextUtils.isEmpty(mAppData.getcLocationId())) {
                dbRef.child("campground-locations").child(mAppData.getcLocationId()).keepSynced(true);
                dbRef.child("location-data").child(mAppData.getcLocationId()).keepSynced(true);
                openSpecificLocation(mAppData.getcLocationId(), false);
            }
        }else{
            if(!isFavoriteLocation){
                // With the selector on and no favorite, any saved location is cleared and the
                // selector activity named by the app data becomes mIntent. If that class cannot be
                // loaded, mIntent keeps its previous value.
                editor.putString("currentLocationJson", null);
                editor.putString("currentLocationID", null);

                try {
                    mIntent = new Intent(mContext, Class.forName(mAppData.getLocationSelectorClass()));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                editor.apply();
                // The paired increment and decrement leave the count unchanged. The count cannot
                // reach 0 here, because each caller of this method still holds its own step.
                pendingAsyncs++;
                debugText("isFavoriteLocation");
                decrementAndTestAsyncs();
            }else{
                // A favorite is reopened directly; passing true also logs open_location_favorite.
                openSpecificLocation(tempLocation.getID(), true);
            }
        }

        updateLocationRef(mContext);
    }

    /**
     * Opens the location and action targeted by a splash screen ad.
     */
    private void checkAndOpenLocation(LocationAd locationAd){
        checkAndOpenLocation(locationAd.getActionCommunityKey(),
                locationAd.getAction(),
                locationAd.getActionKey(),
                locationAd.getActionParams());
    }
    /**
     * With a community key, mIntent is replaced by a fresh grid-menu intent that carries the
     * action, and the location is loaded into it. Without a key, the action extras go onto the
     * current mIntent. Either way one step is released: the one its caller added, which is the
     * ad's held step or the deep-link step.
     */
    private void checkAndOpenLocation(String communityKey, String action, String actionKey, ArrayList<DetailButton.DetailActionParams> actionParams){
        if(!TextUtils.isEmpty(communityKey)){
            mIntent = new Intent(mContext, GridMenuActivity.class);
            addSplashScreenActionExtras(mIntent, action, actionKey, actionParams);
            openSpecificLocation(communityKey, false);
        }else{
            addSplashScreenActionExtras(mIntent, action, actionKey, actionParams);
        }

        debugText("checkAndOpenLocation");
        decrementAndTestAsyncs();
    }

    /**
     * Public and static, it tags any intent with the three splashScreen extras; null arguments are
     * stored as null extras.
     */
    public static void addSplashScreenActionExtras(Intent intent, String action, String actionKey, ArrayList<DetailButton.DetailActionParams> actionParams){
        intent.putExtra("splashScreenAction", action);
        intent.putExtra("splashScreenActionKey", actionKey);
        intent.putExtra("splashScreenActionParams", actionParams);
    }

    /**
     * Loads a location into mIntent as currentLocationParcel. An empty key returns without
     * touching the count. Otherwise one step is added and released on every path: at once for a
     * repeat key, or when the read returns or is cancelled.
     */
    private void openSpecificLocation(String communityKey, boolean isFavorite){
        if (TextUtils.isEmpty(communityKey)) {
            return;
        }

        // Keeps an intent already chosen, such as one set by checkAndOpenLocation, and supplies
        // the grid menu only as a default.
        if(mIntent==null){
            mIntent = new Intent(mContext, GridMenuActivity.class);
        }
        pendingAsyncs++;
        if(communityKey.equals(locationCalled)){
            debugText("openSpecificLocation Exists");
            decrementAndTestAsyncs();
            return;
        }else {
            locationCalled = communityKey;
            // Stored with commit, so the key is written before the read starts.
            storeCommunityKey(communityKey, this);
            DatabaseReference locationsRef = dbRef.child("campground-locations");
            locationsRef.child(communityKey).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    debugText("communityKey", communityKey);
                    //the next activity is not started until this data has loaded
                    CampgroundLocation location = snapshot.getValue(CampgroundLocation.class);
                    // A location that no longer exists only releases its step.
                    if(location == null){
                        decrementAndTestAsyncs();
                        return;
                    }
                    // The snapshot key becomes the ID, and the location is marked as a favorite
                    // before it is passed on.
                    location.setID(snapshot.getKey());
                    location.setFavorite(true);
                    FirebaseUtils.loadSelectedCampgroundParams(location, mContext);

                    if(notLogged) {
                        logViewItemEvent("open_location", location.getID(), mContext, location.getID());
                        if(isFavorite){
                            logViewItemEvent("open_location_favorite", location.getID(), mContext, location.getID());
                        }
                        notLogged = false;
                    }

                    mIntent.putExtra("currentLocationParcel", location);
                    debugText("openSpecificLocation found");
                    decrementAndTestAsyncs();
                }

                // A cancelled read releases its step too, so navigation goes on without it.
                @Override
                public void onCancelled(DatabaseError error) {
                    debugText("openSpecificLocation cancelled", error);
                    decrementAndTestAsyncs();
                }
            });
        }
    }

    /**
     * Also called directly by the email-link paths, outside the count. With no intent it only
     * records a Crashlytics log, and the splash stays.
     */
    private void startActivityAfterLogin(){
        if(mIntent==null){
            FirebaseCrashlytics.getInstance().log("mIntent is null");
        }else{
            startActivity(mIntent);
        }
    }

    /** Permission helpers - in this order */

    /** Request Notifications on Android 13+; otherwise (older versions, or already granted or declined) go straight to the location check */
    private void requestPostNotificationPermissions(){
        // Set when the user declines in the dialog, so later launches skip this prompt.
        boolean alwaysReject = sharedPref.getBoolean("userCancelledPostNotificationsCheck", false);

        if(SDK_INT >= Build.VERSION_CODES.TIRAMISU && !alwaysReject &&
                ActivityCompat.checkSelfPermission(this, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The disclosure dialog appears only when the system reports that no rationale is
            // needed. It then holds a step until the user answers; the negative button or the
            // permission result releases it. When a rationale is expected, neither the dialog nor
            // the location check follows.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, POST_NOTIFICATIONS)) {
                pendingAsyncs++;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.enable_push_notifications))
                        .setMessage(getString(R.string.enable_push_notifications_disclosure, getString(R.string.app_name)));
                builder.setPositiveButton("Enable", (dialog, which) -> {
                    ActivityCompat.requestPermissions(this,
                            new String[]{POST_NOTIFICATIONS},
                            REQUEST_POST_NOTIFICATIONS);

                    dialog.dismiss();
                }).setNegativeButton("Disable Push Notifications", (dialog, which) -> {
                    // Declining drops the topic subscriptions for the app's location.
                    FirebaseUtils.unsubscribeToTopics(mContext, mAppData.getcLocationId());

                    editor.putBoolean("userCancelledPostNotificationsCheck", true).apply();
                    debugText("disable push notifications");
                    decrementAndTestAsyncs();
                    dialog.dismiss();
                });
                builder.create().show();
            }
        }else {
            requestLocationPermissions();
        }
    }

    /** Request Fine Location (Background Later in API 30+) */
    private void requestLocationPermissions() {
        boolean alwaysReject = sharedPref.getBoolean("userCancelledLocationCheck", false);

        // Asks only when the user has not declined before, notifications are granted or the device
        // predates Android 13, the app data wants location, and fine location is not yet granted.
        if(!alwaysReject && (SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ActivityCompat.checkSelfPermission(this, POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
                mAppData.getRequestLocation() &&
                ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION)) {
                // Holds a step until the dialog's negative button or the permission result
                // releases it.
                pendingAsyncs++;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.enable_background_location))
                        .setMessage(getString(R.string.background_location_disclosure, getString(R.string.app_name)));
                builder.setPositiveButton("Enable", (dialog, which) -> {
                    ActivityCompat.requestPermissions(this,
                            new String[]{ACCESS_FINE_LOCATION},
                            REQUEST_LOCATION);

                    dialog.dismiss();
                }).setNegativeButton("Disable Important Notifications", (dialog, which) -> {
                    editor.putBoolean("userCancelledLocationCheck", true).apply();
                    debugText("Disable Important Notifications");
                    decrementAndTestAsyncs();
                    dialog.dismiss();
                });
                builder.create().show();
            }
        }else if(ActivityCompat.checkSelfPermission(this, ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setLocationServicesEnabled();
        }
    }

    /**
     * Builds the guest geofence for the app's fixed location ID, and records
     * notificationPermissions as true on the user's node when a user reference exists.
     */
    private void setLocationServicesEnabled() {
        SubscriptionGeofence subscriptionGeofence = new SubscriptionGeofence("currentGuest");
        subscriptionGeofence.buildSubscriptionGeofence(mAppData.getcLocationId(), mContext);
        DatabaseReference dbRefUser = FirebaseUtils.getUserRef(mContext);
        if(dbRefUser!=null){
            dbRefUser.child("notificationPermissions").setValue(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each branch releases the step held by the dialog that led to the request. A granted fine
        // location on Android 11 or later instead passes that step on to the background request,
        // whose result releases it.
        if (requestCode == REQUEST_LOCATION) {
            if(grantResults.length > 0) {
                if(grantResults[0] == PERMISSION_GRANTED) {
                    setLocationServicesEnabled();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{ACCESS_BACKGROUND_LOCATION},
                                REQUEST_BACKGROUND_LOCATION);
                    } else {
                        debugText("Request Permission");
                        decrementAndTestAsyncs();
                    }
                } else { // Permission denied
                    debugText("Denied Request Permission");
                    decrementAndTestAsyncs();
                }
            }
        }else if (requestCode == REQUEST_BACKGROUND_LOCATION) {
            debugText("REQUEST_BACKGROUND_LOCATION");
            decrementAndTestAsyncs();
        }else if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            //On Android 13 if Post Notifications accepted, jump to Location check
            if(grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                requestLocationPermissions();
            }else{
                //disable push notifications if explicitly rejected
                FirebaseUtils.unsubscribeToTopics(mContext, mAppData.getcLocationId());
            }
            decrementAndTestAsyncs();
        }
    }

    /**
     * Reads one incoming target: an Action extra, handled at once, or else a Firebase dynamic link
     * looked up asynchronously. Each path adds one step. The step is released later by
     * checkAndOpenLocation, by the sign-in callbacks, or by the null and failure branches.
     */
    private void checkForDynamicLink(){
        if(getIntent().hasExtra("action")) {
            pendingAsyncs++;
            processDeepLink((Action) getIntent().getParcelableExtra("action"));
        }else{

        pendingAsyncs++;
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, pendingDynamicLinkData -> {
                    Uri deepLink = null;
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                    }

                    if(deepLink == null){
                        debugText("deepLink = null");
                        decrementAndTestAsyncs();
                    }else{
                        FirebaseAuth auth = FirebaseAuth.getInstance();
                        String uriString = null;
                        // The email-link test uses the raw intent data, while any other link goes
                        // through the resolved deep link.
                        if(getIntent().getData()!=null){
                            uriString = getIntent().getData().toString();
                        }
                        if (uriString!=null && auth.isSignInWithEmailLink(uriString)) {
                            SharedPreferences prefs = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                            String email = prefs.getString("loginEmail", "");
                            // With no stored email the user is asked to type it; an empty entry
                            // releases the step and shows an error.
                            if(TextUtils.isEmpty(email)) {
                                //ask for the email if not stored
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                                alertDialogBuilder.setTitle("Verify Email");
                                alertDialogBuilder.setMessage("Verify email address for login");
                                final EditText input = new EditText(this);
                                alertDialogBuilder.setView(input); //add the edittext to the dialog
                                final String finalUriString = uriString;
                                alertDialogBuilder.setPositiveButton("Verify Email", (dialog, which) -> {
                                    if(input.getText()!=null && !TextUtils.isEmpty(input.getText().toString())){
                                        signInWithEmailLink(input.getText().toString(), finalUriString);
                                    }else{
                                        debugText("Error signing in with email link");
                                        decrementAndTestAsyncs();
                                        Toast.makeText(this, getString(R.string.user_login_error), LENGTH_LONG).show();
                                    }
                                });
                                // Cancelling clears the stored email and starts the next activity
                                // straight away, outside the count.
                                alertDialogBuilder.setNegativeButton("Cancel Login", (dialog, which) -> {
                                    prefs.edit().putString("loginEmail", "").apply();

                                    startActivityAfterLogin();
                                });
                                alertDialogBuilder.show();
                            }else {
                                signInWithEmailLink(email, uriString);
                            }
                        }else{
                            processDeepLink(deepLink);
                        }
                    }
                })
                .addOnFailureListener(this, e -> {
                    debugText("onFailure e", e);
                    decrementAndTestAsyncs();
                });
        }
    }

    /**
     * With startTop set and a nonzero stored colorPrimary, the action's own intent starts in a
     * new, cleared task; for openAndFavorite and openCommunity nothing is started here. Otherwise
     * the action's location and extras go through checkAndOpenLocation, which releases the
     * caller's step.
     */
    private void processDeepLink(Action action){
        mSkipSplashScreen = action.getSkipSplashScreen();
        if(action.getStartTop() && getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).getInt("colorPrimary", 0)!=0){
            Intent intent = ResortNavigatorUtils.getActionIntent(action.getAction(), action.getActionKey(), this, action.getActionParams());
            if(!"openAndFavorite".equals(action.getAction()) && !"openCommunity".equals(action.getAction())) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }else {
            checkAndOpenLocation(action.getActionCommunityKey(),
                    action.getAction(),
                    action.getActionKey(),
                    action.getActionParams());
        }
    }

    private void processDeepLink(Uri deepLink){
        processDeepLink(new Action(deepLink, true));
    }

    private void signInWithEmailLink(String email, String uriString){
        //clear the stored email in case it's a bad link
        SharedPreferences prefs = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        prefs.edit().putString("loginEmail", "").apply();

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // On success the step is released only after completeSignIn calls back. On failure nothing
        // here releases it; the next screen is opened directly instead.
        auth.signInWithEmailLink(email, uriString).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                EmailLinkAuthActivity.completeSignIn(mContext, () -> {
                    debugText("EmailLinkAuthActivity.completeSignIn");
                    decrementAndTestAsyncs();
                    Toast.makeText(this, getString(R.string.user_logged_in), LENGTH_LONG).show();
                });
            }else{
                debugText("Error signing in with email link", task.getException());
                // An expired link is recognised by exact message text and sends the user to the
                // login screen; any other error starts the next activity with an error toast.
                if(task.getException()!=null && "The out of band code has expired.".equals(task.getException().getLocalizedMessage())){
                    Toast.makeText(this, getString(R.string.user_login_expired), LENGTH_LONG).show();
                    Intent intent = ResortNavigatorUtils.getLoginIntent(mContext);
                    mContext.startActivity(intent);
                }else{
                    startActivityAfterLogin();
                    Toast.makeText(this, getString(R.string.user_login_error), LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Decrements the pending-work counter; when it reaches exactly 0 the app engine setup runs and
     * the next activity starts. Every place that does pendingAsyncs++ must reach this call once
     * on every path, or the splash never leaves. A path that calls it twice can drive the count to
     * 0 early, or below 0 so that 0 is never hit again.
     */
    private void decrementAndTestAsyncs(){
        pendingAsyncs--;
        debugText("asyncsCompleted", pendingAsyncs);
        if(pendingAsyncs==0){
            debugText("asyncsCompleted is 0");
            ((App) getApplication()).postSetupFlutterEngine();
            startActivityAfterLogin();
        }
    }

    public static void storeCommunityKey(String communityKey, Context mContext){
        // commit writes synchronously on the calling thread, and its result is not checked.
        mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).edit().putString("communityKey", communityKey).commit();
    }

}
