/*
 * Binds app entries to RecyclerView rows. It holds the caller's list by reference and never
 * changes it; the owner adds items and calls notifyDataSetChanged. Each bind copies the icon, name
 * and type label into a RecyclerItemViewHolder.
 */
package scd.lcexpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FragmentPerApp_RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    private final List<FragmentPerApp_RecyclerItem> mItemList;


    public FragmentPerApp_RecyclerAdapter(Context context, List<FragmentPerApp_RecyclerItem> itemList) {
        this.mContext = context;
        this.mItemList = itemList;
    }


    public Object getItem(int position){
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mItemList == null ? 0 : mItemList.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View view = layoutInflater.inflate(R.layout.recycler_item_perapp, parent, false);
        return RecyclerItemViewHolder.newInstance(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        // Cast viewholder to the appropriate class
        RecyclerItemViewHolder viewHolder = (RecyclerItemViewHolder) holder;

        // Get the app entry at this position
        FragmentPerApp_RecyclerItem item = mItemList.get(i);

        // Set proper fields
        if (item.getIcon()!=null) viewHolder.setItemImage(item.getIcon());
        // Like the icon above, the text and the description are only set when they are non-null.
        if (item.getText()!=null) viewHolder.setItemText(item.getText());
        if (item.getDesc()!=null) viewHolder.setItemTextSecondary(item.getDesc());
    }

}
