/*
 * Draws nine circles in a 3x3 grid sized from the view's current width and height, filling those
 * whose Cell is in the held list. setIndicator replaces the list and setDefaultIndicator empties
 * it, and both invalidate so onDraw repaints from it. The order of the cells is kept but never
 * drawn, and no lines join them.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码指示器: a small 3x3 grid that shows which points the first drawing joined.
 */
public class LockPatternIndicator extends View {

    private static final int COLOR_NORMAL = Color.parseColor("#CCCCCC");

    private static final int COLOR_SELECTED = Color.parseColor("#1AAD19");

    /**
     * Private copy of the shown cells; setIndicator copies the caller's elements, so later changes
     * to the caller's list do not change the drawing.
     */
    private final List<LockPatternView.Cell> cells = new ArrayList<LockPatternView.Cell>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockPatternIndicator(Context context) {
        super(context);
    }

    public LockPatternIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockPatternIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows no point as chosen.
     */
    public void setDefaultIndicator() {
        cells.clear();
        invalidate();
    }

    /**
     * Marks the points of the given pattern.
     */
    public void setIndicator(List<LockPatternView.Cell> pattern) {
        cells.clear();
        cells.addAll(pattern);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        // The radius is 30% of the smaller cell side, so in a 90x60 view the cells are 30x20 and
        // each circle has radius 6.
        float radius = Math.min(cellWidth, cellHeight) * 0.3f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // contains compares by reference, which works because Cell.of returns the one
                // shared instance for each row and column.
                boolean selected = cells.contains(LockPatternView.Cell.of(row, column));
                paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
                canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight, radius, paint);
            }
        }
    }
}
