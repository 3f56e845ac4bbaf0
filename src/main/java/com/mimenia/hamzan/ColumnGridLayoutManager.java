/*
 * A GridLayoutManager that picks its column count from the attached RecyclerView's width. On
 * attach it keeps a weak reference to the view and sets a computed span count. If the view has no
 * width yet, a one-shot global layout listener recomputes the count once layout has happened.
 * Detaching clears the reference, so later calculations fall back to the minimum.
 */
package com.mimenia.hamzan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Mirror of the span count last applied, kept in step by the setSpanCount override.
   */
  protected int spanCount;
  /**
   * The span count given to the constructor, the minimum that every calculation starts from.
   */
  protected final int minSpanCount;
  /**
   * Empty before attach and after detach; being weak, it does not keep the view alive on its own.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    minSpanCount = spanCount;
  }

  /**
   * Returns minSpanCount unchanged when no view is attached, the width is still zero, or column
   * fitting is off.
   */
  protected final int calculateSpanCount(int minSpanCount) {
    int spanCount;
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return minSpanCount;
    }
    if (recyclerView.getWidth() == 0) {
      // A zero width means the view is not laid out yet, so the real count is set later by the
      // listener.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
      spanCount = minSpanCount;
    } else {
      Context context = recyclerView.getContext();
      if (DisplayUtils.shouldFitColumns(context)) {
        // Calculate number of columns needed by getting first width that results in smallest difference with column size.
        spanCount = minSpanCount;
        final int width = recyclerView.getWidth();
        // Each column aims at the reference width split over the minimum count, e.g. 1080 / 2 =
        // 540.
        final int desiredItemWidth = DisplayUtils.getReferenceWidth(context) / minSpanCount;

        int smallestDiff = Integer.MAX_VALUE;
        int previousDiff = smallestDiff; // Always try to find smaller.
        // Test first 9 spanCounts for best calculated configuration.
        for (int i = 0; i < 9; i++) {
          int candidateSpanCount = minSpanCount + i;
          int calculatedItemWidth = width / candidateSpanCount;
          int diff = Math.abs(calculatedItemWidth - desiredItemWidth);
          if (diff < smallestDiff) {
            spanCount = candidateSpanCount;
            smallestDiff = diff;
          } else if (diff > previousDiff) {// Break once diff is no longer getting smaller
            break;
          }
          previousDiff = diff;
        }
      } else {
        spanCount = minSpanCount;
      }
    }
    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<>(recyclerView);
    setSpanCount(calculateSpanCount(minSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanCountLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      // Removing itself first makes the listener run only once.
      final ViewTreeObserver viewTreeObserver = this.recyclerView.getViewTreeObserver();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        viewTreeObserver.removeGlobalOnLayoutListener(this);
      } else {
        viewTreeObserver.removeOnGlobalLayoutListener(this);
      }
      // The cast assumes the view's layout manager is a GridLayoutManager.
      GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
      gridLayoutManager.setSpanCount(calculateSpanCount(minSpanCount));
    }
  }

}
