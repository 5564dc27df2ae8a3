package com.brivinia.coolfun.challenge;

import android.app.Activity;

/**
 * 排行榜界面：首个版本未给出内容，只显示标题
 */
public class RankingActivity extends Activity {
}
