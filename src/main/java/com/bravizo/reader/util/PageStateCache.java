/*
 * Keeps per-document download state keyed by p_code, as an InitFileInfo holding head and page flag
 * arrays (0, 1 and 2 are handled, 2 counting as complete) plus matching size arrays. getState
 * resolves a code through the static currentState, the stateCache map, a state.ini file under
 * savePath/doc88/cache/<p_code>, or fresh arrays sized from the source XML. The other queries
 * start from it. isCachedFileValid clears flags for bad cached files, the progress methods
 * summarise flags, and saveCurrentState writes state.ini back.
 */
package com.bravizo.reader.util;

import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.model.docSrc.DocInfo;
import com.bravizo.reader.model.docSrc.HeadItem;
import com.bravizo.reader.model.docSrc.PageItem;
import com.bravizo.reader.model.initFile.InitFileInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PageStateCache {
	public static Map<String, InitFileInfo> stateCache = new HashMap<String, InitFileInfo>();
	public static boolean initialized = false;
	public static String currentDir = "";

	/**
	 * The most recently resolved state; getState, loadStateFromFile and isCachedFileValid replace
	 * it, and destroyDSS and clearCache null it.
	 */
	public static InitFileInfo currentState = null;

	public static void setCurrentDir(String dir) {
		currentDir = dir;
	}

	/**
	 * Lookup order is current state, map, state file (kept only if its array lengths match the
	 * source), then a fresh build; the winner becomes currentState and goes into the map. Returns
	 * null when the source XML cannot be read and no earlier step succeeded.
	 */
	public static InitFileInfo getState(String p_code) {
		if (currentState != null && currentState.getP_code().equals(p_code)) {
			stateCache.put(p_code, currentState);
			return currentState;
		} else {
			currentState = stateCache.get(p_code);
			if (currentState != null) {
				return currentState;
			}
			currentState = loadStateFromFile(p_code);
			if (currentState != null) {
				if (isStateMatchingSrc(currentState)) {
					return currentState;
				}
			}
			currentState = buildStateFromSrc(p_code);
		}
		stateCache.put(p_code, currentState);
		return currentState;
	}

	/**
	 * Only forgets the current reference; the map entry remains, so the next getState for this
	 * code returns it again.
	 */
	public static void destroyDSS(String p_code) {
		if (currentState != null && currentState.getP_code().equals(p_code)) {
			currentState = null;
		}
	}

	/**
	 * Head arrays get swfcount slots, or one when swfcount is 0, and page arrays get pagecount
	 * slots, all zero; e.g. swfcount 3, pagecount 10 gives lengths 3 and 10.
	 */
	private static InitFileInfo buildStateFromSrc(String p_code) {
		SrcXmlReader reader = new SrcXmlReader(null);
		DocInfo info = reader.getSrcXml(p_code);
		if (info == null){
			return null;
		}
		InitFileInfo tState = new InitFileInfo();
		if (info.getP_swfcount() > 0) {
			tState.setIsHeadOk(new int[info.getP_swfcount()]);
		} else {
			tState.setIsHeadOk(new int[1]);
		}
		tState.setIsPageOk(new int[info.getP_pagecount()]);
		tState.setP_code(p_code);

		if (info.getP_swfcount() > 0) {
			tState.setAltOkFlags(new int[info.getP_swfcount()]);
		} else {
			tState.setAltOkFlags(new int[1]);
		}

		tState.setExtraOkFlags(new int[info.getP_pagecount()]);
		return tState;
	}

	private static InitFileInfo loadStateFromFile(String p_code) {
		String stateFilePath = ReaderApp.getInstance().getSavePath()
				+ File.separator + "doc88" + File.separator + "cache"
				+ File.separator + p_code + File.separator + "state.ini";
		FileUtils futils = new FileUtils();
		SrcXmlReader reader = new SrcXmlReader(null);
		DocInfo info = reader.getSrcXml(p_code);
		File f = new File(stateFilePath);
		if (f.exists()) {
			// The file must hold exactly two ';'-separated parts, heads then pages; anything else
			// returns null and getState rebuilds from source.
			String txt = futils.readFromWhere(stateFilePath).trim();
			String[] ls = txt.split(";");
			if (ls.length == 2) {
				InitFileInfo tState = new InitFileInfo();
				tState.setIsHeadOk(ls[0]);
				tState.setIsPageOk(ls[1]);
				tState.setAltOkFlags(new int[ls[0].length()]);
				File cacheHtmlDir = ReaderApp.getInstance().getSavePath();
				// Flag 2 takes the size from the source HeadItem content, flag 1 from the on-disk
				// h.ebt length (0 if the file is missing), and any other flag gives 0.
				for (int i = 0; i < tState.getIsHeadOk().length; i++)
				{
					if (tState.getIsHeadOk()[i] == 2 && info != null){
						// The head at index i lives in directory i+1 (1-based), and the page
						// file names below are 1-based as well.
						tState.getAltOkFlags()[i] = ((HeadItem) info.getP_struct().getHs().get(i)).getContent();
					}
					else if (tState.getIsHeadOk()[i] == 1){
						String savePath = cacheHtmlDir + File.separator + "doc88" + File.separator + "cache" + File.separator + p_code + File.separator + (i+1) + File.separator + "h.ebt";
						File heFile = new File(savePath);
						if (heFile.exists()){
							tState.getAltOkFlags()[i] = (int) heFile.length();
						}
						else{
							tState.getAltOkFlags()[i] = 0;
						}
					}
					else{
						tState.getAltOkFlags()[i] = 0;
					}
				}

				tState.setExtraOkFlags(new int[ls[1].length()]);
				// Pages follow the same rule, but flag-1 files sit in the directory named by the
				// page item's E value and are named by the 1-based page number; without source
				// info every size is 0.
				for (int i = 0; i < tState.getIsPageOk().length; i++)
				{
					if (tState.getIsPageOk()[i] == 2 && info != null){
						tState.getExtraOkFlags()[i] = ((PageItem) info.getP_struct().getPs().get(i)).getL();
					}
					else if (tState.getIsPageOk()[i] == 1 && info != null){
						String savePath = cacheHtmlDir + File.separator + "doc88" + File.separator + "cache" + File.separator + p_code + File.separator + ((PageItem) info.getP_struct().getPs().get(i)).getE()+ File.separator + (i+1) + ".ebt";
						File heFile = new File(savePath);
						if (heFile.exists()){
							tState.getExtraOkFlags()[i] = (int) heFile.length();
						}
						else{
							tState.getExtraOkFlags()[i] = 0;
						}
					}
					else{
						tState.getExtraOkFlags()[i] = 0;
					}
				}
				tState.setP_code(p_code);
				currentState = tState;
				return tState;
			}
		}
		return null;
	}

	/**
	 * Persists currentState's toString form, which loadStateFromFile later splits on ';'; does
	 * nothing when there is no current state.
	 */
	public static void saveCurrentState() {

		if (currentState != null) {
			String stateFilePath = ReaderApp.getInstance().getSavePath()
					+ File.separator + "doc88" + File.separator + "cache"
					+ File.separator + currentState.getP_code() + File.separator
					+ "state.ini";
			FileUtils futils = new FileUtils();
			futils.saveToWhere(stateFilePath, currentState.toString());
		}
	}

	public static void saveCurrentState(InitFileInfo state){

		if (state != null) {
			String stateFilePath = ReaderApp.getInstance().getSavePath()
					+ File.separator + "doc88" + File.separator + "cache"
					+ File.separator + state.getP_code() + File.separator
					+ "state.ini";
			FileUtils futils = new FileUtils();
			futils.saveToWhere(stateFilePath, state.toString());
		}
	}

	/**
	 * Compares only array lengths with the source counts, not flag values; false when the source
	 * cannot be read.
	 */
	public static boolean isStateMatchingSrc(InitFileInfo istate) {
		SrcXmlReader reader = new SrcXmlReader(null);
		DocInfo info = reader.getSrcXml(istate.getP_code());
		if (info == null) {
			return false;
		}
		if (info.getP_swfcount() == istate.getIsHeadOk().length
				&& info.getP_pagecount() == istate.getIsPageOk().length) {
			return true;
		}
		return false;
	}

	/**
	 * Checks h.ebt and <pageIndex>.ebt in cache directory headIndex against the expected byte
	 * sizes; each missing or mismatched file resets its flag at index-1, in memory only until a
	 * save. E.g. headIndex 3, pageIndex 7 checks .../3/h.ebt and .../3/7.ebt and may clear
	 * isHeadOk[2] and isPageOk[6].
	 */
	public static boolean isCachedFileValid(String p_code, int pageIndex, int headIndex, int pageFileSize, int altFileSize){
		boolean headOk = false;
		boolean pageOk = false;
		String cachePath = ReaderApp.getInstance().getSavePath() + File.separator
				+ "doc88" + File.separator
				+ "cache" + File.separator
				+ p_code + File.separator
				+ headIndex + File.separator;
		File altFile = new File(cachePath + "h.ebt");
		File pageFile = new File(cachePath + pageIndex + ".ebt");
		if (!altFile.exists()){
			currentState = getState(p_code);
			currentState.getIsHeadOk()[headIndex-1] = 0;
		}
		else{
			if (altFile.length() != altFileSize){
				currentState = getState(p_code);
				currentState.getIsHeadOk()[headIndex-1] = 0;
			}
			else{
				headOk = true;
			}
		}
		if (!pageFile.exists()){
			currentState = getState(p_code);
			currentState.getIsPageOk()[pageIndex-1] = 0;
		}
		else{
			if (pageFile.length() != pageFileSize){
				currentState = getState(p_code);
				if (currentState != null && currentState.getIsPageOk() != null &&
						currentState.getIsPageOk().length > (pageIndex-1))
					currentState.getIsPageOk()[pageIndex-1] = 0;
			}
			else{
				pageOk = true;
			}
		}
		return headOk && pageOk;
	}

	/**
	 * Each entry adds its flag value, so a complete entry counts 2; e.g. heads [2,1] and pages
	 * [2,0,0] give 5 of 10, a ratio of 0.5. With both arrays empty the float division yields NaN.
	 */
	public static float getProgressRatio(InitFileInfo state){
		int[] hah = state.getIsHeadOk();
		int[] hap = state.getIsPageOk();
		int finished = 0;
		int total = hah.length + hap.length;
		int unit = 2;
		for (int h : hah) {
			finished += h;
		}
		for (int p : hap) {
			finished += p;
		}
		float ratio = (float) finished / (float) (total * unit);
		return ratio;
	}

	public static int[] getProgressPair(InitFileInfo state){
		int[] hah = state.getIsHeadOk();
		int[] hap = state.getIsPageOk();
		int finished = 0;
		int total = hah.length + hap.length;
		int unit = 2;
		for (int h : hah) {
			finished += h;
		}
		for (int p : hap) {
			finished += p;
		}
		return new int[]{finished, total * unit};
	}

	/**
	 * True only when every head and page flag is 2; a code with no resolvable state gives false.
	 */
	public static boolean isFullyLoaded(String p_code){
		InitFileInfo tstate = getState(p_code);
		if (tstate == null) { return false; }
		int[] hah = tstate.getIsHeadOk();
		int[] hap = tstate.getIsPageOk();
		boolean fullLoaded = true;
		for (int i = 0; i < hah.length; i++){
			if (hah[i] != 2){ fullLoaded = false; }
		}
		for (int i = 0; i < hap.length; i++){
			if (hap[i] != 2){ fullLoaded = false;}
		}
		return fullLoaded;
	}

	/**
	 * Unlike the ratio, only flags equal to 2 count; e.g. heads [2,1] and pages [2,2,0] give total
	 * 5, progress 3. Null when there is no state or either array is empty.
	 */
	public static Map<String, Integer> getProgressMap(String p_code){
		InitFileInfo tstate = getState(p_code);
		if (tstate == null) { return null; }
		int[] hah = tstate.getIsHeadOk();
		int[] hap = tstate.getIsPageOk();
		int h_full = 0;
		int p_full = 0;
		for (int i = 0; i < hah.length; i++){
			if (hah[i] == 2){ h_full++; }
		}
		for (int i = 0; i < hap.length; i++){
			if (hap[i] == 2){ p_full++;}
		}
		Map<String, Integer> rt = null;
		if (hah.length > 0 && hap.length > 0) {
			rt = new HashMap<String, Integer>();
			rt.put("total", hah.length + hap.length);
			rt.put("progress", h_full + p_full);
		}
		return rt;
	}

	/**
	 * Drops all in-memory state without touching state.ini files, so the next getState reloads
	 * from file or source.
	 */
	public static void clearCache(){
		stateCache.clear();
		currentState = null;
	}
}
