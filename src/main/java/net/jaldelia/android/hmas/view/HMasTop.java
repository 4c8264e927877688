/*
 * Renders the column-clue strip on its own surface. It draws the shared screen background, one
 * column per entry of the session's horizontal array with its number centred, and a highlight on
 * the cursor column. The surface callbacks and refresh() both go through redrawOn, which locks the
 * canvas, runs onDraw and posts it. The horizontal scroll is recomputed from cursorH, scale and
 * cell size on every draw with the rule HMasView uses for columns, so the strip stays aligned with
 * the grid.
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

public class HMasTop extends SurfaceView {

    private Rect highlightRect = new Rect();
    /**
     * Screen-sized background, shifted in onDraw by the view's screen position so that the view
     * shows the part under it.
     */
    private Bitmap background;

    private final Paint paint = new Paint();

    public HMasTop(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        paint.setAntiAlias(true);

        // The view must be created inside an HMasActivity. The background is decoded and scaled to
        // the activity's screen size once, here.
        HMasActivity activity = (HMasActivity) getContext();
        Question q = activity.getSession();
        background = BitmapFactory.decodeResource(getResources(), HMasActivity.BACKGROUNDS[q.getType()]);
        // Scaling to the full screen lets onDraw select this view's portion by offset alone.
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
     * A null holder means this view's own holder. Nothing is drawn while lockCanvas returns null,
     * and finally posts the canvas even when onDraw throws.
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

            // bounds aliases highlightRect. The screen position it receives is read only by the
            // background draw, before the highlight overwrites it.
            final Rect bounds = highlightRect;
            getGlobalVisibleRect(bounds);

            // Shifting by the negative global position aligns the screen-sized bitmap with this
            // view's place on screen.
            canvas.drawBitmap(background, -bounds.left, -bounds.top, paint);

            Matrix matrix = canvas.getMatrix();
            // Puts the origin at the horizontal centre of the bottom edge. After scaling, the
            // strip spans y from 0 up to -rect.bottom*scale.
            matrix.preTranslate(rect.right / 2, rect.bottom);
            matrix.preScale(1.0f / q.scale, 1.0f / q.scale);
            // Scroll horizontally so that the current column stays in view
            final float visible = rect.right / q.getCellSize() * q.scale;
            final float offset;
            // visible is how many columns fit. The grid's left edge is pinned near the start or
            // when every column fits, its right edge near the end, and otherwise the cursor column
            // is centred. For example, with scale 1, a 600 px width and 100 px cells, visible is
            // 6. With 15 columns, cursorH 1 gives -300 (left edge at the view's left edge) and
            // cursorH 7 gives -750. cursorH 13 (13.5 > 12) gives 300 - 1500 = -1200.
            if (q.cursorH + 0.5 <= visible / 2.0f) offset = - (rect.right / 2 * q.scale);
            else if (q.horizontal.length <= visible) offset = - (rect.right / 2 * q.scale);
            else if (q.horizontal.length - visible / 2.0f < q.cursorH + 0.5)
                offset = rect.right / 2 * q.scale - q.getCellSize() * q.horizontal.length;
            else offset = - q.getCellSize() * (q.cursorH + 0.5f);
            matrix.preTranslate(offset, 0);
            canvas.setMatrix(matrix);

            // Draw grid lines

            paint.setStyle(Paint.Style.STROKE);
            int borderColor = getContext().getResources().getColor(R.color.game_bordercolor);
            paint.setColor(borderColor);

            for (int i = 0; i <= q.horizontal.length; i += 1) {
                // horizontal.length + 1 column boundaries, each rising from the bottom edge
                // through the full strip height.
                canvas.drawLine(i * q.getCellSize(), 0, i * q.getCellSize(), -rect.bottom * q.scale, paint);
            }

            // Draw highlight rectangle

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(128, 255, 255, 255));
            // Covers the cursor column over the full strip height. It is filled half-transparent
            // white, then outlined in red.
            highlightRect.set(
                    (int) (q.getCellSize() * (q.cursorH)),
                    0,
                    (int) (q.getCellSize() * (q.cursorH + 1)),
                    (int) (-rect.bottom * q.scale));
            canvas.drawRect(highlightRect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(255, 255, 0, 0));
            paint.setStrokeWidth(2);
            canvas.drawRect(highlightRect, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(255, 0, 0, 0));
            // Base line along the bottom edge, where the strip meets the grid, across all columns.
            canvas.drawLine(0, 0, (int) (q.getCellSize() * q.horizontal.length), 0, paint);

            // Show numbers

            borderColor = getContext().getResources().getColor(R.color.game_questioncolor);
            paint.setColor(borderColor);
            paint.setTextSize(activity.getCountTextSize());
            for (int i = 0; i < q.horizontal.length; i += 1) {
                String text = "" + q.horizontal[i];
                float[] widths = new float[text.length()];
                paint.getTextWidths(text, widths);
                // Folds the per-character widths into widths[0], giving the whole string's width.
                for (int j = 1; j < widths.length; j += 1) widths[0] += widths[j];
                // Centres each number in its column. With 100 px cells, text 30 px wide in column
                // 2 starts at 200 + 35 = 235. The baseline sits (cellSize - textSize)/2 above the
                // bottom edge.
                canvas.drawText(text,
                        i * q.getCellSize() + (q.getCellSize() - widths[0]) / 2.0f,
                        -(q.getCellSize() - activity.getCountTextSize()) / 2.0f, paint);
            }
        }
    }
}
