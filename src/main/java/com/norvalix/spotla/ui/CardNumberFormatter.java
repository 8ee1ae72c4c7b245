/*
 * Formats a card number as it is typed by widening every fourth character with a span, so the
 * digits show in groups of four without real spaces being added to the text. The watcher hands
 * each edit to the static formatter. A flag guards that call, because the formatter's own replace
 * fires the watcher again. The nested span class adds the extra width when the text is measured
 * and draws the character itself unchanged.
 */
package com.norvalix.spotla.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;

public class CardNumberFormatter implements TextWatcher
{
    /**
     * True while formatCardNumber runs, so the nested afterTextChanged fired by its replace call
     * returns at once instead of recursing.
     */
    private boolean formatting;
    /**
     * -1 turns truncation off, because formatCardNumber only trims the text when length is
     * positive.
     */
    private int     maxLength = -1;
    private int     paddingPx;

    public CardNumberFormatter( int paddingPx )
    {
        setPaddingPx( paddingPx );
    }

    @Override
    public void beforeTextChanged( final CharSequence charSequence, final int start, final int offset, final int count )
    {
    }

    @Override
    public void onTextChanged( final CharSequence charSequence, final int start, final int before, final int count )
    {
    }


    @Override
    public void afterTextChanged( final Editable editable )
    {
        if ( formatting )
        {
            return;
        }

        formatting = true;

        formatCardNumber( editable, paddingPx, maxLength );

        formatting = false;

    }


    public static void formatCardNumber( final Editable editable, final int paddingPx, final int length )
    {
        int textLength = editable.length();

        // Old spans are removed first so each pass rebuilds the grouping; otherwise spans from
        // earlier edits would pile up or sit at stale positions after a deletion.
        SpacingSpan[] spans = editable.getSpans( 0, editable.length(), SpacingSpan.class );

        for ( int i = 0; i < spans.length; i++ )
        {
            editable.removeSpan( spans[i] );
        }

        if ( length > 0 )
         {
            // When textLength equals length, the replace removes an empty range and changes
            // nothing.
            if ( textLength > length - 1 )
             {
                int end = length;

                editable.replace( end, textLength, "" );

            }
        }

        // Widen every fourth character so the digits appear in groups of four
        for ( int i = 1; i <= (textLength - 1) / 4; i++ )
        {
            // Spans cover indexes 3, 7, 11 and so on. For 16 digits, (16 - 1) / 4 = 3, which gives
            // gaps after the 4th, 8th and 12th digit and none after the last.
            editable.setSpan( new SpacingSpan( paddingPx ), i * 4 - 1, i * 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }


    }

    public void setPaddingPx( int paddingPx )
    {
        this.paddingPx = paddingPx;
    }

    public static class SpacingSpan extends ReplacementSpan
    {

        private int extraWidth;


        public SpacingSpan( int extraWidth )
        {
            this.extraWidth = extraWidth;
        }

        @Override
        public int getSize( Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm )
        {
            // The width is the real glyph widths of the covered characters plus extraWidth.
            // Because draw paints the glyph at x, the gap lands after the character.
            float[] widths = new float[end - start];
            paint.getTextWidths( text, start, end, widths );
            int sum = extraWidth;
            for ( float width : widths )
            {
                sum += width;
            }
            return sum;
        }


        @Override
        public void draw( Canvas canvas,
                          CharSequence text,
                          int start,
                          int end,
                          float x,
                          int top,
                          int y,
                          int bottom,
                          Paint paint )
        {
            canvas.drawText( text, start, end, x, y, paint );
        }

    }
}
