/*
 * Paginates a plain-text book read through a MappedTextReader and turns byte ranges into
 * positioned screen geometry. Layout reads paragraphs as bytes, decodes them with reader.charset,
 * and wraps them into ReaderState lines by measuring with the renderer's paints against the
 * visible width and height. prePage and nextPage move a window of reader.pageStart and
 * reader.pageEnd byte offsets, using DocRecord page records from a greenDAO table keyed by mMd5
 * when paging is enabled, and rebuild mLines and mUnderlines for onDraw. The other public methods
 * replay that layout's vertical arithmetic line by line to place rectangles for stored underlines,
 * touch selections, search hits and read-aloud chunks. Every byte scan checks the shared mStopped
 * flag, which only setStopped clears.
 */
package com.bravizo.reader.txt;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.reader.model.TextLayerData;
import com.bravizo.reader.model.ReaderState;
import com.bravizo.reader.model.PageRects;
import com.bravizo.reader.model.WordBox;
import com.bravizo.reader.model.PageBlock;
import com.bravizo.reader.model.TextSelection;
import com.bravizo.reader.model.ItemGroup;
import com.bravizo.reader.model.FontConfig;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.TxtPageDao;
import com.bravizo.reader.model.db.TxtIndex;
import com.bravizo.reader.model.db.TxtLine;
import com.bravizo.reader.model.db.TxtLineDao;
import com.bravizo.reader.util.db.DbSessionHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Holds mutable paging state, so one instance serves one open book and its calls are expected to
 * come from a single thread.
 */
public class TxtPager {

    private static final String START_SIGN_0 = "\u3000\u3000";
    /**
     * Used as the default and comparison value for StringUtils.trimOrDefault when deciding whether
     * a line or paragraph counts as having no text.
     */
    private static final String END_SIGN_0 = "";
    private static final String END_SIGN_1 = "\r\n";
    private static final String END_SIGN_2 = "\n";

    /**
     * Byte offset where the next read-aloud chunk starts. layoutPage advances it, and resetCurPos
     * and setCurPos move it.
     */
    private int mCurBytePos;
    /**
     * Snapshot of mCurPage taken by savePosition and put back by back, alongside the reader's own
     * saved position.
     */
    private DocRecord savedPage;
    /**
     * setCharset overwrites this start value with a byte length measured in the chosen charset.
     */
    private int maxTitleLength = 30; // maximum length of chapter title (bytes)
    /**
     * Also overwritten by setCharset. getTxtIndex only tests a paragraph as a title when its byte
     * length is strictly greater than this.
     */
    private int minChapterLength = 3; // minimum length of a chapter title line (bytes)
    /**
     * Passed unchanged to the renderer by onDraw; onDrawVertical passes -1 instead of this value.
     */
    private int selectedLineIndex = -1;

    /**
     * Lines of the page last produced by prePage or nextPage. Both methods clear this list before
     * replacing it, so a caller holding the previously returned list sees it emptied.
     */
    private List<ReaderState> mLines = new ArrayList<>();
    /**
     * Stored underline geometry for mLines, rebuilt by buildUnderlines every time mLines changes.
     */
    private List<TextLayerData> mUnderlines = new ArrayList<>();

    /**
     * Cooperative cancel flag read by every layout and scanning loop. getTxtIndex and getTxtPages
     * set it from the callback's answer, and it stays set for later calls until setStopped(false)
     * is called.
     */
    private boolean mStopped = false;

    /**
     * Owns the byte window (pageStart, pageEnd), the charset, the file length and the paragraph
     * readers that every layout method uses.
     */
    MappedTextReader reader;
    /**
     * When true, page records are ignored and paging works from raw byte offsets.
     */
    private boolean mPagingDisabled = false;
    /**
     * When true, buildUnderlines returns an empty list without querying the database.
     */
    private boolean mNoUnderline = false;

    /**
     * Source of margins, text sizes, gaps and the two paints. Every geometry method must add the
     * same spacing values in the same order the renderer draws with, or the rectangles drift from
     * the text.
     */
    TxtPageRenderer pageRenderer;
    /**
     * Page records keyed by page number. loadPageInfo checks it before the database, and prePage
     * and nextPage add each page they show; nothing shown here removes entries.
     */
    private Map<Integer, DocRecord> mPageCache = new HashMap<>();
    /**
     * Page record of the page on screen, or null when paging is disabled or no record was found.
     * In the null case pages are cut from reader byte offsets alone.
     */
    private DocRecord mCurPage;
    /**
     * Width available for text: view width minus left and right margins, computed once in
     * initFactory.
     */
    private float mVisibleWidth;
    private float mVisibleHeight;
    /**
     * Index in the page's line list of the last line highlighted for read-aloud, -1 when none.
     * layoutPage and buildUnderlineRects only begin a new highlight on a line after this index.
     */
    private int mHighlightIndex = -1;
    /**
     * Key for the page-record, underline and chapter-index rows of this book.
     */
    private String mMd5;
    private String mBookPath;

    /**
     * Maximum characters per read-aloud chunk in layoutPage. A 1000-character paragraph is handed
     * out as chunks of 380, 380 and 240 characters over three calls.
     */
    private static final int TTS_CONTENT_LIMIT = 380;
    /**
     * Undelivered remainder of the current paragraph when a read-aloud chunk was cut at
     * TTS_CONTENT_LIMIT.
     */
    private String mCurText = "";
    /**
     * True while mCurText still holds a remainder, so the next layoutPage call continues it
     * instead of reading a new paragraph.
     */
    private boolean mHasMoreText = false;
    /**
     * Reused for every read-aloud chunk. layoutPage's early returns hand out this same object,
     * which the next call overwrites.
     */
    PageBlock mPageContent = new PageBlock();
    private int mArcHeight;
    private int mWidth;
    private int mHeight;
    /**
     * Progress hook for the long scans in getTxtIndex and getTxtPages. It receives the total byte
     * length and the current byte position (passed twice); returning true sets mStopped, and the
     * scan then returns an empty list.
     */
    public interface PageCancelCallback
    {
        boolean isCancelled(int total, int pos, int pageVaildLength);

    }
    /**
     * Width, height and arc height are kept so initFactory can rebuild the renderer from them.
     */
    public TxtPager(int width, int height, int arcHeight)
    {
        mWidth = width;
        mHeight = height;
        mArcHeight = arcHeight;
        initFactory();
    }

    /**
     * Recreates the renderer and the reader. The new reader does not carry over the charset or
     * page offsets set on the previous one, so setCharset and positioning must be repeated after
     * calling this. Visible size is derived here only: with a width of 1080 and margins of 40 and
     * 40 the text width is 1000.
     */
    public void initFactory()
    {
        // A fresh renderer starts with its own default spacing, so any spacing set through
        // setParagraphSpacing or setLineSpacing before this call is not kept.
        pageRenderer = new TxtPageRenderer(mWidth, mHeight, mArcHeight);

        mVisibleWidth = mWidth - pageRenderer.marginLeft
                - pageRenderer.marginRight;
        mVisibleHeight = mHeight - pageRenderer.marginTop
                - pageRenderer.marginBottom;

        reader = new MappedTextReader();
    }

    public void changeBackGroundColor(int backgroundColor)
    {
        // Renderer settings only change drawing; font size changes affect wrapping only on the
        // next layout call.
        pageRenderer.changeBackGroundColor(backgroundColor);
    }
    public  void setFontSize(int fontSize)
    {
        pageRenderer.setFontSize(fontSize);
    }
    public void setFontColor(int color)
    {
        pageRenderer.setFontColor(color);
    }

    public void setFontStyle(FontConfig config)
    {
        pageRenderer.setFontStyle(config);
    }
    public void setAntiAlias(boolean m)
    {
        // Forwards the flag to pageRenderer.setTraditionalChinese.
        pageRenderer.setTraditionalChinese(m);
    }

    /**
     * Lays out the page before the current one. With paging enabled and a current record above
     * page 0, the previous record is loaded and laid out forward from its start, so it matches the
     * stored pagination. Otherwise, or when that record is missing, the page is rebuilt backward
     * from reader.pageStart. Returns null at the start of the book, and also when the current
     * record is page 0.
     */
    public List<ReaderState> prePage() throws IOException {
        mLines.clear();
        // mCurPage is reassigned inside this branch, so when the previous record cannot be loaded
        // it becomes null and control falls through to the backward layout below.
        if (isPagingEnabled()) {
            if (mCurPage != null && mCurPage.getPageNumber() > 0) {
                mCurPage = loadPageInfo(mCurPage == null ? 0 : mCurPage.getPageNumber() - 1);
                if (mCurPage != null) {
                    // Setting both ends to the record's start makes layoutForward begin there and
                    // push pageEnd forward as it fills the page.
                    reader.pageStart = mCurPage.getStartPos();
                    reader.pageEnd = mCurPage.getStartPos();
                    mLines = layoutForward();
                    mUnderlines = buildUnderlines(mLines);
                    // Caches the record so going back and forth over the same page avoids another
                    // database query.
                    mPageCache.put(mCurPage.getPageNumber(), mCurPage);
                    return mLines;
                }
            }
        } else {
            mCurPage = null;
        }

        if (mCurPage == null) {
            // A byte offset of 0 means nothing lies before the current page.
            if (reader.pageStart == 0) {
                return null;
            }
            // The new page ends where the old one began; layoutBackward then walks pageStart back
            // from that point.
            reader.pageEnd = reader.pageStart;
            mLines = layoutBackward();
            mUnderlines = buildUnderlines(mLines);
            return mLines;
        }
        return null;
    }

    /**
     * Lays out the page after the current one. With paging enabled it loads the next record, or
     * the current record again when pageStart >= pageEnd, as when nothing has been laid out yet
     * and both offsets are still equal. Without a record, the new page starts at the old pageEnd.
     * The result always comes from layoutForward, which also moves reader.pageEnd.
     */
    public List<ReaderState> nextPage() throws IOException {
        mLines.clear();
        if (isPagingEnabled()) {
            // Example: before the first page is shown both offsets are equal, so mCurPage's own
            // number (or 0 when it is null) is loaded rather than the next one.
            if (reader.pageStart >= reader.pageEnd) {
                mCurPage = loadPageInfo(mCurPage == null ? 0 : mCurPage.getPageNumber());
            } else {
                mCurPage = loadPageInfo(mCurPage == null ? 0 : mCurPage.getPageNumber() + 1);
            }
        } else {
            mCurPage = null;
        }

        if (mCurPage != null) {
            reader.pageStart = mCurPage.getStartPos();
            reader.pageEnd = mCurPage.getStartPos();
        } else {
            // Continues from the first byte the previous layout did not place.
            reader.pageStart = reader.pageEnd;
        }
        mLines = layoutForward();
        mUnderlines = buildUnderlines(mLines);
        if (mCurPage != null) {
            mPageCache.put(mCurPage.getPageNumber(), mCurPage);
        }
        return mLines;
    }

    public void setPagingDisabled(boolean disabled) {
        mPagingDisabled = disabled;
    }

    public boolean isPagingEnabled() {
        return !mPagingDisabled;
    }

    public void setNoUnderline(boolean b) {
        mNoUnderline = b;
    }

    public void setStopped(boolean stopped) {
        mStopped = stopped;
    }

    public void setMd5(String md5) {
        mMd5 = md5;
    }

    public String getMd5() {
        return mMd5;
    }

    /**
     * Encoded lengths depend on the charset, so the title length limits are recomputed here.
     * maxTitleLength becomes the encoded length of a fixed long sample string. minChapterLength is
     * the length of the two characters 第章, which is 6 bytes in UTF-8 and 4 in GBK. If the charset
     * is unsupported, reader.charset is still changed but both limits keep their earlier values.
     */
    public void setCharset(String charset) {
        reader.charset = charset;
        try {
            maxTitleLength = "\u7b2c\u4e00\u4e07\u4e00\u5343\u4e00\u767e\u4e00\u5341\u4e00\u7ae0 \u5341\u5341\u5341\u5341\u5341\u5341\u5341\u5341\u5341\u5341\u5341\u5341\u5341\u5341\u5341\u5341\u5341\u5341\u5341"
                    .getBytes(charset).length;
            minChapterLength = "第章".getBytes(charset).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored record for a page number, or null when paging is disabled, the query
     * finds nothing, or it throws. The cache is checked first. A record read from the database is
     * not cached here; prePage and nextPage cache it when they display it.
     */
    public DocRecord loadPageInfo(int pageNumber) {
        if (!isPagingEnabled()) {
            return null;
        }
        DocRecord result = mPageCache.get(pageNumber);
        if (result != null) {
            return result;
        }
        try {
            // The query runs on greenDAO's async session, but getResult waits for it, so this call
            // blocks until the row is read. queryUnique throws when more than one row matches md5
            // and page number; that exception is caught below and null is returned.
            result = (DocRecord) DbSessionHelper.getAsyncSessionInstance().queryUnique(DbSessionHelper
                    .getSessionInstance().getTxtPageDao().queryBuilder()
                    .where(TxtPageDao.Properties.md5.eq(mMd5), TxtPageDao.Properties.pageNum.eq(pageNumber))
                    .build().forCurrentThread()).getResult();
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Shorthand for laying out from the current reader.pageEnd; reader.pageEnd moves as a side
     * effect.
     */
    public List<ReaderState> layoutForward() {
        return layoutForwardFrom(-1);
    }

    /**
     * Fills one screen height with lines starting at a byte offset. Each paragraph is decoded and
     * then wrapped piece by piece with Paint.breakText. Each ReaderState records the line's text
     * and its byte span, endIndex being startIndex plus the bytes consumed. Flags set here:
     * visible marks title lines, selected marks the indented first line of a paragraph, locked
     * marks the line that finishes a paragraph. The loop ends when the height is full, a second
     * title appears, the file ends, or mStopped is set.
     */
    public List<ReaderState> layoutForwardFrom(int from) {
        // -1 lays out from the current page end and moves the page end along
        int start;
        if (from != -1) {
            start = from;
        } else {
            start = reader.pageEnd;
        }
        List<ReaderState> result = new ArrayList<ReaderState>();

        int curLen = 0;
        String line = "";
        ReaderState tempState = null;
        // curLen sums line heights in pixels against mVisibleHeight. The file bound stops the walk
        // once start reaches fileLength - 1.
        while (!mStopped && curLen < mVisibleHeight && start < reader.fileLength - 1) {
            try {
                // Returns the raw bytes of the paragraph beginning at start, including its
                // line-break bytes, so array.length is how far start advances.
                byte[] array = reader.readParagraphForward(start);
                line = new String(array, reader.charset);
                tempState = new ReaderState(start, 0);
                // Only a line starting exactly at a paragraph start gets the selected flag and
                // therefore the indent. A page that starts in the middle of a paragraph begins
                // with an unindented full-width line.
                if (reader.testIsParagraphStart(start)) {
                    tempState.selected = true;
                } else {
                    tempState.selected = false;
                }
                // Byte length of the whole paragraph. It is needed both to advance start and to
                // work out where an unfinished paragraph stops.
                int pos = array.length;

                // A whitespace-only paragraph adds neither lines nor height, but its bytes are
                // still skipped.
                if (line.trim().length() > 0) {
                    if (curLen == 0) {
                        // A title is rendered as a title only when it is the first text on the
                        // page.
                        if (isChapterTitle(line)) {
                            tempState.visible = true;
                        }
                    } else {
                        // Adds paragraphGap before every paragraph after the first. A title found
                        // below the top ends the page before any of its bytes are consumed, so
                        // with from == -1 reader.pageEnd stays at the title's start and the title
                        // opens the next page.
                        curLen += pageRenderer.paragraphGap;
                        if (isChapterTitle(line)) {
                            break;
                        }
                    }
                    while (!mStopped && line.trim().length() > 0) {
                        // Checks the next line before placing it. With mainTextSize 40,
                        // lineSpacing 20, no gaps and a height of 1000, lines go at 0, 60, ...,
                        // 960; that is 17 lines, because 960 + 40 is not above 1000 but 1020 + 40
                        // is.
                        if (curLen + pageRenderer.mainTextSize > mVisibleHeight) {
                            // The line variable still holds the unplaced tail of the paragraph, so
                            // the paragraph's byte length minus the tail's encoded length gives
                            // the first unplaced byte. Example: a 300-byte paragraph with a
                            // 120-byte tail left gives end = start + 180.
                            int end = start + (pos - line.getBytes(reader.charset).length);
                            if (from == -1) {
                                reader.pageEnd = end;
                            }
                            return result;
                        }
                        // Measuring at most 200 characters per step keeps breakText on a bounded
                        // string. A longer paragraph is simply consumed over more steps.
                        String wrapedLine = line.trim();
                        if (wrapedLine.length() > 200) {
                            wrapedLine = wrapedLine.substring(0, 200);
                        }
                        if (tempState.visible) {
                            // The title paint returns how many characters fit in mVisibleWidth;
                            // titles are not indented.
                            int temp = pageRenderer.cPaint.breakText(wrapedLine, true, mVisibleWidth, null);
                            tempState.text = wrapedLine.substring(0, temp);
                            // Finds the placed text inside the untrimmed remainder so leading
                            // whitespace is counted in the byte span. Example in UTF-8: a
                            // remainder that starts with two U+3000 spaces followed by "abc" gives
                            // oIndex 2 and endIndex 6 + 3 = 9 bytes.
                            int oIndex = line.indexOf(tempState.text);
                            int endIndex = line.substring(0, oIndex).getBytes(reader.charset).length
                                    + tempState.text.getBytes(reader.charset).length;
                            tempState.endIndex = tempState.startIndex + endIndex;
                            result.add(tempState);
                            // Drops the leading whitespace and the placed characters; the next
                            // pass wraps whatever is left.
                            line = line.substring(oIndex + temp);
                            if (line.trim().length() > 0) {
                                // dividerHeight is added only below the last line of a title,
                                // which matches how buildUnderlines and findSelection step down
                                // past titles.
                                curLen += pageRenderer.chapterTextSize + pageRenderer.titleGap;
                            } else {
                                curLen += pageRenderer.chapterTextSize + pageRenderer.titleGap
                                        + pageRenderer.dividerHeight;
                            }
                            if (line.trim().length() == 0) {
                                tempState.locked = true;
                            }
                            // A title that wraps keeps the title style on its following lines.
                            tempState = new ReaderState(tempState.endIndex, 0);
                            tempState.visible = true;
                        } else if (tempState.selected) {
                            // The first line of a paragraph loses indentWidth of room for its
                            // indent.
                            int letterCount = pageRenderer.mPaint.breakText(wrapedLine, true,
                                    mVisibleWidth - pageRenderer.indentWidth, null);
                            curLen += pageRenderer.mainTextSize + pageRenderer.lineSpacing;
                            if (letterCount < wrapedLine.length()) {
                                // When the first character that did not fit is punctuation, it is
                                // pulled onto this line so no line begins with punctuation. Such a
                                // line is wider than mVisibleWidth, and measureJustifiedOffset and
                                // measurePunctuationOffset compress it.
                                if (Pattern.compile("\\p{P}")
                                        .matcher(wrapedLine.substring(letterCount, letterCount + 1)).find()) {
                                    letterCount += 1;
                                }
                            }
                            tempState.text = wrapedLine.substring(0, letterCount);
                            int oIndex = line.indexOf(tempState.text);
                            int endIndex = line.substring(0, oIndex).getBytes(reader.charset).length
                                    + tempState.text.getBytes(reader.charset).length;
                            tempState.endIndex = tempState.startIndex + endIndex;
                            result.add(tempState);
                            line = line.substring(oIndex + letterCount);
                            if (line.trim().length() == 0) {
                                tempState.locked = true;
                            }
                            // Only the paragraph's first state was given selected here, so the
                            // following lines take the full-width branch below.
                            tempState = new ReaderState(tempState.endIndex, 0);
                        } else {
                            int letterCount = pageRenderer.mPaint.breakText(wrapedLine, true,
                                    mVisibleWidth, null);

                            curLen += pageRenderer.mainTextSize + pageRenderer.lineSpacing;
                            if (letterCount < wrapedLine.length()) {
                                if (Pattern.compile("\\p{P}")
                                        .matcher(wrapedLine.substring(letterCount, letterCount + 1)).find()) {
                                    letterCount += 1;
                                }
                            }
                            tempState.text = wrapedLine.substring(0, letterCount);
                            int oIndex = line.indexOf(tempState.text);
                            int endIndex = line.substring(0, oIndex).getBytes(reader.charset).length
                                    + tempState.text.getBytes(reader.charset).length;
                            tempState.endIndex = tempState.startIndex + endIndex;
                            result.add(tempState);
                            line = line.substring(oIndex + letterCount);
                            if (line.trim().length() == 0) {
                                tempState.locked = true;
                            }
                            tempState = new ReaderState(tempState.endIndex, 0);
                        }
                    }
                }
                // reader.pageEnd only moves past whole paragraphs here. Partly placed paragraphs
                // set it at the overflow return above.
                start += pos;
                if (from == -1) {
                    reader.pageEnd = start;
                }
            } catch (UnsupportedEncodingException e) {
                break;
            }
        }
        return result;
    }

    /**
     * Builds the page that ends at the current reader.pageStart. First it reads paragraphs
     * backward until the start of the file or a chapter title, then lays them out forward from the
     * earliest one. Whenever the height runs out it throws away what it has and starts a new
     * screen, so the last screenful before the old start is kept. reader.pageStart ends at the
     * first kept line's start; the caller has already set pageEnd.
     */
    public List<ReaderState> layoutBackward() {
        if (reader.pageStart < 0) {
            reader.pageStart = 0;
        }
        List<byte[]> dataList = new ArrayList<byte[]>();

        boolean stop = false;
        // The title paragraph itself is included before the walk stops, so a backward page never
        // reaches past the previous chapter heading.
        while (!mStopped && reader.pageStart > 0 && !stop) {
            try {
                byte[] array = reader.readParagraphBack(reader.pageStart);
                String line = new String(array, reader.charset);
                int pos = array.length;
                if (line.trim().length() > 0) {
                    if (isChapterTitle(line)) {
                        stop = true;
                    }
                }
                // Inserting at the front keeps dataList in file order even though it is filled
                // from the end.
                dataList.add(0, array);
                // pageStart moves back through the bytes read, and after the walk it sits at the
                // earliest paragraph. From there it serves as the forward cursor for the layout
                // loop below.
                reader.pageStart -= pos;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        List<ReaderState> result = new ArrayList<ReaderState>();

        int curLen = 0;
        for (byte[] buffer : dataList) {
            try {
                String line = new String(buffer, reader.charset);
                // Each paragraph's first state starts at reader.pageStart, which the loop advances
                // by each paragraph's byte length at its end.
                ReaderState tempState = new ReaderState(reader.pageStart, 0);
                // Paragraphs here are always whole, so their first line is always the indented
                // paragraph-start line.
                tempState.selected = true;
                if (line.trim().length() > 0) {
                    if (curLen == 0) {
                        if (isChapterTitle(line)) {
                            tempState.visible = true;
                        }
                    } else {
                        // Unlike the forward layout, a title after the top does not end the page.
                        // The backward walk only lets a title be the earliest paragraph, so this
                        // does not arise from that walk.
                        curLen += pageRenderer.paragraphGap;
                    }
                    while (!mStopped && line.trim().length() > 0) {
                        // Overflow discards every line collected so far and restarts the height
                        // count. Example: three screens' worth of paragraphs ends up as only the
                        // last screen, starting wherever the final restart happened, possibly
                        // mid-paragraph.
                        if (curLen + pageRenderer.mainTextSize > mVisibleHeight) {
                            result.clear();
                            curLen = 0;
                        }
                        String wrapedLine = line.trim();
                        if (wrapedLine.length() > 200) {
                            wrapedLine = wrapedLine.substring(0, 200);
                        }
                        if (tempState.visible) {
                            int temp = pageRenderer.cPaint.breakText(wrapedLine, true, mVisibleWidth, null);
                            tempState.text = wrapedLine.substring(0, temp);
                            int oIndex = line.indexOf(tempState.text);
                            int endIndex = line.substring(0, oIndex).getBytes(reader.charset).length
                                    + tempState.text.getBytes(reader.charset).length;
                            tempState.endIndex = tempState.startIndex + endIndex;
                            result.add(tempState);
                            line = line.substring(oIndex + temp);
                            if (line.trim().length() > 0) {
                                curLen += pageRenderer.chapterTextSize + pageRenderer.titleGap;
                            } else {
                                curLen += pageRenderer.chapterTextSize + pageRenderer.titleGap
                                        + pageRenderer.dividerHeight;
                            }
                            tempState = new ReaderState(tempState.endIndex, 0);
                            tempState.visible = true;
                        } else if (tempState.selected) {
                            int letterCount = pageRenderer.mPaint.breakText(wrapedLine, true,
                                    mVisibleWidth - pageRenderer.indentWidth, null);
                            curLen += pageRenderer.mainTextSize + pageRenderer.lineSpacing;
                            if (letterCount < wrapedLine.length()) {
                                if (Pattern.compile("\\p{P}")
                                        .matcher(wrapedLine.substring(letterCount, letterCount + 1)).find()) {
                                    letterCount += 1;
                                }
                            }
                            tempState.text = wrapedLine.substring(0, letterCount);
                            int oIndex = line.indexOf(tempState.text);
                            int endIndex = line.substring(0, oIndex).getBytes(reader.charset).length
                                    + tempState.text.getBytes(reader.charset).length;
                            tempState.endIndex = tempState.startIndex + endIndex;
                            result.add(tempState);
                            line = line.substring(oIndex + letterCount);
                            if (line.trim().length() == 0) {
                                tempState.locked = true;
                            }
                            tempState = new ReaderState(tempState.endIndex, 0);
                        } else {
                            int letterCount = pageRenderer.mPaint.breakText(wrapedLine, true,
                                    mVisibleWidth, null);
                            curLen += pageRenderer.mainTextSize + pageRenderer.lineSpacing;
                            if (letterCount < wrapedLine.length()) {
                                if (Pattern.compile("\\p{P}")
                                        .matcher(wrapedLine.substring(letterCount, letterCount + 1)).find()) {
                                    letterCount += 1;
                                }
                            }
                            tempState.text = wrapedLine.substring(0, letterCount);
                            int oIndex = line.indexOf(tempState.text);
                            int endIndex = line.substring(0, oIndex).getBytes(reader.charset).length
                                    + tempState.text.getBytes(reader.charset).length;
                            tempState.endIndex = tempState.startIndex + endIndex;
                            result.add(tempState);
                            line = line.substring(oIndex + letterCount);
                            if (line.trim().length() == 0) {
                                tempState.locked = true;
                            }
                            tempState = new ReaderState(tempState.endIndex, 0);
                        }
                    }
                }
                reader.pageStart += buffer.length;
            } catch (UnsupportedEncodingException e) {
                break;
            }
        }
        // The page start becomes the first kept line's start, so the next prePage continues
        // backward from exactly where this page begins; with no lines it falls back to 0.
        if (reader.pageStart < 0) {
            reader.pageStart = 0;
        } else if (result.size() > 0) {
            reader.pageStart = result.get(0).startIndex;
        } else {
            reader.pageStart = 0;
        }
        return result;
    }

    /**
     * Returns one TextLayerData per stored underline that touches this page, with pixel rectangles
     * and the underlined text. Each row's byte range is matched to lines by byte offsets, and the
     * vertical position is rebuilt with the same spacing additions as the layout.
     */
    public List<TextLayerData> buildUnderlines(List<ReaderState> lines) {
        List<TextLayerData> result = new ArrayList<TextLayerData>();
        if (lines.size() > 0 && !mNoUnderline) {
            // The page spans from the first line's start to the last line's end.
            int start = lines.get(0).startIndex;
            int end = lines.get(lines.size() - 1).endIndex;
            try {
                QueryBuilder<TxtLine> queryBuilder = DbSessionHelper.getSessionInstance()
                        .getTxtLineDao().queryBuilder();
                // Keeps rows for this book whose range starts inside the page, ends inside it, or
                // covers it completely. Example with a page of 1000–2000: 1500–1600 matches the
                // first test, 900–1100 the second, 500–3000 the third.
                queryBuilder.where(TxtLineDao.Properties.md5.eq(mMd5), queryBuilder.or(queryBuilder.and(
                        TxtLineDao.Properties.startPosition.ge(start),
                        TxtLineDao.Properties.startPosition.lt(end)), queryBuilder
                                .and(TxtLineDao.Properties.endPosition.gt(start),
                                        TxtLineDao.Properties.endPosition.le(end)),
                        queryBuilder.and(TxtLineDao.Properties.startPosition.le(start),
                                TxtLineDao.Properties.endPosition.ge(end))));
                for (TxtLine line : queryBuilder.build().list()) {
                    TextLayerData groupItem = new TextLayerData();
                    groupItem.timestamp = line.getIdValue();
                    List<RectF> rectList = new ArrayList<>();
                    StringBuilder sb = new StringBuilder();
                    // Vertical position starts at the top margin and advances per line the same
                    // way the renderer lays lines out.
                    int curLen = pageRenderer.marginTop;
                    int findStartIndex = -1;
                    int findEndIndex = -1;
                    int offsetFrom, offsetTo;
                    for (int j = 0; j < lines.size(); j++) {
                        ReaderState state = lines.get(j);
                        // A line with no non-whitespace character takes up height but cannot carry
                        // an underline. Once such a line ends past the stored range, later lines
                        // are not examined.
                        if (!Pattern.compile("\\S").matcher(state.text).find()) {
                            if (state.visible) {
                                if ((j + 1) < lines.size() && lines.get(j + 1).visible) {
                                    curLen += pageRenderer.chapterTextSize + pageRenderer.titleGap;
                                } else {
                                    curLen += pageRenderer.chapterTextSize + pageRenderer.titleGap;
                                    curLen += pageRenderer.dividerHeight;
                                }
                            } else if (state.selected) {
                                if (curLen == pageRenderer.marginTop) {
                                    curLen += pageRenderer.mainTextSize;
                                    curLen += pageRenderer.lineSpacing;

                                } else {
                                    curLen += pageRenderer.mainTextSize;
                                    curLen += pageRenderer.lineSpacing;
                                    curLen += pageRenderer.paragraphGap;
                                }

                            } else {
                                curLen += pageRenderer.mainTextSize;
                                curLen += pageRenderer.lineSpacing;
                            }
                            if (state.endIndex > line.getEndPosition()) {
                                break;
                            }
                            continue;
                        }
                        // Defaults cover the whole line, and offsetTo starts at the last
                        // character. The branches below narrow these only on the first and last
                        // covered lines.
                        int left = pageRenderer.marginLeft;
                        int right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));

                        int height = pageRenderer.mainTextSize;
                        int nextLen;
                        int offsetBottom;
                        offsetFrom = 0;
                        offsetTo = state.text.length() - 1;
                        offsetBottom = (int) pageRenderer.mPaint.descent();
                        if (state.visible) {
                            if ((j + 1) < lines.size() && lines.get(j + 1).visible) {
                                nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.titleGap;
                            } else {
                                nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.titleGap
                                        + pageRenderer.dividerHeight;
                            }
                            // The first covered line is the first one ending after the stored
                            // start. The end line is the first one ending after the stored end.
                            if (findStartIndex == -1 && state.endIndex > line.getStartPosition()) {
                                findStartIndex = j;
                            }
                            if (findEndIndex == -1 && state.endIndex > line.getEndPosition()) {
                                findEndIndex = j;
                            }
                            right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                            height = pageRenderer.chapterTextSize;
                            offsetBottom = (int) pageRenderer.cPaint.descent();
                            if (findStartIndex == j) {
                                // Finds the first character whose byte offset is at or past the
                                // stored start. Example in UTF-8 with three-byte characters: a
                                // line starting at byte 100 and a stored start of 106 gives
                                // offsetFrom 2.
                                for (int k = 0; k < state.text.length(); k++) {
                                    int textLen = state.startIndex
                                            + state.text.substring(0, k).getBytes(reader.charset).length;
                                    if (textLen < line.getStartPosition()) {
                                        continue;
                                    }
                                    offsetFrom = k;
                                    break;
                                }
                                left = (int) (pageRenderer.cPaint.measureText(state.text.substring(0, offsetFrom))
                                        + pageRenderer.marginLeft);
                            }
                            // Same scan for the stored end. If no character reaches it, offsetTo
                            // stays 0 and the rectangle closes at the line's left edge.
                            if (findEndIndex == j) {
                                offsetTo = 0;
                                for (int k = 0; k < state.text.length(); k++) {
                                    int textLen = state.startIndex
                                            + state.text.substring(0, k).getBytes(reader.charset).length;
                                    if (textLen < line.getEndPosition()) {
                                        continue;
                                    }
                                    offsetTo = k;
                                    break;
                                }
                                right = (int) (pageRenderer.cPaint.measureText(state.text.substring(0, offsetTo))
                                        + pageRenderer.marginLeft);
                            }
                        } else if (state.selected) {
                            // At the top of the page a paragraph's first line gets no paragraph
                            // gap. Subtracting it here cancels the addition a few steps below, so
                            // the rectangle's top stays at marginTop; lower down the gap pushes
                            // the rectangle down by paragraphGap.
                            if (curLen == pageRenderer.marginTop) {
                                nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                                curLen -= pageRenderer.paragraphGap;
                            } else {
                                nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing
                                        + pageRenderer.paragraphGap;
                            }
                            if (findStartIndex == -1 && state.endIndex > line.getStartPosition()) {
                                findStartIndex = j;
                            }
                            if (findEndIndex == -1 && state.endIndex > line.getEndPosition()) {
                                findEndIndex = j;
                            }
                            left = pageRenderer.marginLeft + pageRenderer.indentWidth;

                            curLen += pageRenderer.paragraphGap;
                            // The last line of a paragraph is drawn at natural width, so its edge
                            // is plain text width. Other lines are justified, and their edge comes
                            // from measurePunctuationOffset.
                            if (state.locked) {
                                right = (int) (pageRenderer.marginLeft + pageRenderer.indentWidth
                                        + pageRenderer.mPaint.measureText(state.text));
                            } else {
                                right = (int) measurePunctuationOffset(state, state.text.length());
                            }
                            height = pageRenderer.mainTextSize;
                            if (findStartIndex == j) {
                                for (int k = 0; k < state.text.length(); k++) {
                                    int textLen = state.startIndex
                                            + state.text.substring(0, k).getBytes(reader.charset).length;
                                    if (textLen < line.getStartPosition()) {
                                        continue;
                                    }
                                    offsetFrom = k;
                                    break;
                                }
                                if (state.locked) {
                                    left = (int) (pageRenderer.mPaint.measureText(state.text.substring(0, offsetFrom))
                                            + pageRenderer.marginLeft + pageRenderer.indentWidth);
                                } else {

                                    left = (int) measureJustifiedOffset(state, offsetFrom);
                                }
                            }
                            if (findEndIndex == j) {
                                offsetTo = 0;
                                for (int k = 0; k < state.text.length(); k++) {
                                    int textLen = state.startIndex
                                            + state.text.substring(0, k).getBytes(reader.charset).length;
                                    if (textLen < line.getEndPosition()) {
                                        continue;
                                    }
                                    offsetTo = k;
                                    break;
                                }
                                if (state.locked) {
                                    right = (int) (pageRenderer.mPaint.measureText(state.text.substring(0, offsetTo))
                                            + pageRenderer.marginLeft + pageRenderer.indentWidth);
                                } else {
                                    right = (int) measurePunctuationOffset(state, offsetTo);
                                }
                            }
                        } else {
                            nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                            if (findStartIndex == -1 && state.endIndex > line.getStartPosition()) {
                                findStartIndex = j;
                            }
                            if (findEndIndex == -1 && state.endIndex > line.getEndPosition()) {
                                findEndIndex = j;
                            }

                            // A non-first line is drawn at natural width when it is the page's
                            // last line or the next line starts a paragraph; otherwise it is
                            // justified.
                            if (j == lines.size() - 1 || (j < lines.size() - 1 && lines.get(j + 1).selected)) {
                                right = (int) (pageRenderer.marginLeft + pageRenderer.mPaint.measureText(state.text));
                            } else {
                                right = (int) measurePunctuationOffset(state, state.text.length());
                            }

                            if (findStartIndex == j) {
                                for (int k = 0; k < state.text.length(); k++) {
                                    int textLen = state.startIndex
                                            + state.text.substring(0, k).getBytes(reader.charset).length;
                                    if (textLen < line.getStartPosition()) {
                                        continue;
                                    }
                                    offsetFrom = k;
                                    break;
                                }
                                if (state.locked) {
                                    left = (int) (pageRenderer.mPaint.measureText(state.text.substring(0, offsetFrom))
                                            + pageRenderer.marginLeft);
                                } else {

                                    left = (int) measureJustifiedOffset(state, offsetFrom);
                                }
                            }
                            if (findEndIndex == j) {
                                offsetTo = 0;
                                for (int k = 0; k < state.text.length(); k++) {
                                    int textLen = state.startIndex
                                            + state.text.substring(0, k).getBytes(reader.charset).length;
                                    if (textLen < line.getEndPosition()) {
                                        continue;
                                    }
                                    offsetTo = k;
                                    break;
                                }
                                if (j == lines.size() - 1 || (j < lines.size() - 1 && lines.get(j + 1).selected)) {
                                    right = (int) (pageRenderer.mPaint.measureText(state.text.substring(0, offsetTo))
                                            + pageRenderer.marginLeft);
                                } else {
                                    right = (int) measurePunctuationOffset(state, offsetTo);
                                }
                            }
                        }

                        // A line is included when it lies between the start and end lines. While
                        // no end line has been found the range continues past this line, or past
                        // the page.
                        if (findStartIndex != -1 && findStartIndex <= j
                                && (findEndIndex == -1 || findEndIndex >= j)) {
                            rectList.add(new RectF(left, curLen, right, curLen + height + offsetBottom));
                            // startOffset is set once from the first included line. It counts
                            // bytes from that line's start, not from the file start.
                            if (sb.length() == 0) {
                                try {
                                    groupItem.startOffset = state.text.substring(0, offsetFrom)
                                            .getBytes(reader.charset).length;
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                // endOffset is overwritten on every included line, so the last one
                                // wins. Like startOffset, it is relative to its own line's start.
                                groupItem.endOffset = state.text.substring(0, offsetTo)
                                        .getBytes(reader.charset).length;

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // A newline before each paragraph's first line keeps paragraph breaks
                            // in the collected text.
                            if (!state.visible && state.selected) {
                                sb.append("\n");
                            }
                            // The substring end is offsetTo + 1, but never less than offsetFrom,
                            // so an end scan that stayed at 0 yields no text rather than an
                            // exception.
                            sb.append(state.text.substring(offsetFrom, offsetTo + 1 > offsetFrom ? offsetTo + 1 : offsetFrom));
                        }
                        curLen = nextLen;
                    }
                    // The rectangles and text of one stored row become one group; the group's
                    // timestamp holds the row's id value.
                    groupItem.rects = rectList.toArray(new RectF[rectList.size()]);
                    groupItem.text = sb.toString();
                    result.add(groupItem);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // Check whether the line is chapter title
    private boolean isChapterTitle(String line) {
        // The length test counts characters of the trimmed line against maxTitleLength, which
        // setCharset sets as a byte count.
        line = line.trim();
        if (line.length() <= maxTitleLength) {
            int options = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
            // find searches anywhere in the line, so text containing 第 followed later by 章 or 卷,
            // or containing ☆、, counts as a title. DOTALL lets the dot also match line breaks
            // inside the paragraph.
            if (Pattern.compile("(第.*章)|(☆、.*)|(第.*卷)", options).matcher(line).find()) {
                return true;
            } else {
                // One to five digits followed by 、 also counts as a title, with exceptions checked
                // below. Example: "12、..." is a title; the same pattern first found at index 7 is
                // not.
                Matcher matcher = Pattern.compile("([0-9]{1,5}、.*)", options).matcher(line);
                if (matcher.find()) {
                    if (matcher.start() > 5) {
                        return false;
                    }
                    // Any line containing "9.18" is rejected even when the number pattern matches.
                    if (line.contains("9.18")) {
                        return false;
                    }
                    // A match directly after Q or 题 is rejected. Example: "Q1、..." has the match
                    // at index 1, preceded by Q, so it is not a title.
                    if (matcher.start() > 0 && line.substring(matcher.start() - 1, matcher.start()).equals("Q")) {
                        return false;
                    }
                    if (matcher.start() > 0 && line.substring(matcher.start() - 1, matcher.start()).equals("题")) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void setReaderPosition(int position) {
        // Moves the reader only; mCurPage is left as it is.
        reader.setPosition(position);
    }

    /**
     * Shows a stored page by number. When no record exists, because paging is disabled or the page
     * is not stored, nothing changes.
     */
    public void gotoPage(int pageNo) {
        DocRecord pageRecord = loadPageInfo(pageNo);
        if (pageRecord != null) {
            mCurPage = pageRecord;
            reader.setPosition(pageRecord.getStartPos());
        }
    }

    public void openBook(String bookPath) {
        reader.openBook(bookPath);
    }

    /**
     * Returns the whole file as bytes; the index, pagination and search scans all work on this
     * array.
     */
    public byte[] loadFileByte() {
        return reader.loadFileByte();
    }

    /**
     * Returns the live map, so changes made by the caller affect what loadPageInfo serves.
     */
    public Map<Integer, DocRecord> getPageCache() {
        return mPageCache;
    }

    /**
     * Builds the chapter index by scanning every paragraph of the file for titles. Each entry
     * records the title's offset and length and where its content begins. A chapter's content
     * length is filled in when the next title is found. Example: titles at 0 and 5000, with the
     * first one's content starting at 20, give the first chapter a content length of 4980. The
     * last chapter runs to the end of the buffer. Returns an empty list when cancelled.
     */
    public List<TxtIndex> getTxtIndex(PageCancelCallback callback) {
        List<TxtIndex> txtIndexList = new ArrayList<>();
        byte[] buffer = loadFileByte();
        int pos = 0;

        while (!mStopped && pos < buffer.length) {
            // The next paragraph's start; the bytes between pos and it, line break included, make
            // up the candidate paragraph.
            int start = reader.getParagraphNextStartFromBytes(pos, buffer);
            try {
                ReaderState state = new ReaderState();
                state.selected = true;
                int len = start - pos;
                // Only paragraphs whose byte length is strictly between the two limits are decoded
                // and tested, which avoids decoding long body paragraphs.
                if (len < maxTitleLength && len > minChapterLength) {
                    String line = new String(buffer, pos, len, reader.charset);
                    if (isChapterTitle(line)) {
                        TxtIndex txtIndex = new TxtIndex();
                        txtIndex.setMd5Alias(mMd5);
                        txtIndex.setContentAlias(line);
                        txtIndex.setStartPositionAlias(pos);
                        txtIndex.setLengthAlias(len);
                        txtIndex.setContentStartPositionAlias(start);
                        txtIndex.setContentLengthAlias(0);

                        if (txtIndexList.size() > 0) {
                            txtIndexList.get(txtIndexList.size() - 1).setContentLengthAlias(
                                    pos - txtIndexList.get(txtIndexList.size() - 1).getContentStartPositionAlias());
                        }
                        txtIndexList.add(txtIndex);
                        // The callback is consulted only when a title is found, so a stretch with
                        // no titles cannot be cancelled through it.
                        mStopped = callback.isCancelled(buffer.length, pos, pos);
                        state.visible = true;
                    }
                }
                pos = start;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                break;
            }
        }

        if (mStopped) {
            return new ArrayList<>();
        }

        // The last chapter has no following title, so its content runs to the end of the file.
        if (txtIndexList.size() > 0) {
            txtIndexList.get(txtIndexList.size() - 1).setContentLengthAlias(
                    buffer.length - txtIndexList.get(txtIndexList.size() - 1).getContentStartPositionAlias());
        }
        return txtIndexList;
    }

    /**
     * Splits one chapter into page records numbered from pageIndex by simulating the layout's line
     * heights without keeping any lines. Each page's start, end and length are byte offsets. A new
     * page starts at the first byte of the line that did not fit. The last open page is closed at
     * the chapter's content end and is kept only if its length is positive. Returns an empty list
     * when cancelled.
     */
    public List<DocRecord> getTxtPages(TxtIndex txtIndex, int pageIndex, PageCancelCallback callback) {
        List<DocRecord> result = new ArrayList<>();
        int pos = txtIndex.getStartPositionAlias();
        // The chapter's last byte (exclusive): its content start plus its content length, as
        // filled in by getTxtIndex.
        int maxPos = txtIndex.getContentStartPositionAlias() + txtIndex.getContentLengthAlias();
        int idx = pageIndex + 1;
        DocRecord page = createPageInfo(pageIndex);
        page.setStartPos(pos);

        byte buffer[] = loadFileByte();

        while (!mStopped && pos < maxPos) {
            int start = reader.getParagraphNextStartFromBytes(pos, buffer);
            try {
                String line = new String(buffer, pos, start - pos, reader.charset);
                ReaderState tempState = new ReaderState();
                tempState.selected = true;
                if (line.trim().length() > 0) {
                    // Only the paragraph at the chapter's start offset can be a title, and the
                    // callback is asked once per chapter here.
                    if (pos == txtIndex.getStartPositionAlias() && isChapterTitle(line)) {
                        mStopped = callback.isCancelled(buffer.length, pos, pos);
                        tempState.visible = true;
                    }
                    // usedHeight is kept on the open page record, so a new page's height starts
                    // from that record's initial value.
                    if (page.usedHeight != 0) {
                        page.usedHeight = page.usedHeight + pageRenderer.paragraphGap;
                    }
                    while (!mStopped && line.trim().length() > 0) {
                        // Same overflow test as layoutForward, so a page holds as many lines as
                        // layoutForward would draw from the same start.
                        if (page.usedHeight + pageRenderer.mainTextSize > mVisibleHeight) {
                            // First unplaced byte: the paragraph's next start minus the encoded
                            // length of the tail still to place.
                            int end = start - line.getBytes(reader.charset).length;
                            page.setLength(end - page.getStartPos());
                            page.setEndPos(end);
                            result.add(page);
                            page = createPageInfo(idx++);
                            page.setStartPos(end);
                        }
                        String wrapedLine = line.trim();
                        // Same 200-character measurement cap as in layoutForward; page boundaries
                        // computed here must agree with that layout.
                        if (wrapedLine.length() > 200) {
                            wrapedLine = wrapedLine.substring(0, 200);
                        }
                        if (tempState.visible) {
                            int temp = pageRenderer.cPaint.breakText(wrapedLine, true, mVisibleWidth, null);
                            tempState.text = wrapedLine.substring(0, temp);
                            int oIndex = line.indexOf(tempState.text);
                            line = line.substring(oIndex + temp);
                            if (line.trim().length() > 0) {
                                page.usedHeight = page.usedHeight + pageRenderer.chapterTextSize
                                        + pageRenderer.titleGap;
                            } else {
                                page.usedHeight = page.usedHeight + pageRenderer.chapterTextSize
                                        + pageRenderer.titleGap + pageRenderer.dividerHeight;
                            }
                            tempState = new ReaderState();
                            tempState.visible = true;
                        } else if (tempState.selected) {
                            int letterCount = pageRenderer.mPaint.breakText(wrapedLine, true,
                                    mVisibleWidth - pageRenderer.indentWidth, null);
                            page.usedHeight = page.usedHeight + pageRenderer.mainTextSize + pageRenderer.lineSpacing;
                            if (letterCount < wrapedLine.length()) {
                                if (Pattern.compile("\\p{P}")
                                        .matcher(wrapedLine.substring(letterCount, letterCount + 1)).find()) {
                                    letterCount += 1;
                                }
                            }
                            tempState.text = wrapedLine.substring(0, letterCount);
                            int oIndex = line.indexOf(tempState.text);
                            line = line.substring(oIndex + letterCount);
                            tempState = new ReaderState();
                        } else {
                            int letterCount = pageRenderer.mPaint.breakText(wrapedLine, true,
                                    mVisibleWidth, null);
                            page.usedHeight = page.usedHeight + pageRenderer.mainTextSize + pageRenderer.lineSpacing;
                            if (letterCount < wrapedLine.length()) {
                                if (Pattern.compile("\\p{P}")
                                        .matcher(wrapedLine.substring(letterCount, letterCount + 1)).find()) {
                                    letterCount += 1;
                                }
                            }
                            tempState.text = wrapedLine.substring(0, letterCount);
                            int oIndex = line.indexOf(tempState.text);
                            line = line.substring(oIndex + letterCount);
                            tempState = new ReaderState();
                        }
                    }
                }
                pos = start;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                break;
            }
        }

        if (mStopped) {
            return new ArrayList<>();
        }

        // The open page is closed at the chapter's content end; a non-positive length means the
        // chapter ended exactly at the last page break.
        if (!result.contains(page)) {
            page.setLength((txtIndex.getContentStartPositionAlias() + txtIndex.getContentLengthAlias())
                    - page.getStartPos());
            page.setEndPos((txtIndex.getContentStartPositionAlias() + txtIndex.getContentLengthAlias()));
            if (page.getLength() > 0) {
                result.add(page);
            }
        }
        return result;
    }

    /**
     * Only md5 and page number are set here; the caller fills in the byte range.
     */
    private DocRecord createPageInfo(int pageNo) {
        DocRecord page = new DocRecord();

        page.setMd5Value(mMd5);
        page.setPageNumber(pageNo);
        return page;
    }

    /**
     * Saves the reader's position and the current record together so back restores both.
     */
    public void savePosition() {
        reader.savePosition();
        savedPage = mCurPage;
    }

    public void back() {
        reader.back();
        mCurPage = savedPage;
    }

    /**
     * Draws whatever prePage or nextPage last laid out.
     */
    public void onDraw(Canvas canvas) {
        pageRenderer.onDraw(canvas, mLines, mUnderlines, selectedLineIndex, mCurPage, reader);
    }

    /**
     * Queries the database for underlines on every call and passes no page record and no selected
     * line.
     */
    public void onDrawVertical(Canvas canvas, List<ReaderState> lines) {
        pageRenderer.onDraw(canvas, lines, buildUnderlines(lines), -1, null, reader);
    }

    public List<ReaderState> getLines() {
        return mLines;
    }

    public List<TextLayerData> getUnderlines() {
        return mUnderlines;
    }

    /**
     * Converts a drag from (startX, startY) to (endX, endY) into covered lines, absolute byte
     * offsets, rectangles and text. The start line is the first whose bottom reaches startY, and
     * the end line the first whose bottom reaches endY. Within those lines characters are found by
     * measuring prefixes against the x values. Vertical steps mirror the layout's spacing.
     */
    public TextSelection findSelection(int startX, int startY, int endX, int endY, List<ReaderState> lines) {
        int curLen = pageRenderer.marginTop;
        int curPos = -1;
        int curIndex = -1;
        TextSelection result = new TextSelection();
        result.text = "";
        List<RectF> rectList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            ReaderState state = lines.get(i);
            if (Pattern.compile("\\S").matcher(state.text).find()) {
                int left = pageRenderer.marginLeft;
                int right;
                int nextLen;

                int height = pageRenderer.mainTextSize;
                int offsetFrom = 0;
                // Defaults select the whole line; the start and end lines narrow them below.
                int offsetTo = state.text.length() - 1;
                int offsetBottom = (int) pageRenderer.mPaint.descent();
                if (state.visible) {
                    if (i + 1 < lines.size() && lines.get(i + 1).visible) {
                        nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.titleGap;
                    } else {
                        nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.titleGap
                                + pageRenderer.dividerHeight;
                    }
                    // nextLen is the line's bottom. The first line whose bottom is at or below the
                    // touch y is taken.
                    if (curIndex == -1 && nextLen >= startY) {
                        curIndex = i;
                    }
                    if (curPos == -1 && nextLen >= endY) {
                        curPos = i;
                    }

                    right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                    height = pageRenderer.chapterTextSize;
                    offsetBottom = (int) pageRenderer.cPaint.descent();
                    if (curIndex == i) {
                        // Keeps the largest prefix whose right edge does not pass startX. Example
                        // with 30-pixel characters and a 40-pixel margin: startX 100 gives edges
                        // 40, 70, 100, 130, so offsetFrom is 2.
                        for (int k = 0; k <= state.text.length(); k++) {
                            int letterWidth = (int) (pageRenderer.cPaint.measureText(state.text.substring(0, k))
                                    + pageRenderer.marginLeft);
                            if (letterWidth > startX) {
                                break;
                            }
                            offsetFrom = k;
                            left = letterWidth;
                        }

                    }
                    if (curPos == i) {
                        for (int k = 0; k <= state.text.length(); k++) {
                            int letterWidth = (int) (pageRenderer.cPaint.measureText(state.text.substring(0, k))
                                    + pageRenderer.marginLeft);
                            if (letterWidth > endX) {
                                break;
                            }
                            offsetTo = k;
                            right = letterWidth;
                        }

                    }
                } else if (state.selected) {
                    // At the top of the page the paragraph gap is cancelled, as in
                    // buildUnderlines.
                    if (curLen == pageRenderer.marginTop) {
                        nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                        curLen -= pageRenderer.paragraphGap;
                    } else {
                        nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing
                                + pageRenderer.paragraphGap;
                    }
                    if (curIndex == -1 && nextLen >= startY) {
                        curIndex = i;
                    }
                    if (curPos == -1 && nextLen >= endY) {
                        curPos = i;
                    }
                    left = pageRenderer.marginLeft + pageRenderer.indentWidth;

                    curLen += pageRenderer.paragraphGap;
                    right = (int) measurePunctuationOffset(state, state.text.length());
                    height = pageRenderer.mainTextSize;

                    if (curIndex == i) {
                        for (int k = 0; k <= state.text.length(); k++) {
                            // Justified positions are used so the selection start lines up with
                            // how the line is drawn spread out.
                            int letterWidth = (int) measureJustifiedOffset(state, k);
                            if (letterWidth > startX) {
                                break;
                            }
                            offsetFrom = k;
                            left = letterWidth;
                        }
                    }
                    if (curPos == i) {
                        for (int k = 0; k <= state.text.length(); k++) {
                            int letterWidth = (int) measurePunctuationOffset(state, k);
                            if (letterWidth > endX) {
                                break;
                            }
                            offsetTo = k;
                            right = letterWidth;
                        }
                    }
                } else {
                    nextLen = pageRenderer.lineSpacing + (pageRenderer.mainTextSize + curLen);
                    if (curIndex == -1 && nextLen >= startY) {
                        curIndex = i;
                    }
                    if (curPos == -1 && nextLen >= endY) {
                        curPos = i;
                    }

                    if (state.locked) {
                        right = (int) (pageRenderer.marginLeft + pageRenderer.mPaint.measureText(state.text));
                    } else {
                        right = (int) measurePunctuationOffset(state, state.text.length());
                    }

                    if (curIndex == i) {
                        for (int k = 0; k <= state.text.length(); k++) {
                            int letterWidth = (int) measureJustifiedOffset(state, k);
                            if (letterWidth > startX) {
                                break;
                            }
                            offsetFrom = k;
                            left = letterWidth;
                        }
                    }
                    if (curPos == i) {
                        for (int k = 0; k <= state.text.length(); k++) {
                            // A paragraph's last line, or the page's last line, uses plain width;
                            // other lines use justified positions. Unlike the other end scans,
                            // this loop keeps the first k whose edge passes endX, so the character
                            // under the touch point is included.
                            right = (int) (i < lines.size() - 1 && lines.get(i + 1).selected
                                    || i == lines.size() - 1
                                    ? pageRenderer.mPaint.measureText(state.text.substring(0, k))
                                    + pageRenderer.marginLeft : measurePunctuationOffset(state, k));
                            if (right > endX) {
                                offsetTo = k;
                                break;
                            }
                            offsetTo = k;
                        }

                    }
                }

                // Lines between the start and end lines are included; with no end line found yet,
                // the selection runs on.
                if (curIndex != -1 && curIndex <= i && (curPos == -1 || curPos >= i)) {
                    rectList.add(new RectF(left, curLen, right, curLen + height + offsetBottom));
                    if (curIndex == i) {
                        try {
                            // Absolute byte offsets: the line's start plus the encoded length of
                            // the characters before the offset.
                            result.startIndex = state.startIndex + state.text.substring(0, offsetFrom)
                                    .getBytes(reader.charset).length;
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    if (curPos == i) {
                        try {
                            result.endIndex = state.startIndex + state.text.substring(0, offsetTo)
                                    .getBytes(reader.charset).length;

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!state.visible && state.selected) {
                        sb.append("\n");
                    }
                    // Guards the substring when the end lies before the start on the same line,
                    // which yields no text.
                    if (offsetTo <= offsetFrom) {
                        offsetTo = offsetFrom;
                    }
                    sb.append(state.text.substring(offsetFrom, offsetTo));
                }
                curLen = nextLen;
            } else {
                if (state.visible) {
                    if (i + 1 < lines.size() && lines.get(i + 1).visible) {
                        curLen += pageRenderer.chapterTextSize + pageRenderer.titleGap;
                    } else {
                        curLen += pageRenderer.chapterTextSize + pageRenderer.titleGap;

                        curLen += pageRenderer.dividerHeight;
                    }
                } else if (state.selected) {

                    if (curLen == pageRenderer.marginTop) {
                        curLen += pageRenderer.mainTextSize;
                        curLen += pageRenderer.lineSpacing;

                    } else {
                        curLen += pageRenderer.mainTextSize;
                        curLen += pageRenderer.lineSpacing;
                        curLen += pageRenderer.paragraphGap;
                    }
                } else {
                    curLen += pageRenderer.mainTextSize;
                    curLen += pageRenderer.lineSpacing;
                }
                // Empty-looking lines past endY end the walk, since no later line can hold the end
                // point.
                if (curLen >= endY) {
                    break;
                }
            }
        }
        result.rects = rectList.toArray(new RectF[rectList.size()]);
        result.text = sb.toString();
        return result;
    }

    public String readUnderlineStr(int startIndex, int endIndex) throws UnsupportedEncodingException {
        // Decodes the byte range returned by the reader with the book's charset.
        byte[] buffer = reader.readUnderline(startIndex, endIndex);
        String underStr = "";
        underStr = new String(buffer, reader.charset);
        return underStr;
    }

    // Find all occurrences of the pattern in the file
    public List<PageRects> findSearchHits(String pattern) {
        // Matches are searched one paragraph at a time, so a match that crosses a paragraph break
        // is not found. Each search resumes after the previous match, so "aaaa" with "aa" yields
        // hits at 0 and 2. pageIndex holds the hit's position in the result list, and its start
        // and end are absolute byte offsets.
        List<PageRects> result = new ArrayList<>();
        if (pattern.length() == 0) {
            return result;
        }
        byte[] buffer = loadFileByte();
        int pos = 0;
        while (!mStopped && pos < buffer.length) {
            int start = reader.getParagraphNextStartFromBytes(pos, buffer);
            try {
                String line = new String(buffer, pos, start - pos, reader.charset);
                int searchFrom = 0;
                for (;;) {
                    int k = line.indexOf(pattern, searchFrom);
                    if (k == -1) {
                        break;
                    }
                    // The character index is converted to bytes by encoding the prefix, then
                    // offset by the paragraph's file position.
                    int startOffset = pos + line.substring(0, k).getBytes(reader.charset).length;
                    PageRects rects = new PageRects();
                    rects.startIndex = startOffset;
                    rects.endIndex = rects.startIndex + pattern.getBytes(reader.charset).length;
                    rects.pageIndex = result.size();

                    result.add(rects);
                    searchFrom = k + pattern.length();
                }
                pos = start;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                break;
            }
        }
        if (mStopped) {
            return new ArrayList<>();
        }
        return result;
    }

    /**
     * Builds highlight boxes for each search hit whose start falls inside the given lines' byte
     * span, with one ItemGroup per hit holding one WordBox per line it covers. The group for the
     * hit whose pageIndex equals hit.pageIndex is appended a second time at the end, so it is also
     * the last element. lines must not be empty, because its first and last entries are read for
     * every hit.
     */
    public List<ItemGroup> buildHighlights(String pattern, List<PageRects> searchHits, PageRects hit,
            List<ReaderState> lines) {
        List<ItemGroup> underlines = new ArrayList<>();
        int offsetBottom = (int) pageRenderer.cPaint.descent();
        ItemGroup toBeHighlight = null;
        for (PageRects rects : searchHits) {
            if (rects.startIndex >= lines.get(0).startIndex
                    && rects.startIndex <= lines.get(lines.size() - 1).endIndex) {
                List<WordBox> boxes = new ArrayList<>();
                int curLen = pageRenderer.marginTop;
                boolean done = false;
                boolean inTitle = false;

                int offsetFrom = 0;
                int offsetTo = 0;
                int findStartIndex = -1;
                int findEndIndex = -1;
                for (int i = 0; i < lines.size(); i++) {
                    ReaderState state = lines.get(i);
                    // Lines with no text move down by one text line, plus a paragraph gap below
                    // the first line, and never carry a box.
                    if (StringUtils.trimOrDefault(state.text, END_SIGN_0).equals(END_SIGN_0)) {
                        curLen += (pageRenderer.mainTextSize + pageRenderer.lineSpacing);
                        if (i != 0) {
                            curLen += pageRenderer.paragraphGap;
                        }
                        continue;
                    }
                    int left = pageRenderer.marginLeft;
                    int right = (int) measurePunctuationOffset(state, state.text.length());

                    // Single-line case: the hit's byte length fits within the line's character
                    // count and the hit lies in this line. Example: a line spanning bytes 100–160
                    // and a hit at 120–126 set both the start and end line to this one.
                    if (lines.get(i).text.length() >= (rects.endIndex - rects.startIndex)
                            && ((rects.startIndex < lines.get(i).startIndex)
                                    || (rects.endIndex <= lines.get(i).endIndex))
                            && ((rects.startIndex >= lines.get(i).startIndex)
                                    || (rects.endIndex <= lines.get(i).startIndex))) {

                        if (rects.startIndex >= state.startIndex && rects.endIndex <= state.endIndex) {
                            findStartIndex = i;
                            findEndIndex = findStartIndex;
                        }
                    } else {
                        // Multi-line case: the start line is the one holding the hit's first byte,
                        // and the end line, at or after it, is the one holding its last byte.
                        if (rects.startIndex >= state.startIndex && rects.startIndex < state.endIndex) {
                            findStartIndex = i;
                        }
                        if (findStartIndex != -1 && i >= findStartIndex) {
                            if (rects.endIndex > state.startIndex && rects.endIndex <= state.endIndex) {
                                findEndIndex = i;
                            }
                        }
                    }
                    if (findStartIndex != -1) {
                        try {
                            if (findStartIndex == findEndIndex) {
                                // Byte offsets inside the line are turned into character offsets
                                // by decoding the leading bytes. Example in UTF-8: a hit beginning
                                // 6 bytes into a line of three-byte characters gives offsetFrom 2.
                                offsetFrom = new String(state.text.getBytes(reader.charset), 0,
                                        rects.startIndex - state.startIndex, reader.charset).length();
                                // On a single line the box ends pattern.length() characters after
                                // its start.
                                offsetTo = offsetFrom + pattern.length();
                            } else if (rects.startIndex >= state.startIndex) {
                                offsetFrom = new String(state.text.getBytes(reader.charset), 0,
                                        rects.startIndex - state.startIndex, reader.charset).length();
                                offsetTo = new String(state.text.getBytes(reader.charset), 0,
                                        state.endIndex - state.startIndex, reader.charset).length();
                            } else if (rects.startIndex < state.startIndex) {
                                if (rects.endIndex <= state.endIndex) {
                                    offsetFrom = 0;
                                    offsetTo = new String(state.text.getBytes(reader.charset), 0,
                                            rects.endIndex - state.startIndex, reader.charset).length();
                                } else {
                                    offsetFrom = 0;
                                    offsetTo = new String(state.text.getBytes(reader.charset), 0,
                                            state.endIndex - state.startIndex, reader.charset).length();
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            offsetFrom = 0;
                            offsetTo = 0;
                        }

                        int nextLen;
                        if (findStartIndex == findEndIndex) {
                            if (state.visible) {
                                left = (int) (pageRenderer.marginLeft
                                        + pageRenderer.cPaint.measureText(state.text.substring(0, offsetFrom)));
                                nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.paragraphGap;
                                right = (int) (left + pageRenderer.cPaint.measureText(pattern));
                                inTitle = true;

                            } else if (state.selected) {
                                // The first line of the page gets no paragraph gap above it.
                                if (i == 0) {
                                    nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                                } else {
                                    nextLen = curLen + pageRenderer.mainTextSize + pageRenderer.lineSpacing
                                            + pageRenderer.paragraphGap;
                                    curLen += pageRenderer.paragraphGap;
                                }

                                // A paragraph-ending line, or the page's last line, is measured
                                // plainly; otherwise the justified offsets are used so the box
                                // matches the drawn glyphs.
                                if ((i < lines.size() - 1 && lines.get(i + 1).selected)
                                        || (i == lines.size() - 1)) {
                                    left = (int) (pageRenderer.marginLeft + pageRenderer.indentWidth
                                            + pageRenderer.mPaint.measureText(state.text.substring(0, offsetFrom)));
                                    right = (int) (left + pageRenderer.mPaint.measureText(pattern));
                                } else {
                                    left = (int) measureJustifiedOffset(state, offsetFrom);
                                    right = (int) measurePunctuationOffset(state, offsetTo);
                                }
                                inTitle = false;
                            } else {
                                nextLen = pageRenderer.lineSpacing + (pageRenderer.mainTextSize + curLen);
                                if ((i < lines.size() - 1 && lines.get(i + 1).selected)
                                        || (i == lines.size() - 1)) {
                                    left += (int) (pageRenderer.mPaint.measureText(state.text.substring(0, offsetFrom)));
                                    right = (int) (left + pageRenderer.mPaint.measureText(pattern));
                                } else {
                                    left = (int) measureJustifiedOffset(state, offsetFrom);
                                    right = (int) measurePunctuationOffset(state, offsetTo);
                                }
                                inTitle = false;
                            }
                            done = true;
                        } else if (findStartIndex == i) {
                            if (state.visible) {
                                left = (int) (pageRenderer.marginLeft
                                        + pageRenderer.cPaint.measureText(state.text.substring(0, offsetFrom)));
                                right = (int) (pageRenderer.marginLeft
                                        + pageRenderer.cPaint.measureText(state.text.substring(0, offsetTo)));
                                nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.lineSpacing;
                                inTitle = true;

                            } else {
                                if (state.selected) {
                                    if (i == 0) {
                                        nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                                    } else {
                                        nextLen = curLen + pageRenderer.mainTextSize + pageRenderer.lineSpacing
                                                + pageRenderer.paragraphGap;
                                        curLen += pageRenderer.paragraphGap;
                                    }

                                    if ((i < lines.size() - 1 && lines.get(i + 1).selected)
                                            || (i == lines.size() - 1)) {
                                        left = (int) (pageRenderer.marginLeft + pageRenderer.indentWidth
                                                + pageRenderer.mPaint.measureText(state.text.substring(0, offsetFrom)));
                                        right = (int) (pageRenderer.marginLeft + pageRenderer.indentWidth
                                                + pageRenderer.mPaint.measureText(state.text.substring(0, offsetTo)));
                                    } else {
                                        left = (int) measureJustifiedOffset(state, offsetFrom);
                                        right = (int) measurePunctuationOffset(state, offsetTo);
                                    }
                                } else {
                                    nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                                    if ((i < lines.size() - 1 && lines.get(i + 1).selected)
                                            || (i == lines.size() - 1)) {
                                        left += (int) (pageRenderer.mPaint.measureText(state.text.substring(0, offsetFrom)));
                                        right = (int) (pageRenderer.marginLeft
                                                + pageRenderer.mPaint.measureText(state.text.substring(0, offsetTo)));
                                    } else {
                                        left = (int) measureJustifiedOffset(state, offsetFrom);
                                        right = (int) measurePunctuationOffset(state, offsetTo);
                                    }
                                }
                                inTitle = false;
                            }
                        } else {
                            // A middle line of the hit is covered fully; on its end line the box
                            // stops at offsetTo and the group is complete.
                            nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                            if (findEndIndex != i) {
                                if (state.visible) {
                                    right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                                } else if ((i < lines.size() - 1 && lines.get(i + 1).selected)
                                        || (i == lines.size() - 1)) {
                                    right = (int) (pageRenderer.marginLeft + pageRenderer.mPaint.measureText(state.text));
                                } else {
                                    right = (int) measurePunctuationOffset(state, offsetTo);
                                }
                            } else {
                                // A hit that began in a title is measured with the title paint on
                                // its end line.
                                if (inTitle) {
                                    right = (int) (pageRenderer.cPaint.measureText(state.text.substring(0, offsetTo))
                                            + pageRenderer.marginLeft);
                                } else if ((i < lines.size() - 1 && lines.get(i + 1).selected)
                                        || (i == lines.size() - 1)) {
                                    right = (int) (pageRenderer.mPaint.measureText(state.text.substring(0, offsetTo))
                                            + pageRenderer.marginLeft);
                                } else {
                                    right = (int) measurePunctuationOffset(state, offsetTo);
                                }
                                done = true;
                            }
                        }

                        // Box height follows the paint the line is drawn with, plus the title
                        // paint's descent.
                        int hlTextSize = state.visible ? pageRenderer.chapterTextSize : pageRenderer.mainTextSize;
                        RectF box = new RectF(left, curLen, right,
                                (curLen + hlTextSize + offsetBottom));
                        WordBox word = new WordBox();
                        word.bounds = box;
                        word.text = state.text.substring(offsetFrom, offsetTo);
                        boxes.add(word);
                        // The group is complete, so the walk over lines stops for this hit; the
                        // next hit starts again from the top.
                        if (done) {
                            ItemGroup underline = new ItemGroup();
                            underline.items = boxes;
                            underline.index = underlines.size();
                            underline.flag = inTitle;
                            underlines.add(underline);
                            if (rects.pageIndex == hit.pageIndex) {
                                toBeHighlight = underline;
                            }
                            break;
                        }
                        curLen = nextLen;
                    } else if (state.visible) {
                        if (i + 1 < lines.size() && lines.get(i + 1).visible) {
                            curLen += pageRenderer.chapterTextSize + pageRenderer.titleGap;
                        } else {
                            curLen += pageRenderer.chapterTextSize + pageRenderer.titleGap;
                            curLen += pageRenderer.dividerHeight;
                        }
                    } else if (state.selected) {
                        if (i == 0) {
                            curLen += (pageRenderer.mainTextSize + pageRenderer.lineSpacing);
                        } else {
                            curLen += (pageRenderer.mainTextSize + pageRenderer.lineSpacing);
                            curLen += pageRenderer.paragraphGap;
                        }
                    } else {
                        curLen += (pageRenderer.mainTextSize + pageRenderer.lineSpacing);
                    }
                }
            }
        }
        // Appended after every other group.
        if (toBeHighlight != null) {
            underlines.add(toBeHighlight);
        }
        return underlines;
    }

    public String readEndParagraph(int startIndex, int endIndex) {
        return reader.readEndParagraph(startIndex, endIndex);
    }

    /**
     * Returns the x where character index starts on a justified line. The line's natural width is
     * compared with the room available, which is smaller by indentWidth for a paragraph's first
     * line. When the spare room is above -5 pixels it is shared evenly per character. Example:
     * 1000 pixels of room, 900 of text and 10 characters give 10 extra pixels per character. When
     * the line is wider, as with punctuation pulled in by the wrap, characters are narrowed
     * instead.
     */
    public float measureJustifiedOffset(ReaderState state, int index) {
        float left = pageRenderer.marginLeft;

        int count = state.text.length();
        int count2 = state.text.replaceAll("\\p{P}", "").length();
        // Number of punctuation characters, but at least 5. Example: 20 characters with 3
        // punctuation marks gives count2 17 and temp 5.
        int temp = count - count2 < 5 ? 5 : count - count2;

        float fontSize = pageRenderer.mPaint.measureText(state.text);
        // Each outer pass starts again from a reset left, so the returned value is that of the
        // last pass.
        for (int k = 0; k < index; k++) {
            float spare;
            if (state.selected) {
                spare = mVisibleWidth - fontSize - pageRenderer.indentWidth;
                left = pageRenderer.marginLeft + pageRenderer.indentWidth;
            } else {
                spare = mVisibleWidth - fontSize;
                left = pageRenderer.marginLeft;
            }
            if (spare > -5) {
                float gap = spare / count;
                for (int k0 = 0; k0 < index; k0++) {
                    left = left + gap + pageRenderer.mPaint.measureText(state.text.substring(k0, k0 + 1));
                }
            } else if (spare < 5) {
                for (int k0 = 0; k0 < index; k0++) {
                    String current = state.text.substring(k0, k0 + 1);

                    float i2;
                    // When punctuation occurs anywhere but the last character, only characters
                    // before an opening bracket, or closing punctuation themselves, shrink by
                    // (temp - 1) / temp; curly quotes are left at full width. Otherwise every
                    // character shrinks by (count2 - 1) / count2.
                    if ((Pattern.compile("\\p{P}").matcher(state.text.substring(0, state.text.length() - 1)))
                            .find()) {
                        if (k0 > 0 && k0 < state.text.length() - 2) {
                            String next = state.text.substring(k0 + 1, k0 + 2);
                            if (pageRenderer.isOpeningBracket(next) && !next.equals("“") && !next.equals("‘")) {
                                i2 = (pageRenderer.mPaint.measureText(current) * (temp - 1)) / temp;

                            } else if (pageRenderer.isClosingPunctuation(current) && !current.equals("”")
                                    && !current.equals("’")) {
                                i2 = (pageRenderer.mPaint.measureText(current) * (temp - 1)) / temp;

                            } else {
                                i2 = pageRenderer.mPaint.measureText(current);
                            }
                        } else {
                            i2 = pageRenderer.mPaint.measureText(current);
                        }
                    } else {
                        i2 = (pageRenderer.mPaint.measureText(current) * (count2 - 1)) / count2;
                    }
                    left += i2;
                }
            } else {
                left += pageRenderer.mPaint.measureText(state.text.substring(0, index));
            }
        }

        return left;
    }

    /**
     * Returns the x after the first index characters of a justified line, so index equal to the
     * text length gives the line's drawn right edge. Spare room is shared per character, except
     * that characters the renderer treats as trailing punctuation get fontSizeThree instead of the
     * shared amount. Example: 100 pixels spare over 10 characters, none of them trailing
     * punctuation, puts the right edge at the left start plus natural width plus 100, the edge of
     * the available room.
     */
    public float measurePunctuationOffset(ReaderState state, int index) {
        float left = pageRenderer.marginLeft;
        int temp = state.text.length();
        int count2 = state.text.replaceAll("\\p{P}", "").length();
        int count = temp;
        temp = temp - count2 < 5 ? 5 : temp - count2;

        // A fixed extra for trailing punctuation: three times the width of "，" divided by the
        // non-punctuation count. A 40-pixel comma and 20 letters give 6 pixels. The max keeps
        // all-punctuation lines from dividing by zero.
        float fontSizeThree = pageRenderer.mPaint.measureText("，") / Math.max(count2, 1) * 3.0F;

        float fontSize2 = (pageRenderer.mPaint.measureText(state.text));
        if (state.selected) {
            fontSize2 = mVisibleWidth - fontSize2 - pageRenderer.indentWidth;
            left = pageRenderer.marginLeft + pageRenderer.indentWidth;
        } else {
            fontSize2 = mVisibleWidth - fontSize2;
            left = pageRenderer.marginLeft;
        }

        if (fontSize2 > -5) {
            fontSize2 = fontSize2 / count;

            for (int k0 = 0; k0 < index; k0++) {
                String current = state.text.substring(k0, k0 + 1);

                if (pageRenderer.isTrailingPunctuation(state, k0, current))
                    left = left + pageRenderer.mPaint.measureText(current) + fontSizeThree;
                else
                    left = left + pageRenderer.mPaint.measureText(current) + fontSize2;
            }

        } else if (fontSize2 < 5) {

            for (int k0 = 0; k0 < index; k0++) {

                String current = state.text.substring(k0, k0 + 1);

                float i2;
                // Same narrowing rules as measureJustifiedOffset, so starts and ends of over-wide
                // lines come from the same spacing.
                if ((Pattern.compile("\\p{P}").matcher(state.text.substring(0, state.text.length() - 1))).find()) {
                    if (k0 > 0 && k0 < state.text.length() - 2) {
                        String next = state.text.substring(k0 + 1, k0 + 2);
                        if (pageRenderer.isOpeningBracket(next) && !next.equals("“") && !next.equals("‘")) {
                            i2 = (pageRenderer.mPaint.measureText(current) * (temp - 1)) / temp;
                        } else if (pageRenderer.isClosingPunctuation(current) && !current.equals("”")
                                && !current.equals("’")) {
                            i2 = (pageRenderer.mPaint.measureText(current) * (temp - 1)) / temp;
                        } else {
                            i2 = pageRenderer.mPaint.measureText(current);
                        }
                    } else {
                        i2 = pageRenderer.mPaint.measureText(current);
                    }
                } else {
                    i2 = (pageRenderer.mPaint.measureText(current) * (count2 - 1)) / (float) count2;
                }
                left += i2;
            }

        } else {
            left += pageRenderer.mPaint.measureText((state.text.substring(0, state.text.length() - 1)));
            String current = state.text.substring(state.text.length() - 1, state.text.length());
            if (pageRenderer.isTrailingPunctuation(state, state.text.length() - 1, current))
                left += fontSizeThree;
        }

        return left;
    }

    /**
     * Starts read-aloud from the top of the current page: the record's start when there is one,
     * else reader.pageStart. Also clears the highlighted line.
     */
    public void resetCurPos() {
        if (mCurPage != null) {
            mCurBytePos = mCurPage.getStartPos();
        } else {
            mCurBytePos = reader.pageStart;
        }
        mHighlightIndex = -1;
    }

    /**
     * Clears the highlight, so the next matching begins again from the first line.
     */
    public void setCurPos(int pos) {
        mCurBytePos = pos;
        mHighlightIndex = -1;
    }

    /**
     * Returns false while position lies before the start of the last line that has text, true
     * otherwise. A true result also clears mHighlightIndex. With no text line at all it returns
     * true. Example: the last text line starts at 5000, so 4999 gives false and 5000 gives true.
     */
    public boolean isBeyondLastLine(int position, List<ReaderState> lines) {
        int count = lines.size();
        int last = -1;
        for (int i = count - 1; i >= 0; i--) {
            if (StringUtils.trimOrDefault(lines.get(i).text, END_SIGN_0).length() > 0) {
                last = i;
                break;
            }
        }

        if (last != -1 && (lines.size() <= 0 || position < lines.get(last).startIndex)) {
            return false;
        } else {
            mHighlightIndex = -1;
            return true;
        }
    }

    public void setHasMoreText(boolean hasMoreText) { mHasMoreText = hasMoreText; }

    /**
     * Finds the first paragraph with text inside the current byte window and returns its text with
     * rectangles over the page lines that show it. The first pass detects a page whose lines, from
     * the second one to the last, are all continuation lines, with the first line not a title;
     * every line is then marked from the top. Otherwise a line starts the highlight when the
     * paragraph text begins with it, and the highlight ends at the line followed by a paragraph
     * start or title.
     */
    public PageBlock layoutCurrentRange(List<ReaderState> lines) {
        PageBlock result = new PageBlock();
        List<RectF> rectList = new ArrayList<>();
        byte[] buffer = new byte[0];
        String bufStr = END_SIGN_0;
        int start = reader.pageStart;
        // Skips paragraphs with no text; if all of them are empty, bufStr and buffer hold the last
        // one read.
        while (start < reader.pageEnd) {
            buffer = reader.readParagraphForward(start);
            try {
                bufStr = new String(buffer, reader.charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (!StringUtils.trimOrDefault(bufStr, END_SIGN_0).equals(END_SIGN_0)) {
                break;
            }
            start += buffer.length;
        }
        result.text = bufStr;

        int curLen = pageRenderer.marginTop;
        int curIndex = -1;
        int highlightIndex = -1;
        boolean done = false;
        boolean first = true;
        boolean paragraphFlag = false;
        boolean lastLineFlag = false;
        for (int i = 0; i < lines.size(); i++) {
            ReaderState state = lines.get(i);
            // The first pass only sets flags when it reaches the last line without finding a title
            // on the first line or a paragraph start or title on any later line.
            if (i == 0) {
                if (state.visible) {
                    break;
                }
            } else if (i == lines.size() - 1) {
                if (state.visible || state.selected) {
                    break;
                }
                curIndex = 0;
                highlightIndex = lines.size() - 1;
                lastLineFlag = true;
            } else {
                if (state.selected) {
                    break;
                }
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            ReaderState state = lines.get(i);
            if (StringUtils.trimOrDefault(state.text, END_SIGN_0).equals(END_SIGN_0)) {
                curLen += (pageRenderer.mainTextSize + pageRenderer.lineSpacing + pageRenderer.paragraphGap);
                continue;
            }
            int left = pageRenderer.marginLeft;
            int right = (int) pageRenderer.mPaint.measureText(state.text);

            // The line is shorter than the paragraph, so it is matched as a prefix or as a part of
            // the paragraph. A line with the same length must instead equal the paragraph text
            // exactly.
            if (lines.get(i).text.length() < result.text.length() && (!lastLineFlag)) {
                String resultPart = result.text.substring(0, lines.get(i).text.length());
                if (curIndex == -1 && result.text.contains(state.text) && resultPart.equals(state.text)) {
                    curIndex = i;
                }
                if (curIndex != -1 && (i >= curIndex)) {
                    if (paragraphFlag) {
                        if (i + 1 < lines.size() && (lines.get(i + 1).selected
                                || (!state.visible && lines.get(i + 1).visible))) {
                            mHighlightIndex = i;
                            highlightIndex = i;
                        }

                    } else if ((highlightIndex == -1 && result.text.contains(state.text) && i + 1 < lines.size()
                            && (lines.get(i + 1).selected || (!state.visible && lines.get(i + 1).visible)))
                            || (i > 0 && result.text.contains(lines.get(i - 1).text)
                                    && !result.text.contains(state.text))) {
                        // The previous line was part of the paragraph but this one is not, so
                        // paragraphFlag makes the highlight end at the next line that precedes a
                        // paragraph start or title.
                        if (i > 0 && result.text.contains(lines.get(i - 1).text)
                                && !result.text.contains(state.text)) {
                            paragraphFlag = true;
                        } else {
                            mHighlightIndex = i;
                            highlightIndex = i;
                        }
                    }

                }
            } else {
                if (result.text.equals(state.text)) {
                    mHighlightIndex = i;
                    curIndex = i;
                    highlightIndex = curIndex;
                }
            }
            if (curIndex != -1) {
                int nextLen;
                // When start and end lines differ, the first line gets its left edge from its
                // kind, later lines span to their right edge, and the end line closes the group.
                if (curIndex != highlightIndex) {
                    if (curIndex == i) {
                        if (state.visible) {
                            left = pageRenderer.marginLeft;

                            right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                            if (i + 1 < lines.size() && lines.get(i + 1).visible) {
                                nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.lineSpacing;
                            } else {
                                nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.paragraphGap;
                            }
                        } else if (state.selected) {
                            nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                            left = pageRenderer.marginLeft + pageRenderer.indentWidth;
                            if (state.locked) {
                                right = (int) (pageRenderer.marginLeft + pageRenderer.indentWidth
                                        + pageRenderer.mPaint.measureText(state.text));
                            } else {
                                right = (int) measurePunctuationOffset(state, state.text.length());
                            }
                        } else {
                            nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                            if (state.locked) {
                                right = (int) (pageRenderer.marginLeft + pageRenderer.mPaint.measureText(state.text));
                            } else {
                                right = (int) measurePunctuationOffset(state, state.text.length());
                            }
                        }
                    } else {
                        nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                        if (highlightIndex == i) {
                            if (state.visible) {
                                right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));

                            } else {
                                right = (int) (pageRenderer.mPaint.measureText(state.text) + pageRenderer.marginLeft);
                            }
                            done = true;
                        } else {
                            if (state.visible) {
                                right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                            } else if (!state.locked) {
                                right = (int) measurePunctuationOffset(state, state.text.length());
                            } else {
                                right = (int) (pageRenderer.marginLeft + pageRenderer.mPaint.measureText(state.text));
                            }
                        }
                    }

                } else {
                    // Start and end on the same line: one rectangle and done.
                    if (state.visible) {
                        left = pageRenderer.marginLeft;
                        nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.paragraphGap;

                        right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                    } else if (state.selected) {
                        nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                        left = pageRenderer.marginLeft + pageRenderer.indentWidth;
                        if (state.locked) {
                            right = (int) (pageRenderer.mPaint.measureText(state.text) + pageRenderer.marginLeft
                                    + pageRenderer.indentWidth);
                        } else {
                            right = (int) measurePunctuationOffset(state, state.text.length());
                        }
                    } else {
                        nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                        if (state.locked) {
                            right = (int) (pageRenderer.mPaint.measureText(state.text) + pageRenderer.marginLeft);
                        } else {
                            right = (int) measurePunctuationOffset(state, state.text.length());
                        }
                    }
                    done = true;
                }
                int height = state.visible ? pageRenderer.chapterTextSize : pageRenderer.mainTextSize;
                int offsetBottom = (int) pageRenderer.cPaint.descent();
                rectList.add(new RectF(left, curLen, right, height + curLen + offsetBottom));

                if (done) {
                    break;
                }
                curLen = nextLen;
            } else {
                // A page beginning with a continuation line gets one paragraph gap added before
                // the first line stepped over.
                if (!(lines.get(0).visible) && !(lines.get(0).selected) && first) {
                    curLen += pageRenderer.paragraphGap;
                    first = false;
                }
                if (state.visible) {

                    if (i + 1 < lines.size() && lines.get(i + 1).visible) {
                        curLen += pageRenderer.chapterTextSize;
                        curLen += pageRenderer.lineSpacing;
                    } else {
                        curLen += pageRenderer.chapterTextSize;
                        curLen += pageRenderer.lineSpacing;
                        curLen += pageRenderer.dividerHeight;
                        curLen += pageRenderer.paragraphGap;
                    }

                } else if (state.selected) {

                    curLen += pageRenderer.mainTextSize;
                    curLen += pageRenderer.lineSpacing;
                    curLen += pageRenderer.paragraphGap;
                } else {
                    curLen += pageRenderer.mainTextSize;
                    curLen += pageRenderer.lineSpacing;
                }
            }
        }
        // pageIndex holds the first line's start offset, and lineCount that offset plus the byte
        // length of the paragraph that was read.
        result.pageIndex = lines.size() > 0 ? lines.get(0).startIndex : 0;
        result.lineCount = lines.size() > 0 ? lines.get(0).startIndex + buffer.length : buffer.length;
        result.rects = rectList.toArray(new RectF[rectList.size()]);
        return result;
    }

    /**
     * Advances the read-aloud position as well as computing rectangles.
     */
    public PageBlock layoutPage(List<ReaderState> lines) { return layoutPage(lines, false); }

    /**
     * Hands out the next read-aloud chunk of at most TTS_CONTENT_LIMIT characters and, unless
     * onlyText is true, advances mCurBytePos past it. When the chunk's text appears in the page
     * lines it also returns rectangles over the lines showing it. onlyText peeks at the chunk
     * without moving the position or computing rectangles.
     */
    public PageBlock layoutPage(List<ReaderState> lines, boolean onlyText) {
        PageBlock result = new PageBlock();
        List<RectF> rectList = new ArrayList<>();

        byte[] buffer = new byte[0];
        // 朗读TTS文章
        if (!mHasMoreText) {
            // A new paragraph is read only after the previous one's chunks are used up.
            buffer = reader.readParagraphForward(mCurBytePos);
            try {
                mCurText = new String(buffer, reader.charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        mPageContent.pageIndex = mCurBytePos;
        if (mCurText.length() <= TTS_CONTENT_LIMIT) {
            mPageContent.text = mCurText;
            mHasMoreText = false;
        } else {
            mPageContent.text = mCurText.substring(0, TTS_CONTENT_LIMIT);
            mCurText = mCurText.substring(TTS_CONTENT_LIMIT, mCurText.length());
            mHasMoreText = true;
        }

        try {
            byte[] b = mPageContent.text.getBytes(reader.charset);

            if (!onlyText) {
                // The position moves by the chunk's encoded length, so the next call continues
                // right after the text just handed out.
                mCurBytePos += b.length;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        mPageContent.lineCount = mCurBytePos;
        result.text = mPageContent.text;
        // A chunk with no text is skipped by recursing to the next chunk, until the position
        // reaches the end of the file. The recursive call always uses onlyText false, so it
        // advances the position even when this call was a peek.
        if (StringUtils.trimOrDefault(result.text, END_SIGN_0).equals(END_SIGN_0)) {

            if (mCurBytePos >= reader.fileLength) {
                return mPageContent;
            }
            return layoutPage(lines);
        }

        if (!mHasMoreText) {
            // A paragraph that consists of a single line break in the charset returns the shared
            // chunk object with no rectangles. The byte pairs checked are LF in UTF-16LE and
            // UTF-16BE, and CR LF in GB2312 and ASCII; otherwise a lone LF byte is checked.
            if (buffer.length == 2) {
                if (reader.charset.equals("UTF-16LE")) {
                    if (buffer[0] == 0x0A && buffer[1] == 0x00) {
                        return mPageContent;
                    }
                } else if (reader.charset.equals("UTF-16BE")) {
                    if (buffer[0] == 0x00 && buffer[1] == 0x0A) {
                        return mPageContent;
                    }
                } else if (reader.charset.equals("GB2312")) {
                    if (buffer[0] == 0x0D && buffer[1] == 0x0A) {
                        return mPageContent;
                    }
                } else if (reader.charset.equals("ASCII")) {
                    if (buffer[0] == 0x0D && buffer[1] == 0x0A) {
                        return mPageContent;
                    }
                }
            } else if (buffer.length == 1 && buffer[0] == 0x0A) {
                return mPageContent;
            }
        }
        // Rectangles are computed only when some page line's text occurs in the chunk.
        if (!onlyText && (lines.size() > 0) && containsAnyLine(result.text, lines)) {
            int curLen = pageRenderer.marginTop;
            int curIndex = -1;
            int highlightIndex = -1;
            boolean done = false;
            boolean first = true;
            boolean paragraphFlag = false;
            boolean lastLineFlag = false;

            for (int i = 0; i < lines.size(); i++) {
                ReaderState state = lines.get(i);

                if (i == 0) {
                    if (state.visible) {
                        break;
                    }
                } else if (i == lines.size() - 1) {
                    if (state.visible || state.selected) {
                        break;
                    }
                    curIndex = 0;
                    highlightIndex = lines.size() - 1;
                    lastLineFlag = true;
                } else {
                    if (state.selected) {
                        break;
                    }
                }
            }
            for (int i = 0; i < lines.size(); i++) {
                ReaderState state = lines.get(i);
                if (StringUtils.trimOrDefault(state.text, END_SIGN_0).equals(END_SIGN_0)) {
                    curLen += (pageRenderer.mainTextSize + pageRenderer.lineSpacing + pageRenderer.paragraphGap);

                    continue;
                }
                int left = pageRenderer.marginLeft;
                int right = (int) pageRenderer.mPaint.measureText(state.text);

                if (lines.get(i).text.length() < result.text.length() && (!lastLineFlag)) {

                    String resultPart = result.text.substring(0, lines.get(i).text.length());
                    // Unlike layoutCurrentRange, a highlight can start only after the last
                    // highlighted line and only on a paragraph start, a title or the first line.
                    // Successive chunks of one page therefore move down the page instead of
                    // matching the same lines again.
                    if (i > mHighlightIndex && curIndex == -1 && result.text.contains(state.text)
                            && (state.selected || state.visible || i == 0)) {
                        curIndex = i;
                    }
                    if (curIndex != -1 && (i >= curIndex)) {
                        if (paragraphFlag) {
                            if (i + 1 < lines.size() && (lines.get(i + 1).selected
                                    || (!state.visible && lines.get(i + 1).visible))) {
                                mHighlightIndex = i;
                                highlightIndex = i;
                            }

                        } else if ((highlightIndex == -1 && result.text.contains(state.text) && i + 1 < lines.size()
                                && (lines.get(i + 1).selected || (!state.visible && lines.get(i + 1).visible)))
                                || (i > 0 && result.text.contains(lines.get(i - 1).text)
                                        && !result.text.contains(state.text))) {
                            if (i > 0 && result.text.contains(lines.get(i - 1).text)
                                    && !result.text.contains(state.text)) {
                                paragraphFlag = true;
                            } else {
                                mHighlightIndex = i;
                                highlightIndex = i;
                            }
                        }

                    }
                } else {
                    if (result.text.equals(state.text)) {
                        mHighlightIndex = i;
                        curIndex = i;
                        highlightIndex = curIndex;
                    }
                }
                if (curIndex != -1) {
                    int nextLen;
                    if (curIndex != highlightIndex) {
                        if (curIndex == i) {
                            if (state.visible) {
                                left = pageRenderer.marginLeft;

                                right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                                if (i + 1 < lines.size() && lines.get(i + 1).visible) {
                                    nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.titleGap;
                                } else {
                                    nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.paragraphGap;
                                }
                            } else if (state.selected) {
                                nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                                left = pageRenderer.indentWidth + pageRenderer.marginLeft;
                                if (state.locked) {
                                    right = (int) (pageRenderer.marginLeft + pageRenderer.indentWidth
                                            + pageRenderer.mPaint.measureText(state.text));
                                } else {
                                    right = (int) measurePunctuationOffset(state, state.text.length());
                                }
                            } else {
                                nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                                if (state.locked) {
                                    right = (int) (pageRenderer.marginLeft
                                            + pageRenderer.mPaint.measureText(state.text));
                                } else {
                                    right = (int) measurePunctuationOffset(state, state.text.length());
                                }
                            }
                        } else {
                            if (state.visible) {
                                nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.titleGap;
                            } else {
                                nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                            }
                            if (highlightIndex == i) {
                                if (state.visible) {
                                    right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                                } else {
                                    right = (int) (pageRenderer.mPaint.measureText(state.text) + pageRenderer.marginLeft);
                                }
                                done = true;
                            } else {
                                if (state.visible) {
                                    right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                                } else if (!state.locked) {
                                    right = (int) measurePunctuationOffset(state, state.text.length());
                                } else {
                                    right = (int) (pageRenderer.marginLeft + pageRenderer.mPaint.measureText(state.text));
                                }
                            }

                        }

                    } else {

                        if (state.visible) {
                            left = pageRenderer.marginLeft;

                            nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.paragraphGap;

                            right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                        } else if (state.selected) {
                            nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;

                            left = pageRenderer.indentWidth + pageRenderer.marginLeft;

                            if (state.locked) {
                                right = (int) (pageRenderer.mPaint.measureText(state.text) + pageRenderer.marginLeft
                                        + pageRenderer.indentWidth);

                            } else {
                                right = (int) measurePunctuationOffset(state, state.text.length());
                            }
                        } else {
                            nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;

                            if (state.locked) {
                                right = (int) (pageRenderer.mPaint.measureText(state.text) + pageRenderer.marginLeft);
                            } else {
                                right = (int) measurePunctuationOffset(state, state.text.length());
                            }
                        }
                        done = true;

                    }
                    int height = state.visible ? pageRenderer.chapterTextSize : pageRenderer.mainTextSize;

                    int offsetBottom = (int) pageRenderer.cPaint.descent();
                    rectList.add(new RectF(left, curLen, right, height + curLen + offsetBottom));

                    if (done) {
                        break;
                    }
                    curLen = nextLen;
                } else {

                    if (!(lines.get(0).visible) && !(lines.get(0).selected) && first) {
                        curLen += pageRenderer.paragraphGap;
                        first = false;
                    }
                    if (state.visible) {

                        if (i + 1 < lines.size() && lines.get(i + 1).visible) {
                            curLen += pageRenderer.chapterTextSize;
                            curLen += pageRenderer.titleGap;
                        } else {
                            curLen += pageRenderer.chapterTextSize;
                            curLen += pageRenderer.titleGap;
                            curLen += pageRenderer.dividerHeight;
                            curLen += pageRenderer.paragraphGap;
                        }

                    } else if (state.selected) {

                        curLen += pageRenderer.mainTextSize;
                        curLen += pageRenderer.lineSpacing;
                        curLen += pageRenderer.paragraphGap;
                    } else {
                        curLen += pageRenderer.mainTextSize;
                        curLen += pageRenderer.lineSpacing;
                    }
                }
            }
        }

        // pageIndex is the chunk's starting byte and lineCount the byte position after it; with
        // onlyText both are equal.
        result.pageIndex = mPageContent.pageIndex;
        result.lineCount = mPageContent.lineCount;
        result.rects = rectList.toArray(new RectF[rectList.size()]);
        return result;
    }

    /**
     * True when any line's text occurs somewhere in the chunk.
     */
    private boolean containsAnyLine(String pageText, List<ReaderState> lines) {
        for (ReaderState readerState : lines) {
            if (pageText.contains(readerState.text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same line matching as layoutPage against a given string and returns only the
     * rectangles. It updates mHighlightIndex, so calling it affects which line the next layoutPage
     * call can start from.
     */
    public RectF[] buildUnderlineRects(List<ReaderState> lines, String result) {
        List<RectF> rectList = new ArrayList<>();

        int curLen = pageRenderer.marginTop;
        int curIndex = -1;
        int highlightIndex = -1;
        boolean done = false;
        boolean first = true;
        boolean paragraphFlag = false;
        boolean lastLineFlag = false;
        for (int i = 0; i < lines.size(); i++) {
            ReaderState state = lines.get(i);
            if (i == 0) {
                if (state.visible) {
                    break;
                }
            } else if (i == lines.size() - 1) {
                if (state.visible || state.selected) {
                    break;
                }
                highlightIndex = lines.size() - 1;
                lastLineFlag = true;
                curIndex = 0;
            } else {
                if (state.selected) {
                    break;
                }
            }
        }

        for (int i = 0; i < lines.size(); i++) {
            ReaderState state = lines.get(i);
            if (StringUtils.trimOrDefault(state.text, END_SIGN_0).equals(END_SIGN_0)) {
                curLen += (pageRenderer.mainTextSize + pageRenderer.lineSpacing + pageRenderer.paragraphGap);

                continue;
            }
            int left = pageRenderer.marginLeft;
            int right = (int) pageRenderer.mPaint.measureText(state.text);

            // Lines shorter than the string are matched as parts of it; otherwise exact equality
            // is required.
            if (lines.get(i).text.length() < result.length() && (!lastLineFlag)) {
                String resultPart = result.substring(0, lines.get(i).text.length());
                if (i > mHighlightIndex && curIndex == -1 && result.contains(state.text)
                        && (state.selected || state.visible || i == 0)) {
                    curIndex = i;
                }
                if (curIndex != -1 && (i >= curIndex)) {
                    if (paragraphFlag) {
                        if (i + 1 < lines.size() && (lines.get(i + 1).selected
                                || (!state.visible && lines.get(i + 1).visible))) {
                            mHighlightIndex = i;
                            highlightIndex = i;
                        }

                    } else if ((highlightIndex == -1 && result.contains(state.text) && i + 1 < lines.size()
                            && (lines.get(i + 1).selected || (!state.visible && lines.get(i + 1).visible)))
                            || (i > 0 && result.contains(lines.get(i - 1).text) && !result.contains(state.text))) {
                        if (i > 0 && result.contains(lines.get(i - 1).text) && !result.contains(state.text)) {
                            paragraphFlag = true;
                        } else {
                            mHighlightIndex = i;
                            highlightIndex = i;
                        }
                    }

                }
            } else {
                if (result.equals(state.text)) {
                    mHighlightIndex = i;
                    curIndex = i;
                    highlightIndex = curIndex;
                }
            }
            if (curIndex != -1) {
                int nextLen;
                if (curIndex != highlightIndex) {
                    if (curIndex == i) {
                        if (state.visible) {
                            left = pageRenderer.marginLeft;

                            right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                            if (i + 1 < lines.size() && lines.get(i + 1).visible) {
                                nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.lineSpacing;
                            } else {
                                nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.paragraphGap;
                            }
                        } else if (state.selected) {
                            nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                            left = pageRenderer.indentWidth + pageRenderer.marginLeft;

                            if (state.locked) {
                                right = (int) (pageRenderer.marginLeft + pageRenderer.indentWidth
                                        + pageRenderer.mPaint.measureText(state.text));

                            } else {
                                right = (int) measurePunctuationOffset(state, state.text.length());
                            }
                        } else {
                            nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                            if (state.locked) {
                                right = (int) (pageRenderer.marginLeft + pageRenderer.mPaint.measureText(state.text));
                            } else {
                                right = (int) measurePunctuationOffset(state, state.text.length());
                            }
                        }
                    } else {
                        nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                        if (highlightIndex == i) {
                            if (state.visible) {
                                right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                            } else {
                                right = (int) (pageRenderer.mPaint.measureText(state.text) + pageRenderer.marginLeft);
                            }
                            done = true;
                        } else {
                            if (state.visible) {
                                right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                            } else if (!state.locked) {
                                right = (int) measurePunctuationOffset(state, state.text.length());
                            } else {
                                right = (int) (pageRenderer.marginLeft + pageRenderer.mPaint.measureText(state.text));
                            }
                        }

                    }

                } else {

                    if (state.visible) {
                        left = pageRenderer.marginLeft;

                        nextLen = pageRenderer.chapterTextSize + curLen + pageRenderer.paragraphGap;

                        right = (int) (pageRenderer.marginLeft + pageRenderer.cPaint.measureText(state.text));
                    } else if (state.selected) {
                        nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;
                        left = pageRenderer.indentWidth + pageRenderer.marginLeft;
                        if (state.locked) {
                            right = (int) (pageRenderer.mPaint.measureText(state.text) + pageRenderer.marginLeft
                                    + pageRenderer.indentWidth);
                        } else {
                            right = (int) measurePunctuationOffset(state, state.text.length());
                        }
                    } else {
                        nextLen = pageRenderer.mainTextSize + curLen + pageRenderer.lineSpacing;

                        if (state.locked) {
                            right = (int) (pageRenderer.mPaint.measureText(state.text) + pageRenderer.marginLeft);
                        } else {
                            right = (int) measurePunctuationOffset(state, state.text.length());
                        }
                    }
                    done = true;

                }
                int height = state.visible ? pageRenderer.chapterTextSize : pageRenderer.mainTextSize;
                int offsetBottom = (int) pageRenderer.cPaint.descent();
                rectList.add(new RectF(left, curLen, right, height + curLen + offsetBottom));

                if (done) {
                    break;
                }
                curLen = nextLen;
            } else {

                if (!(lines.get(0).visible) && !(lines.get(0).selected) && first) {
                    curLen += pageRenderer.paragraphGap;
                    first = false;
                }
                if (state.visible) {

                    if (i + 1 < lines.size() && lines.get(i + 1).visible) {
                        curLen += pageRenderer.chapterTextSize;
                        curLen += pageRenderer.lineSpacing;
                    } else {
                        curLen += pageRenderer.chapterTextSize;
                        curLen += pageRenderer.lineSpacing;
                        curLen += pageRenderer.dividerHeight;
                        curLen += pageRenderer.paragraphGap;
                    }

                } else if (state.selected) {

                    curLen += pageRenderer.mainTextSize;
                    curLen += pageRenderer.lineSpacing;
                    curLen += pageRenderer.paragraphGap;
                } else {
                    curLen += pageRenderer.mainTextSize;
                    curLen += pageRenderer.lineSpacing;
                }
            }
        }

        return rectList.toArray(new RectF[rectList.size()]);
    }

    public int getWidth() { return mWidth; }

    public int getHeight() { return mHeight; }

    public int getSelectedLine() { return selectedLineIndex; }

    public void setSelectedLine(int which) { selectedLineIndex = which; }

    /**
     * Both page-boundary checks are answered by the reader from its own byte offsets.
     */
    public boolean islastPage() { return reader.islastPage(); }

    public boolean isfirstPage() { return reader.isfirstPage(); }

    /**
     * The file length in bytes as held by the reader.
     */
    public int getBufLen() { return reader.fileLength; }

    /**
     * Returns 0 both for page 0 and when no page record is current.
     */
    public int getPageNum() {
        if (mCurPage != null) {
            return mCurPage.getPageNumber();
        } else {
            return 0;
        }
    }

    public void setFileName(String s) {
        pageRenderer.setFileName(s);
    }

    public String getFileName() {
        return pageRenderer.getFileName();
    }

    public void setParagraphSpacing(int num) {
        // Writes the renderer field directly, so the value holds until initFactory replaces the
        // renderer and affects only later layouts.
        pageRenderer.paragraphGap = num;
    }

    public void setLineSpacing(int num) {
        pageRenderer.lineSpacing = num;
    }

    /**
     * End byte (exclusive) of the page last laid out.
     */
    public int getCurPostionEnd() { return reader.pageEnd; }

    /**
     * First byte of the page last laid out.
     */
    public int getCurPostionBeg() { return reader.pageStart; }

    public int getFontHeight() { return pageRenderer.mainTextSize; }

    public int getParagraphSpacing() { return pageRenderer.paragraphGap; }

    public int getLineSpacing() { return pageRenderer.lineSpacing; }
}
