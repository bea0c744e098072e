/*
 * Binds one location row: its name, a flag looked up by ISO code, lock and premium markers for
 * unavailable locations, and a radio button. Single choice is kept through the static
 * prevSelected, which every holder shares, so checking one row unchecks whichever holder was
 * checked last. Clicks on the row or its radio button check available rows and pass the layout
 * position to the adapter's listener. The nested footer and separator holders carry no data.
 */
package net.dortarix.client.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import net.dortarix.client.R;
import net.dortarix.client.api.Locations;

public class LocationsViewHolder extends RecyclerView.ViewHolder implements Checkable, View.OnClickListener {

    /**
     * Static, so it is shared across every list. Holders are recycled, so this may point at a
     * holder now showing a different location.
     */
    static LocationsViewHolder prevSelected = null;
    private static final int COLOR_DARK_GREEN = 0xFF27AE60;
    private final Context context;
    private final TextView mTextName;
    private final TextView mTextPremium;
    private final ImageView mImageFlag;
    private final ImageView mImageLock;
    private Locations.Location data;
    public final AppCompatRadioButton mRadioButton;

    /**
     * Set only by newInstance, so holders made with the plain constructor never report clicks.
     */
    private LocationsAdapter adapter = null;

    public LocationsViewHolder(View v) {
        super(v);
        context = v.getContext();
        mTextName = (TextView) v.findViewById(R.id.textName);
        mTextPremium = (TextView) v.findViewById(R.id.textPremium);
        mImageFlag = (ImageView) v.findViewById(R.id.imageFlag);
        mImageLock = (ImageView) v.findViewById(R.id.imageLock);
        mRadioButton = (AppCompatRadioButton) v.findViewById(R.id.selectcountry);
        v.setOnClickListener(this);
    }

    public static LocationsViewHolder newInstance(View parent, LocationsAdapter adapter) {
        LocationsViewHolder h = new LocationsViewHolder(parent);
        h.adapter = adapter;
        return h;
    }

    public static LocationsFooterViewHolder createFooter(View v) {
        return new LocationsFooterViewHolder(v);
    }

    public static LocationsSeparatorViewHolder createSeparator(View v) {
        return new LocationsSeparatorViewHolder(v);
    }

    public void setItemData(Locations.Location data) {
        this.data = data;

        // Unavailable rows hide the radio button and show both the lock icon and the premium
        // label.
        if(data.available == false) {
            mTextPremium.setVisibility(View.VISIBLE);
            mRadioButton.setVisibility(View.GONE);
            mImageLock.setVisibility(View.VISIBLE);
        }

        mTextName.setText(data.name);

        // flag drawables are named flag_<iso code>
        try {
            // For example, isoCode "US" looks up "drawable/flag_us". A null isoCode throws here,
            // and the catch leaves the image unchanged.
            final String pngName = data.isoCode.toLowerCase();
            final int resId = context.getResources().getIdentifier("drawable/flag_" + pngName, null, context.getPackageName());
            mImageFlag.setImageResource(resId);
        } catch (Exception e) {}


        // A selected item goes through setChecked so it becomes prevSelected and unchecks the
        // earlier row. An unselected item only unchecks its own button and leaves prevSelected
        // alone.
        if (data.selected) setChecked(true);
        else  mRadioButton.setChecked(false);

    }

    @Override
    public void setChecked(boolean checked) {
        // Unchecks the previous holder even when checked is false, and this holder then becomes
        // prevSelected either way.
        if(prevSelected != null) prevSelected.mRadioButton.setChecked(false);
        mRadioButton.setChecked(checked);
        prevSelected = this;
    }

    @Override
    public boolean isChecked() {
        return mRadioButton.isChecked();
    }

    @Override
    public void toggle() {
        mRadioButton.toggle();
    }

    @Override
    public void onClick(View view) {
        // Unavailable rows are not checked, but the listener is still told of the click, so the
        // caller can react, for example by offering an upgrade. Exceptions from the listener are
        // swallowed.
        if(data.available) setChecked(true);
        if(adapter != null && adapter.onItemSelectedListener != null) try {
            adapter.onItemSelectedListener.onItemSelected(getLayoutPosition());
        } catch (Exception e) {}
    }


    /**
     * Holds an item_footer view with no binding. The adapter skips it in onBindViewHolder because
     * it is not a LocationsViewHolder.
     */
    public static class LocationsFooterViewHolder extends RecyclerView.ViewHolder {
        public LocationsFooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The adapter creates this for TYPE_SEPARATOR. Like the footer, it is not bound.
     */
    public static class LocationsSeparatorViewHolder extends RecyclerView.ViewHolder {
        public LocationsSeparatorViewHolder(View itemView) {
            super(itemView);
        }

        public void setItemText(CharSequence text) {
        }
    }
}
