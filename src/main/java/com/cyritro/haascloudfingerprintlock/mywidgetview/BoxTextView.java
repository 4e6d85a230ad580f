/*
 * Draws a row of equal boxes inside a border, with one character centred in each box. The
 * constructor reads sizes and colours from styled attributes once, onMeasure sets the view size
 * and box width, and onDraw draws with those measured values. setText raises the box count to the
 * text length and requests a new layout so that onMeasure recomputes the boxes.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.cyritro.haascloudfingerprintlock.R;

/**
 * @describe  方框包含文字的view
 */
public class BoxTextView extends View {

  private static final String TAG = "boxtextview";
  /**
   * Box count used when the attribute is absent, and the least count setText keeps.
   */
  private static final int DEFAULT_COUNT = 5;
  private Paint sidePaint, textPaint;
  private String text;
  private float density = getContext().getResources().getDisplayMetrics().density;
  // 外边框相关
  private float sideWidth;
  private int sideColor;
  // 文字相关
  private float textSize;
  private int textColor;
  private float textHeight, textWidth;
  private Rect bounds;
  private int count;
  private float boxWidth, boxHeight;
  private float showWidth, showHeight;

  public BoxTextView(Context context) {
    this(context, null);
  }

  public BoxTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BoxTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoxTextView);
    // Defaults are 15dp text and a 0.5dp border, which at density 2.0 come to 30 px and 1 px.
    textSize = a.getDimension(R.styleable.BoxTextView_textSize, dip2px(15));
    textColor = a.getColor(R.styleable.BoxTextView_textColor, Color.GRAY);
    sideColor = a.getColor(R.styleable.BoxTextView_sideColor, Color.GRAY);
    sideWidth = a.getDimension(R.styleable.BoxTextView_sideWidth, dip2px(0.5f));
    count =a.getInteger(R.styleable.BoxTextView_count,DEFAULT_COUNT);

    a.recycle();
    init();
  }

  private void init() {
    sidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    sidePaint.setStrokeWidth(sideWidth);
    sidePaint.setStyle(Paint.Style.STROKE);
    sidePaint.setColor(sideColor);
    sidePaint.setStrokeCap(Paint.Cap.ROUND);
    sidePaint.setStrokeJoin(Paint.Join.MITER);
    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(textSize);
    textPaint.setColor(textColor);
    // Holds (top + bottom) / 2 of the font metrics, which onDraw uses to centre text vertically.
    textHeight = getFontHeight(textPaint);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    if (widthMode == MeasureSpec.EXACTLY) {
      showWidth  = widthSize;
    } else {
      // Without an exact width the view is 180dp wide, whatever the parent offers.
      showWidth = dip2px(180);
    }

    if (heightMode == MeasureSpec.EXACTLY) {
      showHeight = heightSize;
    } else {
      textPaint.setTextSize(textSize);
      Paint.FontMetrics fm = textPaint.getFontMetrics();
      // Wrap height is the padding plus the font's full top-to-bottom extent.
      showHeight = getPaddingTop() + (fm.bottom - fm.top) + getPaddingBottom();
    }
    // With a width of 300 px and count 5, each box is 60 px, giving dividers at 60, 120, 180 and
    // 240.
    boxWidth = showWidth / count ;
    // Dividers end half a stroke above the bottom, at the centre of the bottom border line.
    boxHeight = showHeight - (sidePaint.getStrokeWidth() / 2);

    setMeasuredDimension((int)showWidth, (int)showHeight);
  }

  private float getFontHeight(Paint paint) {
    Paint.FontMetrics fm = paint.getFontMetrics();
    return (fm.top + fm.bottom) / 2f;
  }

  private int dip2px(float dpValue) {
    final float scale = getContext().getResources().getDisplayMetrics().density;
    // Rounds to the nearest pixel: 0.5dp at density 3 gives 1.5 + 0.5 = 2 px.
    return (int) (dpValue * scale + 0.5f);
  }

  public void setText(String s) {
    this.text = s;
    // Null or empty text still replaces the stored text, but keeps the count and triggers no
    // redraw.
    if (!TextUtils.isEmpty(s)) {
      if(s.length()<DEFAULT_COUNT){
        count = DEFAULT_COUNT;
      }else{
        count =s.length();
      }
      // A new count needs new box widths, which onMeasure works out.
      requestLayout();
      invalidate();
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // draw border
    canvas.drawRect(sidePaint.getStrokeWidth() / 2, sidePaint.getStrokeWidth() / 2, showWidth - (sidePaint.getStrokeWidth() / 2), showHeight - (sidePaint.getStrokeWidth() / 2),
        sidePaint);

    // draw center line
    for(int i= 0;i<count-1;i++){
      // Only the inner boundaries are drawn, count - 1 of them, because the border supplies the
      // outer edges.
      canvas.drawLine((i+1)*boxWidth,sideWidth/2,(i+1)*boxWidth,boxHeight,sidePaint);
    }
    // draw text
    if (!TextUtils.isEmpty(text)) {
      float textWidth = 0;
      // This equals (boxHeight - top - bottom) / 2, which puts the middle of the glyph extent at
      // boxHeight / 2; with boxHeight 40, top -30 and bottom 8, textHeight is -11 and baseline is
      // 31, so glyphs span 1 to 39.
      float baseline = (boxHeight - (textHeight  * 2)) / 2;
      for(int i =0;i<text.length();i++){
        String string = String.valueOf(text.charAt(i));
        // This is the centre x of box i, since textPaint is centre-aligned; setText keeps count at
        // least the text length, so each character lands in its own box.
        textWidth = i * boxWidth + boxWidth / 2;
        canvas.drawText(string, textWidth, baseline, textPaint);
      }
    }
  }
}
