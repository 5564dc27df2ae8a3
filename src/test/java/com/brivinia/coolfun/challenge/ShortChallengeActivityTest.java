/*
 * Robolectric tests that drive the short challenge screen end to end. Each test starts a local
 * ChallengeServer on a free port, points the app's preferences at it, and opens the launcher
 * screen in time ("01") or distance ("02") mode. It then feeds the screen treadmill frames as
 * broadcasts and taps its controls. The screen's timer and the HTTP replies both land on the main
 * looper, so the helpers idle that looper, and runUntil keeps idling it while wall-clock time
 * passes. Results are read from the counters and labels, the latest toast or dialog, the started
 * intent, and what the server recorded.
 */
package com.brivinia.coolfun.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.ChallengeServer;

@RunWith(RobolectricTestRunner.class)
public class ShortChallengeActivityTest {
    /**
     * framesSetTheSpeed expects SPEED_15 to read as about 15 km/h on a plain screen, and SPEED_360
     * as about 360 km/h on a FeiShen screen.
     */
    static final byte[] SPEED_360 = {(byte) 0xFD, (byte) 0xA1, 0, 0, 0x01, 0x68, 0, 0, 0, (byte) 0xDF};
    static final byte[] SPEED_15 = {(byte) 0xAA, (byte) 0xF1, 0, (byte) 0x96, 0, (byte) 0xBB};

    ChallengeServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and port() then reports it for the server URL.
        server = new ChallengeServer(0);
        // The Robolectric runner creates the application before each test, so
        // MyApplication.onCreate has already set preferences; the save tests expect cId "7" back
        // as the result's cid.
        MyApplication.preferences.edit().putString("server", "http://127.0.0.1:" + server.port())
                .putString("token", "t0k3n").putString("cId", "7").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Puts the challenge's settings in the app's preferences, then opens the launcher's screen. */
    static Activity open(String challengeStyle, boolean isFeiShen) throws Exception {
        // These are written before the screen is built, since opensInBothModes checks titles and
        // counters right after setup().
        MyApplication.preferences.edit().putString("challengeStyle", challengeStyle)
                .putBoolean("isFeiShen", isFeiShen).commit();
        Context context = RuntimeEnvironment.getApplication();
        // The screen is found through the manifest's launcher entry, and the launch intent becomes
        // its starting intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, launch).setup().get();
    }

    /** The treadmill's part: the broadcast that the app's Bluetooth service sends with a frame. */
    static void send(Activity activity, byte[] frame) {
        activity.sendBroadcast(new Intent("LFBluetootService.ACTION_DATA_AVAILABLE")
                .putExtra("LFBluetootService.EXTRA_DATA", frame));
        // sendBroadcast only queues the intent; idling the main looper delivers it, so the frame
        // has been handled when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen, sends it a frame and taps Start. */
    static Activity start(String challengeStyle, boolean isFeiShen, byte[] frame) throws Exception {
        Activity activity = open(challengeStyle, isFeiShen);
        send(activity, frame);
        // The same control, tapped again while a challenge runs, opens the stop dialog instead
        // (see askToStop).
        activity.findViewById(R.id.short_challenge_ll).performClick();
        return activity;
    }

    /** Runs the main looper, where the screen's timer ticks and the server's reply land, until done. */
    static void runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // The limit is wall-clock time, which is why the 30-second test passes 60000 ms.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets real time pass, so clock-driven or off-thread work can post its
            // next task before the next idle.
            Thread.sleep(2);
        }
    }

    /** Taps the start/pause control while a challenge runs: the stop dialog, with the ticks so far handled. */
    static Dialog askToStop(Activity activity) {
        activity.findViewById(R.id.short_challenge_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog returns the last dialog shown, here the stop dialog the tap just opened.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Parses a counter such as "12.5m" by dropping its last character, the unit.
     * Double.parseDouble needs a dot decimal, so "30,0s" under the "de" qualifier would throw
     * NumberFormatException.
     */
    static double number(Activity activity, int id) {
        String counter = text(activity, id);
        return Double.parseDouble(counter.substring(0, counter.length() - 1));
    }

    /** The speed in km/h that the running counters of a 30-second challenge show over two seconds. */
    static double speed(Activity activity, byte[] frame) throws InterruptedException {
        send(activity, frame);
        double time = number(activity, R.id.box_time_tv), distance = number(activity, R.id.circle_time_tv);
        runUntil(() -> number(activity, R.id.box_time_tv) >= time + 2, 10000);
        // Metres per second times 3.6 gives km/h. At 15 km/h the distance grows about 4.17 m per
        // second, so 8.33 m over 2.0 s gives 15.0.
        return (number(activity, R.id.circle_time_tv) - distance) / (number(activity, R.id.box_time_tv) - time) * 3.6;
    }

    static boolean toasted(String text) {
        // Only the newest toast is compared, and the text must match exactly.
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
        assertFalse(shows(time, R.id.circle_distance_tv) || shows(time, R.id.box_distance_tv));

        Activity distance = open("02", false);
        assertEquals("100 meters challenge", text(distance, R.id.top_title));
        assertEquals("0.0s", text(distance, R.id.circle_distance_tv));
        assertEquals("0.0m", text(distance, R.id.box_distance_tv));
        assertFalse(shows(distance, R.id.box_time_tv) || shows(distance, R.id.circle_time_tv));
        assertEquals("Start", text(distance, R.id.short_challenge_tv));
    }

    @Test
    public void distanceChallengeIsSaved() throws Exception {
        // SPEED_360 on a FeiShen screen is about 100 m/s, so the 100 m challenge ends in about one
        // second.
        Activity activity = start("02", true, SPEED_360);
        runUntil(() -> toasted("100 meters challenge save successful!"), 10000);
        assertEquals("100.0m", text(activity, R.id.box_distance_tv));
        assertEquals("Start", text(activity, R.id.short_challenge_tv));
        String shown = text(activity, R.id.circle_distance_tv);
        // The posted score is the finishing time as shown without its unit, with type "challenge
        // distance".
        assertTrue(server.results.contains(new ChallengeServer.Result("7", "challenge distance", shown.replace("s", ""))));
    }

    @Test
    @Config(qualifiers = "de")
    public void timeChallengeIsSaved() throws Exception {
        Activity activity = start("01", false, SPEED_15);
        // At about 15 km/h this waits the challenge's full 30 seconds.
        runUntil(() -> toasted("30 seconds challenge save successful!"), 60000);
        assertEquals("30,0s", text(activity, R.id.box_time_tv));
        String shown = text(activity, R.id.circle_time_tv);
        // The counter shows a comma, but the server only stores scores of digits with an optional
        // dot fraction, so the posted score must use a dot.
        assertTrue(server.results.contains(new ChallengeServer.Result("7", "challenge time", shown.replace("m", "").replace(',', '.'))));
    }

    @Test
    public void serverErrorIsToasted() throws Exception {
        // An empty token makes the server answer status "1" with this error text, which the screen
        // is expected to toast unchanged.
        MyApplication.preferences.edit().putString("token", "").commit();
        start("02", true, SPEED_360);
        runUntil(() -> toasted("no user is signed in"), 10000);
        assertTrue(server.results.isEmpty());

        // With the server stopped the request itself fails, and the screen's own failure text is
        // expected instead.
        server.stop();
        Activity activity = start("02", true, SPEED_360);
        runUntil(() -> toasted("Challenge save failed!"), 10000);
        activity.findViewById(R.id.top_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkPostsNothing() throws Exception {
        Activity activity = start("02", true, SPEED_360);
        // The active network is now a disconnected Wi-Fi one; isNetworkAvailable reads that as no
        // network, since isConnected() is false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        runUntil(() -> toasted(activity.getString(R.string.homefragment_check_network)), 10000);
        // This gives any request sent anyway time to reach the server before the empty list is
        // checked.
        Thread.sleep(300);
        assertTrue(server.results.isEmpty());
        activity.findViewById(R.id.top_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyStopsTheTimer() throws Exception {
        ActivityController<ShortChallengeActivity> screen = Robolectric.buildActivity(ShortChallengeActivity.class).setup();
        screen.get().findViewById(R.id.short_challenge_ll).performClick();
        runUntil(() -> number(screen.get(), R.id.box_time_tv) >= 0.2, 5000);
        screen.pause().stop().destroy();
        // Ticks already posted before destroy run here, so the reference reading comes after them.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        double time = number(screen.get(), R.id.box_time_tv);
        // A timer that survived destroy would move the counter during these 300 ms and break the
        // exact equality.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(time, number(screen.get(), R.id.box_time_tv), 0);
    }

    @Test
    public void framesSetTheSpeed() throws Exception {
        Activity plain = start("01", false, new byte[0]);
        // Each tolerance is 10% of the expected speed, to allow for ticks landing between
        // readings.
        assertEquals(15, speed(plain, SPEED_15), 1.5);
        assertEquals(20, speed(plain, new byte[]{(byte) 0xAA, (byte) 0xF1, 0, (byte) 0xFA, 0, (byte) 0xBB}), 2);
        // A frame with one extra trailing byte is still expected to set a speed.
        assertEquals(20, speed(plain, new byte[]{(byte) 0xAA, (byte) 0xF1, 0, 0x32, 0, (byte) 0xBB, 0}), 2);
        askToStop(plain).findViewById(R.id.dialog_ok).performClick();

        Activity feiShen = start("01", true, new byte[0]);
        assertEquals(360, speed(feiShen, SPEED_360), 36);
        // A frame that gives 15 km/h on a plain screen leaves a FeiShen screen at its previous 360
        // km/h.
        assertEquals(360, speed(feiShen, SPEED_15), 36);
        askToStop(feiShen).findViewById(R.id.dialog_ok).performClick();
    }

    @Test
    public void stopDialogCancelsOrResets() throws Exception {
        Activity activity = start("01", false, SPEED_15);
        runUntil(() -> number(activity, R.id.box_time_tv) >= 0.5, 5000);
        Dialog dialog = askToStop(activity);
        assertEquals(activity.getString(R.string.stop_info),
                ((TextView) dialog.findViewById(R.id.tv_info_text)).getText().toString());
        // Cancel only dismisses the dialog; the time must then move more than 0.2 s further.
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        double time = number(activity, R.id.box_time_tv);
        runUntil(() -> number(activity, R.id.box_time_tv) > time + 0.2, 5000);

        askToStop(activity).findViewById(R.id.dialog_ok).performClick();
        // A surviving timer would advance the counter during this pause, so the zeros below also
        // show the timer stopped.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // All four counters reset, including the distance-mode pair that a time challenge keeps
        // hidden.
        assertEquals("0.0s", text(activity, R.id.box_time_tv));
        assertEquals("0.0m", text(activity, R.id.circle_time_tv));
        assertEquals("0.0s", text(activity, R.id.circle_distance_tv));
        assertEquals("0.0m", text(activity, R.id.box_distance_tv));
        assertEquals("Start", text(activity, R.id.short_challenge_tv));
    }

    @Test
    public void backFinishesOnlyWhenNoChallengeRuns() throws Exception {
        Activity activity = start("01", false, new byte[0]);
        activity.findViewById(R.id.top_back).performClick();
        assertFalse(activity.isFinishing());
        askToStop(activity).findViewById(R.id.dialog_ok).performClick();
        activity.findViewById(R.id.top_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rankingOpensOnlyWhenNoChallengeRuns() throws Exception {
        Activity activity = start("02", false, new byte[0]);
        activity.findViewById(R.id.top_setting).performClick();
        assertTrue(toasted("Challenge in progress!"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        askToStop(activity).findViewById(R.id.dialog_ok).performClick();

        activity.findViewById(R.id.top_setting).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RankingActivity.class.getName(), next.getComponent().getClassName());
        // The ranking is opened with FLAG_ACTIVITY_CLEAR_TOP, and the challenge screen finishes
        // itself.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        // RankingActivity's class body is empty, so its title comes from the manifest.
        assertEquals("Ranking", Robolectric.buildActivity(RankingActivity.class, next).setup().get().getTitle());
    }
}
