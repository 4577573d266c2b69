/*
 * Writes a small text file, opens it with TxtPager, and checks what the pager reports: chapter
 * title detection, stored page records against live paging, and search hit byte ranges. The helper
 * pager joins the lines with CRLF, ends the file with one, and encodes it in the given charset.
 * The helper offset rebuilds expected byte positions from the same lines and charset, so every
 * assertion is in file bytes, not characters.
 */
package com.bravizo.reader.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravizo.reader.model.PageRects;
import com.bravizo.reader.model.db.DocRecord;
import com.bravizo.reader.model.db.TxtIndex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The TXT pager's rules: which lines are chapter titles, how a chapter is cut into stored pages,
 * and where search hits lie in the file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TxtPagerTest {
    /**
     * A long line of prose with no chapter mark and no leading number, used as chapter text and
     * repeated to fill many pages.
     */
    private static final String BODY = "风吹过山岗，水流过平原，行人走过长长的路，一直走到天黑才停下来休息。";

    @Test
    public void chapterTitlesAreShortLinesWithAChapterMarkOrALeadingNumber() throws Exception {
        // Expected titles are indices 1, 4 and 6. Index 0 comes before any title and index 3 is
        // too long, so neither starts a chapter. Index 5 has a number that is not at the line's
        // start.
        String[] lines = {
                "前言写在正文之前。",
                "第一章 开端",
                BODY,
                "这一段提到第三章的事情，可它太长了，长过任何一个章节标题能有的长度，所以只算正文。",
                "12、序曲",
                "问题1、这一行不算标题",
                "第二章 尾声",
                BODY};
        TxtPager pager = pager(lines, "UTF-8");
        // The callback never cancels, so the whole file is scanned.
        List<TxtIndex> chapters = pager.getTxtIndex(new TxtPager.PageCancelCallback() {
            @Override
            public boolean isCancelled(int total, int pos, int length) {
                return false;
            }
        });

        assertEquals(3, chapters.size());
        int[] titleLines = {1, 4, 6};
        for (int i = 0; i < 3; i++) {
            TxtIndex chapter = chapters.get(i);
            int start = offset(lines, titleLines[i], "UTF-8");
            assertEquals(lines[titleLines[i]], chapter.getContentAlias().trim());
            assertEquals(start, (int) chapter.getStartPositionAlias());
            // Content begins on the line after the title, that is, the title's start plus its
            // bytes plus CRLF.
            assertEquals(offset(lines, titleLines[i] + 1, "UTF-8"), (int) chapter.getContentStartPositionAlias());
            // a chapter's text runs up to the next title, the last one to the end of the file
            int end = i < 2 ? offset(lines, titleLines[i + 1], "UTF-8") : offset(lines, lines.length, "UTF-8");
            assertEquals(end, chapter.getContentStartPositionAlias() + chapter.getContentLengthAlias());
        }
    }

    @Test
    public void storedPagesFollowEachOtherAndMatchTheLiveLayout() throws Exception {
        // A title plus 40 numbered body lines, enough to span more than three pages at font size
        // 60 on 720 by 1200.
        String[] lines = new String[41];
        lines[0] = "第一章 开端";
        for (int i = 1; i < lines.length; i++) {
            lines[i] = i + "号 " + BODY;
        }
        // In GB18030 each of these CJK characters takes two bytes, so byte offsets differ from
        // character counts.
        TxtPager pager = pager(lines, "GB18030");
        pager.setPagingDisabled(true);
        // The chapter is built by hand: it starts at 0, its content starts after the title line,
        // and it runs to the end of the file.
        TxtIndex chapter = new TxtIndex();
        chapter.setStartPositionAlias(0);
        chapter.setContentStartPositionAlias(offset(lines, 1, "GB18030"));
        chapter.setContentLengthAlias(offset(lines, lines.length, "GB18030") - chapter.getContentStartPositionAlias());

        // 5 is the first page number, so the pages are numbered 5, 6, 7 and so on.
        List<DocRecord> pages = pager.getTxtPages(chapter, 5, new TxtPager.PageCancelCallback() {
            @Override
            public boolean isCancelled(int total, int pos, int length) {
                return false;
            }
        });

        assertTrue(pages.size() > 3);
        List<Integer> liveStarts = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            DocRecord page = pages.get(i);
            assertEquals(5 + i, page.getPageNumber());
            // each page starts where the one before it ended, and the last ends with the chapter
            int expectedStart = i == 0 ? 0 : pages.get(i - 1).getWidthValue();
            assertEquals(expectedStart, page.getStartPos());
            // getWidthValue holds the page's end position, so the length is the end minus the
            // start.
            assertEquals(page.getWidthValue() - page.getStartPos(), page.getLength());
            // liveStarts is later compared with the stored starts, so the first nextPage must show
            // the first stored page, and each later call must show the next one.
            pager.nextPage();
            liveStarts.add(pager.getCurPostionBeg());
        }
        // The last page ends at the file's byte length, trailing CRLF included.
        assertEquals(offset(lines, lines.length, "GB18030"), pages.get(pages.size() - 1).getWidthValue());
        List<Integer> storedStarts = new ArrayList<>();
        for (DocRecord page : pages) {
            storedStarts.add(page.getStartPos());
        }
        assertEquals(storedStarts, liveStarts);
    }

    @Test
    public void searchHitsAreByteRangesOfTheFileCharset() throws Exception {
        String[] lines = {"第一章 开端", BODY, "山中无人，" + BODY};
        TxtPager pager = pager(lines, "GB18030");

        // The character occurs once in BODY and twice on the third line, which gives 3 hits.
        List<PageRects> hits = pager.findSearchHits("山");

        assertEquals(3, hits.size());
        int previousEnd = 0;
        for (int i = 0; i < hits.size(); i++) {
            PageRects hit = hits.get(i);
            assertEquals(i, hit.pageIndex);
            // The hit spans two bytes because GB18030 encodes this character in two.
            assertEquals(2, hit.endIndex - hit.startIndex);
            assertTrue(hit.startIndex >= previousEnd);
            assertEquals("山", pager.readUnderlineStr(hit.startIndex, hit.endIndex));
            previousEnd = hit.endIndex;
        }
        // The second hit is the first character of the third line, at the byte length of the first
        // two lines with their CRLFs.
        assertEquals(offset(lines, 2, "GB18030"), hits.get(1).startIndex);
    }

    private static TxtPager pager(String[] lines, String charset) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pager.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(String.join("\r\n", lines).concat("\r\n").getBytes(charset));
        }
        TxtPager pager = new TxtPager(720, 1200, 0);
        pager.setMd5("pager");
        pager.setCharset(charset);
        pager.openBook(file.getPath());
        pager.setFontSize(60);
        return pager;
    }

    /** Byte offset of line n in the file the lines make. */
    private static int offset(String[] lines, int n, String charset) throws Exception {
        // Each line adds its bytes plus 2 for CRLF. For example, the title line with 5 CJK
        // characters and a space is 15+1+2=18 bytes in UTF-8 and 10+1+2=13 in GB18030.
        int offset = 0;
        for (int i = 0; i < n; i++) {
            offset += (lines[i] + "\r\n").getBytes(charset).length;
        }
        return offset;
    }
}
