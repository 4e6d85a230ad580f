/*
 * Turns touch events into an ordered list of grid Cells and redraws it. onTouchEvent runs a small
 * state machine: ACTION_DOWN resets the list and sets inProgress, MOVE and UP pass every touch
 * point through addCellAt, and UP ends the drawing and reports a copy to the listener. onDraw
 * reads the same list, the display mode and the last touch position to draw joining lines and
 * rings. After a drawing ends, callers change what is shown through setPattern and the delayed
 * clear runnable.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码: a 3x3 grid of points joined by dragging a finger. The view is split into 3x3 equal
 * cells with a point at the centre of each. A touch inside a point's circle adds that point to the
 * pattern, each point at most once. Lifting the finger hands the pattern to the listener; the
 * drawing stays until setPattern(DisplayMode.DEFAULT) or the next touch clears it.
 */
public class LockPatternView extends View {

    /**
     * Circle radius of a point, as a share of the smaller cell side.
     */
    private static final float CIRCLE_RATIO = 0.3f;

    /**
     * A touch this close to a point's centre, as a share of the smaller cell side, hits it.
     */
    private static final float HIT_RATIO = 0.4f;

    private static final int COLOR_NORMAL = Color.parseColor("#CCCCCC");

    private static final int COLOR_SELECTED = Color.parseColor("#1AAD19");

    private static final int COLOR_ERROR = Color.parseColor("#F24949");

    /**
     * 显示模式: DEFAULT clears the drawing, ERROR shows the drawn pattern in the error colour.
     */
    public enum DisplayMode {
        DEFAULT, ERROR
    }

    /**
     * One point of the grid. There is a single instance per point (see of), so patterns holding
     * the same points in the same order are equal lists.
     */
    public static class Cell {
        /**
         * Filled once in the static block; the constructor is private, so these nine objects are
         * the only Cells that exist.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * A row or column outside 0 to 2 throws ArrayIndexOutOfBoundsException; addCellAt checks
         * both before calling.
         */
        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    public interface OnPatternListener {
        /**
         * A finger went down: a new drawing starts. The previous drawing is already cleared.
         */
        void onPatternStart();

        /**
         * The finger was lifted. pattern is a copy of the points in the order they were joined.
         */
        void onPatternComplete(List<Cell> pattern);
    }

    /**
     * Points in the order they were joined; addCellAt keeps out duplicates, so it never holds more
     * than nine entries.
     */
    private final List<Cell> pattern = new ArrayList<Cell>();

    /**
     * Only the colour of joined points and lines depends on it; ACTION_DOWN sets it back to
     * DEFAULT as it clears the list.
     */
    private DisplayMode displayMode = DisplayMode.DEFAULT;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; MOVE and UP are ignored while it is
     * false, and onDraw uses it to draw the line to the finger.
     */
    private boolean inProgress = false;

    /**
     * Last touch position, saved after each handled event and used as the free end of the line
     * that follows the finger.
     */
    private float touchX, touchY;

    private OnPatternListener onPatternListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Kept as one instance so postClearPatternRunnable and removePostClearPatternRunnable can find
     * and remove the pending post.
     */
    private final Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            setPattern(DisplayMode.DEFAULT);
        }
    };

    public LockPatternView(Context context) {
        super(context);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockPatternView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    /**
     * Sets how the pattern is shown. DEFAULT also clears the drawn points.
     */
    public void setPattern(DisplayMode mode) {
        displayMode = mode;
        if (mode == DisplayMode.DEFAULT) {
            pattern.clear();
        }
        invalidate();
    }

    /**
     * Clears the drawing after delay ms, unless removePostClearPatternRunnable comes first.
     */
    public void postClearPatternRunnable(long delay) {
        // Removing first means a repeated call restarts the delay instead of queuing a second
        // clear.
        removeCallbacks(clearPatternRunnable);
        postDelayed(clearPatternRunnable, delay);
    }

    public void removePostClearPatternRunnable() {
        removeCallbacks(clearPatternRunnable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The old drawing is cleared before onPatternStart, so the listener runs with an
                // empty pattern.
                pattern.clear();
                displayMode = DisplayMode.DEFAULT;
                inProgress = true;
                if (onPatternListener != null) {
                    onPatternListener.onPatternStart();
                }
                // The down point itself can join a point, so a tap on a point's centre gives a
                // one-point pattern.
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    // A MOVE event can carry several batched samples; testing the history as well
                    // as the current point keeps a fast swipe from skipping a point it crossed
                    // between two reported positions.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    addCellAt(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    // The lift point is tested once more before reporting, in case it lies on a
                    // point no MOVE reached.
                    addCellAt(event.getX(), event.getY());
                    inProgress = false;
                    if (onPatternListener != null) {
                        // The listener gets a copy, so it may keep the list while the view clears
                        // or refills its own on the next touch.
                        onPatternListener.onPatternComplete(new ArrayList<Cell>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the points without calling the listener, so no partial
                // pattern is reported.
                inProgress = false;
                pattern.clear();
                break;
            // Other actions, such as a second finger, are consumed without a redraw and without
            // moving the finger line.
            default:
                return true;
        }
        // Runs only after handled actions, so the stored position and the redraw follow the newest
        // sample.
        touchX = event.getX();
        touchY = event.getY();
        invalidate();
        return true;
    }

    /**
     * Adds the point under (x, y) unless it is already in the pattern.
     */
    private void addCellAt(float x, float y) {
        float cellWidth = viewWidth() / 3f;
        float cellHeight = viewHeight() / 3f;
        // A negative x or y would truncate to cell 0 through the int cast (-10 / 100 gives 0), so
        // it is rejected before the division; a cell size of 0 means the view has no size yet.
        if (x < 0 || y < 0 || cellWidth <= 0 || cellHeight <= 0) {
            return;
        }
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        // Touches past the right or bottom edge give an index of 3 or more and are dropped before
        // Cell.of.
        if (row > 2 || column > 2) {
            return;
        }
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        // The hit circle is wider than the drawn ring (0.4 against 0.3 of the smaller cell side).
        // In a 300x300 view the cells are 100 wide, the ring has radius 30 and a touch hits within
        // 40 of a centre, so (80, 50) is 30 from (50, 50) and joins cell (0, 0).
        float radius = Math.min(cellWidth, cellHeight) * HIT_RATIO;
        Cell cell = Cell.of(row, column);
        // A point already joined is skipped, so passing over it again neither repeats it nor moves
        // it to the end.
        if (dx * dx + dy * dy <= radius * radius && !pattern.contains(cell)) {
            pattern.add(cell);
        }
    }

    private int viewWidth() {
        // getWidth is 0 until layout, so the measured width is used before then; if both are 0,
        // addCellAt returns early.
        return getWidth() > 0 ? getWidth() : getMeasuredWidth();
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = viewWidth() / 3f;
        float cellHeight = viewHeight() / 3f;
        float radius = Math.min(cellWidth, cellHeight) * CIRCLE_RATIO;
        // One colour for every joined point and line: the error colour in ERROR mode, otherwise
        // the selected colour.
        int color = displayMode == DisplayMode.ERROR ? COLOR_ERROR : COLOR_SELECTED;

        // 连线: between the joined points, and from the last one to the finger while drawing.
        paint.setStyle(Paint.Style.STROKE);
        // The line width scales with the point size: in a 300x300 view the radius is 30, so lines
        // are 5 pixels wide.
        paint.setStrokeWidth(radius / 6);
        paint.setColor(color);
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1);
            Cell to = pattern.get(i);
            canvas.drawLine((from.column + 0.5f) * cellWidth, (from.row + 0.5f) * cellHeight,
                    (to.column + 0.5f) * cellWidth, (to.row + 0.5f) * cellHeight, paint);
        }
        // The line to the finger appears only during a drawing; after ACTION_UP only the segments
        // between joined points remain.
        if (inProgress && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine((last.column + 0.5f) * cellWidth, (last.row + 0.5f) * cellHeight,
                    touchX, touchY, paint);
        }

        // 点: a ring for each point, filled in the centre when joined.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float cx = (column + 0.5f) * cellWidth;
                float cy = (row + 0.5f) * cellHeight;
                boolean selected = pattern.contains(Cell.of(row, column));
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(selected ? color : COLOR_NORMAL);
                canvas.drawCircle(cx, cy, radius, paint);
                if (selected) {
                    paint.setStyle(Paint.Style.FILL);
                    // The inner dot is a third of the ring's radius, 10 in the 300x300 example,
                    // drawn in the ring's colour.
                    canvas.drawCircle(cx, cy, radius / 3, paint);
                }
            }
        }
    }
}
