/*
 * Shows each element of a list as one row of text in a RecyclerView. onCreateViewHolder inflates a
 * caller-chosen layout whose root is an AppCompatTextView. onBindViewHolder writes the element's
 * toString() into that view and, when a listener was given, reports long presses by position. The
 * list is stored as given, so item count and text follow its current contents.
 */
package com.raldanor.ui.myadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.raldanor.R;

import java.util.List;

import javax.annotation.Nullable;

public class MyAdapter<T>
        extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

  /**
   * Callback for a long press on a row; the adapter ignores its boolean result and always returns
   * true itself.
   */
  public interface OnItemLongClickListener {

    boolean onItemLongClicked(int position);
  }

  private OnItemLongClickListener onItemLongClickListener;

  private List<T> mDataset;

  private final int layoutResId;

  public MyAdapter(@Nullable OnItemLongClickListener onItemLongClickListener,
      List<T> myDataset,
      int layoutResId) {
    this.onItemLongClickListener = onItemLongClickListener;
    this.mDataset = myDataset;
    this.layoutResId = layoutResId;
  }

  /**
   * Holds the row's text view so binding needs no lookup; the lookup of R.id.text1 runs within the
   * inflated view.
   */
  static class MyViewHolder extends RecyclerView.ViewHolder {

    AppCompatTextView textView;

    MyViewHolder(AppCompatTextView view) {
      super(view);
      textView = view.findViewById(R.id.text1);
    }
  }

  @Override
  public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The cast requires the layout's root to be an AppCompatTextView. attachToRoot is false
    // because RecyclerView attaches rows itself.
    AppCompatTextView textView = (AppCompatTextView) LayoutInflater.from(parent.getContext())
        .inflate(layoutResId, parent, false);

    return new MyViewHolder(textView);
  }

  @Override
  public void onBindViewHolder(MyViewHolder holder, int position) {
    holder.textView.setText(mDataset.get(position)
        .toString());

    // With a null listener no long-click handler is set, so rows do not react to long presses.
    if (onItemLongClickListener != null) {
      holder.textView.setOnLongClickListener(new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
          onItemLongClickListener.onItemLongClicked(position);
          return true;
        }
      });
    }
  }

  @Override
  public int getItemCount() {
    return mDataset.size();
  }
}
