/*
 * A seek bar that, after its normal drawing, paints the current-time label on a rounded background
 * anchored to the thumb, plus a vertical line from the thumb's edge down to that background. Each
 * constructor calls init, which reads the sizes from dimension resources and builds the three
 * paints once. setCurrentTime only stores the label, and onDraw reads it on the next draw pass.
 */
package com.brivofen.android.ottplayer.leanback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.brivofen.android.ottplayer.R;

public class CustomSeekBar extends AppCompatSeekBar {

    /**
     * Paint for the label text, sized from timeTextSize.
     */
    private Paint paint;
    private Rect rectangle;
    private Paint rectPaint;
    private Paint linePaint;

    private String currentTime = "";
    /**
     * Baseline y of the label in pixels; the background and the line's lower end are measured from
     * it.
     */
    private int timeTextPosition;
    private int backgroundLeftOffset;
    private int backgroundTopOffset;
    private int backgroundRightOffset;
    private int backgroundBottomOffset;
    private int roundDegree;
    /**
     * Shift to the left applied to the label's x after it is aligned to the thumb's left edge.
     */
    private int xOffsetToMid;
    private int timeTextSize;


    public CustomSeekBar(Context context) {
        super(context);
        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Sizes must be read before createTextPaint runs, because the text paint takes timeTextSize.
     */
    private void init() {
        timeTextPosition = getResources().getDimensionPixelSize(R.dimen.seek_time_position);
        timeTextSize = getResources().getDimensionPixelSize(R.dimen.seek_time_text_size);
        backgroundLeftOffset = getResources().getDimensionPixelSize(R.dimen.seek_time_background_left_offset);
        backgroundTopOffset = getResources().getDimensionPixelSize(R.dimen.seek_time_background_top_offset);
        backgroundRightOffset = getResources().getDimensionPixelSize(R.dimen.seek_time_background_right_offset);
        backgroundBottomOffset = getResources().getDimensionPixelSize(R.dimen.seek_time_background_bottom_offset);
        roundDegree = getResources().getDimensionPixelSize(R.dimen.seek_time_background_round_degree);
        xOffsetToMid = getResources().getDimensionPixelSize(R.dimen.seekt_time_x_offset_from_start_to_middle);

        createTextPaint();
        createLinePaint();
        rectangle = new Rect();
        createRectanglePaint();
    }

    private void createRectanglePaint() {
        rectPaint = new Paint();
        // The background and the line share one color resource, so they always match.
        rectPaint.setColor(getResources().getColor(R.color.seekbar_line_color));
        rectPaint.setLinearText(true);
        rectPaint.setSubpixelText(true);
        rectPaint.setAntiAlias(true);
        rectPaint.setDither(true);
    }

    private void createTextPaint() {

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.seekbar_current_position_text_color));
        paint.setTextSize(timeTextSize);
        paint.setLinearText(true);
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    private void createLinePaint() {
        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.seekbar_line_color));

        linePaint.setLinearText(true);
        linePaint.setSubpixelText(true);
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable thumb = this.getThumb();

        if (thumb != null) {

            float centerX = thumb.getBounds().exactCenterX();
            // Integer division runs before the cast; with centerX 100, width 31 and an offset of
            // 10, 31/2 gives 15 and x is 100 - 15 - 10 = 75.
            float x = centerX - (float) (thumb.getIntrinsicWidth() / 2)  - (float) xOffsetToMid;

            // The thumb's intrinsic height is used as the top y of the connecting line.
            int y = thumb.getIntrinsicHeight();
            rectPaint.getTextBounds(currentTime, 0 , currentTime.length(), rectangle);

            // With an empty label nothing extra is drawn, not even the line.
            if (!TextUtils.isEmpty(currentTime)) {
                // The background's width comes from the fixed left and right offsets around x, not
                // from the text's measured width.
                canvas.drawRoundRect(x - backgroundLeftOffset,
                        timeTextPosition - backgroundTopOffset,
                        x + backgroundRightOffset,
                        timeTextPosition + backgroundBottomOffset,
                        roundDegree,
                        roundDegree,
                        rectPaint);

                // Text starts at x with its baseline at timeTextPosition, inside the background
                // drawn just before it.
                canvas.drawText(currentTime, x, timeTextPosition, paint);

                 // Right edge of the thumb
                 centerX = thumb.getBounds().exactCenterX() - (float) (thumb.getIntrinsicWidth() / 2) + thumb.getIntrinsicWidth();

                // With centerX 100 and width 31 the line's x is 100 - 15 + 31 = 116, and it ends
                // at the background's bottom edge.
                canvas.drawLine(centerX, y, centerX, timeTextPosition + backgroundBottomOffset, linePaint);
            }
        }
    }

    /**
     * Does not request a redraw; the new label appears on the next onDraw.
     */
    public void setCurrentTime(final String currentTime) {
        this.currentTime = currentTime;
    }
}
