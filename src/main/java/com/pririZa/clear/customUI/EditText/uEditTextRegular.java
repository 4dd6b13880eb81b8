/*
 * Text input whose three constructors all apply a bundled Quicksand regular font plus fixed text
 * and hint colours.
 */
package com.pririZa.clear.customUI.EditText;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class uEditTextRegular extends EditText {
    public uEditTextRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public uEditTextRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public uEditTextRegular(Context context) {
        super(context);
        init(null);
    }

    /**
     * Loads the typeface from assets anew for each instance; attrs is passed but not read here,
     * and these colours replace any textColor or textColorHint given in XML.
     */
    private void init(AttributeSet attrs) {
        Typeface myTypeface=Typeface.createFromAsset(getContext().getAssets(),"fonts/Quicksand-Regular.otf");
        this.setTypeface(myTypeface);
        this.setTextColor(Color.parseColor("#313131"));
        this.setHintTextColor(Color.parseColor("#818181"));
    }
}
