package it.elsaza.apmcore.common.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the text it covers with the font of the given name from the assets
 * (name + ".ttf").
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Context context, String typefaceName) {
        // The font is loaded once per span, when it is constructed.
        this.typeface = Typeface.createFromAsset(context.getAssets(), typefaceName + ".ttf");
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
        // Subpixel positioning is added to the paint's flags rather than replacing them.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Drawing uses the same font and flags as measuring, so the measured width matches what is
        // drawn.
        updateMeasureState(paint);
    }
}
