/*
 * Stand-in for the unserved SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu):
 * written from this app's callers only. A FrameLayout that holds the menu ("behind" view) under
 * the activity's content ("above" view). Opening the menu slides the content aside so the menu
 * shows; closing slides it back.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout
{
    /**
     * The menu sits at the left edge and the content slides to the right to show it.
     */
    public static final int LEFT = 0;

    /**
     * Touch mode for the content: a rightward drag that starts within the left margin opens the
     * menu.
     */
    public static final int TOUCHMODE_MARGIN = 0;

    /**
     * Width of the left edge strip in which a drag opens the menu, in dp.
     */
    private static final int MARGIN_DP = 48;

    /**
     * Shadow width in dp, used when the shadow drawable has no width of its own.
     */
    private static final int SHADOW_DP = 10;

    private static final long ANIMATION_MS = 250;

    private final FrameLayout behind;

    private final FrameLayout above;

    private int mode = LEFT;

    private int touchModeAbove = TOUCHMODE_MARGIN;

    /**
     * Width of the content strip that stays visible while the menu is open, in pixels.
     */
    private int behindOffset;

    private float fadeDegree;

    private Drawable shadow;

    private boolean menuShowing;

    private ValueAnimator animator;

    private final int touchSlop;

    private float downX;

    private float downY;

    private boolean closeOnUp;


    public SlidingMenu(Context context)
    {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The shadow is drawn by dispatchDraw, which a ViewGroup skips unless told otherwise.
        setWillNotDraw(false);
    }

    /**
     * Replaces the content (the activity's layout).
     */
    public void setContent(View view)
    {
        above.removeAllViews();
        above.addView(view);
    }

    /**
     * Replaces the menu.
     */
    public void setMenu(View view)
    {
        behind.removeAllViews();
        behind.addView(view);
    }

    /**
     * Only LEFT is used: the menu is laid out at the left edge.
     */
    public void setMode(int mode)
    {
        // The value is stored but never read, so the menu always sits on the left; the library
        // also places it on the right or on both sides for its RIGHT and LEFT_RIGHT modes.
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove)
    {
        this.touchModeAbove = touchModeAbove;
    }

    /**
     * Sets how much of the content stays visible while the menu is open; the menu is as wide as
     * the rest.
     */
    public void setBehindOffsetRes(int resId)
    {
        behindOffset = getResources().getDimensionPixelSize(resId);
        LayoutParams params = (LayoutParams) behind.getLayoutParams();
        params.rightMargin = behindOffset;
        behind.setLayoutParams(params);
        if (menuShowing)
        {
            moveContent(openDistance());
        }
    }

    /**
     * How much the menu is darkened when it starts to show (0 none, 1 black); it brightens as it
     * opens.
     */
    public void setFadeDegree(float fadeDegree)
    {
        this.fadeDegree = fadeDegree;
    }

    /**
     * Shadow drawn along the content's edge next to the menu.
     */
    public void setShadowDrawable(int resId)
    {
        shadow = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public boolean isMenuShowing()
    {
        return menuShowing;
    }

    public void toggle()
    {
        if (menuShowing)
        {
            showContent();
        }
        else
        {
            showMenu();
        }
    }

    public void showMenu()
    {
        menuShowing = true;
        behind.setVisibility(View.VISIBLE);
        slideTo(openDistance());
    }

    public void showContent()
    {
        menuShowing = false;
        slideTo(0);
    }

    /**
     * Signed distance the content moves when the menu is fully open.
     */
    private float openDistance()
    {
        return getWidth() - behindOffset;
    }

    private void slideTo(float target)
    {
        if (animator != null)
        {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(above.getTranslationX(), target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                moveContent((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void moveContent(float translation)
    {
        above.setTranslationX(translation);
        float full = openDistance();
        float openFraction = full == 0 ? (menuShowing ? 1f : 0f) : translation / full;
        behind.setAlpha(1f - fadeDegree * (1f - openFraction));
        behind.setVisibility(translation == 0 && !menuShowing ? View.INVISIBLE : View.VISIBLE);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The open distance depends on the width, so an open menu is re-placed after a layout.
        if (menuShowing && (animator == null || !animator.isRunning()))
        {
            moveContent(openDistance());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (shadow != null && above.getTranslationX() != 0)
        {
            int width = shadow.getIntrinsicWidth();
            if (width <= 0)
            {
                width = Math.round(SHADOW_DP * getResources().getDisplayMetrics().density);
            }
            int edge = Math.round(above.getLeft() + above.getTranslationX());
            shadow.setBounds(edge - width, 0, edge, getHeight());
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                // While the menu is open, touches on the visible strip of content come here so
                // that they close the menu instead of reaching the content.
                return closeOnUp;
            case MotionEvent.ACTION_MOVE:
                return openByEdgeDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return menuShowing ? closeOnUp : startsInMargin();
            case MotionEvent.ACTION_MOVE:
                openByEdgeDrag(ev);
                return true;
            case MotionEvent.ACTION_UP:
                if (closeOnUp && menuShowing && inContent(ev.getX()))
                {
                    showContent();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * A touch that starts on the content while the menu is open closes the menu when it ends on
     * the content.
     */
    private void startTouch(MotionEvent ev)
    {
        downX = ev.getX();
        downY = ev.getY();
        closeOnUp = menuShowing && inContent(downX);
    }

    /**
     * Opens the menu when a rightward, mostly horizontal drag that began in the left margin has
     * gone past the touch slop. Returns whether it opened.
     */
    private boolean openByEdgeDrag(MotionEvent ev)
    {
        float dx = ev.getX() - downX;
        if (!menuShowing && startsInMargin() && dx > touchSlop && dx > Math.abs(ev.getY() - downY))
        {
            // Once the drag passes the slop, the menu animates fully open; in the library the
            // content follows the finger during the drag and settles according to speed and
            // distance.
            showMenu();
            return true;
        }
        return false;
    }

    private boolean startsInMargin()
    {
        // Only TOUCHMODE_MARGIN lets a drag open the menu here, and any other value turns dragging
        // off; the library also has a full-screen touch mode.
        return touchModeAbove == TOUCHMODE_MARGIN
                && downX < MARGIN_DP * getResources().getDisplayMetrics().density;
    }

    private boolean inContent(float x)
    {
        float left = above.getLeft() + above.getTranslationX();
        return x >= left && x < left + above.getWidth();
    }
}
