/*
 * Fills the whole canvas with the navigation color, then paints a band of the status color across
 * the top of its bounds, as tall as the last value given to setStatusBarHeight. The height starts
 * at 0, so no band shows until it is set. Changing the colors, or changing the height, calls
 * invalidateSelf so the host view redraws.
 */
package com.veltatec.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class SystemBarsBackground extends Drawable {
    private final Paint statusPaint = new Paint();
    private int navigationColor;
    private int statusBarHeight = 0;

    SystemBarsBackground(int statusColor, int navigationColor) {
        statusPaint.setColor(statusColor);
        this.navigationColor = navigationColor;
    }

    void setColors(int statusColor, int navigationColor) {
        statusPaint.setColor(statusColor);
        this.navigationColor = navigationColor;
        invalidateSelf();
    }

    void setStatusBarHeight(int statusBarHeight) {
        // Skips the redraw when the height has not changed.
        if (this.statusBarHeight == statusBarHeight) {
            return;
        }
        this.statusBarHeight = statusBarHeight;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The fill comes first so that the status band drawn next covers the top of it.
        canvas.drawColor(navigationColor);
        canvas.drawRect(
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.top + statusBarHeight,
                statusPaint
        );
    }

    /**
     * Alpha and color filters are ignored, so both colors are always drawn as given.
     */
    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
