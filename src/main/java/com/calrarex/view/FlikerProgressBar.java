/*
 * Custom view that paints a download bar: a light gray track, a green fill proportional to
 * progress, and the percentage centered over both. setProgress stores the value, and invalidate
 * schedules onDraw to repaint with it.
 */
package com.calrarex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下载进度条: 已下载部分与百分比
 */
public class FlikerProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public FlikerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * @param progress 0~100
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        // The fill is a share of the view width. For example, width 200 at progress 45 gives 9000
        // / 100f = 90 px.
        canvas.drawRect(0, 0, width * progress / 100f, height, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(height * 0.6f);
        // Text is 60 percent of the height. Since ascent is negative, a baseline of (height -
        // ascent - descent) / 2 centers the glyphs vertically.
        canvas.drawText(progress + "%", width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
