/*
 * Tests that drawing seven characters in a 500-pixel-wide view makes seven text draws, the last of
 * which starts inside the width.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The boxed text view in a laid-out window: one box per character, all inside its width. */
@RunWith(RobolectricTestRunner.class)
public class BoxTextViewTest {

    @Test
    public void textLongerThanTheBoxesNarrowsThemToFitTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BoxTextView view = new BoxTextView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(500, 100));
        // Runs the queued layout pass, so the view has its 500x100 size before text is set.
        shadowOf(Looper.getMainLooper()).idle();
        view.setText("1234567");
        shadowOf(Looper.getMainLooper()).idle();
        // A canvas without a bitmap: the legacy canvas shadow records each drawText call instead
        // of drawing pixels.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Seven recorded draws means one per character of "1234567".
        assertEquals(7, drawn.getTextHistoryCount());
        // The seventh character, at index 6, starts inside the 500-pixel width, so the boxes were
        // narrowed rather than run past the edge.
        assertTrue(drawn.getDrawnTextEvent(6).x < 500);
    }
}
