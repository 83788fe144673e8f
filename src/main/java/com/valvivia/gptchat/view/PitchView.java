package com.valvivia.gptchat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last 12 pitch values as green bars standing on the bottom edge, oldest on the left.
 */
public class PitchView extends View {
    private static final int NOTE_WIDTH = 30; // Width of each note
    private static final int NOTE_GAP = 15; // Gap between notes
    private static final int NUM_NOTES = 12; // Number of notes to track

    private Paint paint; // Paint object for drawing
    private FixedSizeQueue myPitches; // Queue keeping the last 12 pitches

    public PitchView(Context context) {
        super(context);
        init();
    }

    public PitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.GREEN); // Set the color of your 'notes'
        paint.setStyle(Paint.Style.FILL);
        myPitches = new FixedSizeQueue(NUM_NOTES);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Calculate the x position of the first note
        int startX = (getWidth() - (NOTE_WIDTH + NOTE_GAP) * NUM_NOTES + NOTE_GAP) / 2;

        // get height of the canvas
        int bottomY = getHeight();

        // Draw the notes
        for (int i = 0; i < NUM_NOTES; i++) {
            // Bars are 45 px apart; the row is 12*30 + 11*15 = 525 px wide, so a 1080 px view
            // starts at x = 277.
            int x = startX + i * (NOTE_WIDTH + NOTE_GAP);
            // Bar height equals the stored value in pixels; unfilled slots hold 0 and draw
            // nothing.
            canvas.drawRect(x, bottomY - myPitches.getElementAtIndex(i), x + NOTE_WIDTH, bottomY, paint);
        }
    }

    public void updatePitch(int pitch) {
        myPitches.add(pitch);
        // postInvalidate may be called from any thread.
        postInvalidate(); // Request the system to redraw the view at the appropriate time
    }

    /**
     * Fills slots left to right; once full, each add shifts everything left, dropping the oldest
     * and placing the newest last.
     */
    public class FixedSizeQueue {
        private int[] array;
        private int capacity;
        private int index;

        public FixedSizeQueue(int capacity) {
            this.capacity = capacity;
            this.array = new int[capacity];
            this.index = 0;
        }

        public void add(int value) {
            if (index >= capacity) {
                // Shift all elements one step to the left
                for (int i = 0; i < capacity - 1; i++) {
                    array[i] = array[i + 1];
                }
                array[capacity - 1] = value;
            } else {
                array[index] = value;
                index++;
            }
        }

        public int getElementAtIndex(int i) {
            // Only the upper bound is checked; a negative index fails in the array access itself.
            if (i >= capacity) {
                throw new RuntimeException("Index is overlaped.");
            }
            return array[i];
        }
    }
}
