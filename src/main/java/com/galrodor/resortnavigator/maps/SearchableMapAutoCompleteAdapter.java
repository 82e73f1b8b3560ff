package com.galrodor.resortnavigator.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galrodor.resortnavigator.model.SearchLocations;
import com.galrodor.resortnavigator.model.SearchableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for the search box of a searchable map: the locations whose title contains the typed
 * text, ignoring case. Each filtering also highlights the matches on the map of the hosting
 * SearchableMapActivity (none while the box is empty), so a preset search text highlights its
 * locations even while the box stays hidden.
 */
public class SearchableMapAutoCompleteAdapter extends ArrayAdapter<SearchLocations> implements Filterable {
    private final List<SearchLocations> allLocations;
    /**
     * The current suggestions; the activity indexes it with the clicked position.
     */
    private List<SearchLocations> suggestions;
    private final Filter filter = new LocationFilter();

    /**
     * @param resource      row layout whose root is a TextView (android.R.layout.select_dialog_item)
     * @param locations     every location of the map, in the order suggestions are listed
     * @param searchableMap the map the locations belong to; its overlays are drawn by the activity
     */
    public SearchableMapAutoCompleteAdapter(@NonNull Context context, int resource,
                                            @NonNull List<SearchLocations> locations, SearchableMap searchableMap) {
        super(context, resource);
        allLocations = locations;
        suggestions = new ArrayList<>(locations);
    }

    public List<SearchLocations> getSuggestions() {
        return suggestions;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public SearchLocations getItem(int position) {
        return suggestions.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Matches titles containing the constraint; an empty constraint lists every location.
     */
    private class LocationFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<SearchLocations> filtered = new ArrayList<>();
            String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
            for (SearchLocations location : allLocations) {
                if (query.isEmpty() || (location.getTitle() != null &&
                        location.getTitle().toLowerCase(Locale.getDefault()).contains(query))) {
                    filtered.add(location);
                }
            }
            FilterResults results = new FilterResults();
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            suggestions = (List<SearchLocations>) results.values;
            if (getContext() instanceof SearchableMapActivity) {
                SearchableMapActivity activity = (SearchableMapActivity) getContext();
                // Only typed (or preset) text highlights; an empty box clears the overlays.
                boolean hasQuery = constraint != null && constraint.toString().trim().length() > 0;
                activity.findOverlay(hasQuery ? suggestions : new ArrayList<>());
                activity.setDropdownSize(suggestions);
            }
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The box shows the chosen location's title.
            return ((SearchLocations) resultValue).getTitle();
        }
    }
}
