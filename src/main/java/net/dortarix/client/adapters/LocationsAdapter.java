/*
 * Feeds a list of Locations.Location into a RecyclerView and picks a row layout for each item.
 * Dummy items get the footer layout, and every other item gets item_location, bound through
 * LocationsViewHolder. The adapter holds the OnItemSelectedListener, and each location holder
 * reads it directly when clicked, so selection reaches the caller without passing back through the
 * adapter.
 */
package net.dortarix.client.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.dortarix.client.R;
import net.dortarix.client.api.Locations;

public class LocationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_SEPARATOR = 2;
    private static final int TYPE_LOCKED = 3;

    private ArrayList<Locations.Location> mItemList;
    OnItemSelectedListener onItemSelectedListener;
    LocationsViewHolder prevSelected;

    /**
     * Keeps the caller's list by reference, so setItemList later clears and refills that same
     * object, and the caller sees those changes.
     */
    public LocationsAdapter(ArrayList<Locations.Location> list) {
        mItemList = list;
    }

    public void setItemList(ArrayList<Locations.Location> list) {
        mItemList.clear();
        mItemList.addAll(list);

        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy, so edits to it need a notifyDataSetChanged call
     * to show.
     */
    public ArrayList<Locations.Location> getmItemList() {return mItemList;}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case TYPE_FOOTER: {
                final View v = LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false);
                holder = LocationsViewHolder.createFooter(v);
                break;
            }
            case TYPE_SEPARATOR: {
                final View v = LayoutInflater.from(context).inflate(R.layout.item_separator, parent, false);
                holder = LocationsViewHolder.createSeparator(v);
                break;
            }
            default: {
                final View v = LayoutInflater.from(context).inflate(R.layout.item_location, parent, false);
                holder = LocationsViewHolder.newInstance(v, this);
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LocationsViewHolder) {
            final LocationsViewHolder h = (LocationsViewHolder) holder;
            // Position indexes mItemList directly, and footer holders fail the instanceof check,
            // so they are never bound.
            h.setItemData(mItemList.get(position));
            // Routes radio button taps to the holder's onClick, so tapping the button behaves the
            // same as tapping the row, whose listener is set in the holder constructor.
            h.mRadioButton.setOnClickListener(h);
        }
    }

    @Override public int getItemViewType(int position) {
        final Locations.Location item = mItemList.get(position);
        // A dummy item is a footer even when unavailable. An unavailable real item gives
        // TYPE_LOCKED, which onCreateViewHolder handles in its default case with the same layout
        // as normal rows, and setItemData then shows the lock.
        return item.isDummy() ? TYPE_FOOTER : !item.available ? TYPE_LOCKED : TYPE_NORMAL;
    }

    @Override public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    public static interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /**
     * The field is package-private so LocationsViewHolder.onClick can read it on each click, and a
     * listener set later still takes effect for existing rows.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {this.onItemSelectedListener = onItemSelectedListener;
    }
}
