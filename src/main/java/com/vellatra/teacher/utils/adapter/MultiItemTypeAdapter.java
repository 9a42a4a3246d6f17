package com.vellatra.teacher.utils.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Holds the items and the click listener. Subclasses create and bind the rows, and pass each
 * new holder to setListener so clicks report the row's item and position.
 */
public abstract class MultiItemTypeAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    private List<T> mItems;
    private OnItemClickListener<T> mOnItemClickListener;

    public MultiItemTypeAdapter(List<T> datas) {
        mItems = datas;
    }

    protected void setListener(final ViewHolder holder) {
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                int position = holder.getBindingAdapterPosition();
                mOnItemClickListener.onItemClick(v, holder, mItems.get(position), position);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (mOnItemClickListener != null) {
                int position = holder.getBindingAdapterPosition();
                return mOnItemClickListener.onItemLongClick(v, holder, mItems.get(position), position);
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public List<T> getDatas() {
        return mItems;
    }

    /**
     * Points the adapter at another list; call notifyDataSetChanged afterwards.
     */
    public void setmDatas(List<T> datas) {
        mItems = datas;
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View view, RecyclerView.ViewHolder holder, T t, int position);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, T t, int position);
    }
}
