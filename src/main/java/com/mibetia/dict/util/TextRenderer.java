package com.mibetia.dict.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * Draws and measures text wrapped at spaces.
 */
public class TextRenderer {

    /**
     * Draws text wrapped to maxWidth from (x, y), y being the top of the first line, while the lines
     * fit in maxHeight (the first line is always drawn). Returns the width of the last line and the
     * height used.
     */
    public static PointF drawWrapped(String text, Paint paint, Canvas canvas, float x, float y, float maxWidth, float maxHeight) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        float width = 0;
        float height = 0;
        int start = 0;
        int length = text.length();
        // height == 0 lets the first line be drawn even when it is taller than maxHeight.
        while (start < length && (height == 0 || height + lineHeight <= maxHeight)) {
            int end = start + paint.breakText(text, start, length, true, maxWidth, null);
            if (end < length) {
                // The search starts at end itself, so a space just past the fitting text counts.
                // Without a space after start, the word is cut where it stops fitting.
                int space = text.lastIndexOf(' ', end);
                if (space > start) {
                    end = space;
                }
            }
            // A single character wider than maxWidth gives end == start. One character is forced
            // so the loop always advances.
            if (end == start) {
                end++;
            }
            String line = text.substring(start, end);
            if (canvas != null) {
                // y is the line's top. The ascent is negative, so subtracting it moves down to the
                // baseline.
                canvas.drawText(line, x, y + height - metrics.ascent, paint);
            }
            width = paint.measureText(line);
            height += lineHeight;
            start = end;
            // Spaces at the break are skipped, so no line starts with one.
            while (start < length && text.charAt(start) == ' ') {
                start++;
            }
        }
        // The width is the last line's, not the widest. Empty text gives (0, 0).
        return new PointF(width, height);
    }

    /** The width of text on one line and the height of that line. */
    public static PointF measureWrapped(String text, Paint paint) {
        // With unlimited width the text stays on one line, unless a single line is wider than
        // Float.MAX_VALUE.
        return drawWrapped(text, paint, null, 0, 0, Float.MAX_VALUE, Float.MAX_VALUE);
    }
}
