/*
 * Draws a white star that grows out of the view's centre as a short step-driven animation. The
 * constructor builds the outline once and start() arms it. A caller then alternates advance() with
 * redraws, and onDraw scales the outline by the current step.
 */
package net.jaldelia.android.hmas.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import net.jaldelia.android.hmas.FloatMath;

public class HMasFront extends View {

    private Paint paint = new Paint();
    private Path path;
    /**
     * Animation frame: 0 to 9 while running, -1 when idle, which is what isRunning() tests.
     */
    private int step;

    public HMasFront(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        paint.setAntiAlias(true);

        // Star outline: alternating outer and inner points
        path = new Path();
        path.moveTo(0, -1);
        int count = 10;
        for (int i = 1; i <= count; i++) {
            // Ten points 36 degrees apart, even ones on the unit circle and odd ones at half
            // radius. The tenth lands back on (0,-1), which closes the star.
            float angle = 6.2831855f * i / count;
            float radius = (i % 2 == 0) ? 1 : 0.5f;
            path.lineTo(FloatMath.sin(angle) * radius, -FloatMath.cos(angle) * radius);
        }

        step = -1;
    }

    public void start() {
        if (step < 0) step = 0;
    }

    public boolean isRunning() {
        return step >= 0;
    }

    public void advance() {

        step += 1;
        // The tenth advance stops the animation, so one start() gives exactly ten frames.
        if (10 <= step) step = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (step >= 0) {

            Rect rect = canvas.getClipBounds();
            final int width = rect.right - rect.left;
            final int height = rect.bottom - rect.top;

            Matrix matrix = new Matrix();
            int maxSize = Math.max((int) (width * 1.4f), (int) (height * 1.4f));
            final int max = 10;
            // Scale is computed in ints and so grows in tenths of maxSize. For a 1000x600 clip,
            // maxSize is 1400 and step 3 gives a star radius of 420 px. Step 0 draws nothing
            // visible.
            matrix.postScale(step * maxSize / max, maxSize * step / max);
            matrix.postTranslate(width / 2.0f, height / 2.0f);
            paint.setColor(Color.WHITE);

            canvas.setMatrix(matrix);
            canvas.drawPath(path, paint);
        }
    }

}
