package com.bravizo.lib.model.db;

import com.bravizo.doc88lib.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one document's permission and feature switches as plain ints, plus two pixel ratios as
 * doubles. Field initializers supply the defaults for an instance built with the no-argument
 * constructor. The large constructor or setValues replaces all of them.
 */
public class PermissionConfig {
	private Long docId;
	private Long secondaryId;
	/**
	 * These field initializers are the values a no-argument instance reports until setValues or a
	 * setter changes them.
	 */
	private int enablePerm = 1;
	private int showPerm = 0;
	private int updateXmlAsync = 1;
	private int checkPermOne = 1;
	private int checkPermTwo = 1;
	private int checkPermThree = 1;
	private int net = 0;
	private int saveAsXdf4 = 1;
	private int saveXdfUseOldId = 1;
	private int saveXdfUseOldUid = 1;
	private int saveXdfUseOldT = 1;
	private int saveXdfSendLog = 1;
	private int savePT = 1;
	/**
	 * savePU is the only int field with a default of 2. The other int defaults are 0 or 1.
	 */
	private int savePU = 2;
	private int saveXdfMp = 0;
	private int saveXdfMpState = 0;
	private int allowSaveXdf = 0;
	private int saveXdfBtnEnable = 0;
	private int saveXdfShowVipPage = 0;
	private int allowPrintYbs = 0;
	private int allowPrintXdf = 0;
	private int printBtnEnable = 0;
	private int printShowVipPage = 0;
	private int allowVirtualPrinter = 0;
	/**
	 * Defaults to 1 here, while the zero-argument path through setValues stores whatever the
	 * double helper returns.
	 */
	private double virtualPrintYbsPixelsRatio = 1;
	private double virtualPrintXdfPixelsRatio = 1;
	private int virtualPrintYbsPixelsRatioState = 0;
	private int virtualPrintXdfPixelsRatioState = 0;
	private int printPage = 0;
	private int printPageState = 0;
	private int allowCopyText = 1;
	private int copyTextBtnEnable = 0;
	private int copyTextShowVipPage = 0;
	private int copyTextMaxChar = 0;
	private int copyTextTooLongShowVipPage = 0;
	private int copyTextMaxCharState = 0;
	private int allowCopyImage = 0;
	private int copyImageBtnEnable = 0;
	private int copyImageShowVipPage = 0;
	private int allowSaveImage = 0;
	private int saveImageBtnEnable = 0;
	private int saveImageShowVipPage = 0;
	
/**
 * Leaves every field at its declared initializer. docId and secondaryId stay null until set, so
 * callers unboxing them must check first.
 */
public PermissionConfig() {
        
    }
    /**
     * The parameter order starts with secondaryId then docId, the reverse of the field
     * declarations. Callers passing two Longs positionally must follow this order, because
     * swapping them compiles without error. The remaining parameters follow field declaration
     * order, one for each field except isInit.
     */
    public PermissionConfig(Long secondaryId, Long docId,
            int enablePerm, int showPerm, int updateXmlAsync,
            int checkPermOne, int checkPermTwo, int checkPermThree, int net,
            int saveAsXdf4, int saveXdfUseOldId, int saveXdfUseOldUid,
            int saveXdfUseOldT, int saveXdfSendLog, int savePT, int savePU,
            int saveXdfMp, int saveXdfMpState, int allowSaveXdf,
            int saveXdfBtnEnable, int saveXdfShowVipPage, int allowPrintYbs,
            int allowPrintXdf, int printBtnEnable, int printShowVipPage,
            int allowVirtualPrinter, double virtualPrintYbsPixelsRatio,
            double virtualPrintXdfPixelsRatio, int virtualPrintYbsPixelsRatioState,
            int virtualPrintXdfPixelsRatioState, int printPage, int printPageState,
            int allowCopyText, int copyTextBtnEnable, int copyTextShowVipPage,
            int copyTextMaxChar, int copyTextTooLongShowVipPage,
            int copyTextMaxCharState, int allowCopyImage, int copyImageBtnEnable,
            int copyImageShowVipPage, int allowSaveImage, int saveImageBtnEnable,
            int saveImageShowVipPage) {
        // Every field is assigned from its parameter, so no declared default survives this
        // constructor.
        super();
        this.secondaryId = secondaryId;
        this.docId = docId;
        this.enablePerm = enablePerm;
        this.showPerm = showPerm;
        this.updateXmlAsync = updateXmlAsync;
        this.checkPermOne = checkPermOne;
        this.checkPermTwo = checkPermTwo;
        this.checkPermThree = checkPermThree;
        this.net = net;
        this.saveAsXdf4 = saveAsXdf4;
        this.saveXdfUseOldId = saveXdfUseOldId;
        this.saveXdfUseOldUid = saveXdfUseOldUid;
        this.saveXdfUseOldT = saveXdfUseOldT;
        this.saveXdfSendLog = saveXdfSendLog;
        this.savePT = savePT;
        this.savePU = savePU;
        this.saveXdfMp = saveXdfMp;
        this.saveXdfMpState = saveXdfMpState;
        this.allowSaveXdf = allowSaveXdf;
        this.saveXdfBtnEnable = saveXdfBtnEnable;
        this.saveXdfShowVipPage = saveXdfShowVipPage;
        this.allowPrintYbs = allowPrintYbs;
        this.allowPrintXdf = allowPrintXdf;
        this.printBtnEnable = printBtnEnable;
        this.printShowVipPage = printShowVipPage;
        this.allowVirtualPrinter = allowVirtualPrinter;
        this.virtualPrintYbsPixelsRatio = virtualPrintYbsPixelsRatio;
        this.virtualPrintXdfPixelsRatio = virtualPrintXdfPixelsRatio;
        this.virtualPrintYbsPixelsRatioState = virtualPrintYbsPixelsRatioState;
        this.virtualPrintXdfPixelsRatioState = virtualPrintXdfPixelsRatioState;
        this.printPage = printPage;
        this.printPageState = printPageState;
        this.allowCopyText = allowCopyText;
        this.copyTextBtnEnable = copyTextBtnEnable;
        this.copyTextShowVipPage = copyTextShowVipPage;
        this.copyTextMaxChar = copyTextMaxChar;
        this.copyTextTooLongShowVipPage = copyTextTooLongShowVipPage;
        this.copyTextMaxCharState = copyTextMaxCharState;
        this.allowCopyImage = allowCopyImage;
        this.copyImageBtnEnable = copyImageBtnEnable;
        this.copyImageShowVipPage = copyImageShowVipPage;
        this.allowSaveImage = allowSaveImage;
        this.saveImageBtnEnable = saveImageBtnEnable;
        this.saveImageShowVipPage = saveImageShowVipPage;
    }
/**
 * Overwrites every field except secondaryId and isInit from the given JSON. The declared defaults
 * therefore do not survive a call, even for keys the JSON lacks. Whatever JsonHelper returns for
 * an absent key becomes the stored value. secondaryId must be set separately, since no key here
 * feeds it.
 */
public void setValues(JSONObject json) throws JSONException {
	// The document id is read from the key "id", not from a key named after the field. A JSON
	// object describing the document itself is expected here.
	docId = JsonHelper.getLongOrZero(json, "id");
	enablePerm = JsonHelper.getIntOrNegative(json, "enable_perm");
	// The key strings here and at the check_per lines must match the JSON source character for
	// character. Their spelling cannot be derived from the field name, so renaming the field must
	// leave the string untouched.
	showPerm = JsonHelper.getIntOrNegative(json, "show_per_0O0000O0O0OO0O00");
	updateXmlAsync = JsonHelper.getIntOrNegative(json, "update_xml_async");
	checkPermOne = JsonHelper.getIntOrNegative(json, "check_per_000OOO0O0OO00O00");
	checkPermTwo = JsonHelper.getIntOrNegative(json, "check_per_0O0OOOO00OOOOOOO");
	checkPermThree = JsonHelper.getIntOrNegative(json, "check_per_0O0OO0000O0OOO0O");
	net = JsonHelper.getIntOrNegative(json, "net");
	saveAsXdf4 = JsonHelper.getIntOrNegative(json, "save_as_xdf4");
	saveXdfUseOldId = JsonHelper.getIntOrNegative(json, "save_xdf_use_old_id");
	saveXdfUseOldUid = JsonHelper.getIntOrNegative(json, "save_xdf_use_old_uid");
	saveXdfUseOldT = JsonHelper.getIntOrNegative(json, "save_xdf_use_old_t");
	saveXdfSendLog = JsonHelper.getIntOrNegative(json, "save_xdf_send_log");
	savePT = JsonHelper.getIntOrNegative(json, "save_p_t");
	savePU = JsonHelper.getIntOrNegative(json, "save_p_u");
	saveXdfMp = JsonHelper.getIntOrNegative(json, "save_xdf_mp");
	saveXdfMpState = JsonHelper.getIntOrNegative(json, "save_xdf_mp_state");
	allowSaveXdf = JsonHelper.getIntOrNegative(json, "allow_save_xdf");
	saveXdfBtnEnable = JsonHelper.getIntOrNegative(json, "save_xdf_btn_enable");
	saveXdfShowVipPage = JsonHelper.getIntOrNegative(json, "save_xdf_show_vip_page");
	allowPrintYbs = JsonHelper.getIntOrNegative(json, "allow_print_ybs");
	allowPrintXdf = JsonHelper.getIntOrNegative(json, "allow_print_xdf");
	printBtnEnable = JsonHelper.getIntOrNegative(json, "print_btn_enable");
	printShowVipPage = JsonHelper.getIntOrNegative(json, "print_show_vip_page");
	allowVirtualPrinter = JsonHelper.getIntOrNegative(json, "allow_virtual_printer");
	// The two ratio fields use the double helper, unlike every other field, which uses the int
	// one. Both ratios default to 1 when constructed without arguments.
	virtualPrintYbsPixelsRatio = JsonHelper.getDoubleOrZero(json, "virtual_print_ybs_pixels_ratio");
	virtualPrintXdfPixelsRatio = JsonHelper.getDoubleOrZero(json, "virtual_print_xdf_pixels_ratio");
	virtualPrintYbsPixelsRatioState = JsonHelper.getIntOrNegative(json, "virtual_print_ybs_pixels_ratio_state");
	virtualPrintXdfPixelsRatioState = JsonHelper.getIntOrNegative(json, "virtual_print_xdf_pixels_ratio_state");
	printPage = JsonHelper.getIntOrNegative(json, "print_page");
	printPageState = JsonHelper.getIntOrNegative(json, "print_page_state");
	allowCopyText = JsonHelper.getIntOrNegative(json, "allow_copy_text");
	copyTextBtnEnable = JsonHelper.getIntOrNegative(json, "copy_text_btn_enable");
	copyTextShowVipPage = JsonHelper.getIntOrNegative(json, "copy_text_show_vip_page");
	// copyTextMaxChar is read through the same int helper as the flag fields. Its value range is
	// whatever the JSON supplies, with no clamping in this method.
	copyTextMaxChar = JsonHelper.getIntOrNegative(json, "copy_text_max_char");
	copyTextTooLongShowVipPage = JsonHelper.getIntOrNegative(json, "copy_text_too_long_show_vip_page");
	copyTextMaxCharState = JsonHelper.getIntOrNegative(json, "copy_text_max_char_state");
	allowCopyImage = JsonHelper.getIntOrNegative(json, "allow_copy_image");
	copyImageBtnEnable = JsonHelper.getIntOrNegative(json, "copy_image_btn_enable");
	copyImageShowVipPage = JsonHelper.getIntOrNegative(json, "copy_image_show_vip_page");
	allowSaveImage = JsonHelper.getIntOrNegative(json, "allow_save_image");
	saveImageBtnEnable = JsonHelper.getIntOrNegative(json, "save_image_btn_enable");
	saveImageShowVipPage = JsonHelper.getIntOrNegative(json, "save_image_show_vip_page");
}
/**
 * Public and mutable, and not touched by setValues or either constructor. It starts false for
 * every new instance.
 */
public boolean isInit = false;

    /**
     * Each property has two accessor pairs, a plain one and one ending in "Value". Both pairs read
     * and write the same field, so a value set through one is seen through the other.
     */
    public Long getSecondaryId() {
        return secondaryId;
    }
    public void setSecondaryId(Long secondaryId) {
        this.secondaryId = secondaryId;
    }
    /**
     * May return null when the instance was built with the no-argument constructor and setValues
     * was never called.
     */
    public Long getDocId() {
        return docId;
    }
    public void setDocId(Long docId) {
        this.docId = docId;
    }
    public int getEnablePerm() {
        return enablePerm;
    }
    public void setEnablePerm(int enablePerm) {
        this.enablePerm = enablePerm;
    }
    public int getShowPerm() {
        return showPerm;
    }
    public void setShowPerm(int showPerm) {
        this.showPerm = showPerm;
    }
    public int getUpdateXmlAsync() {
        return updateXmlAsync;
    }
    public void setUpdateXmlAsync(int updateXmlAsync) {
        this.updateXmlAsync = updateXmlAsync;
    }
    public int getCheckPermOne() {
        return checkPermOne;
    }
    public void setCheckPermOne(int checkPermOne) {
        this.checkPermOne = checkPermOne;
    }
    public int getCheckPermTwo() {
        return checkPermTwo;
    }
    public void setCheckPermTwo(int checkPermTwo) {
        this.checkPermTwo = checkPermTwo;
    }
    public int getCheckPermThree() {
        return checkPermThree;
    }
    public void setCheckPermThree(int checkPermThree) {
        this.checkPermThree = checkPermThree;
    }
    public int getNet() {
        return net;
    }
    public void setNet(int net) {
        this.net = net;
    }
    public int getSaveAsXdf4() {
        return saveAsXdf4;
    }
    public void setSaveAsXdf4(int saveAsXdf4) {
        this.saveAsXdf4 = saveAsXdf4;
    }
    public int getSaveXdfUseOldId() {
        return saveXdfUseOldId;
    }
    public void setSaveXdfUseOldId(int saveXdfUseOldId) {
        this.saveXdfUseOldId = saveXdfUseOldId;
    }
    public int getSaveXdfUseOldUid() {
        return saveXdfUseOldUid;
    }
    public void setSaveXdfUseOldUid(int saveXdfUseOldUid) {
        this.saveXdfUseOldUid = saveXdfUseOldUid;
    }
    public int getSaveXdfUseOldT() {
        return saveXdfUseOldT;
    }
    public void setSaveXdfUseOldT(int saveXdfUseOldT) {
        this.saveXdfUseOldT = saveXdfUseOldT;
    }
    public int getSaveXdfSendLog() {
        return saveXdfSendLog;
    }
    public void setSaveXdfSendLog(int saveXdfSendLog) {
        this.saveXdfSendLog = saveXdfSendLog;
    }
    public int getSavePT() {
        return savePT;
    }
    public void setSavePT(int savePT) {
        this.savePT = savePT;
    }
    public int getSavePU() {
        return savePU;
    }
    public void setSavePU(int savePU) {
        this.savePU = savePU;
    }
    public int getSaveXdfMp() {
        return saveXdfMp;
    }
    public void setSaveXdfMp(int saveXdfMp) {
        this.saveXdfMp = saveXdfMp;
    }
    public int getSaveXdfMpState() {
        return saveXdfMpState;
    }
    public void setSaveXdfMpState(int saveXdfMpState) {
        this.saveXdfMpState = saveXdfMpState;
    }
    public int getAllowSaveXdf() {
        return allowSaveXdf;
    }
    public void setAllowSaveXdf(int allowSaveXdf) {
        this.allowSaveXdf = allowSaveXdf;
    }
    public int getSaveXdfBtnEnable() {
        return saveXdfBtnEnable;
    }
    public void setSaveXdfBtnEnable(int saveXdfBtnEnable) {
        this.saveXdfBtnEnable = saveXdfBtnEnable;
    }
    public int getSaveXdfShowVipPage() {
        return saveXdfShowVipPage;
    }
    public void setSaveXdfShowVipPage(int saveXdfShowVipPage) {
        this.saveXdfShowVipPage = saveXdfShowVipPage;
    }
    public int getAllowPrintYbs() {
        return allowPrintYbs;
    }
    public void setAllowPrintYbs(int allowPrintYbs) {
        this.allowPrintYbs = allowPrintYbs;
    }
    public int getAllowPrintXdf() {
        return allowPrintXdf;
    }
    public void setAllowPrintXdf(int allowPrintXdf) {
        this.allowPrintXdf = allowPrintXdf;
    }
    public int getPrintBtnEnable() {
        return printBtnEnable;
    }
    public void setPrintBtnEnable(int printBtnEnable) {
        this.printBtnEnable = printBtnEnable;
    }
    public int getPrintShowVipPage() {
        return printShowVipPage;
    }
    public void setPrintShowVipPage(int printShowVipPage) {
        this.printShowVipPage = printShowVipPage;
    }
    public int getAllowVirtualPrinter() {
        return allowVirtualPrinter;
    }
    public void setAllowVirtualPrinter(int allowVirtualPrinter) {
        this.allowVirtualPrinter = allowVirtualPrinter;
    }
    public double getVirtualPrintYbsPixelsRatio() {
        return virtualPrintYbsPixelsRatio;
    }
    public void setVirtualPrintYbsPixelsRatio(double virtualPrintYbsPixelsRatio) {
        this.virtualPrintYbsPixelsRatio = virtualPrintYbsPixelsRatio;
    }
    public double getVirtualPrintXdfPixelsRatio() {
        return virtualPrintXdfPixelsRatio;
    }
    public void setVirtualPrintXdfPixelsRatio(double virtualPrintXdfPixelsRatio) {
        this.virtualPrintXdfPixelsRatio = virtualPrintXdfPixelsRatio;
    }
    public int getVirtualPrintYbsPixelsRatioState() {
        return virtualPrintYbsPixelsRatioState;
    }
    public void setVirtualPrintYbsPixelsRatioState(
            int virtualPrintYbsPixelsRatioState) {
        this.virtualPrintYbsPixelsRatioState = virtualPrintYbsPixelsRatioState;
    }
    public int getVirtualPrintXdfPixelsRatioState() {
        return virtualPrintXdfPixelsRatioState;
    }
    public void setVirtualPrintXdfPixelsRatioState(
            int virtualPrintXdfPixelsRatioState) {
        this.virtualPrintXdfPixelsRatioState = virtualPrintXdfPixelsRatioState;
    }
    public int getPrintPage() {
        return printPage;
    }
    public void setPrintPage(int printPage) {
        this.printPage = printPage;
    }
    public int getPrintPageState() {
        return printPageState;
    }
    public void setPrintPageState(int printPageState) {
        this.printPageState = printPageState;
    }
    public int getAllowCopyText() {
        return allowCopyText;
    }
    public void setAllowCopyText(int allowCopyText) {
        this.allowCopyText = allowCopyText;
    }
    public int getCopyTextBtnEnable() {
        return copyTextBtnEnable;
    }
    public void setCopyTextBtnEnable(int copyTextBtnEnable) {
        this.copyTextBtnEnable = copyTextBtnEnable;
    }
    public int getCopyTextShowVipPage() {
        return copyTextShowVipPage;
    }
    public void setCopyTextShowVipPage(int copyTextShowVipPage) {
        this.copyTextShowVipPage = copyTextShowVipPage;
    }
    public int getCopyTextMaxChar() {
        return copyTextMaxChar;
    }
    public void setCopyTextMaxChar(int copyTextMaxChar) {
        this.copyTextMaxChar = copyTextMaxChar;
    }
    public int getCopyTextTooLongShowVipPage() {
        return copyTextTooLongShowVipPage;
    }
    public void setCopyTextTooLongShowVipPage(int copyTextTooLongShowVipPage) {
        this.copyTextTooLongShowVipPage = copyTextTooLongShowVipPage;
    }
    public int getCopyTextMaxCharState() {
        return copyTextMaxCharState;
    }
    public void setCopyTextMaxCharState(int copyTextMaxCharState) {
        this.copyTextMaxCharState = copyTextMaxCharState;
    }
    public int getAllowCopyImage() {
        return allowCopyImage;
    }
    public void setAllowCopyImage(int allowCopyImage) {
        this.allowCopyImage = allowCopyImage;
    }
    public int getCopyImageBtnEnable() {
        return copyImageBtnEnable;
    }
    public void setCopyImageBtnEnable(int copyImageBtnEnable) {
        this.copyImageBtnEnable = copyImageBtnEnable;
    }
    public int getCopyImageShowVipPage() {
        return copyImageShowVipPage;
    }
    public void setCopyImageShowVipPage(int copyImageShowVipPage) {
        this.copyImageShowVipPage = copyImageShowVipPage;
    }
    public int getAllowSaveImage() {
        return allowSaveImage;
    }
    public void setAllowSaveImage(int allowSaveImage) {
        this.allowSaveImage = allowSaveImage;
    }
    public int getSaveImageBtnEnable() {
        return saveImageBtnEnable;
    }
    public void setSaveImageBtnEnable(int saveImageBtnEnable) {
        this.saveImageBtnEnable = saveImageBtnEnable;
    }
    public int getSaveImageShowVipPage() {
        return saveImageShowVipPage;
    }
    public void setSaveImageShowVipPage(int saveImageShowVipPage) {
        this.saveImageShowVipPage = saveImageShowVipPage;
    }
    /** Getter for property secondaryId.
     * @return Value of property secondaryId.
     *
     */
    public java.lang.Long getSecondaryIdValue() {
        return secondaryId;
    }
    
    /** Setter for property secondaryId.
     * @param SecondaryId New value of property secondaryId.
     *
     */
    public void setSecondaryIdValue(java.lang.Long SecondaryId) {
        this.secondaryId = SecondaryId;
    }
    
    /**
	 * Set the docid
	 *
	 * @param docid The docid to set
	 */
	public void setDocIdValue(java.lang.Long docid) {
	this.docId = docid;
	}  

	/**
	 * Get the docid
	 * @return Long
	 */
	public java.lang.Long getDocIdValue() {
	return this.docId;
	} 

	/**
	 * Set the EnablePerm
	 *
	 * @param EnablePerm The EnablePerm to set
	 */
	public void setEnablePermValue(int EnablePerm) {
	this.enablePerm = EnablePerm;
	}  

	/**
	 * Get the EnablePerm
	 * @return int
	 */
	public int getEnablePermValue() {
	return this.enablePerm;
	} 

	/**
	 * Set the ShowPerm
	 *
	 * @param ShowPerm The ShowPerm to set
	 */
	public void setShowPermValue(int ShowPerm) {
	this.showPerm = ShowPerm;
	}  

	/**
	 * Get the ShowPerm
	 * @return int
	 */
	public int getShowPermValue() {
	return this.showPerm;
	} 

	/**
	 * Set the UpdateXmlAsync
	 *
	 * @param UpdateXmlAsync The UpdateXmlAsync to set
	 */
	public void setUpdateXmlAsyncValue(int UpdateXmlAsync) {
	this.updateXmlAsync = UpdateXmlAsync;
	}  

	/**
	 * Get the UpdateXmlAsync
	 * @return int
	 */
	public int getUpdateXmlAsyncValue() {
	return this.updateXmlAsync;
	} 

	/**
	 * Set the CheckPermOne
	 *
	 * @param CheckPermOne The CheckPermOne to set
	 */
	public void setCheckPermOneValue(int CheckPermOne) {
	this.checkPermOne = CheckPermOne;
	}  

	/**
	 * Get the CheckPermOne
	 * @return int
	 */
	public int getCheckPermOneValue() {
	return this.checkPermOne;
	} 

	/**
	 * Set the CheckPermTwo
	 *
	 * @param CheckPermTwo The CheckPermTwo to set
	 */
	public void setCheckPermTwoValue(int CheckPermTwo) {
	this.checkPermTwo = CheckPermTwo;
	}  

	/**
	 * Get the CheckPermTwo
	 * @return int
	 */
	public int getCheckPermTwoValue() {
	return this.checkPermTwo;
	} 

	/**
	 * Set the CheckPermThree
	 *
	 * @param CheckPermThree The CheckPermThree to set
	 */
	public void setCheckPermThreeValue(int CheckPermThree) {
	this.checkPermThree = CheckPermThree;
	}  

	/**
	 * Get the CheckPermThree
	 * @return int
	 */
	public int getCheckPermThreeValue() {
	return this.checkPermThree;
	} 

	/**
	 * Set the Net
	 *
	 * @param Net The Net to set
	 */
	public void setNetValue(int Net) {
	this.net = Net;
	}  

	/**
	 * Get the Net
	 * @return int
	 */
	public int getNetValue() {
	return this.net;
	} 

	/**
	 * Set the SaveAsXdf4
	 *
	 * @param SaveAsXdf4 The SaveAsXdf4 to set
	 */
	public void setSaveAsXdf4Value(int SaveAsXdf4) {
	this.saveAsXdf4 = SaveAsXdf4;
	}  

	/**
	 * Get the SaveAsXdf4
	 * @return int
	 */
	public int getSaveAsXdf4Value() {
	return this.saveAsXdf4;
	} 

	/**
	 * Set the SaveXdfUseOldId
	 *
	 * @param SaveXdfUseOldId The SaveXdfUseOldId to set
	 */
	public void setSaveXdfUseOldIdValue(int SaveXdfUseOldId) {
	this.saveXdfUseOldId = SaveXdfUseOldId;
	}  

	/**
	 * Get the SaveXdfUseOldId
	 * @return int
	 */
	public int getSaveXdfUseOldIdValue() {
	return this.saveXdfUseOldId;
	} 

	/**
	 * Set the SaveXdfUseOldUid
	 *
	 * @param SaveXdfUseOldUid The SaveXdfUseOldUid to set
	 */
	public void setSaveXdfUseOldUidValue(int SaveXdfUseOldUid) {
	this.saveXdfUseOldUid = SaveXdfUseOldUid;
	}  

	/**
	 * Get the SaveXdfUseOldUid
	 * @return int
	 */
	public int getSaveXdfUseOldUidValue() {
	return this.saveXdfUseOldUid;
	} 

	/**
	 * Set the SaveXdfUseOldT
	 *
	 * @param SaveXdfUseOldT The SaveXdfUseOldT to set
	 */
	public void setSaveXdfUseOldTValue(int SaveXdfUseOldT) {
	this.saveXdfUseOldT = SaveXdfUseOldT;
	}  

	/**
	 * Get the SaveXdfUseOldT
	 * @return int
	 */
	public int getSaveXdfUseOldTValue() {
	return this.saveXdfUseOldT;
	} 

	/**
	 * Set the SaveXdfSendLog
	 *
	 * @param SaveXdfSendLog The SaveXdfSendLog to set
	 */
	public void setSaveXdfSendLogValue(int SaveXdfSendLog) {
	this.saveXdfSendLog = SaveXdfSendLog;
	}  

	/**
	 * Get the SaveXdfSendLog
	 * @return int
	 */
	public int getSaveXdfSendLogValue() {
	return this.saveXdfSendLog;
	} 

	/**
	 * Set the SavePT
	 *
	 * @param SavePT The SavePT to set
	 */
	public void setSavePTValue(int SavePT) {
	this.savePT = SavePT;
	}  

	/**
	 * Get the SavePT
	 * @return int
	 */
	public int getSavePTValue() {
	return this.savePT;
	} 

	/**
	 * Set the SavePU
	 *
	 * @param SavePU The SavePU to set
	 */
	public void setSavePUValue(int SavePU) {
	this.savePU = SavePU;
	}  

	/**
	 * Get the SavePU
	 * @return int
	 */
	public int getSavePUValue() {
	return this.savePU;
	} 

	/**
	 * Set the SaveXdfMp
	 *
	 * @param SaveXdfMp The SaveXdfMp to set
	 */
	public void setSaveXdfMpValue(int SaveXdfMp) {
	this.saveXdfMp = SaveXdfMp;
	}  

	/**
	 * Get the SaveXdfMp
	 * @return int
	 */
	public int getSaveXdfMpValue() {
	return this.saveXdfMp;
	} 

	/**
	 * Set the SaveXdfMpState
	 *
	 * @param SaveXdfMpState The SaveXdfMpState to set
	 */
	public void setSaveXdfMpStateValue(int SaveXdfMpState) {
	this.saveXdfMpState = SaveXdfMpState;
	}  

	/**
	 * Get the SaveXdfMpState
	 * @return int
	 */
	public int getSaveXdfMpStateValue() {
	return this.saveXdfMpState;
	} 

	/**
	 * Set the AllowSaveXdf
	 *
	 * @param AllowSaveXdf The AllowSaveXdf to set
	 */
	public void setAllowSaveXdfValue(int AllowSaveXdf) {
	this.allowSaveXdf = AllowSaveXdf;
	}  

	/**
	 * Get the AllowSaveXdf
	 * @return int
	 */
	public int getAllowSaveXdfValue() {
	return this.allowSaveXdf;
	} 

	/**
	 * Set the SaveXdfBtnEnable
	 *
	 * @param SaveXdfBtnEnable The SaveXdfBtnEnable to set
	 */
	public void setSaveXdfBtnEnableValue(int SaveXdfBtnEnable) {
	this.saveXdfBtnEnable = SaveXdfBtnEnable;
	}  

	/**
	 * Get the SaveXdfBtnEnable
	 * @return int
	 */
	public int getSaveXdfBtnEnableValue() {
	return this.saveXdfBtnEnable;
	} 

	/**
	 * Set the SaveXdfShowVipPage
	 *
	 * @param SaveXdfShowVipPage The SaveXdfShowVipPage to set
	 */
	public void setSaveXdfShowVipPageValue(int SaveXdfShowVipPage) {
	this.saveXdfShowVipPage = SaveXdfShowVipPage;
	}  

	/**
	 * Get the SaveXdfShowVipPage
	 * @return int
	 */
	public int getSaveXdfShowVipPageValue() {
	return this.saveXdfShowVipPage;
	} 

	/**
	 * Set the AllowPrintYbs
	 *
	 * @param AllowPrintYbs The AllowPrintYbs to set
	 */
	public void setAllowPrintYbsValue(int AllowPrintYbs) {
	this.allowPrintYbs = AllowPrintYbs;
	}  

	/**
	 * Get the AllowPrintYbs
	 * @return int
	 */
	public int getAllowPrintYbsValue() {
	return this.allowPrintYbs;
	} 

	/**
	 * Set the AllowPrintXdf
	 *
	 * @param AllowPrintXdf The AllowPrintXdf to set
	 */
	public void setAllowPrintXdfValue(int AllowPrintXdf) {
	this.allowPrintXdf = AllowPrintXdf;
	}  

	/**
	 * Get the AllowPrintXdf
	 * @return int
	 */
	public int getAllowPrintXdfValue() {
	return this.allowPrintXdf;
	} 

	/**
	 * Set the PrintBtnEnable
	 *
	 * @param PrintBtnEnable The PrintBtnEnable to set
	 */
	public void setPrintBtnEnableValue(int PrintBtnEnable) {
	this.printBtnEnable = PrintBtnEnable;
	}  

	/**
	 * Get the PrintBtnEnable
	 * @return int
	 */
	public int getPrintBtnEnableValue() {
	return this.printBtnEnable;
	} 

	/**
	 * Set the PrintShowVipPage
	 *
	 * @param PrintShowVipPage The PrintShowVipPage to set
	 */
	public void setPrintShowVipPageValue(int PrintShowVipPage) {
	this.printShowVipPage = PrintShowVipPage;
	}  

	/**
	 * Get the PrintShowVipPage
	 * @return int
	 */
	public int getPrintShowVipPageValue() {
	return this.printShowVipPage;
	} 

	/**
	 * Set the AllowVirtualPrinter
	 *
	 * @param AllowVirtualPrinter The AllowVirtualPrinter to set
	 */
	public void setAllowVirtualPrinterValue(int AllowVirtualPrinter) {
	this.allowVirtualPrinter = AllowVirtualPrinter;
	}  

	/**
	 * Get the AllowVirtualPrinter
	 * @return int
	 */
	public int getAllowVirtualPrinterValue() {
	return this.allowVirtualPrinter;
	} 

	/**
	 * Set the VirtualPrintYbsPixelsRatio
	 *
	 * @param VirtualPrintYbsPixelsRatio The VirtualPrintYbsPixelsRatio to set
	 */
	public void setVirtualPrintYbsPixelsRatioValue(double VirtualPrintYbsPixelsRatio) {
	this.virtualPrintYbsPixelsRatio = VirtualPrintYbsPixelsRatio;
	}  

	/**
	 * Get the VirtualPrintYbsPixelsRatio
	 * @return double
	 */
	public double getVirtualPrintYbsPixelsRatioValue() {
	return this.virtualPrintYbsPixelsRatio;
	} 

	/**
	 * Set the VirtualPrintXdfPixelsRatio
	 *
	 * @param VirtualPrintXdfPixelsRatio The VirtualPrintXdfPixelsRatio to set
	 */
	public void setVirtualPrintXdfPixelsRatioValue(double VirtualPrintXdfPixelsRatio) {
	this.virtualPrintXdfPixelsRatio = VirtualPrintXdfPixelsRatio;
	}  

	/**
	 * Get the VirtualPrintXdfPixelsRatio
	 * @return double
	 */
	public double getVirtualPrintXdfPixelsRatioValue() {
	return this.virtualPrintXdfPixelsRatio;
	} 

	/**
	 * Set the VirtualPrintYbsPixelsRatioState
	 *
	 * @param VirtualPrintYbsPixelsRatioState The VirtualPrintYbsPixelsRatioState to set
	 */
	public void setVirtualPrintYbsPixelsRatioStateValue(int VirtualPrintYbsPixelsRatioState) {
	this.virtualPrintYbsPixelsRatioState = VirtualPrintYbsPixelsRatioState;
	}  

	/**
	 * Get the VirtualPrintYbsPixelsRatioState
	 * @return int
	 */
	public int getVirtualPrintYbsPixelsRatioStateValue() {
	return this.virtualPrintYbsPixelsRatioState;
	} 

	/**
	 * Set the VirtualPrintXdfPixelsRatioState
	 *
	 * @param VirtualPrintXdfPixelsRatioState The VirtualPrintXdfPixelsRatioState to set
	 */
	public void setVirtualPrintXdfPixelsRatioStateValue(int VirtualPrintXdfPixelsRatioState) {
	this.virtualPrintXdfPixelsRatioState = VirtualPrintXdfPixelsRatioState;
	}  

	/**
	 * Get the VirtualPrintXdfPixelsRatioState
	 * @return int
	 */
	public int getVirtualPrintXdfPixelsRatioStateValue() {
	return this.virtualPrintXdfPixelsRatioState;
	} 

	/**
	 * Set the PrintPage
	 *
	 * @param PrintPage The PrintPage to set
	 */
	public void setPrintPageValue(int PrintPage) {
	this.printPage = PrintPage;
	}  

	/**
	 * Get the PrintPage
	 * @return int
	 */
	public int getPrintPageValue() {
	return this.printPage;
	} 

	/**
	 * Set the PrintPageState
	 *
	 * @param PrintPageState The PrintPageState to set
	 */
	public void setPrintPageStateValue(int PrintPageState) {
	this.printPageState = PrintPageState;
	}  

	/**
	 * Get the PrintPageState
	 * @return int
	 */
	public int getPrintPageStateValue() {
	return this.printPageState;
	} 

	/**
	 * Set the AllowCopyText
	 *
	 * @param AllowCopyText The AllowCopyText to set
	 */
	public void setAllowCopyTextValue(int AllowCopyText) {
	this.allowCopyText = AllowCopyText;
	}  

	/**
	 * Get the AllowCopyText
	 * @return int
	 */
	public int getAllowCopyTextValue() {
	return this.allowCopyText;
	} 

	/**
	 * Set the CopyTextBtnEnable
	 *
	 * @param CopyTextBtnEnable The CopyTextBtnEnable to set
	 */
	public void setCopyTextBtnEnableValue(int CopyTextBtnEnable) {
	this.copyTextBtnEnable = CopyTextBtnEnable;
	}  

	/**
	 * Get the CopyTextBtnEnable
	 * @return int
	 */
	public int getCopyTextBtnEnableValue() {
	return this.copyTextBtnEnable;
	} 

	/**
	 * Set the CopyTextShowVipPage
	 *
	 * @param CopyTextShowVipPage The CopyTextShowVipPage to set
	 */
	public void setCopyTextShowVipPageValue(int CopyTextShowVipPage) {
	this.copyTextShowVipPage = CopyTextShowVipPage;
	}  

	/**
	 * Get the CopyTextShowVipPage
	 * @return int
	 */
	public int getCopyTextShowVipPageValue() {
	return this.copyTextShowVipPage;
	} 

	/**
	 * Set the CopyTextMaxChar
	 *
	 * @param CopyTextMaxChar The CopyTextMaxChar to set
	 */
	public void setCopyTextMaxCharValue(int CopyTextMaxChar) {
	this.copyTextMaxChar = CopyTextMaxChar;
	}  

	/**
	 * Get the CopyTextMaxChar
	 * @return int
	 */
	public int getCopyTextMaxCharValue() {
	return this.copyTextMaxChar;
	} 

	/**
	 * Set the CopyTextTooLongShowVipPage
	 *
	 * @param CopyTextTooLongShowVipPage The CopyTextTooLongShowVipPage to set
	 */
	public void setCopyTextTooLongShowVipPageValue(int CopyTextTooLongShowVipPage) {
	this.copyTextTooLongShowVipPage = CopyTextTooLongShowVipPage;
	}  

	/**
	 * Get the CopyTextTooLongShowVipPage
	 * @return int
	 */
	public int getCopyTextTooLongShowVipPageValue() {
	return this.copyTextTooLongShowVipPage;
	} 

	/**
	 * Set the CopyTextMaxCharState
	 *
	 * @param CopyTextMaxCharState The CopyTextMaxCharState to set
	 */
	public void setCopyTextMaxCharStateValue(int CopyTextMaxCharState) {
	this.copyTextMaxCharState = CopyTextMaxCharState;
	}  

	/**
	 * Get the CopyTextMaxCharState
	 * @return int
	 */
	public int getCopyTextMaxCharStateValue() {
	return this.copyTextMaxCharState;
	} 

	/**
	 * Set the AllowCopyImage
	 *
	 * @param AllowCopyImage The AllowCopyImage to set
	 */
	public void setAllowCopyImageValue(int AllowCopyImage) {
	this.allowCopyImage = AllowCopyImage;
	}  

	/**
	 * Get the AllowCopyImage
	 * @return int
	 */
	public int getAllowCopyImageValue() {
	return this.allowCopyImage;
	} 

	/**
	 * Set the CopyImageBtnEnable
	 *
	 * @param CopyImageBtnEnable The CopyImageBtnEnable to set
	 */
	public void setCopyImageBtnEnableValue(int CopyImageBtnEnable) {
	this.copyImageBtnEnable = CopyImageBtnEnable;
	}  

	/**
	 * Get the CopyImageBtnEnable
	 * @return int
	 */
	public int getCopyImageBtnEnableValue() {
	return this.copyImageBtnEnable;
	} 

	/**
	 * Set the CopyImageShowVipPage
	 *
	 * @param CopyImageShowVipPage The CopyImageShowVipPage to set
	 */
	public void setCopyImageShowVipPageValue(int CopyImageShowVipPage) {
	this.copyImageShowVipPage = CopyImageShowVipPage;
	}  

	/**
	 * Get the CopyImageShowVipPage
	 * @return int
	 */
	public int getCopyImageShowVipPageValue() {
	return this.copyImageShowVipPage;
	} 

	/**
	 * Set the AllowSaveImage
	 *
	 * @param AllowSaveImage The AllowSaveImage to set
	 */
	public void setAllowSaveImageValue(int AllowSaveImage) {
	this.allowSaveImage = AllowSaveImage;
	}  

	/**
	 * Get the AllowSaveImage
	 * @return int
	 */
	public int getAllowSaveImageValue() {
	return this.allowSaveImage;
	} 

	/**
	 * Set the SaveImageBtnEnable
	 *
	 * @param SaveImageBtnEnable The SaveImageBtnEnable to set
	 */
	public void setSaveImageBtnEnableValue(int SaveImageBtnEnable) {
	this.saveImageBtnEnable = SaveImageBtnEnable;
	}  

	/**
	 * Get the SaveImageBtnEnable
	 * @return int
	 */
	public int getSaveImageBtnEnableValue() {
	return this.saveImageBtnEnable;
	} 

	/**
	 * Set the SaveImageShowVipPage
	 *
	 * @param SaveImageShowVipPage The SaveImageShowVipPage to set
	 */
	public void setSaveImageShowVipPageValue(int SaveImageShowVipPage) {
	this.saveImageShowVipPage = SaveImageShowVipPage;
	}  

	/**
	 * Get the SaveImageShowVipPage
	 * @return int
	 */
	public int getSaveImageShowVipPageValue() {
	return this.saveImageShowVipPage;
	} 
}
