/*
 * Shows one map image defined in the database and highlights locations on it as tinted SVG
 * overlays. onCreate works out the database key from the intent, along with an optional search
 * name or a list of action parameters, then reads the map record once. The callback picks and
 * loads the image and sorts the locations by title. It then either wires an autocomplete search
 * field or directly highlights the locations named by the action parameters. Both paths end in
 * findOverlay, which rebuilds the view's drawee hierarchy from the chosen locations. That method
 * uses the image URI, view and map record stored by the callback, so it can only run after the
 * callback has set them.
 */
package com.galrodor.resortnavigator.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.SearchLocations;
import com.galrodor.resortnavigator.model.SearchableMap;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchableMapActivity extends AppCompatActivity {

	/**
	 * Static and replaced on each onCreate.
	 */
	private static DatabaseReference mLocationDatabase;
	private ZoomableDraweeView photoDraweeView;
	private AutoCompleteTextView searchTextInput;
	private Context mContext;
	/**
	 * Map record from the database; findOverlay reads its scrim colour, so it is only valid after
	 * the callback has filled it.
	 */
	private SearchableMap sMap;
	/**
	 * If still non-null when the record arrives, the map directly shows the locations these
	 * parameters name and the search field is not wired.
	 */
	private ArrayList<DetailButton.DetailActionParams> actionParams;
	private Uri imageUri;
	/**
	 * Static and written only when the intent has extras, so it can carry over from an earlier
	 * launch. A one-entry action list with a null value also sets it.
	 */
	private static String searchableName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable_map);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String dbContext = null;

	    Bundle bundle = getIntent().getExtras();

	    if(bundle != null){

            if(getIntent().hasExtra("menuName")) {
				String menuName = getIntent().getExtras().getString("menuName");
				getSupportActionBar().setTitle(menuName);
			}

			searchableName = getIntent().getExtras().getString("searchableName");

			// The key source is checked in this order: a grid menu item's db context, then mapKey
			// with its action parameters, then an item detail path. With none of them, dbContext
			// stays null.
			if (getIntent().hasExtra("gridMenuItem")) {
				GridMenuItem gridMenuItem = getIntent().getExtras()
						.getParcelable("gridMenuItem");
				dbContext = gridMenuItem.getDbContext();
			} else if (getIntent().hasExtra("mapKey")) {
				dbContext = getIntent().getExtras().getString("mapKey");
				actionParams = getIntent().getExtras()
						.getParcelableArrayList("actionParams");

				// A single parameter with no value is read as a search term: its text becomes the
				// search name and the list is dropped, so the search path is taken later instead
				// of the direct highlight.
				if (actionParams != null && actionParams.size() == 1 &&
						actionParams.get(0).getValue() == null) {
					searchableName = actionParams.get(0).getText();
					actionParams = null;
				}
			} else if (getIntent().hasExtra("itemDetailPath")) {
				dbContext = getIntent().getExtras().getString("itemDetailPath");
			}
		}

	    StyleUtils styleUtils = new StyleUtils(this);
	    styleUtils.setToolbarAndBackground(toolbar);
        mContext = this;

        StyleUtils.debugText("dbContext", dbContext);

        // Firebase instance variables
        mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);
		// Reads the map's record once; all image and search setup waits for this callback.
		mLocationDatabase.child("searchablemap-detail").child(dbContext).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                sMap = dataSnapshot.getValue(SearchableMap.class);

                if (sMap != null) {

                    // A title in the record replaces the title taken from the intent.
                    if (sMap.getTitle() != null) {
                        getSupportActionBar().setTitle(sMap.getTitle());
                    }

                    if (dataSnapshot.child("drawable").exists() && dataSnapshot.child("drawable").getValue() != null) {

                        String imageResUrl = dataSnapshot.child("drawable").getValue(String.class);

                        String localImageResUrl;
                        if (dataSnapshot.child("localDrawable").exists() && dataSnapshot.child("localDrawable").getValue() != null) {
                            localImageResUrl = dataSnapshot.child("localDrawable").getValue(String.class);

                            // The local name is used only if it resolves to a bundled drawable
                            // resource; otherwise the drawable value is kept.
                            if(getResources().getIdentifier(localImageResUrl, "drawable", getPackageName()) != 0) {
                                imageResUrl = localImageResUrl;
                            }
                        }

                        // A value that parses as a URL is loaded as it is; any other value becomes
                        // an android.resource URI of the drawable with that name, whose id is 0
                        // when none exists.
                        try {
                            new URL(imageResUrl);
                            imageUri = Uri.parse(imageResUrl);
                        } catch (MalformedURLException e) {
                            imageUri = Uri.parse("android.resource://" + getPackageName() + "/" +
                                    getResources().getIdentifier(imageResUrl, "drawable", getPackageName()));
                        }

                        photoDraweeView = findViewById(R.id.photoDraweeView);
                        photoDraweeView.setImageURI(imageUri);

                        if (imageResUrl != null) {
                            // The ratio comes from the view's drawable right after the image
                            // request. The width is cast to float first, so the division is not
                            // truncated.
                            float imageAspectRatio = (float) photoDraweeView.getDrawable().getIntrinsicWidth()
                                                                / photoDraweeView.getDrawable().getIntrinsicHeight();

                            if (sMap.getLocations() != null) {
                                // Sorts the record's list in place with String.compareTo, which is
                                // case-sensitive, so uppercase titles come before lowercase ones.
                                // Every title must be non-null.
                                Collections.sort(sMap.getLocations(), (s1, s2) -> s1.getTitle().compareTo(s2.getTitle()));
                            }

                            ScalingUtils.ScaleType scaleType;
                            // Tall maps fit centred and others fit at the top: a ratio of 0.6
                            // gives FIT_CENTER and 1.5 gives FIT_START.
                            if (imageAspectRatio < 0.667) {
                                scaleType =
                                        ScalingUtils.ScaleType.FIT_CENTER;
                            } else {
                                scaleType =
                                        ScalingUtils.ScaleType.FIT_START;
                            }

							photoDraweeView.getHierarchy()
									.setActualImageScaleType(scaleType);

                            // The search field is wired only when there are locations and no
                            // action parameters are left.
                            if (sMap.
                                    getLocations() != null && sMap.getLocations().size() > 0 && actionParams == null
                            ) {
                                searchTextInput = findViewById(R.id.search_map);
                                SearchableMapAutoCompleteAdapter adapter = new SearchableMapAutoCompleteAdapter(
                                        mContext, android.R.layout.select_dialog_item, sMap.getLocations(), sMap);
                                searchTextInput.setThreshold(0);
                                searchTextInput.setAdapter(adapter);
                                searchTextInput.setOnItemClickListener((parent, view, position, id) -> {
                                    // If there is exactly one suggestion and it has no SVG shape,
                                    // its title is shown as a toast instead of a highlight.
                                    // Otherwise the clicked suggestion, taken by position from the
                                    // adapter's current suggestion list, is highlighted alone.
                                    if (adapter.getSuggestions().size() == 1 &&
                                            TextUtils.isEmpty(adapter.getSuggestions().get(0).getSvg())) {
                                        Toast.makeText(mContext, adapter.getSuggestions().get(0).getTitle(),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        List<SearchLocations> filtered = new ArrayList<>();
                                        filtered.add(adapter.getSuggestions().get(position));
                                        findOverlay(filtered);
                                    }
                                });

								// A given search name is placed in the field as text and the field
								// keeps its layout visibility; with no name, the field is made
								// visible for typing.
								if(!TextUtils.isEmpty(searchableName)) {
									searchTextInput.setText(searchableName);
								} else {
									searchTextInput.setVisibility(View.VISIBLE);
								}

                                // Search, Done or an Enter key press only closes the suggestion
                                // list. Returning false in every case leaves the event to the
                                // default handling.
                                searchTextInput.setOnEditorActionListener((v, actionId, event) -> {
                                    if (
                                            (actionId == EditorInfo.IME_ACTION_SEARCH) ||
                                                    (actionId == EditorInfo.IME_ACTION_DONE) ||
                                                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                        searchTextInput.dismissDropDown();
                                        return false;
                                    }
                                    return false;
                                });
                            } else if (actionParams != null) {
                                // display selected field in actionParams

                                List<SearchLocations> filtered = new ArrayList<>();
                                // Each parameter picks at most the first location whose key equals
                                // its value. A parameter with a null value picks none.
                                for (DetailButton.DetailActionParams ap : actionParams) {
                                     for (SearchLocations sl : sMap.getLocations()) {
                                         if (ap.getValue() != null && ap.getValue().equals(sl.getKey())) {
                                             filtered.add(sl);
                                             break;
                                         }
                                     }
                                }

                                // Parameters that matched nothing leave filtered empty, and
                                // findOverlay then clears any tint and overlays.
                                findOverlay(filtered);
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Draws the given locations as black-tinted SVG overlays and dims the base map with the scrim
     * colour whenever at least one overlay was drawn. Entries without an SVG, or with one that fails
     * to parse, are skipped.
     */
    protected void findOverlay(List<SearchLocations> filtered){
        List<Drawable> overlays = new ArrayList<>();

        for(SearchLocations sl : filtered){
            // A location without a shape has nothing to draw.
            if (TextUtils.isEmpty(sl.getSvg())) {
                continue;
            }
            try {
                // Each SVG string is rendered to a Picture and wrapped with the view's current
                // scale type, so it scales with the map.
                SVG svg = SVG.getFromString(sl.getSvg());
                PictureDrawable pic = new PictureDrawable(svg.renderToPicture());
                ScaleTypeDrawable vectorDrawable =
                        new ScaleTypeDrawable(pic, photoDraweeView.getHierarchy().getActualImageScaleType());

                // With black and SRC_ATOP, every drawn pixel of the shape is painted black and
                // transparent areas stay clear.
                vectorDrawable.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP));

                overlays.add(vectorDrawable);
            } catch (SVGParseException e) {
                e.printStackTrace();
            }
        }

        // Switches the view to a software layer; older Android versions do not support drawing
        // Picture content, which these overlays use, on hardware-accelerated canvases.
        photoDraweeView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (!overlays.isEmpty()){
            // The scrim is parsed with Color.parseColor, so the record must hold a colour string
            // it accepts, such as #RRGGBB or #AARRGGBB; an unparsable value throws
            // IllegalArgumentException. SRC_OVER blends that colour over the view's content, so a
            // translucent alpha dims it.
            photoDraweeView.setColorFilter(Color.parseColor(sMap.getAndroidScrim()), PorterDuff.Mode.SRC_OVER);
        } else {
            photoDraweeView.clearColorFilter();
        }

        // The old hierarchy's scale type is carried into the new one. The image URI is then set
        // again, because the new hierarchy starts without the map.
        GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(getResources())
                .setOverlays(overlays)
                .setActualImageScaleType(photoDraweeView.getHierarchy().getActualImageScaleType())
                .build();
        photoDraweeView.setHierarchy(hierarchy);
        photoDraweeView.setImageURI(imageUri);
    }

    private ScaleTypeDrawable displayOverlay(CharSequence s, Context context, ZoomableDraweeView photoDraweeView, String prefix){
        String overlayId = prefix + "_" + s;
        int resId = context.getResources().getIdentifier(overlayId, "drawable", context.getPackageName());

        if (resId > 0) {
            Drawable drawable = ContextCompat.getDrawable(context, resId);
            if (drawable != null) {
                return new ScaleTypeDrawable(drawable, photoDraweeView.getHierarchy().getActualImageScaleType());
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow acts like Back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

        return super.onOptionsItemSelected(item);
    }

	protected void setDropdownSize(List<SearchLocations> filtered) {
	}
}
