/*
 * Shows one row per PhotoFilter constant, labelled with that constant's name, and passes the
 * tapped row's constant to the FilterListener given at construction. The row count, the row
 * binding and each ViewHolder's click handler all index the same mFilters array, so a row's
 * adapter position is its filter's index in that array.
 */
package com.obnenor.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ja.burhanrashid52.photoeditor.PhotoFilter;

/**
 * Lists every PhotoFilter by name; tapping a row reports that row's filter to the listener.
 */
public class FilterViewAdapter extends RecyclerView.Adapter<FilterViewAdapter.ViewHolder> {

    private final FilterListener mFilterListener;
    /**
     * Filled once from values(), which returns the constants in declaration order, so position n
     * is always the n-th declared filter.
     */
    private final PhotoFilter[] mFilters = PhotoFilter.values();

    public FilterViewAdapter(FilterListener filterListener) {
        mFilterListener = filterListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_filter_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.mTxtFilterName.setText(mFilters[position].name());
    }

    @Override
    public int getItemCount() {
        return mFilters.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTxtFilterName;

        ViewHolder(View itemView) {
            super(itemView);
            mTxtFilterName = itemView.findViewById(R.id.txtFilterName);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click that lands while the row is being removed or before it is laid out
                    // gives NO_POSITION (-1), which would index outside mFilters, so such clicks
                    // are dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mFilterListener.onFilterSelected(mFilters[position]);
                    }
                }
            });
        }
    }
}
