/*
 * Builds font lists from two sources: system font files probed on disk, and a JSON array stored
 * under FONTS_JSON in the READER_SETTINGS preferences. It then resolves display names against
 * both. findFontByName merges getSystemFonts then getSavedFonts, and getCurrentFontStyle feeds it
 * the name stored under FONT_STYLE_CUR. saveFonts writes the JSON keys that getSavedFonts and
 * parseFonts read, with the same key-to-field pairing, so a change on one side must be mirrored on
 * the others. updateFontFile reads the saved list, edits it and rewrites it whole.
 */
package com.bravizo.reader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.model.FontConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontUtil {
	public static final String font_style_cur = "FONT_STYLE_CUR";
	public static final String fonts_json = "FONTS_JSON";

	/**
	 * Starts with a default-constructed FontConfig, then adds at most one serif and one sans
	 * entry, each using the first of two candidate files that exists, so the result holds one to
	 * three entries.
	 */
	public static List<FontConfig> getSystemFonts(Context context) {
		List<FontConfig> fcs = new ArrayList<FontConfig>();
		FontConfig fc0 = new FontConfig();
		fcs.add(fc0);

		// The Noto CJK collection is preferred; the Droid file is checked only when it is absent.
		File file = new File("/system/fonts/NotoSerifCJK-Regular.ttc");
		if (file.exists()) {
			FontConfig fc1 = new FontConfig();
			fc1.fontName = "系统宋体";
			fc1.fontFile = "/system/fonts/NotoSerifCJK-Regular.ttc";
			fcs.add(fc1);

		}else{
			file = new File("/system/fonts/DroidSansChinese.ttf");
			if (file.exists()) {
				FontConfig fc1 = new FontConfig();
				fc1.fontName = "系统宋体";
				fc1.fontFile = "/system/fonts/DroidSansChinese.ttf";
				fcs.add(fc1);

			}
		}

		file = new File("/system/fonts/NotoSansCJK-Regular.ttc");
		if (file.exists()) {
			FontConfig fc1 = new FontConfig();
			fc1.fontName = "系统黑体";
			fc1.fontFile = "/system/fonts/NotoSansCJK-Regular.ttc";
			fcs.add(fc1);
		}else{
			file = new File("/system/fonts/DroidSansFallback.ttf");
			if (file.exists()) {
				FontConfig fc1 = new FontConfig();
				fc1.fontName = "系统黑体";
				fc1.fontFile = "/system/fonts/DroidSansFallback.ttf";
				fcs.add(fc1);
			}
		}
		return fcs;
	}

	/**
	 * 获取已经保存的字体
	 */
	public static List<FontConfig> getSavedFonts(Context context) {
		List<FontConfig> fcs = new ArrayList<FontConfig>();
		SharedPreferences sp = context.getSharedPreferences("READER_SETTINGS",
				Context.MODE_PRIVATE);
		// A missing key falls back to an empty array, giving an empty list.
		String fontsJson = sp.getString(fonts_json, "[]");
		JSONArray array;
		try {
			array = new JSONArray(fontsJson);
			for (int i = 0; i < array.length(); i++) {
				FontConfig fc = new FontConfig();
				fc.fontName = JsonHelper.getStringOrEmpty(array.getJSONObject(i), "name");
				fc.fontFile = JsonHelper.getStringOrEmpty(array.getJSONObject(i), "path");
				// A stored path whose file has been deleted is cleared, which the check below then
				// turns into downloadState 0.
				if (!new File(fc.fontFile).exists()){
					fc.fontFile = "";
				}
				fc.fontPath = JsonHelper.getStringOrEmpty(array.getJSONObject(i), "filename");
				if (fc.fontFile == null || fc.fontFile.length() == 0) {
					fc.downloadState = 0;
				}
				// The key names differ from the fields they fill (size to checksum, length to
				// version, md5 to fileName); saveFonts writes them with the same pairing.
				fc.checksum = JsonHelper.getStringOrEmpty(array.getJSONObject(i), "size");
				fc.fontUrl = JsonHelper.getStringOrEmpty(array.getJSONObject(i), "url");
				fc.source = JsonHelper.getIntOrNegative(array.getJSONObject(i), "from");
				fc.version = JsonHelper.getLongOrZero(array.getJSONObject(i), "length");
				fc.fileName = JsonHelper.getStringOrEmpty(array.getJSONObject(i), "md5");
				fcs.add(fc);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return fcs;
	}

	/**
	 * Falls back to the name 系统字体 when none was saved, and resolves it through the application's
	 * base context rather than the one passed in; returns null when no system or saved font has
	 * that name.
	 */
	public static FontConfig getCurrentFontStyle(Context context) {
		SharedPreferences sp = context.getSharedPreferences("READER_SETTINGS",
				Context.MODE_PRIVATE);
		String styleName = sp.getString(font_style_cur, "系统字体");
		return findFontByName(
				ReaderApp.getApplication().getBaseContext(), styleName);
	}

	/**
	 * 根据名称查找字体信息
	 * 
	 * @param context
	 *            上下文
	 * @param name
	 *            字体名称(展示的名称)
	 */
	public static FontConfig findFontByName(Context context, String name) {
		// System fonts are searched first, so a saved font sharing a system font's name (case
		// ignored) is never returned.
		List<FontConfig> list = new ArrayList<FontConfig>();
		list.addAll(getSystemFonts(context));
		list.addAll(getSavedFonts(context));
		for (FontConfig font : list) {
			if (font.fontName != null && font.fontName.equalsIgnoreCase(name)) {
				return font;
			}
		}
		return null;
	}

	/**
	 * 保存当前使用的字体信息
	 */
	public static void saveCurrentFontStyle(Context context, String fontName) {

		SharedPreferences sp = context.getSharedPreferences("READER_SETTINGS",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(font_style_cur, fontName);
		// commit writes synchronously, so the name is stored before this returns.
		editor.commit();
	}

	/**
	 * 保存字体信息
	 */
	public static void saveFonts(Context context, List<FontConfig> fonts) {
		try {
			JSONArray array = new JSONArray();
			for (FontConfig font : fonts) {
				// Entries named 系统字体, or named as one of the four system font paths, are left out
				// of the stored array.
				if ("系统字体".equalsIgnoreCase(font.fontName)
						|| "/system/fonts/NotoSansCJK-Regular.ttc"
								.equalsIgnoreCase(font.fontName)
						|| "/system/fonts/NotoSerifCJK-Regular.ttc"
								.equalsIgnoreCase(font.fontName)
						|| "/system/fonts/DroidSansChinese.ttf"
								.equalsIgnoreCase(font.fontName)
						|| "/system/fonts/DroidSansFallback.ttf"
								.equalsIgnoreCase(font.fontName)) {
					continue;
				}
				JSONObject json = new JSONObject();
				json.put("name", font.fontName);
				json.put("path", font.fontFile);
				json.put("filename", font.fontPath);

				json.put("size", font.checksum);
				json.put("url", font.fontUrl);
				json.put("from", font.source);
				json.put("length", font.version);
				json.put("md5", font.fileName);
				array.put(json);
			}
			SharedPreferences sp = context.getSharedPreferences(
					"READER_SETTINGS", Context.MODE_PRIVATE);
			// The whole stored array is replaced, so any font missing from the given list is
			// dropped from storage.
			sp.edit().putString(fonts_json, array.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析字体
	 */
	public static List<FontConfig> parseFonts(String fontsJson) {
		// Reads the same keys as getSavedFonts but from the given string, and keeps paths without
		// checking that the file exists.
		List<FontConfig> fcs = new ArrayList<FontConfig>();
		JSONArray array;
		try {
			array = new JSONArray(fontsJson);
			for (int i = 0; i < array.length(); i++) {
				FontConfig fc = new FontConfig();
				fc.fontName = JsonHelper.getStringOrEmpty(array.getJSONObject(i), "name");
				fc.fontFile = JsonHelper.getStringOrEmpty(array.getJSONObject(i), "path");
				fc.fontPath = JsonHelper.getStringOrEmpty(array.getJSONObject(i), "filename");
				if (fc.fontFile == null || fc.fontFile.length() == 0) {
					fc.downloadState = 0;
				}
				fc.checksum = JsonHelper.getStringOrEmpty(array.getJSONObject(i), "size");
				fc.fontUrl = JsonHelper.getStringOrEmpty(array.getJSONObject(i), "url");
				fc.source = JsonHelper.getIntOrNegative(array.getJSONObject(i), "from");
				fc.version = JsonHelper.getLongOrZero(array.getJSONObject(i), "length");
				fc.fileName = JsonHelper.getStringOrEmpty(array.getJSONObject(i), "md5");
				fcs.add(fc);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return fcs;
	}

	/**
	 * Every saved entry matching fc's name (case ignored) gets fc's path; the list is then
	 * rewritten, which also persists any paths getSavedFonts cleared for deleted files.
	 */
	public static void updateFontFile(Context context, FontConfig fc) {

		List<FontConfig> fcs = getSavedFonts(context);
		for (FontConfig tfc : fcs) {
			if (tfc.fontName != null
					&& tfc.fontName.equalsIgnoreCase(fc.fontName)) {
				tfc.fontFile = fc.fontFile;
			}
		}
		saveFonts(context, fcs);
	}


    /**
     * Probes the four system CJK files with both Noto files before either Droid file, and returns
     * the first that exists, or null if none do.
     */
    public static String getDefaultCjkFontPath(){
        File file = new File("/system/fonts/NotoSerifCJK-Regular.ttc");
        if (file.exists()) {
            return "/system/fonts/NotoSerifCJK-Regular.ttc";
        }
        file = new File("/system/fonts/NotoSansCJK-Regular.ttc");
        if (file.exists()) {
            return "/system/fonts/NotoSansCJK-Regular.ttc";
        }
        file = new File("/system/fonts/DroidSansChinese.ttf");
        if (file.exists()) {
            return "/system/fonts/DroidSansChinese.ttf";
        }

        file = new File("/system/fonts/DroidSansFallback.ttf");
        if (file.exists()) {
            return "/system/fonts/DroidSansFallback.ttf";
        }
        return null;
    }
}
