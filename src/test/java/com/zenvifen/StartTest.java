package com.zenvifen;

import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import com.zenvifen.activity.MainActivity;
import com.zenvifen.vsheetmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void welcome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button b = activity.findViewById(R.id.activityMainWelcome_GetStartedButton);
        assertNotNull(b);
        System.out.println("BUTTON " + b.getText());
    }
}
