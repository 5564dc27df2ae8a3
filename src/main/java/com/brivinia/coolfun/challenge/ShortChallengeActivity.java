/*
 * Runs a timed riding challenge on one screen: either 30 seconds scored by distance or 100 metres
 * scored by time, chosen by the "challengeStyle" preference. Speed arrives as Bluetooth data
 * broadcasts, which the receiver parses into currentSpeed. A Timer posts a message every 10 ms to
 * the main-thread handler, which adds elapsed time and distance, updates the labels and stops the
 * run once the target is reached. At that point the result is posted to the server with Volley.
 * onResume must run before the start button is used, because it loads the mode, token and id that
 * both the handler and the upload read.
 */
package com.brivinia.coolfun.challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brivinia.coolfun.R;
import com.brivinia.coolfun.utils.MyApplication;
import com.brivinia.coolfun.utils.SystemUtility;
import com.brivinia.coolfun.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the start/pause button, the back button and the ranking button, and shares all of the
 * challenge state between the timer handler, the receiver and the network callbacks.
 */
public class ShortChallengeActivity extends Activity implements View.OnClickListener {
    private static final boolean D = true;
    private static String TAG = "ShortChallengeActivity";
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;

    /**
     * Selects which of the two Bluetooth frame layouts the receiver parses; it is re-read from
     * preferences in every onResume.
     */
    private boolean isFeiShen = false;
    /**
     * True while idle (the button reads "start"); false while ticks are being counted.
     */
    private boolean isStart = true;
    private boolean isConnect = false;
    /**
     * True from the moment the user presses start until the run is reset or the upload completes;
     * while true, back and ranking do nothing.
     */
    private boolean isChallenge = false;
    private TextView mTitle;
    private TextView mCircleDistanceTv;
    private TextView mBoxTimeTv;
    private TextView mCircleTimeTv;
    private TextView mBoxDistanceTv;
    private TextView mBtnTv;
    private String mUnit;

    private double num;
    private int valueL;
    private double timeValue;
    /**
     * Elapsed seconds in the current run, built from 0.01 s steps; timeValue mirrors it for the
     * pause check.
     */
    private double current_time = 0;
    /**
     * Latest speed from the device, in the units the distance formula treats as km/h; it stays at
     * its last value until a new frame arrives.
     */
    private double currentSpeed;

    private long timeStart;
    private double currentDistance = 0;
    /**
     * Milliseconds per second; divided by 100, it gives the 10 ms tick period that matches the
     * 0.01 s step added per tick.
     */
    private int TIME = 1000;

    private String str;
    private String challengeStyle;//挑战类型,短途挑战强劲挑战
    private String cId;//挑战接口参数
    private String myDistance;
    private String myTime;//显示的计时：时间
    private String token;//挑战接口参数
    private String challengeType;//挑战接口参数：挑战类型

    /**
     * A new Timer is created on every start; it is cancelled when the target is hit, on a dialog
     * reset and in onDestroy.
     */
    private Timer challengeTime;//计时器
    private TimerTask challengeTimeTask;
    /**
     * Form parameters for the upload; they are rebuilt on each post and returned from getParams.
     */
    private Map<String, String> mapShort;

    private Handler mTimerHandler;

    /**
     * Created during activity construction on the main thread, so every counter update and label
     * change runs on the UI thread even though the Timer fires on its own thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    // Timer messages already queued when the run stopped still arrive; dropping
                    // them keeps the final time and distance frozen.
                    if (isStart) {//计时器取消前已排队的计时
                        break;
                    }
                    // One tick adds 0.01 s and speed/3.6/100 metres (m/s spread over 100 ticks per
                    // second); for example, 18 km/h gives 5 m/s, so 0.05 m per tick and 5 m per
                    // second.
                    current_time = current_time + 0.01;//最终记录时间
                    timeValue = current_time;
//                  实时距离
                    currentDistance = currentDistance + currentSpeed / 3.6 / 100;
                    // Any style other than "01" is treated as the distance challenge here, even if
                    // onResume did not recognise it.
                    if (challengeStyle.equals("01")) {//如果是短途挑战，判定时间结束
                        mBoxTimeTv.setText(String.format("%.1f", current_time) + "s");
                        mCircleTimeTv.setText(String.format("%.1f", currentDistance) + "m");
                        // Locale.US keeps the decimal point fixed so that the string compare works
                        // in any locale. Because of rounding to one place, "30.0" appears once
                        // current_time reaches about 29.95, so the small drift from adding 0.01 as
                        // a double does not skip the end.
                        myTime = String.format(Locale.US, "%.1f", current_time);
                        if (myTime.equals("30.0")) {
                            mBtnTv.setText(getText(R.string.start));
                            isStart = true;
                            // Both the Timer and its task are cancelled, so no further ticks are
                            // scheduled; ones already queued are discarded by the isStart check.
                            if (challengeTime != null) {
                                challengeTime.cancel();
                            }
                            if (challengeTimeTask != null) {
                                challengeTimeTask.cancel();
                            }

                            // Without a network the run just ends locally. isChallenge is cleared
                            // here, because otherwise only the upload callbacks clear it and back
                            // would stay blocked.
                            if (SystemUtility.isNetworkAvailable(ShortChallengeActivity.this)) {
                                postChallengeResult();
                            } else {
                                isChallenge = false;
                                Toast.makeText(ShortChallengeActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {//否则为强劲挑战，判定距离结束
                        mCircleDistanceTv.setText(String.format("%.1f", current_time) + "s");
                        mBoxDistanceTv.setText(String.format("%.1f", currentDistance) + "m");
                        // The last tick usually passes 100 m slightly; the label is pinned to
                        // 100.0m, but the uploaded score is the time taken.
                        if (currentDistance >= 100) {
                            mBoxDistanceTv.setText("100.0m");
                            mBtnTv.setText(getText(R.string.start));
                            isStart = true;
                            if (challengeTime != null) {
                                challengeTime.cancel();
                            }
                            if (challengeTimeTask != null) {
                                challengeTimeTask.cancel();
                            }

                            if (SystemUtility.isNetworkAvailable(ShortChallengeActivity.this)) {
                                postChallengeResult();
                            } else {
                                isChallenge = false;
                                Toast.makeText(ShortChallengeActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Listens for the bond-state and GATT action strings registered in onCreate. Only data frames
     * change state: they update currentSpeed and set isConnect.
     */
    @SuppressLint("NewApi")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // 设备配对状态发生改变
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A missing extra yields -1, which matches no case, so nothing is logged.
                final int state = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (state) {
                    case BluetoothDevice.BOND_NONE:
                        // 当前设备未被配对
                        Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        // 正和某个设备配对
                        Log.e(TAG, "BluetoothDevice bonding");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        // 设备已经配对
                        Log.e(TAG, "BluetoothDevice bonded");
                        break;
                }

                // 设备已连接
            } else if ("LFBluetootService.ACTION_GATT_CONNECTED".equals(action)) {
                if (D)
                    Log.d(TAG, "LFBluetootService.ACTION_GATT_CONNECTED");

            } else if ("LFBluetootService.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (D)
                    Log.d(TAG, "LFBluetootService.ACTION_GATT_DISCONNECTED");
                // isConnect drops on disconnect and is set again by the next data frame.
                isConnect = false;
            } else if ("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                if (D)
                    Log.d(TAG, "LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("LFBluetootService.ACTION_DATA_AVAILABLE".equals(action)) {
                if (D)
                    Log.d(TAG, "LFBluetootService.ACTION_DATA_AVAILABLE");
                byte[] rawValue = intent
                        .getByteArrayExtra("LFBluetootService.EXTRA_DATA");
                // Any data broadcast counts as proof of a live connection, whether or not the
                // frame parses.
                isConnect = true;
                if (isFeiShen) {
                    // Ten-byte layout: fixed first and last bytes, command in byte 1, and a 16-bit
                    // value in bytes 4–5. Frames of any other length or marker are ignored.
                    if (rawValue.length == 10 && (rawValue[0] & 0xff) == 0xFD
                            && (rawValue[9] & 0xff) == 0xDF) {
                        int cmd = rawValue[1] & 0xff;
                        int cmd1 = rawValue[3] & 0xff;
                        // Big-endian: byte 4 is the high byte, so bytes 0x01, 0x2C give 256 + 44 =
                        // 300.
                        int dl = ((rawValue[4] & 0xFF) << 8) + (rawValue[5] & 0xFF);
                        int sl = ((rawValue[6] & 0xFF) << 8) + (rawValue[7] & 0xFF);
                        switch (cmd) {
                            case 0xa1: //速度
                                // The raw 16-bit value is stored as the speed without any scaling.
                                currentSpeed = dl;
                                break;
                        }
                    }

                } else {
                    // Six-byte layout: fixed first and last bytes, command in byte 1, and a speed
                    // byte at index 3.
                    if (rawValue.length == 6 && (rawValue[0] & 0xff) == 0xAA
                            && (rawValue[5] & 0xff) == 0xBB) {
                        int cmd = rawValue[1] & 0xff;
                        int cmd1 = rawValue[2] & 0xff;
                        int cmd2 = rawValue[3] & 0xff;
                        int cmd3 = (rawValue[2] & 0xFF) << 8
                                | rawValue[3] & 0xFF;

                        switch (cmd) {
                            case 0xf1: // 速度
                                // The masked byte is 0–255; the upper clamp caps the speed at 200,
                                // which is 20.0 after scaling.
                                if (cmd2 < 0) {
                                    cmd2 = 0;
                                } else if (cmd2 > 200) {
                                    cmd2 = 200;
                                }
                                // The value is in tenths, so a byte of 125 becomes a speed of
                                // 12.5.
                                currentSpeed = cmd2 / 10D;
                                break;

                        }
                    }
                }

            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shout_challange);
        MyApplication.addActivity(this);

        // These actions must match the receiver's checks; the receiver is unregistered in
        // onDestroy.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("LFBluetootService.ACTION_GATT_CONNECTED");
        filter.addAction("LFBluetootService.ACTION_GATT_DISCONNECTED");
        filter.addAction("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("LFBluetootService.ACTION_DATA_AVAILABLE");
        registerReceiver(mReceiver, filter);

        // initEvent must run before onResume because onResume reads preferences, and initView must
        // run first so the labels exist when onResume sets them.
        initView();
        initEvent();
    }

    private void initView() {
        ((ImageView) findViewById(R.id.top_setting))
                .setImageResource(R.mipmap.ranking_info_logo);

        mTitle = findViewById(R.id.top_title);
        mCircleDistanceTv = findViewById(R.id.circle_distance_tv);
        mBoxTimeTv = findViewById(R.id.box_time_tv);
        mCircleTimeTv = findViewById(R.id.circle_time_tv);
        mBoxDistanceTv = findViewById(R.id.box_distance_tv);
        mBtnTv = findViewById(R.id.short_challenge_tv);
    }

    private void initEvent() {
        // Uses the application-wide preferences, so the mode, id and token written elsewhere are
        // seen here.
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.top_setting).setOnClickListener(this);
        findViewById(R.id.short_challenge_ll).setOnClickListener(this);

        mTimerHandler = new Handler();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, so the mode can change between visits; "01" is the default.
        challengeStyle = preferences.getString("challengeStyle", "01");//短途挑战，强劲挑战传值判断参数
        cId = preferences.getString("cId", "");
        token = preferences.getString("token", "");

        if (challengeStyle.equals("01")) {
            challengeType = "challenge time";
            mTitle.setText(getText(R.string.create_second_30));
            mBoxTimeTv.setVisibility(View.VISIBLE);
            mCircleTimeTv.setVisibility(View.VISIBLE);
            mCircleDistanceTv.setVisibility(View.GONE);
            mBoxDistanceTv.setVisibility(View.GONE);

            mBoxTimeTv.setText("0.0s");
            mCircleTimeTv.setText("0.0m");
        } else if (challengeStyle.equals("02")) {
            challengeType = "challenge distance";
            mTitle.setText(getText(R.string.create_distance_100));
            mBoxTimeTv.setVisibility(View.GONE);
            mCircleTimeTv.setVisibility(View.GONE);
            mCircleDistanceTv.setVisibility(View.VISIBLE);
            mBoxDistanceTv.setVisibility(View.VISIBLE);

            mCircleDistanceTv.setText("0.0s");
            mBoxDistanceTv.setText("0.0m");
        }

        super.onResume();
        mUnit = preferences.getString("Unit", "MPH");
        isFeiShen = preferences.getBoolean("isFeiShen", false);
        num = 1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.short_challenge_ll://开始，暂停
                // Starting always resets the counters inside startTimeChallenge, so there is no
                // resume from a paused value.
                if (isStart) {//如果是开始状态
                    isStart = false;
                    mBtnTv.setText(getText(R.string.pause));
                    isChallenge = true;
                    startTimeChallenge();//开始计时
                } else {//如果是暂停状态
                    // Pressing during a run does not stop the Timer; it only offers a reset while
                    // the target is not yet reached, and the count keeps running behind the
                    // dialog.
                    Log.i("timeValue==", String.valueOf(timeValue) + "  currentDistance==" + currentDistance);
                    if (challengeStyle.equals("01")) {//短途挑战判断时间
                        if (timeValue < 30) {
                            showTryAgainDialog();
                        }
                    } else {//否则，强劲挑战判断距离
                        if (currentDistance < 100) {
                            showTryAgainDialog();
                        }
                    }
                }
                break;

            case R.id.top_back://返回
                // Leaving is blocked while a run or its upload is pending.
                if (!isChallenge) {
                    finish();
                }
                break;

            case R.id.top_setting:
                if (!isChallenge) {
                    // CLEAR_TOP together with finish leaves the ranking screen on top without this
                    // screen behind it.
                    startActivity(new Intent(ShortChallengeActivity.this, RankingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                } else {
                    Toast.makeText(ShortChallengeActivity.this, "Challenge in progress!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * 短途、强劲挑战结束，post服务器，保存挑战数据
     */
    private void postChallengeResult() {
        // The server base comes from preferences, with a built-in default, and the challenge
        // endpoint path is appended to it.
        String url = preferences.getString("server", "https://www.sample-app.example") + "/app/Model/challenge.php";
        String method = "saveChallengeTime";

        // The map is rebuilt each time, so getParams always sends the values of the run that just
        // ended.
        mapShort = new HashMap<String, String>();
        mapShort.put("token", token);
        mapShort.put("cid", cId);
        mapShort.put("challengeType", challengeType);

        String challengeScore = "";
        // The score is the measure that was not fixed: metres covered in 30 s for style "01",
        // seconds taken for 100 m otherwise.
        if (challengeStyle.equals("01")) {
            challengeScore = String.format(Locale.US, "%.1f", currentDistance);
        } else {
            challengeScore = String.format(Locale.US, "%.1f", current_time);
        }
        mapShort.put("challengeScore", challengeScore);
        mapShort.put("method", method);
        Log.i("challengeScore_a====", challengeType + "  challengeScore==" + challengeScore);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("challengeScore_s====", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    // Status "0" means saved; any other status is expected to carry an "error"
                    // text, which is shown to the user.
                    if (status.equals("0")) {
                        isChallenge = false;
                        if (challengeStyle.equals("01")) {
                            Toast.makeText(ShortChallengeActivity.this, "30 seconds challenge save successful!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ShortChallengeActivity.this, "100 meters challenge save successful!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        isChallenge = false;
                        String errorStr = jsonObject.getString("error");
                        Toast.makeText(ShortChallengeActivity.this, errorStr, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isChallenge = false;
                    Toast.makeText(ShortChallengeActivity.this, "Challenge save failed!", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                isChallenge = false;
                Toast.makeText(ShortChallengeActivity.this, "Challenge save failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapShort;
            }
        };
        // The request runs asynchronously; its callbacks arrive on the main thread.
        VolleySingleton.getVolleySingleton(ShortChallengeActivity.this).
                addToRequestQueue(stringRequest);
    }

    private void showTryAgainDialog() {
        // Confirms whether to discard the current run. Cancel leaves the Timer running, and OK
        // resets everything.
        final Dialog dialog = new Dialog(this, R.style.dialog_warn);
        View layoutView = LayoutInflater.from(this).inflate(
                R.layout.dialog_confirm, null);
        dialog.setContentView(layoutView);
        TextView tv = dialog.findViewById(R.id.tv_info_text);
        tv.setText(getText(R.string.stop_info));

        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        dialog.findViewById(R.id.dialog_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both modes' labels are cleared, so the reset is correct whichever mode
                        // is visible.
                        current_time = 0;
                        timeValue = 0;
                        currentDistance = 0;
                        mBoxTimeTv.setText("0.0s");
                        mCircleTimeTv.setText("0.0m");
                        mCircleDistanceTv.setText("0.0s");
                        mBoxDistanceTv.setText("0.0m");

                        isChallenge = false;
                        mBtnTv.setText(getText(R.string.start));
                        isStart = true;

                        // Cancelling stops the ticks, and setting isStart first makes the handler
                        // drop any ticks already queued.
                        if (challengeTime != null) {
                            challengeTime.cancel();//短途挑战重新开始
                        }

                        if (challengeTimeTask != null) {
                            challengeTimeTask.cancel();
                        }
                        dialog.dismiss();
                    }
                });
        // Touching outside the dialog does not dismiss it, so the user must choose one of the
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /*
         * 注销广播，停止计时
         */
    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registration in onCreate. The Timer is cancelled so that
        // its thread stops posting to a destroyed activity.
        super.onDestroy();
        unregisterReceiver(mReceiver);
        if (challengeTime != null) {
            challengeTime.cancel();
        }
    }

    /**
     * 计时开始
     */
    private void startTimeChallenge() {
        // Each run starts from zero, so distance and time never carry over from a previous run.
        current_time = 0;
        timeValue = 0;
        currentDistance = 0;
        // Whole seconds since the epoch, truncated by the cast; it is only logged.
        timeStart = (long) (System.currentTimeMillis() / 1000.0);//时间戳转化
        Log.i("timeStart==", String.valueOf(timeStart));

        challengeTime = new Timer();
        // The task only posts a message, so that all state changes happen on the handler's thread.
        challengeTimeTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(10);
            }
        };
        // There is no initial delay, and the period is TIME/100 = 10 ms. At a fixed rate, late
        // ticks are caught up, so 100 ticks still add up to roughly one second.
        challengeTime.scheduleAtFixedRate(challengeTimeTask, 0, TIME / 100);
    }
}
