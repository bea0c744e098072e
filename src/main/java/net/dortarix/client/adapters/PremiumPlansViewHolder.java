/*
 * Holds the views of a plan row, the no-data row or the advantages footer. It fills in the title
 * and formatted cost for real plans, and its state setters change the button text and show the
 * upgraded label. A click anywhere on a row passes its position to the adapter's listener, except
 * on the last row, which is the footer.
 */
package net.dortarix.client.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.dortarix.client.R;
import net.dortarix.client.DortaRixApplication;
import net.dortarix.client.billing.UpgradePlans;

public class PremiumPlansViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener {

    static LocationsViewHolder prevSelected = null;
    private final Context context;
    private final TextView textTitle;
    private final TextView textCost;
    private final TextView btnUpgrade;
    private final TextView textUpgraded;
    private UpgradePlans.UpgradePlan data;


    /**
     * Set only by newInstance, so holders made with the plain constructor never report clicks.
     */
    private PremiumPlansAdapter adapter = null;

    public PremiumPlansViewHolder(View v) {
        super(v);
        context = v.getContext();
        v.setOnClickListener(this);
        textTitle = (TextView) v.findViewById(R.id.upgradeTitle);
        textCost = (TextView) v.findViewById(R.id.upgradeCost);
        btnUpgrade = (TextView) v.findViewById(R.id.btnUpgrade);
        textUpgraded = (TextView) v.findViewById(R.id.upgraded);
    }


    /**
     * Each state setter changes the button label and shows textUpgraded. Only setNeedRenew also
     * replaces the label's text, with the expired message, and the others keep the layout's own
     * text.
     */
    public void setUpgraded() {
        btnUpgrade.setText(context.getText(R.string.upgrade_cancel));
        textUpgraded.setVisibility(View.VISIBLE);
    }

    public void setNeedRenew() {
        btnUpgrade.setText(R.string.upgrade_renew);
        textUpgraded.setVisibility(View.VISIBLE);
        textUpgraded.setText(R.string.upgrade_expired);
    }

    public void setUpgradedUncancalable() {
        btnUpgrade.setText(R.string.upgrade_cancel_website);
        textUpgraded.setVisibility(View.VISIBLE);
    }

    public void setUpgradedCanceled() {
        btnUpgrade.setText(R.string.upgrade_canceleled);
        textUpgraded.setVisibility(View.VISIBLE);
    }

    public static PremiumPlansViewHolder newInstance(View parent, PremiumPlansAdapter adapter) {
        PremiumPlansViewHolder h = new PremiumPlansViewHolder(parent);
        h.adapter = adapter;
        return h;
    }

    public void setItemData(UpgradePlans.UpgradePlan data) {
        String Title;
        String Cost;

        // Null or blank plans leave the row untouched and do not replace the stored data.
        if(data != null && !data.getBlank()) {
            this.data = data;
            // The cost format string receives the currency as its first argument and the price as
            // its second.
            Cost = DortaRixApplication.getAppContext().getString(R.string.upgrade_cost);
            Title = data.getName();
            Cost = String.format(Cost, data.getCurrency(), data.getPrice());

            textTitle.setText(Title);
            // A price of zero shows an empty cost instead of the formatted string.
            if(data.getPrice() == 0) textCost.setText("");
            else textCost.setText(Cost);
        }
    }



    @Override
    public void onClick(View view) {
        if(adapter != null && adapter.onItemSelectedListener != null) try {
            // For example, with 3 plans getItemCount is 4. Index 3 is the footer and is ignored,
            // while 0 to 2, including no-data rows, are reported. Exceptions from the listener are
            // swallowed.
            int index = getLayoutPosition();

            // the last row is the footer and is not selectable
            if(index < adapter.getItemCount() - 1)
                adapter.onItemSelectedListener.onItemSelected(getLayoutPosition());
        } catch (Exception e) {}
    }


}
