/*
 * Renders the row-clue strip on its own surface. It draws the shared screen background, one band
 * per entry of the session's vertical array with its number right-aligned, and a highlight on the
 * cursor row. Both drawing routes lock the surface canvas, run onDraw and post it: the surface
 * callbacks fire on creation and resize, and refresh() fires on demand. The vertical scroll is
 * recomputed from cursorV, scale and cell size on every draw with the same rule HMasView uses for
 * rows, so the strip follows the grid.
 */
package net.jaldelia.android.hmas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.jaldelia.android.hmas.HMasActivity;
import net.jaldelia.android.hmas.R;
import net.jaldelia.android.hmas.game.Question;

public class HMasLeft extends SurfaceView {

    private Rect highlightRect = new Rect();
    /**
     * Screen-sized background, shifted in onDraw by the view's screen position so that the view
     * shows the part that lies under it.
     */
    private Bitmap background;

    private final Paint paint = new Paint();

    public HMasLeft(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        paint.setAntiAlias(true);

        // The view must be created inside an HMasActivity. The background is decoded and scaled to
        // the activity's screen size once, here.
        HMasActivity activity = (HMasActivity) getContext();
        Question q = activity.getSession();
        background = BitmapFactory.decodeResource(getResources(), HMasActivity.BACKGROUNDS[q.getType()]);
        // Scaling to the full screen rather than to the view is what lets onDraw select this
        // view's portion by offset alone.
        background = Bitmap.createScaledBitmap(background, activity.getScreenWidth(), activity.getScreenHeight(), true);

        SurfaceHolder holder = getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                redrawOn(holder);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                redrawOn(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

    }

    public void refresh() {
        redrawOn(null);
    }

    /**
     * A null holder means this view's own holder. lockCanvas returns null while no surface is
     * available, and then nothing is drawn. The finally block posts the canvas even if onDraw
     * throws, so the surface is never left locked.
     */
    public void redrawOn(SurfaceHolder holder) {

        if (holder == null) holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            try {
                onDraw(canvas);
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (getContext() instanceof HMasActivity) {

            HMasActivity activity = (HMasActivity) getContext();
            Rect rect = canvas.getClipBounds();
            Question q = activity.getSession();

            Rect bounds = new Rect();
            getGlobalVisibleRect(bounds);

            // Negative global coordinates move the bitmap so that the screen pixel under this
            // view's top-left corner lands at (0,0).
            canvas.drawBitmap(background, -bounds.left, -bounds.top, paint);

            Matrix matrix = canvas.getMatrix();
            // Puts the origin at the right edge, mid-height. After the 1/scale step one unit is
            // 1/scale px, so the strip spans x from 0 down to -rect.right*scale.
            matrix.preTranslate(rect.right, rect.bottom / 2);
            matrix.preScale(1.0f / q.scale, 1.0f / q.scale);
            // Scroll vertically so that the current row stays in view
            final float visible = rect.bottom / q.getCellSize() * q.scale;
            float offset;
            // visible is how many rows fit. The grid top is pinned to the view top near the start
            // or when every row fits, its bottom is pinned near the end, and otherwise the cursor
            // row is centred. For example, with scale 1, an 800 px height and 100 px cells,
            // visible is 8. With 20 rows, cursorV 10 gives -1050, putting row 10's middle at
            // mid-height. cursorV 17 (17.5 > 16) gives 400 - 2000 = -1600, which puts the grid's
            // bottom at the view bottom.
            if (q.cursorV + 0.5 <= visible / 2.0f) offset = - (rect.bottom / 2 * q.scale);
            else if (q.vertical.length <= visible) offset = - (rect.bottom / 2 * q.scale);
            else if (q.vertical.length - visible / 2.0f < q.cursorV + 0.5)
                offset = rect.bottom / 2 * q.scale - q.getCellSize() * q.vertical.length;
            else offset = - q.getCellSize() * (q.cursorV + 0.5f);
            matrix.preTranslate(0, offset);
            canvas.setMatrix(matrix);

            // Draw grid lines

            paint.setStyle(Paint.Style.STROKE);
            int borderColor = getContext().getResources().getColor(R.color.game_bordercolor);
            paint.setColor(borderColor);

            // vertical.length + 1 row boundaries, each running leftward from the right edge across
            // the whole strip.
            for (int i = 0; i <= q.vertical.length; i += 1) {
                canvas.drawLine(0, i * q.getCellSize(), -rect.right * q.scale, i * q.getCellSize(), paint);
            }

            // Draw highlight rectangle

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(128, 255, 255, 255));
            // Covers the cursor row across the full strip width. It is first filled
            // half-transparent white, then outlined in red.
            highlightRect.set(
                    0,
                    (int) (q.getCellSize() * (q.cursorV)),
                    (int) (-rect.right * q.scale),
                    (int) (q.getCellSize() * (q.cursorV + 1)));
            canvas.drawRect(highlightRect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(255, 255, 0, 0));
            paint.setStrokeWidth(2);
            canvas.drawRect(highlightRect, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(255, 0, 0, 0));
            // Dividing line at x = 0, the strip's right edge, spanning the full grid height.
            canvas.drawLine(0, 0, 0, (int) (q.getCellSize() * q.vertical.length), paint);

            // Show numbers

            borderColor = getContext().getResources().getColor(R.color.game_questioncolor);
            paint.setColor(borderColor);
            paint.setTextSize(activity.getCountTextSize());
            for (int i = 0; i < q.vertical.length; i += 1) {
                String text = "" + q.vertical[i];
                float[] widths = new float[text.length()];
                paint.getTextWidths(text, widths);
                // Folds the per-character widths into widths[0] to get the width of the whole
                // string.
                for (int j = 1; j < widths.length; j += 1) widths[0] += widths[j];
                // Ending the text at x = 0 right-aligns it. The baseline sits (cellSize -
                // textSize)/2 above the row's bottom line, roughly centring the digits vertically.
                canvas.drawText(text, -widths[0],
                        (i + 1) * q.getCellSize() -
                                (q.getCellSize() - activity.getCountTextSize()) / 2.0f, paint);
            }
        }
    }
}
