package com.elterex.app;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app as its launcher does, in Robolectric, and prints what a user would see. Not part
 * of the default test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // setup() runs create, start and resume, as a launcher start does.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity loaded " + Shadows.shadowOf(main.webView).getLastLoadedUrl());
        // Only one of these views is expected to be visible, depending on whether the page loaded.
        System.out.println("webView " + (main.webView.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                + ", errorView " + (main.errorView.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    }
}
