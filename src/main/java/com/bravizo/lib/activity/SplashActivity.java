/*
 * Launch screen that records the start time, asks for privacy consent once per version, then runs
 * startup work and leaves for the welcome guide or the main screen. After consent, startupTasks
 * uploads and deletes files in the log and tombstones folders when the network is up, then ensures
 * a device id. It asks for READ_PHONE_STATE only when DEVICEID is empty, and granted or refused,
 * the flow reaches onGranted2. onGranted2 announces the start to the server when online and then
 * calls goToHome, which finishes this screen. Back pressed twice within two seconds ends the
 * process.
 */
package com.bravizo.lib.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.dialog.PrivacyDialog;
import com.bravizo.lib.utils.DeviceUuid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launch screen: uploads pending log files, then opens the home screen.
 */
public class SplashActivity extends BaseActivity implements PermissionUtils.PermissionCallback {
	/**
	 * Time in ms of the last back press that showed the exit toast; it starts at 0, so the first
	 * press always shows the toast.
	 */
	long lastBackPressTime;
	private FileUtils fileUtils;
	/**
	 * Non-null once the consent dialog has been created, so a later onResume does not open a
	 * second one.
	 */
	private PrivacyDialog privacyDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hello);

		Context ctx = Doc88Application.getAppctx();
		SharedPreferences sp = ctx.getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Stores the launch time under RESTART_TIMESTAMP; commit writes synchronously before
		// onCreate continues.
		editor.putLong("RESTART_TIMESTAMP", System.currentTimeMillis());
		editor.commit();

		fileUtils = new FileUtils();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on the first start. Returning to this screen repeats the
		// log upload and the permission check. The first start of a version asks for consent to
		// the privacy terms before anything else.
		if (getSharedPreferences("READER_SETTINGS", MODE_PRIVATE)
				.getBoolean("PRIVACY_PROTECTION_DIALOG" + Doc88Application.VERSIONCODE, false)) {
			startupTasks();
		} else if (privacyDialog == null) {
			privacyDialog = new PrivacyDialog.Builder(this).create();
			privacyDialog.setUrl(ApiManager.PRIVACY_PROTECTION_URL);
			privacyDialog.setDismissListener(this::startupTasks);
			privacyDialog.show();
		}
	}

	private void startupTasks() {
		// The Handler is bound to the main thread's looper, and the zero delay runs the work after
		// the current callback (onResume or the dialog dismissal) has returned.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// A permission answer may already have left this screen before it resumed.
				if (isFinishing()) return;
				if (CommonUtils.isNetworkAvailable(SplashActivity.this)) {
					// Log files sit in <save path>/log/; mkdir creates only that last folder, and
					// listFiles returns null if the folder cannot be listed, which the null check
					// covers.
					File file = new File(Doc88Application.getSavePath().getPath() + "/log/");
					if (!file.exists() || !file.isDirectory()) {
						file.mkdir();
					}

					if (file.isDirectory()) {
						File[] files = file.listFiles();
						if (files != null) {
							for (File sf : files) {
								if (sf.exists()) {
									String logContent = fileUtils.read(sf);
									if (logContent != null && logContent.length() > 0) {
										// Each non-empty file is read fully into memory first,
										// because uploadLogFile deletes the file before sending.
										uploadLogFile(logContent, sf.getPath());
									}
								}
							}
						}
					}

					// Second source: the tombstones folder under the app's private files
					// directory, handled the same way.
					file = new File(getFilesDir() + "/tombstones/");
					if (!file.exists() || !file.isDirectory()) {
						file.mkdir();
					}

					if (file.isDirectory()) {
						File[] files = file.listFiles();
						if (files != null) {
							for (File sf : files) {
								if (sf.exists()) {
									String logContent = fileUtils.read(sf);
									if (logContent != null && logContent.length() > 0) {
										uploadLogFile(logContent, sf.getPath());
									}
								}
							}
						}
					}
				}

				// Only an empty device id leads to the phone-state request; otherwise the stored
				// id is used and the flow goes straight to onGranted2.
				if (Doc88Application.DEVICEID == null || Doc88Application.DEVICEID.length() == 0) {
					PermissionUtils.requestPermissions(SplashActivity.this, SplashActivity.this, permissionRequestCode,
							Manifest.permission.READ_PHONE_STATE);
				} else {
					onGranted2(permissionRequestCode);
				}
			}
		}
		, 0);
	}

	private void openHomeActivity() {
		// The welcome guide comes once per version, before the home screen; its last page opens it.
		if (getSharedPreferences("READER_SETTINGS", MODE_PRIVATE)
				.getBoolean("ISFIRSTINTHEVERSION" + Doc88Application.VERSIONCODE, true)) {
			startActivity(new Intent(this, WelcomeGuideActivity.class));
			finish();
			return;
		}
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and removes
		// activities above it instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		this.finish();
	}

	protected void goToHome() {
		openHomeActivity();
	}

	public void uploadLogFile(String logContent, final String path) {
		// The file is removed before the request starts and is not restored on failure, so each
		// log is sent at most once.
		File delFile = new File(path);
		if (delFile.exists()) {
			delFile.delete();
		}

		ApiManager.getInstance().reportErrorLog(logContent, new ApiCallback<String>() {
			@Override
			public void onSuccess(String data) {
			}

			@Override
			public void onFailure(Throwable e) {
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// A press at t shows the toast; a second press at t+1500 ms is within 2000 ms and
			// exits, while one at t+2500 ms shows the toast again.
			if (System.currentTimeMillis() - lastBackPressTime > (2 * 1000)) {
				ToastUtils.showToast(getApplicationContext(),
						"再按一次退出程序", Toast.LENGTH_SHORT);
				lastBackPressTime = System.currentTimeMillis();
			} else {
				finish();
				// System.exit(0) stops the whole process after finishing this screen.
				System.exit(0);
			}

			return true;

		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * The same code is passed to the request and checked in each callback, so results carrying
	 * another code are not treated as this request.
	 */
	private final int permissionRequestCode = 1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		int len = grantResults.length;
		// An empty result array, which Android gives when the request is cancelled, or another
		// request code goes straight to goToHome without doStart or a generated device id.
		if (len > 0 && requestCode == permissionRequestCode) {
			// Only the first result is read, as exactly one permission is requested. Refusal sets
			// a generated UUID as the device id; both branches then continue through onGranted2.
			for (int i = 0; i < 1; i++) {

				if (grantResults[i] == PackageManager.PERMISSION_GRANTED && requestCode == permissionRequestCode) {
					onGranted2(permissionRequestCode);
				} else {
					Doc88Application.DEVICEID = DeviceUuid.getUUID();
					onGranted2(permissionRequestCode);
				}
			}
		} else {
			goToHome();
		}
	}

	@Override
	public void onGranted2(int requestCode) {
		if (requestCode == permissionRequestCode) {
			// The start announcement needs the network, but the home screen opens either way.
			if (CommonUtils.isNetworkAvailable(this)) {
				onNetworkReady();
			}
			goToHome();
		}
	}

	/**
	 * A refused phone-state permission goes on as in onRequestPermissionsResult: a generated UUID
	 * becomes the device id.
	 */
	@Override
	public void onDenied2(int requestCode) {
		Doc88Application.DEVICEID = DeviceUuid.getUUID();
		onGranted2(requestCode);
	}

	/**
	 * Announces this start of the client to the server; the reply is not needed here.
	 */
	private void onNetworkReady() {
		ApiManager.getInstance().doStart(Doc88Application.DEVICEID, new ApiCallback<String>() {
			@Override
			public void onSuccess(String data) {
			}

			@Override
			public void onFailure(Throwable e) {
			}
		});
	}

	/**
	 * String concatenation turns a null value into the text null, and a JSONException leaves the
	 * object filled only up to the failing key.
	 */
	public JSONObject buildDeviceInfo() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		JSONObject object = new JSONObject();
		try {
			object.put("clientType", Doc88Application.CLIENTTYPE);
			object.put("deviceId", "" + Doc88Application.DEVICEID);
			object.put("versionName", "" + Doc88Application.VERSIONNAME);
			object.put("versionCode", "" + Doc88Application.VERSIONCODE);
			object.put("androidVersion", "" + Build.VERSION.RELEASE);
			object.put("model", "" + Build.MODEL);
			object.put("cpu", "" + getCpuName());
			object.put("board", "" + Build.BOARD);
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);

			// availMem is in bytes; dividing by 1024 gives KiB, so 2,147,483,648 bytes becomes
			// 2097152.
			object.put("memoryUnused", "" + (mi.availMem / 1024));
			object.put("memoryTotal", "" + getTotalMemory());
			// Seconds since the epoch, from the millisecond clock divided by 1000.
			object.put("systemTime", "" + System.currentTimeMillis() / 1000);
		} catch (JSONException e) {
		}

		return object;
	}

	public static String getCpuName() {
		BufferedReader br = null;
		try {
			FileReader fr = new FileReader("/proc/cpuinfo");
			br = new BufferedReader(fr);
			String text = br.readLine();
			// The first line has the form name, colon, spaces, value; splitting into at most two
			// parts on a colon plus whitespace keeps later colons in the value. For Hardware\t:
			// demo board the result is demo board.
			String[] array = text.split(":\\s+", 2);
			for (int i = 0; i < array.length; i++) {
			}
			return array[1];
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Returned when the file cannot be opened or read.
		return "";
	}

	public long getTotalMemory() {
		String memFile = "/proc/meminfo";
		String memInfo = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(
					memFile), 8);
			if ((memInfo = br.readLine()) != null) {
			}
			br.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			if (br != null) {
				try {
					br.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (br != null) {
				try {
					br.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		// Parses the text between the first colon and the first k of the first meminfo line; for
		// MemTotal:    3844320 kB the result is 3844320, in kB.
		long ret = Integer.parseInt(memInfo.substring(
				memInfo.indexOf(':') + 1, memInfo.indexOf('k')).trim());

		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
