/*
 * Draws one page of a plain-text book onto a Canvas: a background, chapter titles with a divider,
 * body lines that are either justified or drawn plainly, and a footer with reading progress, the
 * clock and the file name. The constructor fixes the page size and calls initPaints, which builds
 * the paints from the public size and color fields and derives the indent and the visible area.
 * Paints copy those values once, so later edits to the fields reach them only through the setters
 * or another initPaints call. onDraw walks the ReaderState list top to bottom, moving a baseline
 * cursor down; each line's flags choose title (visible), paragraph start (selected) or unjustified
 * (locked). Text drawn through drawConvertedText is converted from simplified to traditional
 * Chinese when that flag is on.
 */
package com.bravizo.reader.txt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.model.TextLayerData;
import com.bravizo.reader.model.ReaderState;
import com.bravizo.reader.model.FontConfig;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.util.FontUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import taobe.tec.jcc.JChineseConvertor;

/**
 * Txt书籍的页面设置
 *
 */
public class TxtPageRenderer {

    private int mWidth;
    private int mHeight;
    public Paint bPaint;
    /**
     * Lower bound, in pixels, for the footer's left and right inset.
     */
    public final int fixedPadding = 5;
    /**
     * Used only to derive the footer inset, as a third of this value but never less than
     * fixedPadding.
     */
    private int mArcHeight;

    public TxtPageRenderer(int width, int height, int arcHeight) {
        mWidth = width;
        mHeight = height;
        mArcHeight = arcHeight;
        // Field initializers, including those declared below, run before this body, so initPaints
        // sees their default sizes, colors and margins.
        initPaints();
    }
    public int mainTextSize = 40;
    public int mainTextColor = 0xff2e2204;
    public int chapterTextSize = 80;
    public int chapterTextColor = 0xff2e2204;
    public int dividerColor = 0xff2e2204;
    public int footerTextSize = 36;
    public int footerTextColor = 0xff2e2204;

    public int backgroundColor = 0xffffecce;
    public int paragraphGap = 40;
    public int titleGap = 40;
    public int dividerHeight = 4;
    public int lineSpacing = 24;
    public int indentWidth = 40;
    public int marginTop = 120;
    public int marginBottom = 100;
    public int marginLeft = 40;
    public int marginRight = 40;
    /**
     * Width minus the left and right margins, set once in initPaints; a 1080 wide page with 40 px
     * margins gives 1000.
     */
    private float mVisibleWidth;
    private float mVisibleHeight;

    private Bitmap backgroundBitmap = null;
    public Paint mPaint;//画笔
    public Paint cPaint;//章标题画笔
    public Paint cDivPaint;//分割线画笔
    /**
     * Footer baselines sit this many pixels above the bottom edge.
     */
    private int footerOffset = 15;
    /**
     * Holds the name without its extension, shown centred in the footer.
     */
    private String fileName = "";

    public void initPaints() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(mainTextSize);
        mPaint.setColor(mainTextColor);

        cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cPaint.setTextAlign(Paint.Align.LEFT);
        cPaint.setTextSize(chapterTextSize);
        cPaint.setColor(chapterTextColor);

        cDivPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cDivPaint.setColor(chapterTextColor);

        bPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bPaint.setTextAlign(Paint.Align.LEFT);
        bPaint.setTextSize(footerTextSize);
        bPaint.setColor(footerTextColor);
        //更改缩进宽度
        indentWidth = mainTextSize * 2;
        //更改可见宽度和高度区域
        mVisibleWidth = mWidth - marginLeft - marginRight;
        mVisibleHeight = mHeight - marginTop - marginBottom;
        // Applied last because it needs the paints created above; cDivPaint gets no typeface since
        // it only fills rectangles.
        this.setFontStyle(FontUtil.getCurrentFontStyle(ReaderApp.getApplication()));
    }

    /**
     * A null config changes nothing. The system-font name selects the default typeface, source 0
     * loads fontFile as a file path, source 1 loads it from app assets, and any other source
     * leaves the current typefaces in place. A load failure falls back to the default for all
     * three text paints.
     */
    public void setFontStyle(FontConfig fc){
        if(fc != null){
            if (fc.fontName.equals("系统字体")) {
                mPaint.setTypeface(Typeface.DEFAULT);
                cPaint.setTypeface(Typeface.DEFAULT);
                bPaint.setTypeface(Typeface.DEFAULT);
            }
            else {
                if (fc.source == 0) {
                    try {
                        // Each paint gets its own Typeface instance from the same file.
                        mPaint.setTypeface(Typeface.createFromFile(fc.fontFile));
                        cPaint.setTypeface(Typeface.createFromFile(fc.fontFile));
                        bPaint.setTypeface(Typeface.createFromFile(fc.fontFile));
                    } catch (Exception e) {
                        e.printStackTrace();
                        mPaint.setTypeface(Typeface.DEFAULT);
                        cPaint.setTypeface(Typeface.DEFAULT);
                        bPaint.setTypeface(Typeface.DEFAULT);
                    }
                }
                else if (fc.source == 1) {
                    try {
                        mPaint.setTypeface(Typeface.createFromAsset(ReaderApp.getApplication().getAssets(), fc.fontFile));
                        cPaint.setTypeface(Typeface.createFromAsset(ReaderApp.getApplication().getAssets(), fc.fontFile));
                        bPaint.setTypeface(Typeface.createFromAsset(ReaderApp.getApplication().getAssets(), fc.fontFile));
                    } catch (Exception e) {
                        e.printStackTrace();
                        mPaint.setTypeface(Typeface.DEFAULT);
                        cPaint.setTypeface(Typeface.DEFAULT);
                        bPaint.setTypeface(Typeface.DEFAULT);
                    }
                }
            }
        }
    }

    /**
     * Has an effect in onDraw only while no background bitmap is set.
     */
    public void changeBackGroundColor(int color){
        backgroundColor = color;
    }

    /**
     * Keeps the first-line indent at two characters; title and footer paints keep their sizes.
     */
    public void setFontSize(int fontSize){
        mainTextSize = fontSize;
        indentWidth = fontSize * 2;
        mPaint.setTextSize(mainTextSize);
    }

    /**
     * Also recolors the divider and footer paints, while footerTextColor and dividerColor keep
     * their old values.
     */
    public void setFontColor(int fontColor){
        mainTextColor = fontColor;
        chapterTextColor = fontColor;

        mPaint.setColor(mainTextColor);
        cPaint.setColor(chapterTextColor);
        cDivPaint.setColor(chapterTextColor);
        bPaint.setColor(chapterTextColor);
    }


    private boolean traditionalChinese;

    public void setTraditionalChinese(boolean traditionalChinese) {
        this.traditionalChinese = traditionalChinese;
    }

    /**
     * Returns the input unchanged when the flag is off (converted stays null) or when the
     * converter cannot be loaded.
     */
    private String convertToTraditional(String text) {
        final JChineseConvertor convertor;
        String converted = null;
        try {
            convertor = JChineseConvertor.getInstance();
            converted = traditionalChinese ? convertor.s2t(text) : converted;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return converted != null ? converted : text;
    }

    /**
     * Titles, body text and the file name pass through here, while the footer time and percentage
     * are drawn directly.
     */
    private void drawConvertedText(Canvas canvas, String text, float x, float y, Paint paint) {
        text = convertToTraditional(text);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * 两端对齐绘制一行正文
     *
     * @param canvas
     * @param line
     * @param y
     */
    private void drawJustifiedLine(final Canvas canvas, ReaderState line, int y) {
        // a counts non-punctuation characters; a line made only of punctuation gives a = 0, so the
        // divisions below use at least 1.
        int textLength = line.text.length();
        int a = line.text.replaceAll("\\p{P}", "").length();
        // Punctuation count, floored at 5 and used as the shrink factor (pu-1)/pu; with pu = 5 a
        // qualifying mark advances 4/5 of its width.
        int pu = textLength - a;
        if (pu < 5) {
            pu = 5;
        }
        //标点符号宽度
        float punctuationLength = (mPaint.measureText("，") / Math.max(a, 1)) * 3;

        float Fspacing = 0;
        float wordWidth = mPaint.measureText(line.text);//几个字段的长度
        float X = marginLeft;
        /**
         * 将排好的字放到视图上
         */
        if (line.selected) {//是分段的第一行
            X += indentWidth;//X向后空两格
            Fspacing = mVisibleWidth - wordWidth - indentWidth;//Fspacing为显示的空挡，平均分配到每个字上
        } else {
            //不是第一行
            Fspacing = mVisibleWidth - wordWidth;
        }
        // The line fits or overflows by less than 5 px, so the slack is spread evenly after every
        // character: 1000 px visible, 920 px of text and 20 characters give 4 px extra each, while
        // a slightly negative slack packs the characters closer.
        if (Fspacing > -5.0f) {
            Fspacing = Fspacing / textLength;
            for (int i = 0; i < line.text.length(); i++) {
                String str = line.text.substring(i, i + 1);

                // Only the final character is shifted, and only when it is punctuation other than
                // an opening bracket, so it sits past the measured end of the line.
                if (isTrailingPunctuation(line, i, str)) {
                    //标点符号对齐算法
                    drawConvertedText(canvas, str, X + punctuationLength, y, mPaint);
                } else {
                    drawConvertedText(canvas, str, X, y, mPaint);
                }
                //计算字之间的间隔
                X += Fspacing;
                //X为平均分配后的可用距离加上字体的宽度
                X += mPaint.measureText(str);
            }
        } else if (Fspacing < 5.0f) {
            // The line overflows by 5 px or more, so instead of adding spacing the advance after
            // some characters is shortened to squeeze the text in.
            for (int i = 0; i < line.text.length(); i++) {
                String str = line.text.substring(i, i + 1);

                if (isTrailingPunctuation(line, i, str)) {
                    //标点符号对齐算法
                    drawConvertedText(canvas, str, X + punctuationLength, y, mPaint);
                } else {
                    drawConvertedText(canvas, str, X, y, mPaint);
                }
                String regex = "\\p{P}";
                Pattern p = Pattern.compile(regex);
                // Looks for punctuation anywhere before the last character; if there is none,
                // every advance is scaled by (a-1)/a, so with a = 20 each character moves on 19/20
                // of its width.
                Matcher m = p.matcher(line.text.substring(0, line.text.length() - 1));
                if (m.find()) {
                    //判断排break位置
                    if (i > 0 && i < line.text.length() - 2) {
                        String str2 = line.text.substring(i + 1, i + 2);//下一个字符
                        // A character followed by an opening bracket (curly opening quotes
                        // excepted), or a closing mark itself (curly closing quotes excepted),
                        // advances only (pu-1)/pu of its width.
                        if (isOpeningBracket(str2) && !str2.equals("“") && !str2.equals("‘")) {
                            X += mPaint.measureText(str) * (pu - 1) / pu;//其余标点符号排序
                        } else if (isClosingPunctuation(str) && !str.equals("”") && !str.equals("’")) {
                            X += mPaint.measureText(str) * (pu - 1) / pu;//其余标点符号排序
                        } else
                            X += mPaint.measureText(str);//普通长度排序
                    } else
                        X += mPaint.measureText(str);//普通长度排序
                } else {
                    X += mPaint.measureText(str) * (a - 1) / Math.max(a, 1);//非标点符号排序
                }
            }
        } else {
            final String text = line.text.substring(0, line.text.length() - 1);
            drawConvertedText(canvas, text, X, y, mPaint);
            X = X + mPaint.measureText(line.text.substring(0, line.text.length() - 1));

            String str = line.text.substring(line.text.length() - 1, line.text.length());
            if (isTrailingPunctuation(line, line.text.length() - 1, str)) {
                //标点符号对齐算法
                drawConvertedText(canvas, str, X + punctuationLength, y, mPaint);
            } else {
                drawConvertedText(canvas, str, X, y, mPaint);
            }
        }
    }

    /**
     * 绘制文本
     *
     * @param canvas
     * @param lines
     * @param pageNum       总页数，为-1时按文件位置计算进度
     * @param mReaderRecord 阅读记录
     * @param reader
     */
    public void onDraw(Canvas canvas, List<ReaderState> lines, List<TextLayerData> textDatas, int pageNum, DocRecord mReaderRecord, MappedTextReader reader) {
        canvas.getHeight();
        // Baseline cursor; each line first moves it down by its text size, then draws, then adds
        // the gap after it.
        int ypos = marginTop;
        //绘制背景色
        if (backgroundBitmap == null) {
            canvas.drawColor(backgroundColor);
        } else {
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        }

        if (lines.size() > 0) {
            for (int i = 0; i < lines.size(); i++) {
                ReaderState line = lines.get(i);
                // A title draws with the title paint, and a divider follows only when the next
                // line is body text.
                if (line.visible) {
                    ypos += chapterTextSize;
                    drawConvertedText(canvas, line.text, marginLeft, ypos, cPaint);
                    ypos += titleGap;
                    if (i + 1 < lines.size() && !lines.get(i + 1).visible) {
                        // The bar runs in x from marginLeft to the coordinate mVisibleWidth and is
                        // dividerHeight tall.
                        canvas.drawRect(marginLeft, ypos, mVisibleWidth, ypos + dividerHeight, cDivPaint);
                        ypos += dividerHeight;
                    }
                } else {
                    // A paragraph start gets the paragraph gap above it, except as the page's
                    // first line, and the two-character indent.
                    if (line.selected) {
                        if (i != 0) {
                            ypos += paragraphGap;
                        }
                        ypos += mainTextSize;

                        // Locked lines are drawn as one string with no justification.
                        if (line.locked) {
                            drawConvertedText(canvas, line.text, marginLeft + indentWidth, ypos, mPaint);
                        } else {
                            //绘制两端对齐的文本
                            drawJustifiedLine(canvas, line, ypos);
                        }
                        ypos += lineSpacing;
                    } else {
                        if (line.locked) {
                            ypos += mainTextSize;
                            drawConvertedText(canvas, line.text, marginLeft, ypos, mPaint);
                            ypos += lineSpacing;
                        } else {
                            ypos += mainTextSize;
                            drawJustifiedLine(canvas, line, ypos);
                            ypos += lineSpacing;
                        }
                    }
                }
            }
        }
        float value;
        // With a page count, progress is the start page index plus one over the total, so index 9
        // of 200 gives 0.05; otherwise it is the reader's pageEnd over its fileLength.
        if (pageNum != -1 && mReaderRecord != null) {//计算阅读进度
            value = (float) ((mReaderRecord.getPageStartValue() + 1) * 1.0 / pageNum);
        } else {
            value = (float) ((reader.pageEnd * 1.0) / reader.fileLength);
        }
        String valueStr = new DecimalFormat("#0.000000").format(value * 100);
        // Keeps the first four characters of the six-decimal percent: 5.000000 becomes 5.00%,
        // 12.345678 becomes 12.3%, and 100.000000 becomes 100.% before the special case below.
        String last = valueStr.substring(0, valueStr.length() < 5 ? valueStr.length() - 1 : 4) + "%";
        if (last.equals("100.%")) {
            last = " 100%";
        }
        // Width of the text plus two dp, so the percentage is right-aligned inside the inset.
        int aX = (int) (bPaint.measureText(last)) + ReaderApp.dpUnit * 2;
        int mult = Math.max(mArcHeight / 3, fixedPadding);
        //绘制底部百分比
        canvas.drawText(last, mWidth - aX - mult, mHeight - footerOffset, bPaint);

        //绘制底部时间
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        String time = dateFormat.format(new Date(System.currentTimeMillis()));
        // Leading space keeps the clock off the inset edge.
        time = " " + time;
        canvas.drawText(time, mult, mHeight - footerOffset, bPaint);

        //绘制底部中间文件名
        String fileNameDisplay = "《" + fileName + "》";
        // Measured width is used to centre the bracketed name horizontally.
        int length = (int) bPaint.measureText(fileNameDisplay) + 1;
        drawConvertedText(canvas, fileNameDisplay, (mWidth - length) / 2, mHeight - footerOffset, bPaint);
    }

    /**
     * 是否为句末或闭合标点
     *
     * @param string
     * @return
     */
    public boolean isClosingPunctuation(String string) {
        // String.contains matches any substring of the set, so the empty string and runs such as
        // two adjacent marks from it also return true.
        String trailingSymbolsRegex = "，。、？！：；”’】）》";
        if (trailingSymbolsRegex.contains(string)) {
            return true;
        }
        return false;
    }

    /**
     * 是否为开引号或左括号
     *
     * @param string
     * @return
     */
    public boolean isOpeningBracket(String string) {
        // Same substring match as isClosingPunctuation, over the opening marks.
        String trailingSymbolsRegex = "“‘【（《";
        if (trailingSymbolsRegex.contains(string)) {
            return true;
        }
        return false;
    }

    /**
     * 检测中文标点符号
     *
     * @param line 每行
     * @param i    i
     * @param str  每行最后一个字符
     * @return Boolean
     */
    public boolean isTrailingPunctuation(ReaderState line, int i, String str) {
        String regex = "\\p{P}";
        Pattern p = Pattern.compile(regex);
        // True only at the last index, when that character is Unicode punctuation and not an
        // opening bracket; str is used only for the bracket test.
        if (i == line.text.length() - 1 && p.matcher(line.text.substring(i, i + 1)).find() && (!isOpeningBracket(str))) {
            //判断排break位置 如果当前Line是以标点符号结尾
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否为段落的最后一行或本页的最后一行
     *
     * @param lines 每行
     * @return Boolean
     */
    public boolean isLastParagraphOrPageLine(List<ReaderState> lines, int i) {
        // True when the next line starts a new paragraph or when i is the page's last line.
        if (i < lines.size() - 1 && lines.get(i + 1).selected) {
            //是段落的最后一行
            return true;
        } else if (i == lines.size() - 1) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 检测标点符号否
     *
     * @param string
     * @return
     */
    public boolean isPunctuation(String string) {
        String regex = "\\p{P}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(string);
        // True for Unicode punctuation outside both listed sets, such as an ASCII hyphen.
        if (m.find() && !isOpeningBracket(string) && !isClosingPunctuation(string)) {
            return true;
        }
        return false;
    }

    public void setFileName(String fileName) {
        // Cuts at the first dot, so "a.b.txt" becomes "a".
        if(fileName.contains(".")){
            fileName = fileName.substring(0, fileName.indexOf("."));
        }
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
