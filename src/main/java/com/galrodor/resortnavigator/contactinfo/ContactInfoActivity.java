/*
 * Shows contact entries in two swipeable tabs, offices and emergency, each listing the records
 * under one node of the location database. onCreate applies an optional title and tab list from
 * the intent, stores the location reference in a static field, and attaches a two-page pager
 * adapter to a ViewPager and TabLayout. Each page is a PlaceholderFragment that picks its node
 * from its section number and runs its own ContactInfoAdapter from onCreateView to onDestroyView.
 * The static reference must be set in onCreate before any page builds its view.
 */
package com.galrodor.resortnavigator.contactinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.ContactInfo;
import com.galrodor.resortnavigator.model.Tab;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

public class ContactInfoActivity extends BaseAppCompatActivity {
    /**
     * Static so the nested static fragment can reach it; replaced on each onCreate and shared by
     * all instances.
     */
    private static DatabaseReference mLocationDatabase;
    /**
     * Starts empty and is replaced by the "itemTabs" extra when present; passed to getTabTitle to
     * name the tabs.
     */
    private ArrayList<Tab> tabs = new ArrayList<>();

    @Override
    protected String getDbContext() {
        // Names both nodes the two tabs read, joined by a slash.
        return "contactinfo-emergency/contactinfo-offices";
    }

    @Override
    protected String getScreenTitle() {
        // Returns whatever title the action bar holds, which onCreate may have set from the
        // "menuName" extra.
        return getSupportActionBar().getTitle().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StyleUtils styleUtils = ResortNavigatorUtils.setupActvityWithHeader(this, 0, true, "contactinfo");

        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("menuName") && getSupportActionBar() != null){
                getSupportActionBar().setTitle(
                        getIntent().getExtras().getString("menuName"));
            }
            if (getIntent().hasExtra("itemTabs")) {
                ArrayList<Tab> tabsIntent = getIntent().getParcelableArrayListExtra("itemTabs");
                // A null list keeps the empty default rather than replacing it.
                if (tabsIntent != null) {
                    tabs = tabsIntent;
                }
            }
        }

        mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        styleUtils.setTabLayout(tabLayout);
        tabLayout.setupWithViewPager(mViewPager);
        // The ad is keyed "contactinfo" and shown with the pager.
        ResortNavigatorUtils.displayAd(mViewPager, "contactinfo", mLocationDatabase, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean showSearch() {
        return true;
    }

    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        private ContactInfoAdapter adapter;

        public PlaceholderFragment() {
        }

        /**
         * Section numbers start at 1, so the pager's page 0 becomes section 1 and page 1 becomes
         * section 2.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);

            DatabaseReference contactInfoDatabase = mLocationDatabase.child("contactinfo-offices");
            // Only section 2 reads the emergency node; any other number, or missing arguments,
            // stays on offices.
            if (getArguments() != null && getArguments().getInt(ARG_SECTION_NUMBER) == 2){
                contactInfoDatabase = mLocationDatabase.child("contactinfo-emergency");
            }

            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

            FirebaseRecyclerOptions<ContactInfo> contactInfos = new FirebaseRecyclerOptions.Builder<ContactInfo>()
                    .setQuery(contactInfoDatabase, ContactInfo.class).build();

            adapter = new ContactInfoAdapter(contactInfos);

            // The query runs from view creation until onDestroyView stops it, so a page whose view
            // is destroyed no longer receives updates.
            adapter.startListening();
            recyclerView.setAdapter(adapter);

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            adapter.stopListening();
        }
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Converts the zero-based page to the one-based section number newInstance expects.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Passes both default titles, the intent's tabs and the page position to getTabTitle,
            // whose result is shown on the tab.
            String defaultStringOne = getString(R.string.title_section_contactinfo_offices);
            String defaultStringTwo = getString(R.string.title_section_contactinfo_emergency);

            return ResortNavigatorUtils.getTabTitle(defaultStringOne, defaultStringTwo, tabs, position, ContactInfoActivity.this);
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the offices and emergency nodes the fragment can read.
            return 2;
        }
    }
}
