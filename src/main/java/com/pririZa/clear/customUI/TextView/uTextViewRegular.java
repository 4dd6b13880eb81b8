/*
 * Both constructors call init, which sets the Quicksand regular font from the app's assets, so
 * views built in XML and in code look alike; each view loads the font again.
 */
package com.pririZa.clear.customUI.TextView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class uTextViewRegular extends TextView {
    public uTextViewRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public uTextViewRegular(Context context) {
        super(context);
        init();
    }

    private void init() {
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Quicksand-Regular.otf");
        this.setTypeface(myTypeface);
    }
}
