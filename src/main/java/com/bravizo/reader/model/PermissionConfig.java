/*
 * Holds a flat set of numeric settings, named for saving, printing and copying. They are filled
 * either positionally through the all-arguments constructor or from a JSON object through
 * setValues. setValues reads one snake_case key per field through JsonHelper: a double helper for
 * the two ratios, a long helper for the id and an int helper for the rest. Each call overwrites
 * every field except modifyTime.
 */
package com.bravizo.reader.model;

import com.bravizo.doc88lib.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionConfig
{
    /**
     * setValues never assigns this, so it keeps its earlier value, and stays null after the no-arg
     * constructor unless set directly.
     */
    public Long modifyTime;
    /**
     * Boxed, so it is null after the no-arg constructor until setValues fills it from the JSON key
     * id.
     */
    public Long configId;
    public int enablePerm;
    /**
     * Filled from a key with a suffix that differs from the field name, as are checkPer1 to
     * checkPer3; match the exact key strings in setValues.
     */
    public int showPer;
    public int updateXmlAsync;
    public int checkPer1;
    public int checkPer2;
    public int checkPer3;
    public int net;
    public int saveAsXdf4;
    public int saveXdfUseOldId;
    public int saveXdfUseOldUid;
    public int saveXdfUseOldT;
    public int saveXdfSendLog;
    public int savePT;
    public int savePU;
    public int saveXdfMp;
    public int saveXdfMpState;
    public int allowSaveXdf;
    public int saveXdfBtnEnable;
    public int saveXdfShowVipPage;
    public int allowPrintYbs;
    public int allowPrintXdf;
    public int printBtnEnable;
    public int printShowVipPage;
    public int allowVirtualPrinter;
    /**
     * The two ratios are the only double settings; setValues reads them from keys ending in
     * pixels_ratio, while their _state keys go to the int fields below.
     */
    public double virtualPrintYbsRatio;
    public double virtualPrintXdfRatio;
    public int virtualPrintYbsState;
    public int virtualPrintXdfState;
    public int printPage;
    public int printPageState;
    public int allowCopyText;
    public int copyTextBtnEnable;
    public int copyTextShowVipPage;
    public int copyTextMaxChar;
    public int copyTextTooLongShowVipPage;
    public int copyTextMaxCharState;
    public int allowCopyImage;
    public int copyImageBtnEnable;
    public int copyImageShowVipPage;
    public int allowSaveImage;
    public int saveImageBtnEnable;
    public int saveImageShowVipPage;

    /**
     * Leaves every int and double field at 0 and both Long fields null, the starting state before
     * setValues.
     */
    public PermissionConfig()
    {
    }

    /**
     * Parameters follow field declaration order one to one, and all but four are int, so swapping
     * two adjacent int arguments still compiles and silently assigns the wrong fields.
     */
    public PermissionConfig(Long modifyTime, Long configId, int enablePerm, int showPer, int updateXmlAsync, int checkPer1, int checkPer2, int checkPer3, int net, int saveAsXdf4, int saveXdfUseOldId, int saveXdfUseOldUid, int saveXdfUseOldT, int saveXdfSendLog, int savePT, int savePU, int saveXdfMp, int saveXdfMpState, int allowSaveXdf, int saveXdfBtnEnable, int saveXdfShowVipPage, int allowPrintYbs, int allowPrintXdf, int printBtnEnable, int printShowVipPage, int allowVirtualPrinter, double virtualPrintYbsRatio, double virtualPrintXdfRatio, int virtualPrintYbsState, int virtualPrintXdfState, int printPage, int printPageState, int allowCopyText, int copyTextBtnEnable, int copyTextShowVipPage, int copyTextMaxChar, int copyTextTooLongShowVipPage, int copyTextMaxCharState, int allowCopyImage, int copyImageBtnEnable, int copyImageShowVipPage, int allowSaveImage, int saveImageBtnEnable, int saveImageShowVipPage)
    {
        this.modifyTime = modifyTime;
        this.configId = configId;
        this.enablePerm = enablePerm;
        this.showPer = showPer;
        this.updateXmlAsync = updateXmlAsync;
        this.checkPer1 = checkPer1;
        this.checkPer2 = checkPer2;
        this.checkPer3 = checkPer3;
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
        this.virtualPrintYbsRatio = virtualPrintYbsRatio;
        this.virtualPrintXdfRatio = virtualPrintXdfRatio;
        this.virtualPrintYbsState = virtualPrintYbsState;
        this.virtualPrintXdfState = virtualPrintXdfState;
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
     * Each assignment replaces its field with whatever the helper returns for this object, so a
     * second call overrides the first. The keys are snake_case and several differ from the field
     * names, for example save_p_t feeds savePT and virtual_print_ybs_pixels_ratio feeds
     * virtualPrintYbsRatio, so renaming a field never changes which key is read.
     */
    public void setValues(JSONObject jsonInfo) throws JSONException
    {
        // The only JSON-filled value stored into a boxed Long; every other field here is an int or
        // a double.
        configId = JsonHelper.getLongOrZero(jsonInfo, "id");
        enablePerm = JsonHelper.getIntOrNegative(jsonInfo, "enable_perm");
        showPer = JsonHelper.getIntOrNegative(jsonInfo, "show_per_0O0000O0O0OO0O00");
        updateXmlAsync = JsonHelper.getIntOrNegative(jsonInfo, "update_xml_async");
        checkPer1 = JsonHelper.getIntOrNegative(jsonInfo, "check_per_000OOO0O0OO00O00");
        checkPer2 = JsonHelper.getIntOrNegative(jsonInfo, "check_per_0O0OOOO00OOOOOOO");
        checkPer3 = JsonHelper.getIntOrNegative(jsonInfo, "check_per_0O0OO0000O0OOO0O");
        net = JsonHelper.getIntOrNegative(jsonInfo, "net");
        saveAsXdf4 = JsonHelper.getIntOrNegative(jsonInfo, "save_as_xdf4");
        saveXdfUseOldId = JsonHelper.getIntOrNegative(jsonInfo, "save_xdf_use_old_id");
        saveXdfUseOldUid = JsonHelper.getIntOrNegative(jsonInfo, "save_xdf_use_old_uid");
        saveXdfUseOldT = JsonHelper.getIntOrNegative(jsonInfo, "save_xdf_use_old_t");
        saveXdfSendLog = JsonHelper.getIntOrNegative(jsonInfo, "save_xdf_send_log");
        savePT = JsonHelper.getIntOrNegative(jsonInfo, "save_p_t");
        savePU = JsonHelper.getIntOrNegative(jsonInfo, "save_p_u");
        saveXdfMp = JsonHelper.getIntOrNegative(jsonInfo, "save_xdf_mp");
        saveXdfMpState = JsonHelper.getIntOrNegative(jsonInfo, "save_xdf_mp_state");
        allowSaveXdf = JsonHelper.getIntOrNegative(jsonInfo, "allow_save_xdf");
        saveXdfBtnEnable = JsonHelper.getIntOrNegative(jsonInfo, "save_xdf_btn_enable");
        saveXdfShowVipPage = JsonHelper.getIntOrNegative(jsonInfo, "save_xdf_show_vip_page");
        allowPrintYbs = JsonHelper.getIntOrNegative(jsonInfo, "allow_print_ybs");
        allowPrintXdf = JsonHelper.getIntOrNegative(jsonInfo, "allow_print_xdf");
        printBtnEnable = JsonHelper.getIntOrNegative(jsonInfo, "print_btn_enable");
        printShowVipPage = JsonHelper.getIntOrNegative(jsonInfo, "print_show_vip_page");
        allowVirtualPrinter = JsonHelper.getIntOrNegative(jsonInfo, "allow_virtual_printer");
        virtualPrintYbsRatio = JsonHelper.getDoubleOrZero(jsonInfo, "virtual_print_ybs_pixels_ratio");
        virtualPrintXdfRatio = JsonHelper.getDoubleOrZero(jsonInfo, "virtual_print_xdf_pixels_ratio");
        // These _state keys pair with the ratio keys above but go through the int helper.
        virtualPrintYbsState = JsonHelper.getIntOrNegative(jsonInfo, "virtual_print_ybs_pixels_ratio_state");
        virtualPrintXdfState = JsonHelper.getIntOrNegative(jsonInfo, "virtual_print_xdf_pixels_ratio_state");
        printPage = JsonHelper.getIntOrNegative(jsonInfo, "print_page");
        printPageState = JsonHelper.getIntOrNegative(jsonInfo, "print_page_state");
        allowCopyText = JsonHelper.getIntOrNegative(jsonInfo, "allow_copy_text");
        copyTextBtnEnable = JsonHelper.getIntOrNegative(jsonInfo, "copy_text_btn_enable");
        copyTextShowVipPage = JsonHelper.getIntOrNegative(jsonInfo, "copy_text_show_vip_page");
        copyTextMaxChar = JsonHelper.getIntOrNegative(jsonInfo, "copy_text_max_char");
        copyTextTooLongShowVipPage = JsonHelper.getIntOrNegative(jsonInfo, "copy_text_too_long_show_vip_page");
        copyTextMaxCharState = JsonHelper.getIntOrNegative(jsonInfo, "copy_text_max_char_state");
        allowCopyImage = JsonHelper.getIntOrNegative(jsonInfo, "allow_copy_image");
        copyImageBtnEnable = JsonHelper.getIntOrNegative(jsonInfo, "copy_image_btn_enable");
        copyImageShowVipPage = JsonHelper.getIntOrNegative(jsonInfo, "copy_image_show_vip_page");
        allowSaveImage = JsonHelper.getIntOrNegative(jsonInfo, "allow_save_image");
        saveImageBtnEnable = JsonHelper.getIntOrNegative(jsonInfo, "save_image_btn_enable");
        saveImageShowVipPage = JsonHelper.getIntOrNegative(jsonInfo, "save_image_show_vip_page");
    }
}
