// Stand-in for com.futuremind.recyclerviewfastscroll.FastScroller (RecyclerView fast-scroll library): a small scroller.
// A drag in the handle's column moves the handle, scrolls the list to the position at the touch's fraction of the
// height, and shows the adapter's section title in a bubble next to the handle; lifting the finger hides the bubble.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FastScroller extends LinearLayout {

    private final View handle;
    private final TextView bubble;
    private final GradientDrawable bubbleBackground = new GradientDrawable();
    private RecyclerView recyclerView;

    public FastScroller(Context context) {
        this(context, null);
    }

    /**
     * Styled attributes go only to LinearLayout. Handle and bubble colours and text appearance are
     * set only through the setters, unlike the library, which reads them from XML attributes.
     */
    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        float density = getResources().getDisplayMetrics().density;

        bubble = new TextView(context);
        int padding = (int) (12 * density);
        bubble.setPadding(padding, padding, padding, padding);
        bubbleBackground.setCornerRadius(24 * density);
        bubble.setBackground(bubbleBackground);
        bubble.setVisibility(INVISIBLE);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        handle = new View(context);
        LayoutParams handleParams = new LayoutParams((int) (8 * density), (int) (48 * density));
        handleParams.leftMargin = (int) (8 * density);
        handleParams.rightMargin = (int) (8 * density);
        addView(handle, handleParams);
    }

    /**
     * Only stores the list. A drag scrolls the list, but scrolling the list never moves the
     * handle, unlike the library, which follows the list's scrolling.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setHandleColor(int color) {
        handle.setBackgroundColor(color);
    }

    public void setBubbleColor(int color) {
        bubbleBackground.setColor(color);
    }

    public void setBubbleTextAppearance(int styleRes) {
        TextViewCompat.setTextAppearance(bubble, styleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the handle's column starts a drag; elsewhere the touch goes on to the views beneath.
                if (event.getX() < bubble.getRight()) {
                    return false;
                }
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bubble.setVisibility(INVISIBLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollTo(float y) {
        float fraction = Math.max(0f, Math.min(1f, y / getHeight()));
        moveHandle(fraction);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter.getItemCount();
        if (count == 0) {
            return;
        }
        int position = Math.min((int) (fraction * count), count - 1);
        recyclerView.scrollToPosition(position);
        if (adapter instanceof SectionTitleProvider) {
            bubble.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
            bubble.setVisibility(VISIBLE);
        }
    }

    private void moveHandle(float fraction) {
        float handleY = fraction * (getHeight() - handle.getHeight());
        handle.setY(handleY);
        bubble.setY(Math.max(0f, handleY + handle.getHeight() - bubble.getHeight()));
    }
}
