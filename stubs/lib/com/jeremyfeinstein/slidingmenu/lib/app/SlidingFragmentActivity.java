/*
 * Stand-in for the unserved SlidingMenu library's
 * com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity: written from this app's callers
 * only. A FragmentActivity whose window holds a SlidingMenu: setContentView fills the content
 * above, setBehindContentView fills the menu behind.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The library throws once onCreate ends without both setContentView and setBehindContentView
 * having been called; this stub makes no such check.
 */
public class SlidingFragmentActivity extends FragmentActivity
{
    private SlidingMenu slidingMenu;

    private boolean menuInWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        setContentView(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
    }

    @Override
    public void setContentView(View view)
    {
        slidingMenu.setContent(view);
        putMenuInWindow();
    }

    /**
     * Sets the menu's layout. Its views can be found with findViewById from then on, so fragments
     * can be put into its containers.
     */
    public void setBehindContentView(int layoutResID)
    {
        slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
        putMenuInWindow();
    }

    public SlidingMenu getSlidingMenu()
    {
        return slidingMenu;
    }

    private void putMenuInWindow()
    {
        if (!menuInWindow)
        {
            menuInWindow = true;
            super.setContentView(slidingMenu);
        }
    }
}
