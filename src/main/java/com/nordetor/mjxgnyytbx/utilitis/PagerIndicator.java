package com.nordetor.mjxgnyytbx.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dots under a pager: one grey dot a page, centred, dotSpacing apart, and a white dot that moves
 * with the current page and its scroll offset.
 */
public class PagerIndicator extends View {
    public int pageCount;
    public int dotSpacing;
    public int currentPage;
    public float pageOffset;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = dotSpacing / 4f;
        float startX = (getWidth() - (pageCount - 1) * dotSpacing) / 2f;
        float y = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        for (int i = 0; i < pageCount; i++) canvas.drawCircle(startX + i * dotSpacing, y, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(startX + (currentPage + pageOffset) * dotSpacing, y, radius, paint);
    }
}
