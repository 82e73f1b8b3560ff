/*
 * Static helpers for the app's Android screens. They render QR codes, load images from URLs or
 * bundled resource names, show a date-limited banner ad picked at random from the Realtime
 * Database, and build the collapsing header as a video or image slider. They also turn action
 * strings into Intents. Many methods read the "resort_navigator" shared preferences for the
 * current location, login mode and user grants. Every getActionIntent overload ends in the
 * seven-argument one, which menu items, detail buttons, header slides and splash-screen extras all
 * reach. Several methods only register database listeners, so their views change and activities
 * start after the call has returned.
 */
package com.galrodor.resortnavigator.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.helpers.LockableViewPager;
import com.galrodor.resortnavigator.hunts.StepList;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.HeaderImage;
import com.galrodor.resortnavigator.model.HeaderInfo;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.model.Tab;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.user.EmailLinkAuthActivity;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * Has no fields, so each helper depends only on its arguments, the shared preferences and the
 * database.
 */
public class ResortNavigatorUtils {

    /**
     * Returns at once. The bitmap is built on the UI thread 500 ms later, through the decor view's
     * message queue, so the image view keeps its old state until then.
     */
    public static void getQRCode(final String dataString, final ImageView imageView, final AppCompatActivity context) {
        context.getWindow()
                .getDecorView()
                .postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        getPostQRCode(dataString, imageView, context);
                    }

                }, 500);
    }

    /**
     * Encodes dataString as a QR code and paints it pixel by pixel into a new bitmap. On success
     * it shows the image view and hides the toolbar title. On WriterException it only prints the
     * trace, leaving the image view and the title untouched.
     */
    private static void getPostQRCode(String dataString, ImageView imageView, AppCompatActivity context) {
        int width;
        int height;
        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(dataString, BarcodeFormat.QR_CODE, 512, 512);
            // The size is read back from the matrix rather than assumed to be the 512 requested.
            width = bitMatrix.getWidth();
            height = bitMatrix.getHeight();
            // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, which is enough for pure black
            // and white. A 512 by 512 image takes 524,288 bytes.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // A set module becomes a black pixel and a clear one a white pixel. At 512 by
                    // 512 this is 262,144 setPixel calls on the UI thread.
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            imageView.setImageBitmap(bmp);
            imageView.setVisibility(View.VISIBLE);
            // While the QR code is visible, the title shows only once the app bar is fully
            // collapsed.
            removeTitleFromToolbar(context);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Smoothly scrolls the list until the item at position lines up with the list's top edge. Any
     * exception is printed and swallowed, for example a ClassCastException when the layout manager
     * is not a LinearLayoutManager.
     */
    public static void scrollToItem(TextView descriptionTextView, RecyclerView listRecyclerView, int position) {
        try {
            descriptionTextView.getOffsetForPosition(0, 0);
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) listRecyclerView.getLayoutManager();
            final int targetPos = position;

            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(listRecyclerView.getContext()) {

                // The scroll speed is given in milliseconds per inch, so it looks the same on
                // screens of any density.
                private static final float MILLISECONDS_PER_INCH = 75f;

                @Override
                protected int getVerticalSnapPreference() {
                    // SNAP_TO_START aligns the target item with the top of the list instead of
                    // stopping as soon as the item is visible.
                    return LinearSmoothScroller.SNAP_TO_START;
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Converts to milliseconds per pixel. At 480 dpi that is 75 / 480 ≈ 0.156 ms,
                    // so a 1,000-pixel scroll takes about 156 ms.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }

            };
            smoothScroller.setTargetPosition(targetPos);
            // Without a layout manager the scroller gets its target but is never started, so
            // nothing moves.
            if (linearLayoutManager != null) {
                linearLayoutManager.startSmoothScroll(smoothScroller);
            }
        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Uses a 150 by 150 thumbnail decode by default.
     */
    public static void insertDrawable(String insertDrawable, SimpleDraweeView drawee) {
        insertDrawable(insertDrawable, drawee, true);
    }

    /**
     * A null or empty string hides the drawee. A string that parses as a URL is loaded through a
     * Fresco controller. Anything else is looked up as a drawable resource name. createThumb must
     * not be null, since the if statement unboxes it.
     */
    public static void insertDrawable(String insertDrawable, SimpleDraweeView drawee, Boolean createThumb) {
        if (insertDrawable != null && !insertDrawable.equals("")) {
            drawee.setVisibility(View.VISIBLE);
            try {
                // The URL object serves only as a check. A string with no recognised protocol,
                // such as "pool_icon", throws MalformedURLException and is handled as a resource
                // name in the catch block.
                URL url = new URL(insertDrawable);
                Uri uri = Uri.parse(insertDrawable);
                drawee.setImageURI(uri);
                ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
                // For thumbnails the image is decoded at 150 by 150 rather than full size, with
                // local thumbnail previews enabled.
                if (createThumb) {
                    builder.setLocalThumbnailPreviewsEnabled(true)
                            .setResizeOptions(new ResizeOptions(150, 150));
                }
                ImageRequest request = builder.build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .build();
                drawee.setController(controller);

            } catch (MalformedURLException e) {
                // getIdentifier returns 0 when no drawable has this name.
                drawee.setImageResource(drawee.getResources().getIdentifier(insertDrawable, "drawable", drawee.getContext().getPackageName()));
            }
        } else {
            drawee.setVisibility(View.GONE);
        }
    }

    /**
     * Cascades by default, so the layout below the ad is pushed up.
     */
    public static void displayAd(final Object parentView, final String pageName, DatabaseReference mDb, final Activity context) {
        displayAd(parentView, pageName, mDb, context, true);
    }

    /**
     * Reads ads/pages/<pageName> once and picks one child at random. It shows that child only if
     * it is inside its date window, so an expired pick leaves no ad at all, even when other ads
     * are valid. With cascade, a successful display raises the given parent view and the FAB by 50
     * dp.
     */
    public static void displayAd(final Object parentView, final String pageName, DatabaseReference mDb, final Activity context, final Boolean cascade) {
        // Looked up before the query, so the activity's layout must contain ad_drawee when this
        // runs.
        final SimpleDraweeView adDrawee = (SimpleDraweeView) context.findViewById(R.id.ad_drawee);
        mDb.child("ads").child("pages").child(pageName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Iterator<DataSnapshot> it = snapshot.getChildren().iterator();
                // The count sets the loop length and the iterator advances once per pass, so the
                // child read when i equals randAd is that index in snapshot order.
                int adsTotal = (int) snapshot.getChildrenCount();
                if (adsTotal == 0) return;
                int randAd = 0;
                // With three ads, randAd is 0, 1 or 2. A single ad always uses index 0 and skips
                // the Random.
                if (adsTotal > 1) {
                    Random random = new Random();
                    randAd = random.nextInt(adsTotal);
                }
                final Object parent = parentView;
                for (int i = 0; i < adsTotal; i++) {
                    DataSnapshot adSnapshot = it.next();
                    if (i == randAd) {
                        // Both date fields must be present as numbers; the casts unbox them.
                        long startDate = (Long) adSnapshot.child("startDate").getValue();
                        long endDate = (Long) adSnapshot.child("endDate").getValue();
                        long now = Calendar.getInstance().getTimeInMillis();
                        // The ad shows only strictly after startDate. An endDate of 0 means no
                        // end. For example, with start 1000, end 0 and now 5000, the ad is shown.
                        if (startDate < now && (endDate == 0 || now < endDate)) {
                            final Uri drawableUri = Uri.parse(adSnapshot.child("drawable").getValue(String.class));
                            final String url = adSnapshot.child("url").getValue(String.class);
                            final String adTitle = adSnapshot.child("title").getValue(String.class);
                            adDrawee.setImageURI(drawableUri);
                            adDrawee.setVisibility(View.VISIBLE);
                            // A view is logged when the ad appears, not when it is tapped.
                            FirebaseUtils.logViewItemEvent("banner_ad", adTitle, context);

                            adDrawee.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // An empty or missing URL logs only an attempt and opens
                                    // nothing.
                                    if (url == null || url.equals("")) {
                                        FirebaseUtils.logViewItemEvent("banner_ad_attempt", adTitle, context);
                                    } else {
                                        try {
                                            // The URL object only validates the address. A
                                            // malformed one falls to the catch block, which logs
                                            // an attempt instead of a click.
                                            URL webURL = new URL(url);
                                            FirebaseUtils.logViewItemEvent("banner_ad_click", adTitle, context);
                                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            context.startActivity(webIntent);
                                        } catch (MalformedURLException e) {
                                            FirebaseUtils.logViewItemEvent("banner_ad_attempt", adTitle, context);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            if (cascade) {
                                // 50 dp in pixels, for example 150 px at a density of 3.0. Margins
                                // are added to the current values, so each successful display adds
                                // another 50 dp.
                                int fabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());

                                // The layout-params type depends on the container. These branches
                                // expect CoordinatorLayout params for the scroll view, the
                                // lockable pager and the RecyclerView, and RelativeLayout params
                                // for a plain ViewPager.
                                if (parent instanceof NestedScrollView) {
                                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((NestedScrollView) parent).getLayoutParams();
                                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + fabPadding);
                                    ((NestedScrollView) parentView).setLayoutParams(params);
                                } else if (parent instanceof LockableViewPager) {
                                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((LockableViewPager) parent).getLayoutParams();
                                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + fabPadding);
                                    ((LockableViewPager) parentView).setLayoutParams(params);
                                } else if (parent instanceof ViewPager) {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((ViewPager) parent).getLayoutParams();
                                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + fabPadding);
                                    ((ViewPager) parentView).setLayoutParams(params);
                                } else if (parent instanceof RecyclerView) {
                                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((RecyclerView) parent).getLayoutParams();
                                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + fabPadding);
                                    ((RecyclerView) parentView).setLayoutParams(params);
                                }
                                // The FAB is optional. Layouts without one only get the parent
                                // margin change.
                                FloatingActionButton fab = (FloatingActionButton) context.findViewById(R.id.fab);
                                if (fab != null) {
                                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + fabPadding);
                                    fab.setLayoutParams(params);
                                }

                            }
                            // Stops the loop once the chosen ad is shown.
                            return;
                        }
                    }
                }
            }

            // On cancellation no ad is shown and no margins change.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Returns true only when an active network exists and reports itself connected. A missing
     * ConnectivityManager gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The "useEmailLink" preference, false by default, chooses between the email-link and the
     * standard sign-in activity.
     */
    public static Intent getLoginIntent(Context context) {
        Class intentClass;
        SharedPreferences sharedPreferences = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("useEmailLink", false)) {
            intentClass = EmailLinkAuthActivity.class;
        } else {
            intentClass = AuthUIActivity.class;
        }
        Intent intent = new Intent(context, intentClass);
        return intent;
    }

    /**
     * Returns null when no location has been stored yet.
     */
    public static String getLocationID(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        return sharedPreferences.getString("currentLocationID", null);
    }

    /**
     * When no JSON is stored, Gson gets a null string and this returns null.
     */
    public static CampgroundLocation getCampgroundLocation(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        return new Gson().fromJson(sharedPreferences.getString("currentLocationJson", null), CampgroundLocation.class);
    }

    /**
     * Sets up the layout as the overload below does, then starts the asynchronous header load for
     * dbContext. The activity must have a support action bar, because the debug lines read its
     * title.
     */
    public static StyleUtils setupActvityWithHeader(AppCompatActivity context, int layoutId, boolean hasTabs, String dbContext) {
        StyleUtils styleUtils = setupActvityWithHeader(context, layoutId, hasTabs);
        StyleUtils.debugText("context.getTitle() 2", context.getSupportActionBar().getTitle());
        setHeaderFromContext(context, dbContext);
        StyleUtils.debugText("context.getTitle() 3", context.getSupportActionBar().getTitle());
        return styleUtils;
    }

    /**
     * A tabbed layout ignores layoutId. Otherwise layoutId is inflated into the stub of the plain
     * header layout. setContentView must run first, because the stub lookup searches the inflated
     * content.
     */
    public static StyleUtils setupActvityWithHeader(AppCompatActivity context, int layoutId, boolean hasTabs) {
        context.setContentView(hasTabs ? R.layout.activity_with_header_tabbed : R.layout.activity_with_header);
        if (!hasTabs) {
            setStubForActivity(context, layoutId);
        }
        StyleUtils styleUtils = new StyleUtils(context);
        styleUtils.setCollapsableToolbarAndBackground(context);
        return styleUtils;
    }

    /**
     * Uses the lockable header layout, which has no stub to fill.
     */
    public static StyleUtils setupActvityWithHeaderLocakable(AppCompatActivity context) {
        context.setContentView(R.layout.activity_with_header_locakable);
        StyleUtils styleUtils = new StyleUtils(context);
        styleUtils.setCollapsableToolbarAndBackground(context);
        return styleUtils;
    }

    /**
     * Saves the current title, blanks it and hides the top scrim. A listener then shows the saved
     * title only while the app bar is fully collapsed. The title must be a String or null, because
     * of the cast.
     */
    public static void removeTitleFromToolbar(final AppCompatActivity context) {
        final String title = (String) context.getSupportActionBar().getTitle();
        context.getSupportActionBar().setTitle("");
        context.findViewById(R.id.scrim_top).setVisibility(View.GONE);


        AppBarLayout appBarLayout = (AppBarLayout) context.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // The scroll range is cached on the first callback, so later changes to the app bar's
            // height are not picked up.
            int scrollRange = -1;
            boolean isShow = false;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) scrollRange = appBarLayout.getTotalScrollRange();
                // verticalOffset grows more negative as the bar collapses. With a range of 600, an
                // offset of -600 sums to 0 and shows the title. An offset of -300 then blanks it
                // again.
                if (scrollRange + verticalOffset == 0) {
                    context.getSupportActionBar().setTitle(title);
                    isShow = true;
                } else if (isShow) {
                    context.getSupportActionBar().setTitle("");
                    isShow = false;
                }
            }
        });
    }

    /**
     * A null headerInfo does nothing. A video URL takes precedence over images, and an empty image
     * list leaves the header as it was.
     */
    public static void setHeaderWithHeaderInfo(final AppCompatActivity context, final HeaderInfo headerInfo) {
        if (headerInfo == null) {
            return;
        }
        // Only this check guards against a missing action bar. removeTitleFromToolbar itself needs
        // one.
        if (headerInfo.isHideTitle() && context.getSupportActionBar() != null) {
            removeTitleFromToolbar(context);
        }
        if (!TextUtils.isEmpty(headerInfo.getVideoURL())) {
            // The top scrim appears only when the title stays visible.
            if (!headerInfo.isHideTitle()) {
                context.findViewById(R.id.scrim_top).setVisibility(View.VISIBLE);
            }
            YouTubePlayerView youTubePlayerView = (YouTubePlayerView) context.findViewById(R.id.youtube_player);
            youTubePlayerView.setVisibility(View.VISIBLE);
            // The search icon is hidden whenever a video or slider fills the header.
            context.findViewById(R.id.ic_search).setVisibility(View.GONE);
            youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
                @Override
                public void onReady(YouTubePlayer youTubePlayer) {
                    super.onReady(youTubePlayer);
                    // The video id is the URL with the short-link prefix removed. Any other URL
                    // form passes through unchanged and is used whole as the id.
                    String videoId = headerInfo.getVideoURL().replace("https://youtu.be/", "");
                    // "audioon" only cues the video, so it does not start playing. Every other
                    // mode loads it, mutes it and plays it at once.
                    if ("audioon".equals(headerInfo.getVideoPlaybackMode())) {
                        youTubePlayer.cueVideo(videoId, 0);
                    } else {
                        youTubePlayer.loadVideo(videoId, 0);
                        youTubePlayer.mute();
                        youTubePlayer.play();
                    }
                }
            }, false);
        } else if (headerInfo.getImages() != null && headerInfo.getImages().size() > 0) {
            if (!headerInfo.isHideTitle()) {
                context.findViewById(R.id.scrim_top).setVisibility(View.VISIBLE);
            }
            SliderLayout headerSlider = (SliderLayout) context.findViewById(R.id.header_slider);
            context.findViewById(R.id.ic_search).setVisibility(View.GONE);
            headerSlider.setVisibility(View.VISIBLE);
            // The slider is cleared first, because the header listener can fire again and would
            // otherwise add duplicate slides.
            headerSlider.removeAllSliders();
            for (final HeaderImage headerImage : headerInfo.getImages()) {
                TextSliderView sliderView = new TextSliderView(context);
                sliderView.
                        description(headerImage.getCaption())
                        .image(headerImage.getImageURL())
                        .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                            @Override
                            public void onSliderClick(BaseSliderView slider) {
                                // Reads back the HeaderImage JSON that was stored in this slide's
                                // bundle before it was added.
                                String headerImageString = slider.getBundle().getString("headerImage");
                                if (headerImageString != null) {
                                    HeaderImage image = new Gson().fromJson(headerImageString, HeaderImage.class);
                                    // Only slides with a non-empty action respond to a tap.
                                    // Analytics falls back to a fixed title when none is set.
                                    if (image != null && !TextUtils.isEmpty(image.getAction())) {
                                        FirebaseUtils.logViewItemEvent("header_click", TextUtils.isEmpty(image.getAnalyticsTitle()) ? "Header Without Analytics Title" : image.getAnalyticsTitle(), context);
                                        // The four-argument overload takes the detail path from
                                        // the last action param that has one.
                                        Intent intent = getActionIntent(image.getAction(), image.getActionKey(), context, image.getActionParams());
                                        if (intent != null) {
                                            context.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        });
                // The bundle must exist before getBundle().putString. The click handler reads the
                // "headerImage" key.
                sliderView.bundle(new Bundle());
                sliderView.getBundle().putString("headerImage", new Gson().toJson(headerImage));
                headerSlider.addSlider(sliderView);
            }
            // A single image stops auto-cycling and hides the indicator. Two or more get the
            // accordion transition and a bottom-centre indicator.
            if (headerInfo.getImages().size() == 1) {
                headerSlider.stopAutoCycle();
                headerSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            } else {
                headerSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
                headerSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            }
            headerSlider.setCustomAnimation(new DescriptionAnimation());
            // delaySeconds 6 gives 6,000 ms. Zero or a negative value falls back to 4,000 ms.
            headerSlider.setDuration(headerInfo.getDelaySeconds() > 0 ? headerInfo.getDelaySeconds() * 1000L : 4000L);
        }
    }

    /**
     * addValueEventListener stays attached, and nothing here removes it. The header is rebuilt on
     * every change to header-info/<dbContext> for as long as the listener lives.
     */
    public static void setHeaderFromContext(final AppCompatActivity context, final String dbContext) {
        FirebaseUtils.getDatabaseLocationRef(context)
                .child("header-info")
                .child(dbContext)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        HeaderInfo headerInfo = snapshot.getValue(HeaderInfo.class);
                        // For the main menu only, the header is cached as JSON in the preferences.
                        // When the fresh JSON equals the cached copy, this callback does not
                        // render the header.
                        if (dbContext.equals("main-menu") && headerInfo != null) {
                            SharedPreferences sharedPreferences = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                            String previousHeaderInfoTxt = sharedPreferences.getString("currentLocationHeaderInfo", null);
                            String currentLocationId = getLocationID(context);
                            // The location id is set before serialising, so the same header under
                            // another location compares unequal and is stored again.
                            headerInfo.setCommunityKey(currentLocationId);
                            String headerInfoTxt = new Gson().toJson(headerInfo);
                            if (previousHeaderInfoTxt == null || !previousHeaderInfoTxt.equals(headerInfoTxt)) {
                                sharedPreferences.edit()
                                        .putString("currentLocationHeaderInfo", headerInfoTxt)
                                        .apply();
                            } else {
                                return;
                            }
                        }
                        // For other contexts a null headerInfo reaches setHeaderWithHeaderInfo,
                        // which returns at once.
                        setHeaderWithHeaderInfo(context, headerInfo);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
    }

    /**
     * Can run once per content view, since inflating replaces the stub and a later lookup of
     * view_stub finds nothing.
     */
    public static void setStubForActivity(Activity context, int layoutId) {
        ViewStub stub = (ViewStub) context.findViewById(R.id.view_stub);
        stub.setLayoutResource(layoutId);
        stub.inflate();
    }

    /**
     * Applies the mask by default.
     */
    public static void setLocalOrRemoteDrawable(SimpleDraweeView imageView, Activity context, String drawable, String url) {
        setLocalOrRemoteDrawable(imageView, context, drawable, url, true);
    }

    public static void setLocalOrRemoteDrawable(SimpleDraweeView imageView, Activity context, String drawable, String url, Boolean applyMask) {
        // A bundled resource name takes precedence over the url
        if (drawable != null && (context.getResources().getIdentifier(drawable, "drawable", context.getPackageName()) > 0 || context.getResources().getIdentifier(drawable, "mipmap", context.getPackageName()) > 0)) {
            // For example, with drawable "beach" resolving and a web url given, url becomes
            // "beach". The URL check below then fails and the resource is shown.
            url = drawable;
        }
        // With an empty url and no resolvable drawable, the view is left as it was rather than
        // hidden.
        if (!TextUtils.isEmpty(url)) {
            try {
                // Parsing only decides between a remote image and a resource name.
                URL webURL = new URL(url);
                imageView.setImageURI(Uri.parse(url));
                imageView.setVisibility(View.VISIBLE);
                View scrimTop = context.findViewById(R.id.scrim_top);
                if (scrimTop != null) {
                    scrimTop.setVisibility(View.VISIBLE);
                }
            } catch (MalformedURLException e) {
                // A mipmap is tried before a drawable. When neither name exists the id stays 0.
                int resourceId = context.getResources().getIdentifier(url, "mipmap", context.getPackageName());
                if (resourceId == 0) {
                    resourceId = context.getResources().getIdentifier(url, "drawable", context.getPackageName());
                }
                imageView.setImageResource(resourceId);
                imageView.setVisibility(View.VISIBLE);
                View scrimTop = context.findViewById(R.id.scrim_top);
                if (scrimTop != null) {
                    scrimTop.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns false only when a number is given but no SIM is ready. It returns true both when the
     * number is empty, hiding the button, and when the dial action is wired up.
     */
    public static Boolean manageCallButton(final String phone, final Context context, View callButtton, final String analyticsTitle) {
        if (phone == null || phone.trim().equals("")) {
            callButtton.setVisibility(View.GONE);
        } else {
            final Intent callIntent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL opens the dialer with the number filled in. It does not place the call.
            callIntent.setData(Uri.parse("tel:" + phone));
            // NEW_TASK lets a non-activity Context start the dialer.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            boolean simCardPresent = false;
            // A missing, locked or absent SIM, or no TelephonyManager, hides the button.
            if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                simCardPresent = true;
            }
            if (!simCardPresent) {
                callButtton.setVisibility(View.GONE);
                return false;
            } else {
                callButtton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseUtils.logViewItemEvent("phone_click", analyticsTitle, context);
                        context.startActivity(callIntent);
                    }
                });
            }
        }
        return true;
    }

    /**
     * Turns a time such as "7:30 PM" into epoch milliseconds for that time today, in the default
     * time zone. A non-numeric hour returns -1. Seconds are set to 0, but the milliseconds field
     * keeps its current value.
     */
    public static long getTodayMillisForTime(String dateTime) {
        String[] dateComps = dateTime.split(" ");
        String timeTxt = dateComps[0];
        String minuteTxt = "0";
        String[] timeComps = timeTxt.split(":");
        timeTxt = timeComps[0];
        // A minute part that is not all digits falls back to 0, so "7:xx PM" gives 19:00. "7:"
        // yields an empty part, which isDigitsOnly accepts and parseInt rejects with
        // NumberFormatException.
        if (timeComps.length > 1 && TextUtils.isDigitsOnly(timeComps[1])) {
            minuteTxt = timeComps[1];
        }
        int minute = Integer.parseInt(minuteTxt);
        if (TextUtils.isDigitsOnly(timeTxt)) {
            int hour = Integer.parseInt(timeTxt);
            // Only the exact uppercase "PM" adds 12: "7:30 PM" becomes 19:30, "12 PM" stays 12,
            // and "pm" is ignored. AM leaves the hour unchanged.
            if (dateComps.length > 1 && dateComps[1].equals("PM") && hour < 12) {
                hour = hour + 12;
            }
            Calendar cal = Calendar.getInstance();
            int thisYear = cal.get(Calendar.YEAR);
            int thisMonth = cal.get(Calendar.MONTH);
            int thisDate = cal.get(Calendar.DATE);
            cal.set(thisYear, thisMonth, thisDate, hour, minute, 0);
            return cal.getTimeInMillis();
        }
        return -1;
    }

    /**
     * Null or empty gives "". Only the first character changes, using the default locale.
     */
    public static String upperFirstLetter(String in) {
        if (TextUtils.isEmpty(in)) {
            return "";
        }
        return in.substring(0, 1).toUpperCase() + in.substring(1);
    }


    /**
     * Accepts digits with an optional fractional part: "12" and "3.5" match, while "-1", ".5" and
     * "1." do not. A null input throws.
     */
    public static Boolean stringIsNumeric(String in) {
        return in.matches("\\d+(?:\\.\\d+)?");
    }

    /**
     * Grants access when the list is null or empty, or when "isResortSystem" is set. Otherwise a
     * user needs at least one list entry stored as a true boolean preference. For example,
     * ["staff"] with staff=true passes.
     */
    public static Boolean isAuthorized(List<String> grantedUsers, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        Boolean isAuthorized = true;
        if (grantedUsers != null && grantedUsers.size() > 0 && !sharedPreferences.getBoolean("isResortSystem", false)) {
            isAuthorized = false;
            for (int i = 0; i < grantedUsers.size(); i++) {
                if (sharedPreferences.getBoolean(grantedUsers.get(i), false)) {
                    isAuthorized = true;
                    break;
                }
            }
        }
        return isAuthorized;
    }

    /**
     * Picks the intent by item kind: an external website, a business detail screen, an event
     * screen, or an activity named by a string resource. A null item shows a toast and returns
     * null, as does a missing resource, which shows a dialog.
     */
    public static Intent getIntentForMenuItem(GridMenuItem itemDetail, final Context context, CampgroundLocation currentLocation) {
        Intent intent = null;
        if (itemDetail == null) {
            Toast.makeText(context, "Cannot find the activity you are trying to open.\n\nPlease check the Play Store for a newer version.", Toast.LENGTH_LONG).show();
            return null;
        }
        if ("website".equals(itemDetail.getType()) && !itemDetail.getUseWebView()) {
            try {
                String url = itemDetail.getUrl();
                // ".pdf" is matched anywhere in the URL and is case-sensitive. The whole URL is
                // encoded into the viewer address's query string.
                if (url.contains(".pdf")) {
                    url = "http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(itemDetail.getUrl(), "utf-8");

                }
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the raw URL is opened unwrapped.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(itemDetail.getUrl()));
            }
        } else if ("business-detail".equals(itemDetail.getType())) {
            // The item's uniqueId becomes the key, so the detail path defaults to
            // "business-detail/<uniqueId>".
            intent = getActionIntent(itemDetail.getType(), itemDetail.getUniqueId(), context);
            intent.putExtra("analyticsOpenBusiness", true);
        } else if (!TextUtils.isEmpty(itemDetail.getEventId())) {
            // The item's dbContext travels as the detail path, which the "amcevent" case stores as
            // EVENT_CONTEXT.
            intent = getActionIntent("amcevent", itemDetail.getEventId(), context, itemDetail.getDbContext());
        } else {
            // Hyphens become underscores, so type "event-list" looks up the string
            // "activity_event_list". The id is used only when the type is null.
            String itemNameId = (itemDetail.getType() != null ? itemDetail.getType() : itemDetail.getId()).replaceAll("-", "_");
            String tagName = "activity_" + itemNameId;
            int tagId = context.getResources().getIdentifier(tagName, "string", context.getPackageName());
            if (tagId == 0) {
                new AlertDialog.Builder(context)
                        .setTitle("Activity Doesn't Exist")
                        .setMessage("Cannot find the activity you are trying to open.\n\nPlease check the Play Store for a newer version.")
                        .setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create()
                        .show();
                return null;
            }
            // The string resource holds a fully qualified class name. ClassNotFoundException
            // leaves the intent null.
            String className = context.getString(tagId);
            try {
                intent = new Intent(context, Class.forName(className));
                intent.putExtra("currentLocationParcel", currentLocation);
                intent.putExtra("gridMenuItem", itemDetail);
                intent.putExtra("menuName", itemDetail.getName());
                // The item's tabs are sent whole, even if the list is null.
                intent.putParcelableArrayListExtra("itemTabs", itemDetail.getTabs());
                intent.putExtra("switchTabs", itemDetail.getSwitchTabs());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * Finds main-menu children whose uniqueId equals itemId. When several match, the last one read
     * wins. No match passes null on, which shows the "cannot find" toast.
     */
    public static void openMainMenuItem(final Context context, String itemId, final CampgroundLocation currentLocation) {
        FirebaseUtils.getDatabaseLocationRef(context)
                .child("main-menu")
                .orderByChild("uniqueId")
                .equalTo(itemId)
                .addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        GridMenuItem itemDetail = null;
                        for (DataSnapshot item : snapshot.getChildren()) {
                            itemDetail = item.getValue(GridMenuItem.class);
                        }
                        Intent intent = getIntentForMenuItem(itemDetail, context, currentLocation);
                        // A null intent has already shown its toast or dialog.
                        if (intent == null) return;
                        if (itemDetail != null) {
                            FirebaseUtils.logViewItemEvent("menu_item_click", itemDetail.getName(), context);
                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                String warningMessage = "Cannot find the activity you are trying to open.\n\nPlease check the Play Store for a newer version.";
                                if (itemDetail.getType() != null && itemDetail.getType().equals("website") && !itemDetail.getUseWebView()) {
                                    warningMessage = context.getString(R.string.no_browser_message);
                                }
                                Toast.makeText(context, warningMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * No date, detail path or params. The six-argument overload passes null params.
     */
    public static Intent getActionIntent(String action, String assetKey, Context context) {
        return getActionIntent(action, assetKey, context, 0, "");
    }

    /**
     * Opens an action that has no key, only a detail path.
     */
    public static Intent getActionIntent(String action, Context context, String detailPath) {
        return getActionIntent(action, "", context, 0, detailPath);
    }

    /**
     * Takes params but no detail path or title.
     */
    public static Intent getActionIntent(String action, String assetKey, Context context, long dateTime, ArrayList<DetailButton.DetailActionParams> actionParams) {
        return getActionIntent(action, assetKey, context, dateTime, "", "", actionParams);
    }

    /**
     * The last param with a non-null itemDetailPath wins. Params with paths "x" then "y" give "y".
     * Null params leave the path empty.
     */
    public static Intent getActionIntent(String action, String assetKey, Context context, ArrayList<DetailButton.DetailActionParams> actionParams) {
        String detailPath = "";
        if (actionParams != null) {
            for (DetailButton.DetailActionParams param : actionParams) {
                if (param.getItemDetailPath() != null) {
                    detailPath = param.getItemDetailPath();
                    StyleUtils.debugText("itemDetailPath", detailPath);
                }
            }
        }
        return getActionIntent(action, assetKey, context, 0, detailPath, "", actionParams);
    }

    /**
     * Passes an empty title and null params.
     */
    public static Intent getActionIntent(String action, String assetKey, Context context, long dateTime, String detailPath) {
        return getActionIntent(action, assetKey, context, dateTime, detailPath, "");
    }

    /**
     * Passes a date of 0, an empty title and null params.
     */
    public static Intent getActionIntent(String action, String assetKey, Context context, String detailPath) {
        return getActionIntent(action, assetKey, context, 0, detailPath, "");
    }

    /**
     * For "hunt-steps" an asynchronous lookup opens the step list itself. getActionIntent has no
     * case for that action, so it returns null and nothing else starts.
     */
    public static void startActivityForDetailButtonIntent(final DetailButton button, final Context context, long dateTime, String detailPath, final String actionKey) {
        if (button.getAction().equals("hunt-steps")) {
            openHuntSteps(button, context, dateTime, detailPath, actionKey);
        }
        Intent intent = getActionIntent(button.getAction(), button.getActionKey(), context, dateTime, detailPath, button.getTitle(), button.getActionParams());
        if (intent != null) {
            FirebaseUtils.logViewItemEvent("button_click", button.getAnalyticsTitle(), context);
            // The item type is attached only when actionKey is non-null.
            if (actionKey != null) {
                intent.putExtra("itemType", actionKey);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Finds hunts whose key matches the button's action key. For each match it reads the signed-in
     * user's submissions once, sorts them and opens StepList with them. A user must be signed in,
     * because the uid forms part of the path.
     */
    private static void openHuntSteps(final DetailButton button, final Context context, final long dateTime, final String detailPath, final String actionKey) {
        FirebaseUtils.getDatabaseLocationRef(context)
                .child("hunts")
                .orderByChild("key")
                .equalTo(button.getActionKey())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        for (DataSnapshot huntSnapshot : snapshot.getChildren()) {
                            final Hunt hunt = huntSnapshot.getValue(Hunt.class);
                            // Both reads are single, so StepList opens once; it follows the
                            // user's submissions itself.
                            FirebaseUtils.getUserWrittenRef(context)
                                    .child("hunts")
                                    .child(hunt.getKey())
                                    .child(FirebaseAuth.getInstance().getUid())
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {
                                            // TreeMap orders the submissions by key. Keys and
                                            // values are copied from the same map, so index i in
                                            // both lists refers to the same submission.
                                            TreeMap<String, HuntSubmission> huntSubmissionsSorted = new TreeMap<>();
                                            for (DataSnapshot huntSnapshot : snapshot.getChildren()) {
                                                String key = huntSnapshot.getKey();
                                                HuntSubmission submission = huntSnapshot.getValue(HuntSubmission.class);
                                                if (key != null && submission != null) {
                                                    huntSubmissionsSorted.put(key, submission);
                                                }
                                            }
                                            FirebaseUtils.logViewItemEvent("huntopen_click", hunt.getTitle(), context);
                                            Intent stepsIntent = new Intent(context, StepList.class);
                                            ArrayList<String> submissionKeys = new ArrayList<String>(huntSubmissionsSorted.keySet());
                                            ArrayList<HuntSubmission> submissionsArray = new ArrayList<HuntSubmission>(huntSubmissionsSorted.values());
                                            stepsIntent.putStringArrayListExtra("submissionKeys", submissionKeys);
                                            stepsIntent.putParcelableArrayListExtra("submissionValues", submissionsArray);
                                            stepsIntent.putExtra("itemDetailParcelable", hunt);
                                            context.startActivity(stepsIntent);

                                        }

                                        @Override
                                        public void onCancelled(DatabaseError error) {

                                        }
                                    });

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
    }

    public static Intent getActionIntent(String action, String key, Context context, long dateTime, String detailPath, String title) {
        return getActionIntent(action, key, context, dateTime, detailPath, title, null);
    }

    /**
     * Maps an action string to an Intent, building classes from names held in string resources. An
     * unknown action returns null. An exception prints its trace and returns whatever intent was
     * built before it. "openCommunity" and "mainMenu" return null and act asynchronously.
     */
    public static Intent getActionIntent(String action, String key, Context context, long dateTime, String detailPath, String title, ArrayList<DetailButton.DetailActionParams> actionParams) {
        StyleUtils.debugText("action", action);
        StyleUtils.debugText("key", key);
        Intent intent = null;
        try {
            // A null action makes the switch throw, which the catch turns into a null result.
            switch (action) {
                case "categorygrid":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_categorygrid)));
                    intent.putExtra("gridDbContext", key);
                    // With null actionParams this loop throws. The catch swallows it, and the
                    // intent built above is still returned, without a screen title.
                    for (DetailButton.DetailActionParams param : actionParams) {
                        if ("title".equals(param.getText())) {
                            intent.putExtra("currentScreenTitle", param.getValue());
                        }
                    }
                    break;
                case "openAndFavorite":
                case "openCommunity":
                    // No intent is returned here. The grid menu starts later from the callback,
                    // and context must be an Activity, because the callback finishes it.
                    FirebaseUtils.getDatabase()
                            .getReference("resort-navigator/campground-locations")
                            .child(key)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    CampgroundLocation community = snapshot.getValue(CampgroundLocation.class);
                                    if (community != null) {
                                        Intent gridMenuIntent = new Intent(context, GridMenuActivity.class);
                                        community.setID(key);
                                        // Only "openAndFavorite" also marks the community as a
                                        // favourite, both locally and in storage.
                                        if (action.equals("openAndFavorite")) {
                                            community.setFavorite(true);
                                            FirebaseUtils.setCommunityFavorite(context, key, true, community);
                                        }
                                        FirebaseUtils.loadSelectedCampgroundParams(community, context);
                                        gridMenuIntent.putExtra("currentLocationParcel", community);
                                        FirebaseUtils.logViewItemEvent("open_location", key, context, key);
                                        // NEW_TASK with CLEAR_TASK empties the back stack, so the
                                        // grid menu becomes the only screen.
                                        gridMenuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        context.startActivity(gridMenuIntent);
                                        ((Activity) context).finish();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError error) {

                                }
                            });
                    break;
                case "login":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_login)));
                    break;
                case "dollars_purchase":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_dollars_purchase)));
                    break;
                case "dollars_transfer":
                case "participant":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_dollars_transfer)));
                    // Params go along only when a key is present.
                    if (key != null) {
                        intent.putExtra("itemKey", key);
                        intent.putParcelableArrayListExtra("actionParams", actionParams);
                    }
                    break;
                case "booking":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_booking)));
                    intent.putExtra("itemKey", key);
                    // A date of 0 means none, so the extra is omitted.
                    if (dateTime > 0) {
                        intent.putExtra("dateTime", dateTime);
                    }
                    break;
                case "acuityBooking":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_booking_detail)));
                    intent.putExtra("itemKey", key);
                    break;
                case "call":
                    intent = new Intent(Intent.ACTION_DIAL);
                    // The key is used as the phone number for the dialer.
                    intent.setData(Uri.parse("tel:" + key));
                    break;
                case "hunt":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_hunts)));
                    intent.putExtra("itemKey", key);
                    break;
                case "form":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_form)));
                    intent.putExtra("formId", key);
                    break;
                case "system_form":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_form)));
                    intent.putExtra("formId", key);
                    intent.putExtra("isSystem", true);
                    break;
                case "store":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_store_detail)));
                    intent.putExtra("storeItemKey", key);
                    break;
                case "map":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_maps)));
                    intent.putExtra("menuName", "Map");
                    intent.putExtra("searchableName", key);
                    break;
                case "searchablemap":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_searchablemap_detail)));
                    intent.putExtra("mapKey", key);
                    intent.putParcelableArrayListExtra("actionParams", actionParams);
                    break;
                case "business":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_business)));
                    intent.putExtra("gridDbContext", key);
                    if (actionParams != null) {
                        for (DetailButton.DetailActionParams param : actionParams) {
                            if ("title".equals(param.getText())) {
                                intent.putExtra("currentScreenTitle", param.getValue());
                            }
                        }
                    }
                    break;
                case "dollars":
                case "businessscan":
                case "business-detail":
                case "business-direct":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_business_detail)));
                    // With no detail path, key "b42" gives "business-detail/b42". A non-empty
                    // detailPath is written again after the switch.
                    String localDetailPath = TextUtils.isEmpty(detailPath) ? "business-detail/" + key : detailPath;
                    StyleUtils.debugText("localDetailPath", localDetailPath);
                    intent.putExtra("itemDetailPath", localDetailPath);
                    if (action.equals("business-direct")) {
                        intent.putExtra("businessId", key);
                    }
                    boolean keyIsID = false;
                    // The key is also sent as businessId for "businessscan", for
                    // "business-direct", or when any param's text is "keyIsID".
                    if (action.equals("businessscan")) {
                        keyIsID = true;
                    }
                    // With null params this loop throws. The intent is still returned, without the
                    // businessId that this loop would have added.
                    for (DetailButton.DetailActionParams param : actionParams) {
                        if ("keyIsID".equals(param.getText())) {
                            keyIsID = true;
                            break;
                        }
                    }
                    if (keyIsID) {
                        intent.putExtra("businessId", key);
                    }
                    break;
                case "event":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_event_detail)));
                    intent.putExtra("itemDetailPath", detailPath);
                    // The same detail path is stored under two extra names.
                    intent.putExtra("EVENT_URL", detailPath);
                    break;
                case "amc-events":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_amc_events)));
                    intent.putExtra("actionKey", key);
                    for (DetailButton.DetailActionParams param : actionParams) {
                        if ("title".equals(param.getText())) {
                            intent.putExtra("currentScreenTitle", param.getValue());
                        }
                    }
                    break;
                case "amcevent":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_amc_events_detail)));
                    intent.putExtra("EVENT_CONTEXT", detailPath);
                    intent.putExtra("EVENT_ID", key);
                    break;
                case "website":
                case "file":
                    // Website and file actions open outside the app, and .pdf, .docx and .xlsx
                    // URLs are wrapped in a web document viewer first.
                    String lookupURL = getChromeDocumentViewer(key);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lookupURL));
                    break;
                case "website-webview":
                case "file-webview":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_website)));
                    intent.putExtra("itemKey", key);
                    break;
                case "favorites":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_favorites)));
                    break;
                case "wildEnergy":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_wildenergy)));
                    break;
                case "myReservations":
                    intent = new Intent(context, Class.forName(context.getString(R.string.activity_my_reservations)));
                    break;
                case "mainMenu":
                    // Delegates to the asynchronous menu lookup and returns null straight away,
                    // skipping the title block below.
                    openMainMenuItem(context, key, getCampgroundLocation(context));
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (intent != null) {
            // The title is always attached, as "" when callers pass none. A non-empty detail path
            // overrides any path a case set.
            intent.putExtra("title", title);
            if (!TextUtils.isEmpty(detailPath)) {
                intent.putExtra("itemDetailPath", detailPath);
            }
        }
        return intent;
    }

    /**
     * Matches are substring and case-sensitive, so ".PDF" is left as it is. The encoded URL
     * becomes a query parameter, with spaces written as "+". A null url throws.
     */
    public static String getChromeDocumentViewer(String url) {
        String lookupURL = url;
        if (lookupURL.contains(".pdf") || lookupURL.contains(".docx") || lookupURL.contains(".xlsx")) {
            try {
                lookupURL = "http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(lookupURL, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return lookupURL;
    }

    public static void followSplashScreenClick(Activity context) {
        // The two extras are handled independently, so a launch intent carrying both starts a
        // browser and an action screen.
        if (context.getIntent().hasExtra("openURL")) {
            Bundle extras = context.getIntent().getExtras();
            String openURL = extras.getString("openURL");
            if (openURL != null && !openURL.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
                context.startActivity(intent);
            }
        }
        if (context.getIntent().hasExtra("splashScreenAction")) {
            Bundle extras = context.getIntent().getExtras();
            String action = extras.getString("splashScreenAction");
            StyleUtils.debugText("splashScreenAction", action);
            String actionKey = extras.getString("splashScreenActionKey");
            StyleUtils.debugText("splashScreenActionKey", actionKey);
            // Params may be null; this overload's scan for a detail path checks for that first.
            ArrayList<DetailButton.DetailActionParams> actionParams = extras.getParcelableArrayList("splashScreenActionParams");
            Intent intent = getActionIntent(action, actionKey, context, actionParams);
            StyleUtils.debugText("intent", intent);
            if (intent != null) {
                context.startActivity(intent);
            }
        } else {
            StyleUtils.debugText("NO splashScreenAction");
        }
    }

    public static Bitmap drawableToBitmap(Context context, int drawableId) {
        // Resolves the resource without a theme before converting it.
        return drawableToBitmap(ResourcesCompat.getDrawable(context.getResources(), drawableId, null));
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own backing bitmap rather than a copy.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Other drawables are drawn at their intrinsic size. A drawable with no intrinsic size,
        // such as a plain colour, reports -1, and createBitmap then throws
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static void closeKeyboard(Activity context) {
        // With no focused view there is no window token, and nothing is hidden.
        View view = context.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Titles from the item's tabs replace the defaults. An empty second title hides the tab strip.
     * Positions other than 0 and 1 return null. tab2Title must be non-null unless itemTabs
     * supplies a second title.
     */
    public static CharSequence getTabTitle(String tab1Title, String tab2Title, ArrayList<Tab> itemTabs, int position, Activity context) {
        if (itemTabs.size() > 0) {
            tab1Title = itemTabs.get(0).getTitle();
        }
        if (itemTabs.size() > 1) {
            tab2Title = itemTabs.get(1).getTitle();
        }
        if (tab2Title.isEmpty()) {
            context.findViewById(R.id.tabs).setVisibility(View.GONE);
        }
        switch (position) {
            case 0:
                return tab1Title;
            case 1:
                return tab2Title;
        }
        return null;
    }

    public static int getMPIFlags(int flags) {
        // ORs in the immutable flag, so FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT |
        // FLAG_IMMUTABLE.
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }
}
