package com.brivofen.android.ottplayer.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.brivofen.android.ottplayer.managers.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifiedTextView extends TextView {

    public static final String SPACE = " ";
    public static final String NEW_LINE = "\n";
    private Pattern pattern;
    private Matcher matcher;
    private Spannable stringToSpan;

    public ModifiedTextView(Context context) {
        super(context);
        initTypeface(context);
    }

    public ModifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context);
    }

    public ModifiedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface(context);
    }


    //-- Try to initialize a montserrat font type, in a similar way we initialize the text view
    protected void initTypeface(Context context) {
        setTypeface(FontManager.getInstance().getFont(context, FontManager.FontType.REGULAR));
    }

    // In case we need to show color text
    public void setColoredText(String textString, String coloredString, int initialColor,
                               int changeColor) {

        // coloredString is quoted, so characters like "." or "(" match as literal text.
        this.pattern = Pattern.compile(Pattern.quote(coloredString), Pattern.CASE_INSENSITIVE);
        this.matcher = pattern.matcher(textString);
        this.stringToSpan = new SpannableString(textString);
        // The base color covers the whole text first; matched spans set later color over it.
        stringToSpan.setSpan(new ForegroundColorSpan(initialColor), 0, textString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        while (matcher.find()) {
            // The span length is the search string's length, which the literal match has.
            stringToSpan.setSpan(new ForegroundColorSpan(changeColor), matcher.start(), matcher.start() + coloredString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(stringToSpan);
    }


    // In case we need to show color text
    public void setColoredText(String textString, int initialColor) {
        Spannable textNormal = new SpannableString(textString);
        textNormal.setSpan(new ForegroundColorSpan(initialColor), 0, textString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(textNormal);

    }

    public void setScalableText(CharSequence text, int desiredWidth) {
        if (desiredWidth > 0) {
            scaleToFitView(text, desiredWidth);
        }
        setText(text);
    }

    public void setScalableText(CharSequence text, int desiredWidth, String delimiter) {
        if (desiredWidth > 0) {
            scaleToFitView(text, desiredWidth, delimiter);
        }
        setText(text);
    }

    /**
     * The size is reset before scaling so each call shrinks from textSize, not from an earlier
     * shrunk size.
     */
    public void setScalableText(CharSequence text, int desiredWidth, String delimiter, float textSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (desiredWidth > 0) {
            scaleToFitView(text, desiredWidth, delimiter);
        }
        setText(text);
    }

    /**
     * @param text Text to be displayed
     */
    public void scaleToFitView(CharSequence text, int desiredWidth) {
        // measure(0, 0) runs if the view has not been laid out yet, so width-dependent state
        // exists before measuring the text.
        if (this.getMeasuredWidth() <= 0) {
            this.measure(0, 0);
        }

        String t = new StringBuilder(text.length()).append(text).toString();
        // Only the line with the most characters is measured, which is not always the widest when
        // glyph widths differ.
        if (t.contains(NEW_LINE)) {// if there are more than one lines, set the "text" as the longest line
            String[] textArray = t.split(NEW_LINE);
            int textLength = 0;
            for (int i = 0; i < textArray.length; i++) {
                if (textArray[i].length() > textLength) {
                    textLength = textArray[i].length();
                    t = textArray[i];
                }
            }
        }
        float textWidth = getPaint().measureText(t);
        final float horizontalPadding = getPaddingLeft() + getPaddingRight();
        // Example: desired 400px with 20px padding per side leaves 360px for the text.
        final float availableWidth = desiredWidth - horizontalPadding;
        if (textWidth > availableWidth) {
            // Shrinks by 0.5px a step until the text fits; if available width is zero or negative,
            // text of positive width never fits.
            while (textWidth > availableWidth) {// reduce the text size continuously
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 0.5f);
                textWidth = getPaint().measureText(t);
            }
        }
        invalidate();
    }

    /***
     *
     *  @param text Text to be displayed
     * @param desiredWidth the desired width
     * @param delimiter The delimiter
     */
    public void scaleToFitView(CharSequence text, int desiredWidth, String delimiter) {
        // Sets the text unscaled when no width is given; the setScalableText wrappers also set it
        // afterward.
        if (desiredWidth <= 0) {
            setText(text);
            return;
        }

        if (this.getMeasuredWidth() <= 0) {
            this.measure(0, 0);
        }

        String t = new StringBuilder(text.length()).append(text).toString();
        // delimiter is a regex in split but literal in contains, so special characters behave
        // differently between the two.
        if (t.contains(delimiter)) {// if there are more than one lines, set the "text" as the longest line
            String[] textArray = t.split(delimiter);
            int textLength = 0;
            for (int i = 0; i < textArray.length; i++) {
                if (textArray[i].length() > textLength) {
                    textLength = textArray[i].length();
                    t = textArray[i];
                }
            }
        }
        float textWidth = getPaint().measureText(t);
        final float horizontalPadding = getPaddingLeft() + getPaddingRight();
        final float availableWidth = desiredWidth - horizontalPadding;
        if (textWidth > availableWidth) {
            while (textWidth > availableWidth) {// reduce the text size continuously
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 0.5f);
                textWidth = getPaint().measureText(t);
            }
            invalidate();
        }
    }

    public boolean setTextIfNotSame(CharSequence newText) {
        // Compares against the current text as a plain String, so a styled CharSequence with the
        // same characters still counts as different.
        if (newText != null && !newText.equals(getText().toString())) {
            setText(newText);
            return true;
        }
        return false;
    }

    /**
     * True gives the bold face, false the regular one.
     */
    public void setBoldText(boolean bold){
        setTypeface(FontManager.getInstance().getFont(getContext(), bold ? FontManager.FontType.BOLD : FontManager.FontType.REGULAR));
    }

    public int getAutomaticFontPadding() {

        // Distance from the text baseline to the view's bottom edge; zero before layout.
        return getHeight() - getBaseline();
    }
}
