/*
 * Renders a page of text as a custom View. Each ItemGroup in the list is one line of WordBox
 * entries. Each word box is filled with the background paint, tinted, and then has its text drawn
 * inside it. The last line in the list is tinted with the selected paint and the others with the
 * normal paint. Flagged lines are drawn with the title paint; other words are spread across their
 * box width, and the setters change the paints used by later draws.
 */
package com.bravizo.reader.diyview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bravizo.reader.model.ItemGroup;
import com.bravizo.reader.model.WordBox;
import com.doc88reader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TextLineView extends View {
    private List<ItemGroup> lines = new ArrayList<>();
    /**
     * Reset on every draw to the final element of lines.
     */
    private ItemGroup lastLine = null;

    private Paint normalPaint;
    private Paint selectedPaint;
    private Paint bgPaint;
    /**
     * mPaint draws body words and cPaint draws flagged title lines.
     */
    private Paint mPaint;
    private Paint cPaint;
    private Paint cDivPaint;
    private int fontSize = 40;
    private int fontColor = 0xff2e2204;
    private int titleSize = 80;
    private int titleColor = 0xff2e2204;
    private int backgroundColor = 0xffffecce;

    private String label;
    public TextLineView(Context context) {
        super(context);
        initPaints();
    }

    public TextLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TextLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints(){
        normalPaint = new Paint();
        normalPaint.setColor(ContextCompat.getColor(getContext(), R.color.daoke_blue_transparency));
        selectedPaint = new Paint();
        selectedPaint.setColor(ContextCompat.getColor(getContext(), R.color.daoke_red_transparency));

        bgPaint = new Paint();
        bgPaint.setColor(ContextCompat.getColor(getContext(), R.color.doc88_reader_txt_bg));



        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTypeface(Typeface.DEFAULT);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(fontSize);
        mPaint.setColor(fontColor);

        cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cPaint.setTypeface(Typeface.DEFAULT);
        cPaint.setTextAlign(Paint.Align.LEFT);
        cPaint.setTextSize(titleSize);
        cPaint.setColor(titleColor);

        cDivPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cDivPaint.setColor(titleColor);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(lines!=null && lines.size()>0) {
            lastLine = lines.get(lines.size() - 1);
            for (int i = 0; i < lines.size(); i++) {
                ItemGroup line = lines.get(i);
                // Selection uses equals, so any earlier line equal to the last one is also tinted
                // as selected.
                if(line.equals(lastLine)) drawWords(canvas, line, selectedPaint);
                else drawWords(canvas, line, normalPaint);
            }
        }
    }

    private void drawWords(Canvas canvas,ItemGroup line,Paint linePaint){
        for (WordBox word : line.items) {
            RectF wordRect = word.bounds;
            String wordTxt = word.text;
            // The background fill comes first so the tint paint is layered over the page colour
            // rather than over anything drawn earlier in the box.
            canvas.drawRect(wordRect.left * 1.f, wordRect.top * 1.f, wordRect.right * 1.f, wordRect.bottom * 1.f, bgPaint);
            canvas.drawRect(wordRect.left * 1.f, wordRect.top * 1.f, wordRect.right * 1.f, wordRect.bottom * 1.f, linePaint);

            if (line.flag) {
                // The baseline sits titleSize below the box top; setFontSize does not change
                // titleSize.
                canvas.drawText(wordTxt, wordRect.left * 1.f, wordRect.top * 1.f + titleSize, cPaint);
            } else {
                float spaceSize = 0;
                // Spare width is the box width minus the measured text width, e.g. a 100-wide box
                // holding "abc" measured at 70 leaves 30, which becomes 15 per gap across the two
                // gaps.
                spaceSize = (wordRect.right - wordRect.left - mPaint.measureText(wordTxt));
                float wordWidth = wordRect.left * 1.f;

                if(spaceSize>0) {
                    //剩余宽度平均分配到字符间距
                    spaceSize = spaceSize / (wordTxt.length() - 1);
                    // For a one-character word the gap divisor is zero, giving an infinite
                    // spacing, but only that single character is drawn before the loop ends.
                    for (int cindex = 0; cindex < wordTxt.length(); cindex++) {
                        String c_word = wordTxt.substring(cindex, cindex + 1);
                        //最后一个字符若为标点符号，则向右偏移绘制
                        if (cindex == (wordTxt.length() - 1) && Pattern.compile("\\p{P}").matcher(c_word).find()) {
                            // A trailing punctuation mark is nudged right by a third of its own
                            // width.
                            float offset = mPaint.measureText(c_word) / 3;
                            canvas.drawText(c_word, wordWidth + offset, wordRect.top * 1.f + fontSize, mPaint);
                        } else {
                            canvas.drawText(c_word, wordWidth, wordRect.top * 1.f + fontSize, mPaint);
                        }
                        // Advance by the character's width plus the shared gap, so the final
                        // character ends near the box's right edge.
                        wordWidth = wordWidth + spaceSize + mPaint.measureText(c_word);
                    }
                }else{
                    //spaceSize<=0的情况下，直接填补文字，不考虑字符间距
                    canvas.drawText(wordTxt.substring(0,wordTxt.length()), wordWidth, wordRect.top * 1.f + fontSize, mPaint);
                }
            }
        }
    }
    /**
     * Only body text size changes; the title paint keeps its size.
     */
    public void setFontSize(int fontSize){
        this.fontSize=fontSize;
        this.mPaint.setTextSize(fontSize);
    }
    /**
     * Body and title text share one colour after this call.
     */
    public void setFontColor(int fontColor){
        this.fontColor=fontColor;
        this.titleColor=fontColor;
        this.mPaint.setColor(fontColor);
        this.cPaint.setColor(this.titleColor);
    }
    public void changeBackgroudColor(int backgroundColor){
        this.backgroundColor=backgroundColor;
        this.bgPaint.setColor(backgroundColor);
    }
    public List<ItemGroup> getLines() {
        return lines;
    }

    /**
     * The list is stored as given, not copied; a null or empty list makes onDraw draw nothing.
     */
    public void setLines(List<ItemGroup> lines) {
        this.lines = lines;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
