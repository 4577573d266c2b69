/*
 * Holds per-chapter status flags, one int per chapter, plus an md5 string. init sizes the flag
 * array and zeroes each entry.
 */
package com.bravizo.reader.model.initFile;

public class InitChapterInfo {

    private int[] isChapterOk;
    private String md5;

    public int[] getIsChapterOk() {
        return isChapterOk;
    }

    public void setIsChapterOk(int[] isChapterOk) {
        this.isChapterOk = isChapterOk;
    }

    /**
     * A negative size makes the allocation throw NegativeArraySizeException before the loop runs.
     */
    public void init(int size)
    {
        this.isChapterOk=new int[size];
        for(int i=0;i<size;i++)
        {
            isChapterOk[i]=0;
        }
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
