/*
 * Inflates every layout resource of the app under its theme and fails with the layout's name on
 * the first one that throws. The loop walks the generated `R.layout` fields and keeps only those
 * with a matching XML file in the app's own layout folder. A custom factory intercepts
 * `<fragment>` tags, checks the named class and puts an empty FrameLayout in its place. The
 * inflater copy keeps that factory to this test.
 */
package com.pririZa.clear;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.drarobex.jolt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** Inflates every layout of the app (src/main/res/layout; R.layout also holds the libraries') with the app theme. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The factory goes on a fresh clone: a factory can be set only once per inflater, so the
        // clone holds no earlier one.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        // A <fragment> needs an activity to host it: here only its class is checked.
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context c, AttributeSet attrs) {
                // Returning null for every other tag lets the inflater build those views itself.
                if (!"fragment".equals(name)) return null;
                String fragment = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                try {
                    assertTrue(fragment, android.app.Fragment.class.isAssignableFrom(Class.forName(fragment)));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(fragment, e);
                }
                // A FrameLayout takes the fragment's place with the same attributes, so the parent
                // layout still inflates around it.
                return new FrameLayout(c, attrs);
            }

            @Override
            public View onCreateView(String name, Context c, AttributeSet attrs) {
                return onCreateView(null, name, c, attrs);
            }
        });
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            // The path is relative to the working directory, so library layouts and a wrong
            // directory both skip here.
            if (!new File("src/main/res/layout", field.getName() + ".xml").exists()) continue;
            try {
                assertNotNull(inflater.inflate(field.getInt(null), null));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + field.getName(), e);
            }
            count++;
        }
        // If every file were skipped, count would stay 0, and this floor makes that fail instead
        // of passing with nothing inflated.
        assertTrue(count >= 39);
    }
}
