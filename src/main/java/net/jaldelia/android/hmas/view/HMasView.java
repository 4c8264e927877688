/*
 * Renders the main puzzle grid on its own surface. It draws the shared screen background, grid
 * lines, a highlight on the cell at (cursorV, cursorH), and every filled entry of the session's
 * inputs. Resources are loaded once in the constructor. After that, surface callbacks and
 * refresh() both draw through redrawOn. The scroll on each axis follows the same clamping rule as
 * HMasLeft (rows) and HMasTop (columns), so the three views stay aligned.
 */
package net.jaldelia.android.hmas.view;

import android.content.Context;
import android.content.res.Resources;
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

public class HMasView extends SurfaceView {

    private Bitmap background;
    private Rect highlightRect = new Rect();
    private Paint paint = new Paint();

    /**
     * Colours read once from resources so onDraw does no resource lookups for them.
     */
    private int borderColor;
    private int correctColor;
    private int answerColor;
    private int wrongColor;

    public HMasView(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        paint.setAntiAlias(true);

        initResources();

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

    /**
     * Casting the context fails with ClassCastException unless the view lives in an HMasActivity,
     * and the session must already exist because its type picks the background.
     */
    private void initResources() {
        Resources resources = getContext().getResources();

        HMasActivity activity = (HMasActivity) getContext();
        Question q = activity.getSession();
        background = BitmapFactory.decodeResource(resources, HMasActivity.BACKGROUNDS[q.getType()]);
        background = Bitmap.createScaledBitmap(background, activity.getScreenWidth(), activity.getScreenHeight(), true);

        borderColor = resources.getColor(R.color.game_bordercolor);
        correctColor = resources.getColor(R.color.game_correctanswercolor);
        answerColor = resources.getColor(R.color.game_answercolor);
        wrongColor = resources.getColor(R.color.game_wronganswercolor);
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
    protected void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        if (getContext() instanceof HMasActivity) {

            HMasActivity activity = (HMasActivity) getContext();
            Question q = activity.getSession();

            Rect rect = canvas.getClipBounds();

            // bounds aliases highlightRect. Its screen position is used only for the background
            // draw, before the highlight overwrites it.
            final Rect bounds = highlightRect;
            getGlobalVisibleRect(bounds);

            canvas.drawBitmap(background, -bounds.left, - bounds.top, paint);

            Matrix matrix = canvas.getMatrix();
            // Origin at the view centre. After the 1/scale step, half the view is
            // rect.right/2*scale units wide and rect.bottom/2*scale units tall.
            matrix.preTranslate(rect.right / 2, rect.bottom / 2);

            matrix.preScale(1.0f / q.scale, 1.0f / q.scale);
            // Scroll so that the current cell stays in view
            final float visibleHeight = rect.bottom / q.getCellSize() * q.scale;
            final float offsetY;
            // Each axis pins the grid's start edge when the cursor is near it or when everything
            // fits, pins the far edge near the end, and otherwise centres the cursor cell. For
            // example, with scale 1, 600x800 px and 100 px cells, cursorH 7 of 15 gives offsetX
            // -750, and cursorV 2 of 20 gives offsetY -400. That puts cell (2,7) at column centre
            // and the grid top at the view top.
            if (q.cursorV + 0.5 <= visibleHeight / 2.0f) offsetY = - (rect.bottom / 2 * q.scale);
            else if (q.vertical.length <= visibleHeight) offsetY = - (rect.bottom / 2 * q.scale);
            else if (q.vertical.length - visibleHeight / 2.0f < q.cursorV + 0.5)
                offsetY = rect.bottom / 2 * q.scale - q.getCellSize() * q.vertical.length;
            else offsetY = - q.getCellSize() * (q.cursorV + 0.5f);
            final float visibleWidth = rect.right / q.getCellSize() * q.scale;
            final float offsetX;
            if (q.cursorH + 0.5 <= visibleWidth / 2.0f) offsetX = - (rect.right / 2 * q.scale);
            else if (q.horizontal.length <= visibleWidth) offsetX = - (rect.right / 2 * q.scale);
            else if (q.horizontal.length - visibleWidth / 2.0f < q.cursorH + 0.5)
                offsetX = rect.right / 2 * q.scale - q.getCellSize() * q.horizontal.length;
            else offsetX = - q.getCellSize() * (q.cursorH + 0.5f);
            matrix.preTranslate(offsetX, offsetY);
            canvas.setMatrix(matrix);

            // Draw grid lines

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            // inputs is indexed [row][column]. inputs[0] below requires at least one row.
            for (int i = 0; i <= q.inputs.length; i += 1) {
                canvas.drawLine(0, i * q.getCellSize(),
                        q.horizontal.length * q.getCellSize(), i * q.getCellSize(), paint);
            }
            for (int i = 0; i <= q.inputs[0].length; i += 1) {
                canvas.drawLine(i * q.getCellSize(), 0,
                        i * q.getCellSize(), q.vertical.length * q.getCellSize(), paint);
            }

            // Draw highlight rectangle

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(128, 255, 255, 255));
            // Cell rectangle for column cursorH and row cursorV. It is filled half-transparent
            // white, then outlined in red.
            highlightRect.set(
                    (int) (q.getCellSize() * (q.cursorH)),
                    (int) (q.getCellSize() * (q.cursorV)),
                    (int) (q.getCellSize() * (q.cursorH + 1)),
                    (int) (q.getCellSize() * (q.cursorV + 1)));
            canvas.drawRect(highlightRect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(255, 255, 0, 0));
            paint.setStrokeWidth(2);
            canvas.drawRect(highlightRect, paint);

            // Show numbers

            paint.setColor(Color.argb(255, 255, 255, 255));
            // In state 7, entries use the correct colour, except cells whose flag is 0, which use
            // the wrong colour. Otherwise all entries use the answer colour.
            final boolean solveMode = activity.getState() == 7;
            // This local answerColor shadows the field, so later uses of answerColor mean the
            // mode-dependent colour.
            final int answerColor = solveMode ? correctColor : this.answerColor;
            final float textSize = activity.getAnswerTextSize();
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);
            String text;
            for (int i = 0; i < q.inputs.length; i += 1) {
                for (int j = 0; j < q.inputs[0].length; j += 1) {
                    // -1 marks an empty cell, which is skipped.
                    if (q.inputs[i][j] != -1) {
                        text = "" + q.inputs[i][j];
                        float[] widths = new float[text.length()];
                        paint.getTextWidths(text, widths);
                        // Folds the per-character widths into widths[0], giving the whole string's
                        // width.
                        for (int k = 1; k < widths.length; k += 1) widths[0] += widths[k];
                        if (solveMode && (q.correctFlags[i][j] == 0))
                            paint.setColor(wrongColor);
                        else paint.setColor(answerColor);
                        // Centres the value horizontally in cell (i, j). The baseline sits
                        // (cellSize - textSize)/2 above the row's bottom line.
                        canvas.drawText(text,
                                j * q.getCellSize() + (q.getCellSize() - widths[0]) / 2.0f,
                                (i + 1) * q.getCellSize() - (q.getCellSize() - textSize) / 2.0f, paint);
                    }
                }
            }
        }
    }
}
