package com.galrodor.resortnavigator.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hours;
import com.galrodor.resortnavigator.model.Simple;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Colours of the selected community and the helpers that apply them to views. The colours come
 * from the preferences that FirebaseUtils.loadSelectedCampgroundParams writes; before a community
 * is loaded the app theme's colours are used.
 */
public class StyleUtils {

    private static final String TAG = "StyleUtils";

    /**
     * Day keys of the hours maps in display order, with their full names.
     */
    private static final Map<String, String> DAYS = new LinkedHashMap<>();

    static {
        DAYS.put("Mon", "Monday");
        DAYS.put("Tue", "Tuesday");
        DAYS.put("Wed", "Wednesday");
        DAYS.put("Thu", "Thursday");
        DAYS.put("Fri", "Friday");
        DAYS.put("Sat", "Saturday");
        DAYS.put("Sun", "Sunday");
    }

    private final Context mContext;
    private int colorPrimary;
    private int colorAccent;
    private int colorBackground;
    private int colorHighlightedText;

    public StyleUtils(Context context) {
        mContext = context;
        loadColors();
    }

    /**
     * Reads the community colours from preferences. The highlighted-text colour is optional and
     * falls back to the accent.
     */
    private void loadColors() {
        SharedPreferences prefs = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        colorPrimary = prefs.getInt("colorPrimary", themeColor(androidx.appcompat.R.attr.colorPrimary));
        colorAccent = prefs.getInt("colorAccent", themeColor(androidx.appcompat.R.attr.colorAccent));
        colorBackground = prefs.getInt("colorBackground", themeColor(android.R.attr.colorBackground));
        colorHighlightedText = prefs.getInt("colorHighlightedText", colorAccent);
    }

    private int themeColor(int attr) {
        TypedValue value = new TypedValue();
        mContext.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public int getColorPrimary() {
        return colorPrimary;
    }

    public int getColorAccent() {
        return colorAccent;
    }

    public int getColorBackground() {
        return colorBackground;
    }

    public int getColorHighlightedText() {
        return colorHighlightedText;
    }

    public static void debugText(String text) {
        Log.d(TAG, text);
    }

    public static void debugText(String text, Object value) {
        Log.d(TAG, text + ": " + value);
    }

    /**
     * Re-reads the colours after a community was loaded and applies them again to the activity's
     * header.
     */
    public void reloadColors(Activity activity) {
        loadColors();
        CollapsingToolbarLayout collapsingToolbar = activity.findViewById(R.id.collapsing_toolbar);
        if (collapsingToolbar != null) {
            setCollapsableToolbarAndBackground(collapsingToolbar);
        } else {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            if (toolbar != null) {
                setToolbarAndBackground(toolbar);
            }
        }
    }

    /**
     * White or black, whichever reads on the primary colour.
     */
    private int getTextOnPrimary() {
        return passesContrast(Color.WHITE, colorPrimary) ? Color.WHITE : Color.BLACK;
    }

    /**
     * Colours a plain toolbar and, on an activity, the status bar behind it with the primary
     * colour; title and up arrow turn white or black to stay readable.
     */
    public void setToolbarAndBackground(Toolbar toolbar) {
        int text = getTextOnPrimary();
        toolbar.setBackgroundColor(colorPrimary);
        toolbar.setTitleTextColor(text);
        toolbar.setSubtitleTextColor(text);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().mutate().setColorFilter(text, PorterDuff.Mode.SRC_ATOP);
        }
        if (mContext instanceof Activity) {
            ((Activity) mContext).getWindow().setStatusBarColor(colorPrimary);
        }
    }

    /**
     * Makes the header shell's toolbar the support action bar with an up button, then colours the
     * collapsing header. Callers read getSupportActionBar() right after this.
     */
    public void setCollapsableToolbarAndBackground(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        CollapsingToolbarLayout collapsingToolbar = activity.findViewById(R.id.collapsing_toolbar);
        if (collapsingToolbar != null) {
            setCollapsableToolbarAndBackground(collapsingToolbar);
        }
    }

    /**
     * The collapsed bar and the status bar take the primary colour; the header area shows the
     * background colour until an image covers it.
     */
    public void setCollapsableToolbarAndBackground(CollapsingToolbarLayout collapsingToolbar) {
        collapsingToolbar.setContentScrimColor(colorPrimary);
        collapsingToolbar.setStatusBarScrimColor(colorPrimary);
        collapsingToolbar.setBackgroundColor(colorBackground);
        collapsingToolbar.setCollapsedTitleTextColor(getTextOnPrimary());
        collapsingToolbar.setExpandedTitleColor(Color.WHITE);
    }

    public void setTabLayout(TabLayout tabLayout) {
        int text = getTextOnPrimary();
        tabLayout.setBackgroundColor(colorPrimary);
        tabLayout.setSelectedTabIndicatorColor(colorAccent);
        // Unselected tabs show the same text colour at 70% opacity.
        tabLayout.setTabTextColors((text & 0x00FFFFFF) | 0xB3000000, text);
    }

    public void setSpinner(Spinner spinner) {
        ViewCompat.setBackgroundTintList(spinner, ColorStateList.valueOf(colorAccent));
    }

    public static void setInputTextLayoutColor(int color, TextInputLayout layout) {
        layout.setBoxStrokeColor(color);
        layout.setHintTextColor(ColorStateList.valueOf(color));
    }

    /**
     * Shows a modal progress dialog and returns it so the caller can dismiss it.
     */
    public static ProgressDialog createProgressDialog(Activity activity, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * A null text gives an empty result.
     */
    public static Spanned getSpannedText(String html) {
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Shows the HTML with clickable links in the accent colour.
     */
    public void htmlToTextView(TextView textView, String html) {
        textView.setText(getSpannedText(html));
        textView.setLinkTextColor(colorAccent);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The HTML description wins over the plain one when both are set.
     */
    public void setDescriptionFromModel(TextView textView, Simple model) {
        if (!TextUtils.isEmpty(model.getHtmlDescription())) {
            htmlToTextView(textView, model.getHtmlDescription());
        } else {
            textView.setText(model.getDescription());
        }
    }

    /**
     * WCAG contrast check for normal text: the luminance ratio of the two colours must be at least
     * 4.5:1.
     */
    public static boolean passesContrast(int foreground, int background) {
        double first = Color.luminance(foreground) + 0.05;
        double second = Color.luminance(background) + 0.05;
        return Math.max(first, second) / Math.min(first, second) >= 4.5;
    }

    /**
     * Writes the opening hours as two aligned columns: day ranges into days, e.g. "Mon - Fri", and
     * their times into hours, e.g. "9:00 AM - 5:00 PM". Consecutive days with equal hours form one
     * range; a day missing from the map is closed. Several spans of one range share a line.
     */
    public void buildHoursText(Map<String, List<Hours>> hours, TextView hoursView, TextView daysView, boolean fullDayNames) {
        List<String> dayLines = new ArrayList<>();
        List<String> hourLines = new ArrayList<>();
        String dateStart = null;
        String dateEnd = null;
        List<Hours> rangeHours = null;
        for (String day : DAYS.keySet()) {
            String dayName = fullDayNames ? DAYS.get(day) : day;
            List<Hours> dayHours = hours.get(day);
            if (dateStart != null && Hours.hoursListEqual(rangeHours, dayHours)) {
                dateEnd = dayName;
                continue;
            }
            if (dateStart != null) {
                dayLines.add(dateEnd == null ? dateStart : dateStart + " - " + dateEnd);
                hourLines.add(getHoursLine(rangeHours));
            }
            dateStart = dayName;
            dateEnd = null;
            rangeHours = dayHours;
        }
        dayLines.add(dateEnd == null ? dateStart : dateStart + " - " + dateEnd);
        hourLines.add(getHoursLine(rangeHours));
        daysView.setText(TextUtils.join("\n", dayLines));
        hoursView.setText(TextUtils.join("\n", hourLines));
    }

    private static String getHoursLine(List<Hours> hours) {
        if (hours == null || hours.isEmpty()) {
            return "Closed";
        }
        List<String> spans = new ArrayList<>();
        for (Hours span : hours) {
            spans.add(span.getOpen() + " - " + span.getClose());
        }
        return TextUtils.join(", ", spans);
    }

    /**
     * Tidies an expanded list row after SimpleAdapter has written its hours: hours lines that got
     * no text are hidden, and the content area is set back to wrap its new content.
     */
    public void wrapHours(RelativeLayout content) {
        ViewGroup hoursLayout = content.findViewById(R.id.hours);
        if (hoursLayout != null) {
            for (int i = 0; i < hoursLayout.getChildCount(); i++) {
                View child = hoursLayout.getChildAt(i);
                if (child instanceof TextView && TextUtils.isEmpty(((TextView) child).getText())) {
                    child.setVisibility(View.GONE);
                }
            }
        }
        ViewGroup.LayoutParams params = content.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        content.setLayoutParams(params);
    }

    /**
     * Adds a button with the SVG markup as its left icon to parent and returns it. Markup that
     * does not parse gives a button without an icon.
     */
    public Button createButton(String text, String svgIcon, LinearLayout parent, Activity activity) {
        Drawable icon = null;
        try {
            int size = (int) (24 * activity.getResources().getDisplayMetrics().density);
            SVG svg = SVG.getFromString(svgIcon);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, size, size));
            icon = new BitmapDrawable(activity.getResources(), bitmap);
        } catch (SVGParseException e) {
            Log.w(TAG, "Cannot parse the icon of button " + text, e);
        }
        return addButton(text, icon, parent, activity);
    }

    /**
     * Adds a button with the drawable as its left icon to parent and returns it.
     */
    public Button createButton(String text, int drawableRes, LinearLayout parent, Activity activity) {
        Drawable icon = ResourcesCompat.getDrawable(activity.getResources(), drawableRes, activity.getTheme());
        return addButton(text, icon == null ? null : icon.mutate(), parent, activity);
    }

    /**
     * Buttons share the width of a horizontal bar and fill the width of a vertical one. Text and
     * icon take the accent colour.
     */
    private Button addButton(String text, Drawable icon, LinearLayout parent, Activity activity) {
        Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTextColor(colorAccent);
        if (icon != null) {
            icon.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        LinearLayout.LayoutParams params = parent.getOrientation() == LinearLayout.HORIZONTAL
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parent.addView(button, params);
        return button;
    }
}
