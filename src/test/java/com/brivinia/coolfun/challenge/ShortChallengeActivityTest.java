package com.brivinia.coolfun.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivinia.coolfun.R;
import com.brivinia.coolfun.utils.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.ChallengeServer;

@RunWith(RobolectricTestRunner.class)
public class ShortChallengeActivityTest {
    static final byte[] SPEED_360 = {(byte) 0xFD, (byte) 0xA1, 0, 0, 0x01, 0x68, 0, 0, 0, (byte) 0xDF};
    static final byte[] SPEED_15 = {(byte) 0xAA, (byte) 0xF1, 0, (byte) 0x96, 0, (byte) 0xBB};

    ChallengeServer server;

    @Before
    public void startServer() throws Exception {
        server = new ChallengeServer(0);
        MyApplication.preferences.edit().putString("server", "http://127.0.0.1:" + server.port())
                .putString("token", "t0k3n").putString("cId", "7").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Puts the challenge's settings in the app's preferences, then opens the launcher's screen. */
    static Activity open(String challengeStyle, boolean isFeiShen) throws Exception {
        MyApplication.preferences.edit().putString("challengeStyle", challengeStyle)
                .putBoolean("isFeiShen", isFeiShen).commit();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, launch).setup().get();
    }

    /** The treadmill's part: the broadcast that the app's Bluetooth service sends with a frame. */
    static void send(Activity activity, byte[] frame) {
        activity.sendBroadcast(new Intent("LFBluetootService.ACTION_DATA_AVAILABLE")
                .putExtra("LFBluetootService.EXTRA_DATA", frame));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where the screen's timer ticks and the server's reply land, until done. */
    static void runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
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

    @Test
    public void distanceChallengeIsSaved() throws Exception {
        Activity activity = open("02", true);
        send(activity, SPEED_360);
        activity.findViewById(R.id.short_challenge_ll).performClick();
        runUntil(() -> toasted("100 meters challenge save successful!"), 10000);
        assertEquals("100.0m", text(activity, R.id.box_distance_tv));
        assertEquals("Start", text(activity, R.id.short_challenge_tv));
        ChallengeServer.Result saved = server.results.get(server.results.size() - 1);
        assertEquals("7", saved.cid());
        assertEquals("challenge distance", saved.challengeType());
        assertEquals(text(activity, R.id.circle_distance_tv), saved.challengeScore() + "s");
    }

    @Test
    public void timeChallengeIsSaved() throws Exception {
        Activity activity = open("01", false);
        send(activity, SPEED_15);
        activity.findViewById(R.id.short_challenge_ll).performClick();
        runUntil(() -> toasted("30 seconds challenge save successful!"), 60000);
        assertEquals("30.0s", text(activity, R.id.box_time_tv));
        ChallengeServer.Result saved = server.results.get(server.results.size() - 1);
        assertEquals("challenge time", saved.challengeType());
        assertEquals(text(activity, R.id.circle_time_tv), saved.challengeScore() + "m");
    }

    @Test
    public void serverErrorIsToasted() throws Exception {
        MyApplication.preferences.edit().putString("token", "").commit();
        Activity activity = open("02", true);
        send(activity, SPEED_360);
        activity.findViewById(R.id.short_challenge_ll).performClick();
        runUntil(() -> toasted("no user is signed in"), 10000);
        assertTrue(server.results.isEmpty());
    }

    @Test
    public void noNetworkPostsNothing() throws Exception {
        Activity activity = open("02", true);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        send(activity, SPEED_360);
        activity.findViewById(R.id.short_challenge_ll).performClick();
        runUntil(() -> toasted(activity.getString(R.string.homefragment_check_network)), 10000);
        Thread.sleep(300);
        assertTrue(server.results.isEmpty());
    }
}
