/*
 * Feeds a list of forms to a RecyclerView, one text row per form showing its name, and reports the
 * form of a tapped row to the listener given at construction. The adapter keeps its own copy of
 * the forms, which setForms replaces; each ViewHolder remembers the form it last showed so that
 * its click can pass that form on.
 */
package com.lanvinor.virtualbadge.ui.forms;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.Form;

import java.util.ArrayList;
import java.util.List;

import app.badge.support.Preconditions;

public class FormsAdapter extends RecyclerView.Adapter<FormsAdapter.ViewHolder> {

    private final List<Form> forms = new ArrayList<>();
    private final OnFormClickListener listener;

    public FormsAdapter(OnFormClickListener listener) {
        this.listener = Preconditions.checkNotNull(listener, "listener cannot be null");
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(forms.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType
    ) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_text, parent, false);
        return new ViewHolder(view, listener);
    }

    /**
     * Replaces the contents rather than the list itself and does not notify the view, so callers
     * must call notifyDataSetChanged afterward, as FormsActivity does.
     */
    public void setForms(List<Form> forms) {
        Preconditions.checkNotNull(forms, "forms cannot be null");
        this.forms.clear();
        this.forms.addAll(forms);
    }

    @Override
    public int getItemCount() {
        return forms.size();
    }

    public interface OnFormClickListener {

        void onFormClick(Form form);
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.row_text_text_view)
        TextView mName;

        private final OnFormClickListener listener;
        private Form form;

        public ViewHolder(View view, OnFormClickListener listener) {
            super(view);

            this.listener = Preconditions.checkNotNull(listener, "listener cannot be null");

            ButterKnife.bind(this, view);
            // The whole row is clickable; onClick forwards the form most recently given to bind.
            view.setOnClickListener(this);
        }

        void bind(Form form) {
            // Storing the form here lets a recycled holder report the form it now shows, not its
            // earlier one.
            this.form = Preconditions.checkNotNull(form, "form cannot be null");
            mName.setText(form.getName());
        }

        @Override
        public void onClick(View v) {
            listener.onFormClick(this.form);
        }
    }
}
