/*
 * Shows resort and local map images in a two-page pager whose pages each load their map entries
 * from the database and, when an overlay feature is turned on, highlight regions by name. The
 * activity reads a title, tab data and an optional search name from its intent. It stores the
 * database reference and the search name in static fields, which the page fragments read when
 * their views are created. With a search name the tabs are hidden and the matching highlight is
 * applied at once. Otherwise each page shows a text field that re-applies highlights on every
 * edit.
 */
package com.galrodor.resortnavigator.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.helpers.LockableViewPager;
import com.galrodor.resortnavigator.model.Tab;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MapsActivity extends AppCompatActivity {

	/**
	 * Static so the nested fragment can reach it; it must be assigned before any page's
	 * onCreateView runs, because the fragment uses it without a null check.
	 */
	private static DatabaseReference mLocationDatabase;
	/**
	 * Tab data used only for the page titles; it stays an empty list when the intent carries none.
	 */
	private ArrayList<Tab> tabs = new ArrayList<>();
	/**
	 * Static and written only when the intent has extras, so a launch without extras keeps the
	 * value left by an earlier one. A non-empty value hides the tabs and makes each page highlight
	 * that name without a search field.
	 */
	private static String searchableName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (getIntent().getExtras() != null) {
			if(getIntent().hasExtra("menuName")){
				String menuName = getIntent().getExtras().getString("menuName");
				getSupportActionBar().setTitle(menuName);
			}

			if(getIntent().hasExtra("itemTabs")){
				ArrayList<Tab> bundleTabs = getIntent().getParcelableArrayListExtra("itemTabs");
				if (bundleTabs != null) {
					tabs = bundleTabs;
				}
			}

			searchableName = getIntent().getExtras().getString("searchableName");
		}

		StyleUtils styleUtils = new StyleUtils(this);
		styleUtils.setToolbarAndBackground(toolbar);

		// Firebase instance variables
		mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);

		// Create the adapter that will return a fragment for each of the
		// primary sections of the activity.
		SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		LockableViewPager mViewPager = findViewById(R.id.container);
		// Pages change only through the tabs, not by swiping.
		mViewPager.setSwipeable(false);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		TabLayout tabLayout = findViewById(R.id.tabs);

		// Since swiping is off, hiding the tabs leaves only the first page, the resort map,
		// reachable in search-name mode.
		if(!TextUtils.isEmpty(searchableName)){
			tabLayout.setVisibility(View.GONE);
		}

		styleUtils.setTabLayout(tabLayout);
		tabLayout.setupWithViewPager(mViewPager);

		ResortNavigatorUtils.displayAd(mViewPager, "maps",
				FirebaseUtils.getDatabaseLocationRef(this), this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return PlaceholderFragment.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			// Fixed at two: position 0 becomes section 1 (resort map) and position 1 becomes
			// section 2 (local map).
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return ResortNavigatorUtils.getTabTitle(getString(R.string.title_section_maps_resort),
					getString(R.string.title_section_maps_local), tabs, position, MapsActivity.this);
		}
	}

	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Set by the database callback and reused by findOverlay, which has to set the image again
		 * after it replaces the hierarchy.
		 */
		private Uri imageUri;
		/**
		 * Parallel lists: searchTerms.get(i) is a name that maps to the overlay id
		 * searchIDs.get(i).
		 */
		private List<String> searchTerms = new ArrayList<>();
		private List<String> searchIDs = new ArrayList<>();

		/**
		 * Returns a new instance of this fragment for the given section
		 * number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
			final View rootView = inflater.inflate(R.layout.fragment_maps, container, false);

			String mapKey;

			// Section 2 reads the local maps node; section 1 or missing arguments fall back to the
			// resort node.
			if (getArguments() != null && getArguments().getInt(PlaceholderFragment.ARG_SECTION_NUMBER) == 2) {
				mapKey = "maps-local";
			} else {
				mapKey = "maps-resort";
			}

			mLocationDatabase.child(mapKey).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					final Context context = rootView.getContext();

					// Each child with a drawable sets the same view, so the last such child
					// decides the image shown and the overlay setup.
					for (DataSnapshot child : dataSnapshot.getChildren()) {
						if (child.child("drawable").exists() && child.child("drawable").getValue() != null) {
							String imageResUrl = child.child("drawable").getValue(String.class);
							String localImageResUrl = "";

							if (child.child("localDrawable").exists() && child.child("localDrawable").getValue() != null) {
								localImageResUrl = child.child("localDrawable").getValue(String.class);

								// A localDrawable name replaces the drawable value only if it
								// resolves to a bundled drawable resource; otherwise the drawable
								// value is kept.
								if(context.getResources().getIdentifier(localImageResUrl, "drawable", context.getPackageName()) != 0) {
									imageResUrl = localImageResUrl;
								}
							}

							// A value that parses as a URL is loaded as it is. Any other value is
							// treated as a drawable resource name and turned into an
							// android.resource URI of its id, which is 0 when no such resource
							// exists.
							try {
								new URL(imageResUrl);
								imageUri = Uri.parse(imageResUrl);
							} catch (MalformedURLException e) {
								imageUri = Uri.parse("android.resource://" + context.getPackageName() + "/" +
										context.getResources().getIdentifier(imageResUrl, "drawable", context.getPackageName()));
							}

							final ZoomableDraweeView photoDraweeView = rootView.findViewById(R.id.photoDraweeView);
							photoDraweeView.setImageURI(imageUri);

							float imageAspectRatio = 1;
							final String overlayPrefix = context.getString(R.string.resort_map_overlay_prefix);

							// Overlays and search are set up only when the chosen image name
							// starts with the overlay prefix string and the overlay flag resource
							// reads true; otherwise the plain map is shown.
							if (imageResUrl != null && imageResUrl.startsWith(overlayPrefix) &&
									Boolean.parseBoolean(context.getString(R.string.resort_map_overlay))) {

								// The aspect ratio stays 1 unless a local drawable name is
								// present; in that case it is that drawable's width divided by its
								// height.
								if(localImageResUrl != null && !localImageResUrl.equals("")) {
									@SuppressWarnings("deprecation")
									Drawable drawable = context.getResources().getDrawable(context.getResources()
											.getIdentifier(localImageResUrl, "drawable", context.getPackageName()));

									imageAspectRatio = ((float) drawable.getIntrinsicWidth()) / ((float) drawable.getIntrinsicHeight());
								}

								// Each entry is split on '|' and its first token is the id. Every
								// token, the id included, becomes a search term for that id, so an
								// entry a|b|c maps the terms a, b and c to id a.
								String[] mapOverlays = context.getResources().getStringArray(R.array.map_overlays);
								for(String tag: mapOverlays){
									String tmp[] = tag.split("\\|");
									String id = tmp[0];
									for(String term : tmp){
										searchIDs.add(id);
										searchTerms.add(term);
									}
								}

								ScalingUtils.ScaleType scaleType;
								// Tall maps fit centred and others fit at the top: a 600x1000
								// image gives 0.6 and FIT_CENTER, while the default ratio 1 gives
								// FIT_START.
								if (imageAspectRatio < 0.667) {
									scaleType = ScalingUtils.ScaleType.FIT_CENTER;
								} else {
									scaleType = ScalingUtils.ScaleType.FIT_START;
								}
								photoDraweeView.getHierarchy().setActualImageScaleType(scaleType);

								// With a search name the highlight is applied once and the search
								// field stays hidden; otherwise the field is shown and every edit
								// re-runs the search.
								if(searchableName != null && !searchableName.equals("")){
									findOverlay(searchableName, context, photoDraweeView, scaleType, overlayPrefix);
								}
								else {

									final TextInputEditText searchTextInput = rootView.findViewById(R.id.search_map);
									searchTextInput.setVisibility(View.VISIBLE);
									searchTextInput.addTextChangedListener(new TextWatcher() {
										@Override
										public void beforeTextChanged(CharSequence s, int start, int count, int after) {
											// Do nothing
										}

										@Override
										public void onTextChanged(CharSequence s, int start, int before, int count) {
											findOverlay(s, context, photoDraweeView, scaleType, overlayPrefix);
										}

										@Override
										public void afterTextChanged(Editable s) {
											// Do nothing
										}
									});
								}
							}
						}
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					// Do nothing
				}
			});

			return rootView;
		}

		/**
		 * Rebuilds the view's overlays for the text s. The overlay named prefix_s is looked up
		 * directly. For text longer than two characters, each search term that contains it,
		 * ignoring case, also adds the overlay prefix_id for its id, and repeats are kept. For po
		 * only the direct lookup runs; for poo a term such as pool adds its id's overlay. If
		 * anything matched, the scrim overlay is put first in the list, under the rest. Text that
		 * matches nothing gives an empty list, which clears earlier highlights.
		 */
		private void findOverlay(CharSequence s, Context context, ZoomableDraweeView photoDraweeView, ScalingUtils.ScaleType scaleType, String prefix){
			List<Drawable> overlays = new ArrayList<>();
			ScaleTypeDrawable overlay = displayOverlay(s, context, photoDraweeView, prefix);
			if(overlay != null) {
				overlays.add(overlay);
			}
			if(s.length() > 2){
				List<String> ids = getFilteredId(s);
				if(ids.size() > 0){
					for(String id : ids) {
						String overlayId = prefix + "_" + id;
						int resId = context.getResources().getIdentifier(overlayId, "drawable", context.getPackageName());

						if (resId > 0) {
							Drawable drawable = ContextCompat.getDrawable(context, resId);
							if (drawable != null) {
								ScaleTypeDrawable overlayDrawable =
										new ScaleTypeDrawable(drawable, photoDraweeView.getHierarchy().getActualImageScaleType());
								overlays.add(overlayDrawable);
							}
						}
					}
				}
			}

			if (!overlays.isEmpty()){
				ScaleTypeDrawable scrimDrawable =
						displayOverlay("scrim", context, photoDraweeView, prefix);
				if(scrimDrawable != null){
					overlays.add(0, scrimDrawable);
				}
			}

			// A new hierarchy replaces the old one, so the image URI is set again to load the map
			// into it.
			GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(context.getResources())
					.setOverlays(overlays)
					.setActualImageScaleType(scaleType)
					.build();
			photoDraweeView.setHierarchy(hierarchy);
			photoDraweeView.setImageURI(imageUri);
		}

		/**
		 * Walks searchTerms, using the counter as the index into the parallel searchIDs list. It
		 * returns the id of each term that contains s, ignoring case, in term order, so an id
		 * appears once for each matching term.
		 */
		private List<String> getFilteredId(CharSequence s) {
			List<String> stringList = new ArrayList<>();
			int counter = 0;
			for(String string : searchTerms){
				if(string.toLowerCase().contains(s.toString().toLowerCase())) {
					stringList.add(searchIDs.get(counter));
				}
				counter++;
			}
			return stringList;
		}

		/**
		 * Looks up a drawable resource named prefix_s and wraps it with the view's current scale
		 * type; returns null when no resource has that name or it yields no drawable.
		 */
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
	}

}
