/*
 * Lists photo-type names in a RecyclerView and marks each row selected from its checkStause flag.
 * refreshData copies the given items into the adapter's own list and redraws everything. Clicks
 * report only the row position to the listener; the adapter never changes checkStause itself, so a
 * new highlight appears only after the flags change and the rows are bound again.
 */
package com.jy.camera.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jy.camera.R;
import com.jy.camera.bean.PicTreeDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片类型列表: 显示类型名称, 选中项高亮
 */
public class PicTreeAdapter extends RecyclerView.Adapter<PicTreeAdapter.ViewHolder> {

    /**
     * Holds the item references given to refreshData, so later changes to the caller's list do not
     * reach the rows until the next refresh; the items themselves are shared.
     */
    private final List<PicTreeDTO> mData = new ArrayList<>();
    private OnItemClickListener mItemClickListener;

    public void refreshData(List<PicTreeDTO> list) {
        mData.clear();
        // A null list empties the rows, the same as clear.
        if (list != null) {
            mData.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void addItemClickListener(OnItemClickListener listener) {
        // Only one listener is kept; a new one replaces the old.
        mItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_item_pic_tree, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PicTreeDTO picTreeDTO = mData.get(position);
        holder.mTvItemName.setText(picTreeDTO.getItemName());
        // Selected state lets the row's state-based styling mark the chosen type.
        holder.mTvItemName.setSelected(picTreeDTO.isCheckStause());
        holder.itemView.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            // The position is read at tap time; NO_POSITION means the row is no longer bound, and
            // the tap is dropped.
            if (mItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                mItemClickListener.onItemClick(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTvItemName;

        ViewHolder(View itemView) {
            super(itemView);
            mTvItemName = itemView.findViewById(R.id.mTvItemName);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
