/*
 * Checks that PitchView keeps only the twelve newest pitch values and draws each as one rectangle
 * whose height equals the value, placed left to right from oldest to newest.
 */
package com.valvivia.gptchat.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class PitchViewTest {

    /** Thirteen tones: the first is dropped, the other twelve stand as bars, oldest on the left. */
    @Test
    public void drawsTheLastTwelveTones() {
        PitchView view = new PitchView(RuntimeEnvironment.getApplication());
        for (int tone = 1; tone <= 13; tone++) {
            // Values run 10 to 130. Only 20 to 130 should be drawn.
            view.updatePitch(tone * 10);
        }
        view.layout(0, 0, 600, 200);
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        assertEquals(12, shadow.getRectPaintHistoryCount());
        for (int bar = 0; bar < 12; bar++) {
            ShadowCanvas.RectPaintHistoryEvent rect = shadow.getDrawnRect(bar);
            // Lefts step 45 px from 37, so bar 0 starts at 37 and bar 11 at 532.
            assertEquals(37 + bar * 45, (int) rect.left);
            // Bar 0 holds the second tone, 20, so its height is (0 + 2) * 10 = 20.
            assertEquals((bar + 2) * 10, (int) (rect.bottom - rect.top));
        }
    }
}
