/*
 * Shows the welcome guide pages in a ViewPager and records in private preferences that this app
 * version has shown its guide. The record is written at startup, before any page is swiped. The
 * back_to_main intent flag, true when absent, is passed to the pager adapter.
 */
package com.bravizo.lib.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.bravizo.lib.R;
import com.bravizo.lib.adapter.DocTabPagerAdapter;
import com.bravizo.lib.application.Doc88Application;

public class WelcomeGuideActivity extends BaseActivity {

	// 引导页面适配器
	DocTabPagerAdapter guideAdapter;

	ViewPager viewPager;

	boolean backToMain=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_guide);

		initViews();

		// 设置第一次已经引导
		setGuided();
		backToMain=getIntent().getBooleanExtra("back_to_main", true);
		guideAdapter = new DocTabPagerAdapter(getSupportFragmentManager(),backToMain);

		viewPager.setAdapter(guideAdapter);

	}


	// 初始化Views
	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.welcome_guide);
	}


	/**
	 * 设置第一次引导记录
	 */
	private void setGuided() {

		SharedPreferences preferences = getSharedPreferences(
				"READER_SETTINGS", Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		// The key ends with the version code, so a version code of 12 writes
		// "ISFIRSTINTHEVERSION12" as false, and each new version starts unguided. commit writes
		// synchronously before returning.
		editor.putBoolean("ISFIRSTINTHEVERSION"
				+ Doc88Application.VERSIONCODE, false);
		editor.commit();

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
