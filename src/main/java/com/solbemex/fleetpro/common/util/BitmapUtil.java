package com.solbemex.fleetpro.common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Marker and icon bitmaps.
 */
public class BitmapUtil {

    private static final float DEFAULT_IMAGE_SCALE = 0.7f;
    private static final float ICON_CORNER_RADIUS = 10.0f;

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        return Util.getRoundedCornerBitmap(bitmap, ICON_CORNER_RADIUS);
    }

    public static Bitmap drawImageOnBubble(Bitmap frame, Bitmap image, String text, boolean roundImage) {
        return drawImageOnBubble(frame, image, text, roundImage, DEFAULT_IMAGE_SCALE);
    }

    /**
     * A map marker: image drawn centred in the top square of frame (a bubble whose tip is at its
     * bottom centre), scaled to scale x the frame's width, with rounded corners when roundImage.
     * A non-null text is drawn on a white label above the bubble, so the tip stays at the bottom
     * centre of the result.
     */
    public static Bitmap drawImageOnBubble(Bitmap frame, Bitmap image, String text, boolean roundImage, float scale) {
        int fw = frame.getWidth();
        int fh = frame.getHeight();

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(Math.max(10, fw / 4));
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int pad = 2;
        int labelH = text == null ? 0 : (int) Math.ceil(fm.descent - fm.ascent) + 2 * pad;
        int labelW = text == null ? 0 : (int) Math.ceil(textPaint.measureText(text)) + 4 * pad;

        int width = Math.max(fw, labelW);
        Bitmap out = Bitmap.createBitmap(width, fh + labelH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        int left = (width - fw) / 2;
        canvas.drawBitmap(frame, left, labelH, null);

        if (image != null) {
            int side = Math.max(1, (int) (fw * scale));
            Bitmap icon = Bitmap.createScaledBitmap(image, side, side, true);
            if (roundImage) {
                icon = Util.getRoundedCornerBitmap(icon, side / 8f);
            }
            int inset = (fw - side) / 2;
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(icon, null, new Rect(left + inset, labelH + inset, left + inset + side, labelH + inset + side), paint);
        }

        if (text != null) {
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(Color.WHITE);
            float x0 = (width - labelW) / 2f;
            canvas.drawRoundRect(new RectF(x0, 0, x0 + labelW, labelH), 4, 4, bg);
            canvas.drawText(text, width / 2f, pad - fm.ascent, textPaint);
        }
        return out;
    }
}
