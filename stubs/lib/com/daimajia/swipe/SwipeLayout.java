/*
 * Stand-in for the unserved daimajia AndroidSwipeLayout library (com.daimajia.swipe.SwipeLayout):
 * written from this app's callers only. A FrameLayout with two children: the first is the bottom
 * view (the row's actions), laid out at the right edge; the last is the surface (the row's
 * content). Dragging the surface to the left reveals the bottom view; past half its width the row
 * opens (the surface moved left by the bottom view's width), otherwise it closes again.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout
{
    /**
     * Told when the row becomes fully open or fully closed.
     */
    public interface SwipeListener
    {
        /**
         * Only onOpen and onClose exist here; the library's listener also declares onStartOpen,
         * onStartClose, onUpdate and onHandRelease.
         */
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();

    private final int touchSlop;

    private boolean clickToClose;

    private boolean open;

    private boolean dragging;

    private float downX;

    private float downY;

    private float downTranslation;

    public SwipeLayout(Context context)
    {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * When true, a tap on the surface of an open row closes the row instead of reaching the
     * surface's views.
     */
    public void setClickToClose(boolean clickToClose)
    {
        this.clickToClose = clickToClose;
    }

    public void addSwipeListener(SwipeListener listener)
    {
        swipeListeners.add(listener);
    }

    /**
     * The surface jumps into place at once here, whereas the library's open() slides it with an
     * animation.
     */
    public void open()
    {
        setOpen(true);
    }

    public void close()
    {
        setOpen(false);
    }

    private View getSurfaceView()
    {
        return getChildAt(getChildCount() - 1);
    }

    private View getBottomView()
    {
        return getChildAt(0);
    }

    private int getOpenDistance()
    {
        return getBottomView().getWidth();
    }

    private void setOpen(boolean open)
    {
        dragging = false;
        boolean changed = this.open != open;
        this.open = open;
        placeSurface(open ? -getOpenDistance() : 0);
        if (changed)
        {
            // A copy, as a listener may add or remove listeners.
            for (SwipeListener listener : new ArrayList<SwipeListener>(swipeListeners))
            {
                if (open)
                {
                    listener.onOpen(this);
                }
                else
                {
                    listener.onClose(this);
                }
            }
        }
    }

    /**
     * Moves the surface; the bottom view is shown only while some of it is uncovered.
     */
    private void placeSurface(float translation)
    {
        // The library shifts the surface's layout position; this stub uses translationX instead,
        // so the surface's getLeft() stays put.
        getSurfaceView().setTranslationX(translation);
        getBottomView().setVisibility(translation == 0 && !open ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        int end = getWidth() - getPaddingRight();
        // Only a right-edge bottom view exists here; the library can also reveal bottom views from
        // the left, top or bottom edge.
        bottomView.layout(end - bottomView.getMeasuredWidth(), bottomView.getTop(), end, bottomView.getBottom());
        // open() may have run before the bottom view had a width; the surface is placed again now
        // that it has one.
        if (!dragging)
        {
            placeSurface(open ? -getOpenDistance() : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                // Taps on an open row's surface are kept here, so they close the row.
                return clickToClose && open && onSurface(downX);
            case MotionEvent.ACTION_MOVE:
                return startDragIfHorizontal(ev);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDragIfHorizontal(ev))
                {
                    drag(ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging)
                {
                    drag(ev);
                    // Opens when more than half of the bottom view has been uncovered.
                    setOpen(-getSurfaceView().getTranslationX() > getOpenDistance() / 2f);
                }
                else if (clickToClose && open && onSurface(downX))
                {
                    close();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging)
                {
                    setOpen(open);
                }
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent ev)
    {
        downX = ev.getX();
        downY = ev.getY();
        downTranslation = getSurfaceView().getTranslationX();
        dragging = false;
    }

    /**
     * Starts a drag once the finger has moved sideways past the touch slop, more than it moved up
     * or down. The list above no longer takes the gesture for scrolling from then on.
     */
    private boolean startDragIfHorizontal(MotionEvent ev)
    {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy))
        {
            dragging = true;
            ViewParent parent = getParent();
            if (parent != null)
            {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            drag(ev);
        }
        return dragging;
    }

    private void drag(MotionEvent ev)
    {
        float translation = downTranslation + ev.getX() - downX;
        placeSurface(Math.max(-getOpenDistance(), Math.min(0, translation)));
    }

    private boolean onSurface(float x)
    {
        View surface = getSurfaceView();
        float left = surface.getLeft() + surface.getTranslationX();
        return x >= left && x < left + surface.getWidth();
    }
}
