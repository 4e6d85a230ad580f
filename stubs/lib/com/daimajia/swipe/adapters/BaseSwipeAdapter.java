/*
 * Stand-in for the unserved daimajia AndroidSwipeLayout library's
 * com.daimajia.swipe.adapters.BaseSwipeAdapter: written from this app's callers only. A list
 * adapter whose rows hold a SwipeLayout. It remembers which positions are open, keeps at most one
 * open (opening a row closes the others), and restores each row's state when the row is bound.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * This stub has no mode setting and always keeps at most one row open, whereas the library's
 * adapter also has a Multiple mode, chosen with setMode, in which several rows stay open.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter
{
    /**
     * The id of the SwipeLayout inside the row made by generateView.
     */
    public abstract int getSwipeLayoutResourceId(int position);

    /**
     * Makes a new row view; its values are filled in by fillValues.
     */
    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    private final TreeSet<Integer> openPositions = new TreeSet<Integer>();

    /**
     * Each SwipeLayout made so far, with the position its row shows now (rows are reused).
     */
    private final Map<SwipeLayout, Integer> shownPositions = new HashMap<SwipeLayout, Integer>();

    private boolean binding;

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        if (v == null)
        {
            v = generateView(position, parent);
        }
        final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
        if (!shownPositions.containsKey(swipeLayout))
        {
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener()
            {
                @Override
                public void onOpen(SwipeLayout layout)
                {
                    if (!binding)
                    {
                        closeAllExcept(layout);
                    }
                }

                @Override
                public void onClose(SwipeLayout layout)
                {
                    if (!binding)
                    {
                        openPositions.remove(shownPositions.get(layout));
                    }
                }
            });
        }
        shownPositions.put(swipeLayout, position);
        // A reused row shows the open state of its new position; this is not a change of state,
        // so the listener leaves the open positions alone meanwhile.
        binding = true;
        if (openPositions.contains(position))
        {
            swipeLayout.open();
        }
        else
        {
            swipeLayout.close();
        }
        binding = false;
        fillValues(position, v);
        return v;
    }

    /**
     * Positions of the rows that are open now.
     */
    public List<Integer> getOpenItems()
    {
        return new ArrayList<Integer>(openPositions);
    }

    public void closeAllItems()
    {
        closeAllExcept(null);
    }

    /**
     * Closes every row but the given one; null closes them all.
     */
    public void closeAllExcept(SwipeLayout layout)
    {
        for (SwipeLayout swipeLayout : new ArrayList<SwipeLayout>(shownPositions.keySet()))
        {
            if (swipeLayout != layout)
            {
                swipeLayout.close();
            }
        }
        openPositions.clear();
        if (layout != null)
        {
            openPositions.add(shownPositions.get(layout));
        }
    }
}
