/*
 * Version screen that shows the app version, runs an update check on open and on button tap, and
 * installs the downloaded package when told it is ready. A receiver registered in onCreate and
 * unregistered in onDestroy listens for a ready or an error broadcast. On ready, the install goes
 * through a permission check and, from API 26, the unknown-sources permission, sending the user to
 * system settings if needed and retrying when that returns OK. Install opens the system package
 * viewer on FileUtils.updateFile.
 */
package com.bravizo.lib.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bravizo.doc88lib.dialog.CommonDialog;
import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.utils.UpdateChecker;
import com.umeng.analytics.MobclickAgent;

public class ReaderBaseActivity extends BaseActivity {

	protected TextView checkButton;
	protected TextView versionText;

	InstallReceiver installReceiver;

	public class InstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions are checked separately, so one intent triggers at most the branch
			// matching its action.
			if ("com.bravizo.lib.INSTALL_PACKAGE_READY".equals(intent.getAction())) {
				checkIsAndroidOAndInstall();
			}
			if ("com.bravizo.lib.INSTALL_PACKAGE_ERROR".equals(intent.getAction())) {
				showToast("新版本下载失败");
			}
		}
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = null;
		// From API 24, file URIs passed to other apps are rejected, so a FileProvider content URI
		// under this package's .provider authority is used, with read access granted to the
		// installer.
		if ((android.os.Build.VERSION.SDK_INT >= 24)) {
			uri = FileProvider.getUriForFile(ReaderBaseActivity.this,
					getPackageName() + ".provider", FileUtils.updateFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(FileUtils.updateFile);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * android O 及以上需有未知来源安装权限才能安装
	 */
	private void checkIsAndroidOAndInstall() {
		// Stops the whole flow when requestPermission returns true; the ready broadcast must then
		// come again for the install to go ahead.
		if (requestPermission()) return;
		if (Build.VERSION.SDK_INT >= 26) {
			boolean b = getPackageManager().canRequestPackageInstalls();
			if (b) {
				installApk();
			} else {
				CommonDialog.Builder builder = new CommonDialog.Builder(ReaderBaseActivity.this);
				builder.setIsHD(false);
				builder.setTitle("提示")
						.setMessage("安装应用需要打开未知来源权限，请去设置中开启权限")
						.setPositiveButton("去开启", (dialog, which) -> {
							if (Build.VERSION.SDK_INT >= 26) {
								// Request code 12 ties the settings result back to
								// onActivityResult, which retries the install.
								startInstallPermissionSettingActivity();
							}
							dialog.dismiss();
						})
						.setPositiveButtonColor(R.color.daoke_color)
						.setNegativeButton("取消安装", (dialog, which) -> {
							dialog.dismiss();
						})
						.setNegativeButtonColor(R.color.doc88_gray_99);
				builder.create().show();
			}
		} else {
			installApk();
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void startInstallPermissionSettingActivity() {
		Uri packageURI = Uri.parse("package:" + getPackageName());
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
		startActivityForResult(intent, 12);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result retries; a cancelled return leaves the install undone.
		if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
			checkIsAndroidOAndInstall();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen as current while it is in front; onDestroy resets it to null.
		Doc88Application.setCurActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_setting_version);
		initViews();
		installReceiver = new InstallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bravizo.lib.INSTALL_PACKAGE_READY");
		filter.addAction("com.bravizo.lib.INSTALL_PACKAGE_ERROR");
		// registered as not exported (doc88lib's BaseActivity), so only this app's broadcasts reach it
		registerReceiver(installReceiver, filter);
		// Checks for updates as soon as the screen opens, with the same button and flag used by
		// the manual check.
		UpdateChecker.checkVersion(this, checkButton, false);
		versionText.setText(Doc88Application.VERSIONNAME);
	}

	private void initViews() {
		checkButton = (TextView) findViewById(R.id.personal_setting_version_check_btn);
		versionText = (TextView) findViewById(R.id.personal_setting_version_text);
		findViewById(R.id.back).setOnClickListener(this::onBackClick);
		findViewById(R.id.personal_setting_version_check_btn).setOnClickListener(this::onCheckVersionClick);
	}

	@Override
	protected void onDestroy() {
		Doc88Application.setCurActivity(null);
		// Unregistered before super.onDestroy, matching the registration in onCreate.
		this.unregisterReceiver(installReceiver);
		super.onDestroy();
	}

	protected void onCheckVersionClick(View view) {
		MobclickAgent.onEvent(this, "PERSONAL_SETTING_CURRENT_VERSION_CHECK_CLICK");
		// The manual check runs only with a network connection; otherwise a network error toast is
		// shown.
		if (CommonUtils.isNetworkAvailable(this)) {
			UpdateChecker.checkVersion(this, checkButton, false);
		} else {
			ToastUtils.showToast(this, getString(R.string.network_error), Toast.LENGTH_SHORT);
		}
	}

	protected void onBackClick(View view) {
		finish();
	}

}
