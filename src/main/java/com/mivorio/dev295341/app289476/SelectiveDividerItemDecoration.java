/*
 * Item decoration for a linear RecyclerView that reserves space and draws the themed list divider
 * before items whose ViewHolder asks for one through DividerController. getItemOffsets adds room
 * for the divider plus padding, and extra space at the start and end of the list; onDraw paints
 * the divider along each qualifying child's leading edge. Both decide per child through
 * isDividerNeeded.
 */
package com.mivorio.dev295341.app289476;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link android.support.v7.widget.RecyclerView.ItemDecoration} that adds a divider between items.
 * <p>
 * The divider is added only if the item's ViewHolder implements {@link SelectiveDividerItemDecoration.DividerController}
 * and its {@link DividerController#isDividerEnabled()} returned true.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    public interface DividerController {
        /**
         * Returning true puts a divider before this item.
         */
        boolean isDividerEnabled();
    }

    private int orientation;

    private Drawable divider;

    private boolean forceDivider;
    private boolean skipFirst;


    private int offset;
    private int padding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider is the theme's android.R.attr.listDivider drawable.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        // Only LinearLayoutManager.HORIZONTAL or VERTICAL is accepted; anything else throws
        // IllegalArgumentException.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        // The leading list offset goes on position 1, not 0.
        skipFirst = true;

        // One dimension serves both as the list-end offset and as the extra gap beside each
        // divider.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        offset = padding;
    }

    private boolean isDividerNeeded(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        boolean result;

        // Holders that don't implement DividerController fall back to forceDivider, which this
        // class never sets, so it stays false.
        if (holder instanceof DividerController) {
            result = ((DividerController) holder).isDividerEnabled();
        } else {
            result = forceDivider;
        }

        return result;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int childPos = parent.getChildLayoutPosition(view);
        final int count = parent.getAdapter().getItemCount();

        int leadingOffset = 0;
        int trailingOffset = 0;
        // Example with padding 16: position 1 gets leading 16, the last position gets trailing 16;
        // if the last position is also 1, only the leading offset applies.
        if (childPos == (skipFirst ? 1 : 0)) {
            leadingOffset = offset;
        } else if (childPos == (count - 1)) {
            trailingOffset = offset;
        }

        if (childPos > 0 && isDividerNeeded(view, parent)) { // the divider goes before this item if its holder asks for one
            leadingOffset += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Example: divider height 2, padding 16 at position 1 gives top 2 + 16 + 16 = 34
                // and bottom 0.
                outRect.set(0, divider.getIntrinsicHeight() + leadingOffset, 0, trailingOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + leadingOffset, 0, trailingOffset, 0);
            }
        }
        else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Items without a divider, and position 0 always, keep only the list-end offsets.
                outRect.set(0, leadingOffset, 0, trailingOffset);
            } else {
                outRect.set(leadingOffset, 0, trailingOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();

            final int dividerHeight = divider.getIntrinsicHeight();

            // Starts at child index 1, so the first attached child never gets a divider drawn.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (isDividerNeeded(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before truncating rounds a non-negative translation to the
                    // nearest pixel, e.g. 3.6 to 4, so the divider follows item animations.
                    int offset = (int) (child.getTranslationY() + 0.5f);

                    // The divider starts at the child's top edge less its top margin and is
                    // dividerHeight tall.
                    int top = child.getTop() - params.topMargin + offset;
                    int bottom = top + dividerHeight;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();

            final int dividerWidth = divider.getIntrinsicWidth();

            // Horizontal lists mirror the vertical case with widths, x translation and left
            // margins.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (isDividerNeeded(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    int offset = (int) (child.getTranslationX() + 0.5f);
                    int left = child.getLeft() - params.leftMargin + offset;
                    int right = left + dividerWidth;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
