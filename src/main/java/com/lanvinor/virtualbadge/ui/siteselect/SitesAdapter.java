/*
 * Adapts a list of sites to text rows and reports row taps through SiteClickListener. setSites
 * copies the given list and redraws every row. Each ViewHolder remembers the site it last
 * displayed so a tap reports that site.
 */
package com.lanvinor.virtualbadge.ui.siteselect;

import static app.badge.support.Preconditions.checkNotNull;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.Site;

import java.util.ArrayList;
import java.util.List;

class SitesAdapter extends RecyclerView.Adapter<SitesAdapter.ViewHolder> {

    private final SiteClickListener listener;
    /**
     * The adapter's own list; setSites copies into it, so later changes to the caller's list show
     * only after setSites is called again.
     */
    private final List<Site> sites = new ArrayList<>();

    SitesAdapter(SiteClickListener listener) {
        this.listener = checkNotNull(listener, "listener cannot be null");
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(sites.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without attaching, as RecyclerView adds the row itself.
        final View view = inflater.inflate(R.layout.row_text, parent, false);
        return new ViewHolder(view, listener);
    }

    void setSites(List<Site> sites) {
        this.sites.clear();
        this.sites.addAll(sites);
        // Redraws all rows; for example, going from three sites to two makes getItemCount return 2
        // and rebinds both rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.row_text_text_view)
        TextView mName;

        private final SiteClickListener listener;
        /**
         * Replaced on every bind, so a recycled holder reports the site of the row it shows now.
         */
        private Site site;

        public ViewHolder(View itemView, SiteClickListener listener) {
            super(itemView);

            ButterKnife.bind(this, itemView);
            this.listener = checkNotNull(listener, "listener cannot be null");

            // The whole row is the click target, not just the text.
            itemView.setOnClickListener(this);
        }

        void bind(Site site) {
            this.site = checkNotNull(site, "site cannot be null");
            mName.setText(site.getName());
        }

        @Override
        public void onClick(View v) {
            listener.onSiteClick(site);
        }
    }

    interface SiteClickListener {
        void onSiteClick(Site site);
    }
}
