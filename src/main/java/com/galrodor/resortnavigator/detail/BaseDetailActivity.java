package com.galrodor.resortnavigator.detail;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.model.HeaderInfo;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.utils.DetailButtonUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Template of the event detail screens: the header shell with content_item_detail, then
 * buildContent, which loads the model. Subclasses build the page themselves once the model is
 * there, with the header, button and column hooks below.
 */
public abstract class BaseDetailActivity extends BaseAppCompatActivity {

    protected AppCompatActivity mContext;
    protected StyleUtils su;
    /**
     * What the base setHeader shows: the title, and the header info, or else the drawable (a
     * bundled drawable name or an image url).
     */
    protected String title;
    protected String drawable;
    protected HeaderInfo headerInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        // The layout is set before super.onCreate, so BaseAppCompatActivity finds the toolbar.
        su = ResortNavigatorUtils.setupActvityWithHeader(this, R.layout.content_item_detail, false);
        super.onCreate(savedInstanceState);
        buildContent();
    }

    protected void buildContent() {
        getModel();
    }

    /**
     * Loads the model, possibly asynchronously, and builds the page when it is there.
     */
    protected abstract void getModel();

    protected abstract void setDescriptionColumn();

    protected abstract void createButtons();

    protected abstract void setRightColumn();

    protected void setHeader() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        if (headerInfo != null) {
            ResortNavigatorUtils.setHeaderWithHeaderInfo(this, headerInfo);
        } else {
            ResortNavigatorUtils.setLocalOrRemoteDrawable((SimpleDraweeView) findViewById(R.id.ic_search), this, drawable, drawable);
        }
    }

    protected CampgroundLocation getCampgroundLocation() {
        return ResortNavigatorUtils.getCampgroundLocation(this);
    }

    protected void createCallButton(String phone, String title, LinearLayout bar) {
        DetailButtonUtils.createCallButton(su, this, phone, title, bar);
    }

    protected void createMapButton(Location item, Location resortLocation, LinearLayout bar) {
        DetailButtonUtils.createMapButton(su, this, item, resortLocation, bar);
    }

    protected void createWebsiteButton(String url, String title, LinearLayout bar) {
        DetailButtonUtils.createWebsiteButton(su, this, url, title, bar);
    }

    protected void createLinkButton(String url, String title, String analyticsEvent, TextView button) {
        DetailButtonUtils.createLinkButton(this, url, title, analyticsEvent, button);
    }

    /**
     * The configured buttons of the item; their actions get the item's start date.
     */
    protected void addDetailButtons(List<DetailButton> buttons, LinearLayout bar, Long startDate) {
        if (buttons != null) {
            DetailButtonUtils.addDetailButtons(buttons, bar, su, title, this, startDate != null ? startDate : 0, "");
        }
    }

    /**
     * A detail page is no search context, so the stored search path stays as it is.
     */
    @Override
    protected String getDbContext() {
        return null;
    }

    @Override
    protected String getScreenTitle() {
        if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
            return getSupportActionBar().getTitle().toString();
        }
        return title;
    }
}
