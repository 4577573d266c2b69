/*
 * Shows a full-width popup of document-format options that the user toggles to build a list of
 * format strings, and hands that list to a listener when the popup closes. The constructor
 * inflates the layout and binds the option views. It also sends every option, and the outer parent
 * view, to one click handler. That handler maps each option to one or two format strings and
 * passes them to updateFormatSelection, which edits the list and repaints the options it touches.
 * setSelectedFormats loads an outside list and repaints everything through refreshSelection. Each
 * repaint has two styles: bordered drawables when Doc88Application.isEinkBuild is set, flat
 * colours otherwise.
 */
package com.bravizo.lib.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.application.Doc88Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The selection list and the option highlights stay in step only through updateFormatSelection and
 * refreshSelection, so any other edit to the list must be followed by refreshSelection.
 */
public class FormatFilterPopup extends PopupWindow {
    private Context context;
    private View contentView;
    View formatMenu;
    View allOption;
    View docOption;
    View xlsOption;
    View pptOption;
    View pdfOption;
    View xdfOption;
    View epubOption;
    View txtOption;

    // An empty string stands for "all formats"
    private List<String> selectedFormats = new ArrayList<>();

    /**
     * The list starts as [""], so closing the popup before any change reports all formats.
     * refreshSelection is not run here, so the first backgrounds shown come from the layout
     * itself.
     */
    public FormatFilterPopup(Activity context) {
        super(context);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popup_docs_format_filter, null);

        bindViews(contentView);

        selectedFormats.add("");

        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.fade_popup_animation_style);
        // With a transparent background drawable the window adds no backdrop of its own, and all
        // visible colour comes from the inflated views.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * The option fields must be bound before any selection method runs, because every repaint
     * dereferences them.
     */
    private void bindViews(View contentView) {
        formatMenu=contentView.findViewById(R.id.daokehd_docs_format_menu);
        allOption=contentView.findViewById(R.id.daokehd_docs_format_all);
        docOption=contentView.findViewById(R.id.daokehd_docs_format_doc);
        xlsOption=contentView.findViewById(R.id.daokehd_docs_format_xls);
        pptOption=contentView.findViewById(R.id.daokehd_docs_format_ppt);
        pdfOption=contentView.findViewById(R.id.daokehd_docs_format_pdf);
        xdfOption=contentView.findViewById(R.id.daokehd_docs_format_xdf);
        epubOption=contentView.findViewById(R.id.daokehd_docs_format_epub);
        txtOption=contentView.findViewById(R.id.daokehd_docs_format_txt);

        // The parent view is the area around the menu: a tap there goes through the overridden
        // dismiss, so the listener is notified.
        ViewHelper.setOnClick(contentView, R.id.popup_docs_format_parent, this::onDocFilterMenuViewClicked);
        ViewHelper.setOnClick(contentView, R.id.daokehd_docs_format_all, this::onDocFilterMenuViewClicked);
        ViewHelper.setOnClick(contentView, R.id.daokehd_docs_format_doc, this::onDocFilterMenuViewClicked);
        ViewHelper.setOnClick(contentView, R.id.daokehd_docs_format_pdf, this::onDocFilterMenuViewClicked);
        ViewHelper.setOnClick(contentView, R.id.daokehd_docs_format_xdf, this::onDocFilterMenuViewClicked);
        ViewHelper.setOnClick(contentView, R.id.daokehd_docs_format_epub, this::onDocFilterMenuViewClicked);
        ViewHelper.setOnClick(contentView, R.id.daokehd_docs_format_ppt, this::onDocFilterMenuViewClicked);
        ViewHelper.setOnClick(contentView, R.id.daokehd_docs_format_txt, this::onDocFilterMenuViewClicked);
        ViewHelper.setOnClick(contentView, R.id.daokehd_docs_format_xls, this::onDocFilterMenuViewClicked);
    }
    
    /**
     * The doc, ppt and xls options each stand for two extensions, so their branch calls
     * updateFormatSelection twice with the same view, and both entries are added or removed
     * together. For example, from [""] a doc tap first drops "" and adds "doc", then adds "docx",
     * giving ["doc","docx"]; a second tap removes both.
     */
    public void onDocFilterMenuViewClicked(View view) {
        int viewId = view.getId();
        if (viewId == R.id.daokehd_docs_format_all) {
            updateFormatSelection(selectedFormats, "", allOption);
        } else if (viewId == R.id.daokehd_docs_format_doc) {
            updateFormatSelection(selectedFormats, "doc", docOption);
            updateFormatSelection(selectedFormats, "docx", docOption);
        } else if (viewId == R.id.daokehd_docs_format_pdf) {
            updateFormatSelection(selectedFormats, "pdf", pdfOption);
        } else if (viewId == R.id.daokehd_docs_format_xdf) {
            updateFormatSelection(selectedFormats, "xdf", xdfOption);
        } else if (viewId == R.id.daokehd_docs_format_epub) {
            updateFormatSelection(selectedFormats, "epub", epubOption);
        } else if (viewId == R.id.daokehd_docs_format_ppt) {
            updateFormatSelection(selectedFormats, "ppt", pptOption);
            updateFormatSelection(selectedFormats, "pptx", pptOption);
        } else if (viewId == R.id.daokehd_docs_format_txt) {
            updateFormatSelection(selectedFormats, "txt", txtOption);
        } else if (viewId == R.id.daokehd_docs_format_xls) {
            updateFormatSelection(selectedFormats, "xls", xlsOption);
            updateFormatSelection(selectedFormats, "xlsx", xlsOption);
        } else if (viewId == R.id.popup_docs_format_parent) {
            dismiss();
        }
    }


    /**
     * Works in two steps and repaints only the views involved. First it settles the all entry: a
     * real format drops "" and unlights all, while "" unlights every format and shrinks the list
     * to [""] if all was on, or to empty if not. Then it toggles the format: if present it is
     * removed and unlit, if absent it is added and lit. For example, from ["pdf"] a tap on all
     * empties the list and then adds "", leaving [""].
     */
    public void updateFormatSelection(final List<String> selectedFormats, String format, View formatView) {

        // The e-ink and normal branches run the same list logic and differ only in the highlight:
        // a black-bordered drawable here, a gray colour below.
        if (Doc88Application.isEinkBuild) {
            if (!format.equals("") && selectedFormats.contains("")) {
                selectedFormats.remove("");
                allOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
            } else {
                if (format.equals("")) {
                    docOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
                    pdfOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
                    xdfOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
                    epubOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
                    pptOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
                    txtOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
                    xlsOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
                    // Keeping "" here lets the toggle below find it and remove it, so a tap on an
                    // all option that is already on switches it off and leaves the list empty.
                    if (selectedFormats.contains("")) {
                        selectedFormats.clear();
                        selectedFormats.add("");
                    } else {
                        selectedFormats.clear();
                    }
                }
            }

            if (selectedFormats.contains(format)) {
                selectedFormats.remove(format);
                formatView.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
            } else {
                selectedFormats.add(format);
                // Every single format selected: fall back to "all"
                if (selectedFormats.size() >= 10) {
                    // Clicks can add only ten distinct strings (doc, docx, pdf, xdf, epub, ppt,
                    // pptx, txt, xls, xlsx). For example, with the eight other than doc and docx
                    // present, a doc tap adds "doc" (9), then "docx" (10), and triggers this
                    // reset. refreshSelection then repaints every view, which lighting the single
                    // view would not do.
                    selectedFormats.clear();
                    selectedFormats.add("");
                    refreshSelection();
                } else {
                    formatView.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white_border_black_1));
                }
            }
            return;
        } else {
            // Same steps as the e-ink branch, using white and gray colours instead of drawables.
            if (!format.equals("") && selectedFormats.contains("")) {
                selectedFormats.remove("");
                allOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            } else {
                if (format.equals("")) {
                    docOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    pdfOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    xdfOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    epubOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    pptOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    txtOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    xlsOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    if (selectedFormats.contains("")) {
                        selectedFormats.clear();
                        selectedFormats.add("");
                    } else {
                        selectedFormats.clear();
                    }
                }
            }

            if (selectedFormats.contains(format)) {
                selectedFormats.remove(format);
                formatView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            } else {
                selectedFormats.add(format);
                // Every single format selected: fall back to "all"
                if (selectedFormats.size() >= 10) {
                    selectedFormats.clear();
                    selectedFormats.add("");
                    refreshSelection();
                } else {
                    formatView.setBackgroundColor(ContextCompat.getColor(context, R.color.doc88_gray_f9));
                }
            }
        }

    }

    /**
     * Optional; when null, dismiss closes the popup without reporting anything.
     */
    private OnFormatFilter formatFilter;
    public void setFormatFilter(OnFormatFilter onFormatFilter) {
        formatFilter = onFormatFilter;
    }

    /**
     * The input is copied before the clear because a caller may pass back the very list it got
     * from onFormatsChanged, which is this popup's own list. Clearing first would empty that
     * source and lose the selection. Entries are stored as given: a string that refreshSelection
     * does not match stays in the list but lights no option.
     */
    public void setSelectedFormats(List<String> selectedFormatsList) {
        List<String> formats = new ArrayList<>(selectedFormatsList);
        selectedFormats.clear();
        selectedFormats.addAll(formats);
        refreshSelection();
    }

    /**
     * Repaints from scratch. Every option, all included, is first set plain, then each entry
     * lights its option, with doc/docx, ppt/pptx and xls/xlsx sharing one view. A null entry would
     * make the string switch throw NullPointerException, so the list must hold no nulls.
     */
    private void refreshSelection() {
        if (Doc88Application.isEinkBuild) {
            allOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
            docOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
            pdfOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
            xdfOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
            pptOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
            txtOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
            xlsOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
            epubOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white));
            for (String format : selectedFormats) {
                switch (format) {
                    case "":
                        allOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white_border_black_1));
                        break;
                    case "doc":
                    case "docx":
                        docOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white_border_black_1));
                        break;
                    case "pdf":
                        pdfOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white_border_black_1));
                        break;
                    case "xdf":
                        xdfOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white_border_black_1));
                        break;
                    case "ppt":
                    case "pptx":
                        pptOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white_border_black_1));
                        break;
                    case "txt":
                        txtOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white_border_black_1));
                        break;
                    case "xls":
                    case "xlsx":
                        xlsOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white_border_black_1));
                        break;
                    case "epub":
                        epubOption.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_white_border_black_1));
                        break;
                }
            }
        } else {
            allOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            docOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            pdfOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            xdfOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            pptOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            txtOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            xlsOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            epubOption.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            for (String format : selectedFormats) {
                switch (format) {
                    case "":
                        allOption.setBackgroundColor(ContextCompat.getColor(context, R.color.doc88_gray_f9));
                        break;
                    case "doc":
                    case "docx":
                        docOption.setBackgroundColor(ContextCompat.getColor(context, R.color.doc88_gray_f9));
                        break;
                    case "pdf":
                        pdfOption.setBackgroundColor(ContextCompat.getColor(context, R.color.doc88_gray_f9));
                        break;
                    case "xdf":
                        xdfOption.setBackgroundColor(ContextCompat.getColor(context, R.color.doc88_gray_f9));
                        break;
                    case "ppt":
                    case "pptx":
                        pptOption.setBackgroundColor(ContextCompat.getColor(context, R.color.doc88_gray_f9));
                        break;
                    case "txt":
                        txtOption.setBackgroundColor(ContextCompat.getColor(context, R.color.doc88_gray_f9));
                        break;
                    case "xls":
                    case "xlsx":
                        xlsOption.setBackgroundColor(ContextCompat.getColor(context, R.color.doc88_gray_f9));
                        break;
                    case "epub":
                        epubOption.setBackgroundColor(ContextCompat.getColor(context, R.color.doc88_gray_f9));
                        break;
                }
            }
        }
    }

    /**
     * Hands over the popup's own list, not a copy, so a listener that keeps the reference will see
     * later edits if the popup is shown again.
     */
    @Override
    public void dismiss() {
        if(formatFilter!=null)
            formatFilter.onFormatsChanged(selectedFormats);
        super.dismiss();
    }

    /**
     * The list holds "" alone for all formats, one or more extension strings, or nothing when
     * every option, all included, has been switched off.
     */
    public interface OnFormatFilter {
        void onFormatsChanged(List<String> formats);
    }
}
