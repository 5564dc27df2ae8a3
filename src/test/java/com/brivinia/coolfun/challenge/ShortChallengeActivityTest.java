package com.brivinia.coolfun.challenge;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brivinia.coolfun.R;
import com.brivinia.coolfun.utils.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortChallengeActivityTest {

    /** Puts the challenge's settings in the app's preferences, then opens the launcher's screen. */
    static Activity open(String challengeStyle, boolean isFeiShen) throws Exception {
        MyApplication.preferences.edit().putString("challengeStyle", challengeStyle)
                .putBoolean("isFeiShen", isFeiShen).commit();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, launch).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensInBothModes() throws Exception {
        Activity time = open("01", false);
        assertEquals("30 seconds challenge", text(time, R.id.top_title));
        assertEquals("0.0s", text(time, R.id.box_time_tv));
        assertEquals("0.0m", text(time, R.id.circle_time_tv));
        assertEquals(false, shows(time, R.id.circle_distance_tv) || shows(time, R.id.box_distance_tv));

        Activity distance = open("02", false);
        assertEquals("100 meters challenge", text(distance, R.id.top_title));
        assertEquals("0.0s", text(distance, R.id.circle_distance_tv));
        assertEquals("0.0m", text(distance, R.id.box_distance_tv));
        assertEquals(false, shows(distance, R.id.box_time_tv) || shows(distance, R.id.circle_time_tv));
        assertEquals("Start", text(distance, R.id.short_challenge_tv));
    }
}
