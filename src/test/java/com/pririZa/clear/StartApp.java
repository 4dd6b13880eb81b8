package com.pririZa.clear;

import android.app.Activity;

import com.pririZa.clear.activities.StarterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The program's start (README): the replacement backend from stubs/ and the launcher activity under
 * Robolectric, the app's host here. Prints the screen that opened and its visible texts.
 * Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        Activity opened = next(Robolectric.buildActivity(StarterActivity.class).setup().get());
        idleUntil("the screen", () -> true);
        System.out.println("Screen: " + opened.getClass().getSimpleName());
        for (String text : visibleTexts(opened.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
