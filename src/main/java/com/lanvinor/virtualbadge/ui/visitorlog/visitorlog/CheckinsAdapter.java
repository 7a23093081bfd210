/*
 * RecyclerView adapter that shows a list of check-ins. updateCheckins replaces the rows and
 * redraws the whole list. onCreateViewHolder inflates one row layout, and onBindViewHolder fills
 * it through ViewHolder.bind and attaches a click handler. The handler sends the row's check-in to
 * the listener given at construction.
 */
package com.lanvinor.virtualbadge.ui.visitorlog.visitorlog;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.Checkin;

import app.badge.support.Preconditions;
import app.badge.support.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import com.squareup.picasso.Picasso;

class CheckinsAdapter extends RecyclerView.Adapter<CheckinsAdapter.ViewHolder> {

    private final ItemClickListener listener;
    /**
     * The adapter keeps its own list. updateCheckins copies into it, so later changes to the
     * caller's list do not show until the next update.
     */
    private List<Checkin> checkins = new ArrayList<>();

    CheckinsAdapter(ItemClickListener listener) {
        this.listener = Preconditions.checkNotNull(listener, "listener cannot be null");
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Checkin checkin = checkins.get(position);
        holder.bind(checkin);
        // Holders are reused across positions, so the listener is set again on each bind.
        // Otherwise a recycled row would report the check-in it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(checkin);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.row_checkin, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return checkins.size();
    }

    void updateCheckins(List<Checkin> checkins) {
        this.checkins.clear();
        this.checkins.addAll(checkins);
        // Every row is redrawn, whatever changed.
        notifyDataSetChanged();
    }

    interface ItemClickListener {

        void onItemClick(Checkin checkin);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.row_checkin_text_name)
        TextView mName;
        @BindView(R.id.row_checkin_text_checked_in_at)
        TextView mCheckedInAt;
        @BindView(R.id.row_checkin_image_photo)
        ImageView mPhoto;
        @BindView(R.id.row_checkin_image_badged_user)
        ImageView mBadgedUser;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Fills the row from one check-in. For example, a check-in time five minutes ago shows as
         * a relative text such as "5 minutes ago".
         */
        void bind(Checkin checkin) {
            mName.setText(checkin.getName());
            String relativeDate = DateUtils
                    .getRelativeTimeSpanString(checkin.getCheckedInAt().toDate().getTime())
                    .toString();
            mCheckedInAt.setText(relativeDate);
            String photoUrl = checkin.getPhotoUrl();
            // A null or empty URL loads the bundled placeholder image instead of a remote photo.
            if (TextUtils.isEmpty(photoUrl)) {
                Picasso.with(itemView.getContext())
                        .load(R.drawable.badge_photo_placeholder)
                        .into(mPhoto);
            } else {
                Picasso.with(itemView.getContext())
                        .load(photoUrl)
                        .into(mPhoto);
            }
            // The badge icon shows only when the check-in has a badge.
            ViewUtils.setVisible(mBadgedUser, checkin.hasBadge());
        }
    }
}
