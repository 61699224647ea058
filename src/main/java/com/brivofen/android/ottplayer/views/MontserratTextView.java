/*
 * Text view that replaces whatever typeface it was given with the Montserrat regular or bold face
 * from app resources, once, at construction.
 */
package com.brivofen.android.ottplayer.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.brivofen.android.ottplayer.R;

public class MontserratTextView extends AppCompatTextView {

    public MontserratTextView(Context context) {
        super(context);
        initTypeface(context);
    }

    public MontserratTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context);
    }

    public MontserratTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface(context);
    }


    //-- Try to initialize a montserrat font type, in a similar way we initialize the text view
    private void initTypeface(Context context) {

        // This is read after super has applied the XML attributes, so a bold textStyle shows up
        // here and selects the bold font. A null or non-bold typeface gets regular.
        Typeface typeface = getTypeface();

        if (typeface != null && typeface.isBold()) {
            setTypeface(ResourcesCompat.getFont(context, R.font.montserrat_bold));
        } else {
            setTypeface(ResourcesCompat.getFont(context, R.font.montserrat_regular));
        }


    }


}
