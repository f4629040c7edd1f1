package com.zenvifen;

import com.zenvifen.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README): MainActivity, the launcher activity, under Robolectric, printing
 * what the screen shows. Not a test: Maven runs it only when it is named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String text : TestApp.texts(activity.getWindow().getDecorView()))
            if (!text.trim().isEmpty())
                System.out.println("| " + text);
    }
}
