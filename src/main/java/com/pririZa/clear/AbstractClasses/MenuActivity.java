package com.pririZa.clear.AbstractClasses;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

/**
 * Base of the main menu screens (compose, contacts, dialer, settings): the side menu of uActivity
 * plus a toolbar back button that closes the screen.
 */
public abstract class MenuActivity extends uActivity {
    protected RelativeLayout backBtn;
    protected CheckBox dontShowAgain;

    @Override
    protected void putListenersToUIComponents() {
        super.putListenersToUIComponents();
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
