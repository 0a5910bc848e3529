/*
 * Binds log lines to rows of a RecyclerView and lets a search filter narrow them. Each bind reads
 * the text size preference, picks a level icon by scanning the line for level markers, and tints
 * rows whose text is in the selection set. CustomFilter builds a sub-list of lines containing the
 * search text, using the case option from preferences. publishResults then swaps that sub-list
 * into mItemList and redraws. getList, setList and the filter all share that one field, so rows
 * show whatever the last filter or setList left in it.
 */
package scd.lcexpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FragmentLogcat_RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // For preferences
    final private static String LCEX_PREF_TEXTSIZE = "Text size";
    /**
     * CustomFilter compares the stored value with "case sensitive"; any other value, or none,
     * means case-insensitive matching.
     */
    final private static String LCEX_PREF_TBOXOPTION = "Search box";

    private final Context mContext;
    private List<String> mItemList; // replaced by CustomFilter when filtering
    private CustomFilter mFilter;
    private final SharedPreferences mPrefs;
    /**
     * Null means no row is highlighted. Matching is by line text, so identical lines are
     * highlighted together.
     */
    private Set<String> mSelectedItems = null;


    public FragmentLogcat_RecyclerAdapter(final Context context, List<String> itemList) {
        mContext = context;
        mItemList = itemList;

        PreferenceManager.setDefaultValues(mContext, R.xml.fragment_settings, false);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Prepare the CustomFilter implementation
        getFilter();
    }


    // Access to the current (possibly filtered) list
    public List<String> getList() {
        return mItemList;
    }

    public void setList(List<String> list) {
        mItemList=list;
    }

    public Object getItem(int position){
        return mItemList.get(position);
    }


    // Items in this set are highlighted when bound
    public void setSelectionSet(Set<String> selection) {
        mSelectedItems=selection;
    }


    @Override
    public long getItemId(int position) {
        // The id is the position, so the same id refers to a different line after the list is
        // filtered or replaced.
        return position;
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View view = layoutInflater.inflate(R.layout.recycler_item_logcat, parent, false);
        return RecyclerItemViewHolder.newInstance(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        // Cast viewholder to the appropriate class
        RecyclerItemViewHolder viewHolder = (RecyclerItemViewHolder) holder;

        // Get the log line at this position
        String line = (String) getItem(i);

        // Adjust appearance based on text size preference
        String textSize = mPrefs.getString(LCEX_PREF_TEXTSIZE, "Medium");
        // Only the first letter counts: L gives 18, M gives 16, S gives 14, and anything else
        // gives 12. The default "Medium" gives 16.
        int size = (textSize.charAt(0)=='L')?18:(textSize.charAt(0)=='M')?16:(textSize.charAt(0)=='S')?14:12;
        viewHolder.setItemTextSize(size);

        // Set text, hide secondary text, set the icon
        viewHolder.setItemText(line);
        viewHolder.setItemTextSecondary(null); // Hide item secondary text view
        viewHolder.setItemImage(findIconId(line));


        // Highlight background if long-press selected
        boolean selected = (mSelectedItems!=null && mSelectedItems.contains(line));
        // Selected lines get a translucent blue tint. Unselected rows are set back to transparent,
        // because a recycled holder keeps the background it last had.
        viewHolder.itemView.setBackgroundColor(selected? 0x33448AFF : Color.TRANSPARENT);

    }


    // Find proper icon
    public int findIconId(String line) {
        // Checks run in the fixed order I, W, E, F, D, V, and the first hit wins. A level letter
        // counts when it comes before a slash, at the start before a parenthesis, or between two
        // spaces. For example, "W/Tag: msg" yields the warning icon, but a line holding both " I "
        // and " E " gets the info icon. Lines with no marker get the help icon.
        if (line.contains("I/")
         || line.startsWith("I(")
         || line.contains(" I ")) return R.drawable.ic_log_info;
        if (line.contains("W/")
         || line.startsWith("W(")
         || line.contains(" W ")) return R.drawable.ic_log_warning;
        if (line.contains("E/")
         || line.startsWith("E(")
         || line.contains(" E ")) return R.drawable.ic_log_error;
        if (line.contains("F/")
         || line.startsWith("F(")
         || line.contains(" F ")) return R.drawable.ic_log_fatal;
        if (line.contains("D/")
         || line.startsWith("D(")
         || line.contains(" D ")) return R.drawable.ic_log_debug;
        if (line.contains("V/")
         || line.startsWith("V(")
         || line.contains(" V ")) return R.drawable.ic_log_verbose;
        return R.drawable.ic_menu_help;
    }


    /**
     * Returns the filter used to search the log lines, creating it on first use
     */
    public Filter getFilter() {
        // Created once and reused; the constructor's call makes sure the filter exists before any
        // search.
        if (mFilter == null) {
            mFilter = new CustomFilter();
        }
        return mFilter;
    }



    /**
     * Filters the log lines, keeping those that contain the search text
     */
    private class CustomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null or empty constraint returns the current list unchanged.
            if (constraint != null && constraint.length() > 0) {

                List<String> filteredItemList = new ArrayList<>();

                // When not case sensitive, both the constraint and each line are lowercased before
                // contains, so "error" matches "ERROR".
                boolean caseSensitive = (mPrefs.getString(LCEX_PREF_TBOXOPTION, "").equals("case sensitive"));
                if (!caseSensitive) {
                    constraint=constraint.toString().toLowerCase();
                }

                for (String item : mItemList) {
                    // A line that throws during matching is skipped instead of ending the whole
                    // filter.
                    try {
                        String matchText = (caseSensitive)? item : item.toLowerCase();
                        if (matchText.contains(constraint)) {
                            filteredItemList.add(item);
                        }
                    }
                    catch(Exception e) {
                        // pass
                    }
                }

                filterResults.count = filteredItemList.size();
                filterResults.values = filteredItemList;
            }
            else {
                filterResults.count = mItemList.size();
                filterResults.values = mItemList;
            }

            return filterResults;
        }


        /**
         * Update the list of filtered
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; the cast relies on performFiltering having put a List<String>
            // in values.
            mItemList = (List<String>) results.values;
            notifyDataSetChanged();
        }
    }

}
