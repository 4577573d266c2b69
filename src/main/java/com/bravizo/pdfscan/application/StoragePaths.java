/*
 * Holds app-wide constants and mutable static flags, and on construction records the package
 * version and works out where scans, image caches and PDFs are kept. The constructor fills the
 * static version fields and the static path strings. The path getters therefore return null until
 * one instance has been built, and each later construction overwrites them for every caller. The
 * cached paths sit under external storage when it is mounted at construction time, otherwise under
 * the internal files directory. getSavePath and getExFileDir instead re-check the storage state on
 * every call.
 */
package com.bravizo.pdfscan.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

/**
 * 常量、静态变量
 *
 */
public class StoragePaths {
	//相机权限请求码
	public static final int REQUEST_CODE_ASK_CAMERA_PERMISSIONS = 1;
	public static final int REQUEST_CODE_ASK_READ_EXTERNAL_STORAGE = 2;

	/**
	 * Read by PaperStyleDialog to choose between its two menu layouts.
	 */
	public static boolean isDaokeVersion = false;
	public static double A4_RATIO = 0.707069993019104;
	public static final int SCAN_RESULT_TYPE_DOC = 1;
	public static final int SCAN_RESULT_TYPE_BOOK = 2;
	public static final int SCAN_RESULT_TYPE_TASK = 3;
	public static final int SCAN_RESULT_TYPE_FRIEND = 4;
	public static final int SCAN_RESULT_TYPE_NO_DOC = 5;
	public static final int SCAN_RESULT_TYPE_OTHERS = 6;
	public static final int SCAN_RESULT_TYPE_SAVE_PDF = 7;

	public static boolean isEnabledFlag = false;

	public static final int RECENT_SCAN_CODE = 0;
	public static final int RECENT_SCAN_PDF = 1;
	// the scanner's current tab, one of the two above
	public static int mode = RECENT_SCAN_CODE;

	public static final int TO_SCANNER = 713;
	public static int HAD_EDIT = 701;
	public static int HAD_DELETE = 700;
	public static int selectedIndex = -1;

	public static int VERSIONCODE;
	public static String VERSIONNAME = "";
	//文件保存路径
	private Context appContext;
	private File externalStorageDir;
	private File externalFilesDir;
	private File filesDir;

	private static String scanCacheDir;
	private static String imageCacheDir;
	private static String pdfDir;
	private static String multiScanCacheDir;

	public StoragePaths(Context appContext) {
		this.appContext = appContext;

		PackageManager packageManager = appContext.getPackageManager();
		PackageInfo packageInfo;
		try {
			// Flag 0 asks for no extra package details; only the two version fields are read.
			packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
			StoragePaths.VERSIONNAME = packageInfo.versionName;
			StoragePaths.VERSIONCODE = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version fields keep their previous values, initially 0 and "".
			e.printStackTrace();
		}

		filesDir = appContext.getFilesDir();
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			externalFilesDir = appContext.getExternalFilesDir(null);
			// externalStorageDir is assigned only here and in getExFileDir, so it stays null when
			// storage was unmounted at construction.
			externalStorageDir = Environment.getExternalStorageDirectory();
			// With a root R, pdfDir is R/ExampleVendor/PdfScan/Pdf with no trailing separator,
			// while scanCacheDir ends in one, so imageCacheDir becomes
			// R/ExampleVendor/PdfScan/Cache/img/ and multiScanCacheDir becomes
			// R/ExampleVendor/PdfScan/Cache/multi.
			pdfDir = externalStorageDir + File.separator + "ExampleVendor" + File.separator + "PdfScan" + File.separator + "Pdf";
			scanCacheDir = externalStorageDir + File.separator + "ExampleVendor" + File.separator + "PdfScan" + File.separator + "Cache" + File.separator;
			imageCacheDir = scanCacheDir + "img" + File.separator;
			multiScanCacheDir = scanCacheDir + "multi";
		} else{
			// Internal fallback: externalFilesDir points at the internal files directory and the
			// same folder tree is built under it.
			externalFilesDir = filesDir;
			pdfDir = filesDir + File.separator + "ExampleVendor" + File.separator + "PdfScan" + File.separator + "Pdf";
			scanCacheDir = filesDir + File.separator + "ExampleVendor" + File.separator + "PdfScan" + File.separator + "Cache" + File.separator;
			imageCacheDir = scanCacheDir + "img" + File.separator;
			multiScanCacheDir = scanCacheDir + "multi";
		}
	}

	/**
	 * 获取保存目录：外部存储可用时为外部files目录，否则为内部files目录
	 * */
	public File getSavePath(){
		// Checks the state at call time, so the result can differ from the root the constructor
		// picked for the cached paths.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return this.getExFileDir();
		}else{
			return this.getFileDir();
		}
	}

	/**
	 * 获取内部存储的files目录
	 * */
	public File getFileDir() {
		return this.filesDir;
	}

	/**
	 * 获取外部存储根用户目录（Android/data/数据包/files），不可用时返回内部files目录
	 * */
	public File getExFileDir() {
		// Starts from the internal directory so that it is what gets returned whenever external
		// storage is not mounted.
		File result = appContext.getFilesDir();
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			result = appContext.getExternalFilesDir(null);
			// Also refreshes this instance's externalStorageDir as a side effect.
			externalStorageDir = Environment.getExternalStorageDirectory();
		}
		return result;
	}

	/**
	 * 获取Scan缓存保存目录
	 * */
	public String getScanCachePath() {
		return scanCacheDir;
	}

	/**
	 * 获取Image缓存保存目录
	 * */
	public String getScanImageCacheSavePath(){
		return imageCacheDir;
	}

	public String getMultiScanImageCacheSavePath() { return multiScanCacheDir;}

	public String getPdfDir() { return pdfDir; }
}
