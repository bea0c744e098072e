/*
 * Shows upgrade plans in a RecyclerView, plus one extra trailing row inflated from
 * item_advantages. Items are copied into the adapter's own list. Every row type uses
 * PremiumPlansViewHolder, and blank plans get the item_nodata layout. Clicks are reported through
 * the listener field, which PremiumPlansViewHolder reads directly.
 */
package net.dortarix.client.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.dortarix.client.R;
import net.dortarix.client.billing.UpgradePlans;

public class PremiumPlansAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_NODATA = 2;

    private ArrayList<UpgradePlans.UpgradePlan> mItemList;
    OnItemSelectedListener onItemSelectedListener;
    LocationsViewHolder prevSelected;

    public PremiumPlansAdapter(ArrayList<UpgradePlans.UpgradePlan> list) {
        // Starts with its own list so setItemList copies the items, and later changes to the
        // caller's list do not affect the adapter.
        mItemList = new ArrayList<>();
        setItemList(list);
    }

    public void setItemList(ArrayList<UpgradePlans.UpgradePlan> list) {
        mItemList.clear();
        // A null list throws NullPointerException from this loop.
        for(UpgradePlans.UpgradePlan item: list) mItemList.add(item);

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TYPE_FOOTER: {
                final View v = LayoutInflater.from(context).inflate(R.layout.item_advantages, parent, false);
                holder = PremiumPlansViewHolder.newInstance(v, this);
                break;
            }
            case TYPE_NODATA: {
                final View v = LayoutInflater.from(context).inflate(R.layout.item_nodata, parent, false);
                holder = PremiumPlansViewHolder.newInstance(v, this);
                break;
            }
            default: {
                final View v = LayoutInflater.from(context).inflate(R.layout.item_plan, parent, false);
                holder = PremiumPlansViewHolder.newInstance(v, this);
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PremiumPlansViewHolder) {
            final PremiumPlansViewHolder h = (PremiumPlansViewHolder) holder;
            // The footer position equals mItemList.size(). This guard skips binding it, avoiding
            // an IndexOutOfBoundsException, so the footer shows its layout's own content.
            if(position < mItemList.size()) h.setItemData(mItemList.get(position));
        }
    }

    @Override public int getItemViewType(int position) {
        // For example, with 3 plans the count is 4. Positions 0 to 2 are normal or nodata rows
        // depending on getBlank, and position 3 is the footer.
        return position >= mItemList.size() ? TYPE_FOOTER : mItemList.get(position).getBlank() ? TYPE_NODATA : TYPE_NORMAL;
    }

    // one extra row at the end for the footer
    @Override public int getItemCount() {
        return mItemList == null ? 1 : mItemList.size()+1;
    }

    public static interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /**
     * PremiumPlansViewHolder.onClick reads this on every click, so it can be set or replaced after
     * rows exist.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

}
