/*
 * Feeds a fixed array of client names into ArrayAdapter, which builds one row per name from
 * layoutId and does the filtering for the drop-down.
 */
package app.settings;

import android.widget.ArrayAdapter;

import androidx.activity.ComponentActivity;

/**
 * Drop-down suggestions of client names for an AutoCompleteTextView. ArrayAdapter's filter offers
 * the names of which a word starts with the typed letters; the callers match the chosen name back
 * to its id in the map themselves.
 */
public class SuggestionAdapter extends ArrayAdapter<String> {
    public SuggestionAdapter(ComponentActivity activity, int layoutId, String[] names, ClientHistoryMap map) {
        super(activity, layoutId, names);
    }
}
