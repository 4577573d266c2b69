/*
 * Holds int flag arrays for heads and pages, two further flag arrays and a p_code string. The head
 * and page arrays can be set whole, one slot at a time, or parsed from a comma-separated string.
 * toString writes them back as two comma lists joined by ';' and a newline, turning each 1 into 0.
 */
package com.bravizo.reader.model.initFile;

public class InitFileInfo {

    private int[] isHeadOk;
    private int[] isPageOk;
    private String p_code;
    private int[] extraOkFlags;
    private int[] altOkFlags;

    public int[] getIsHeadOk() {
        return isHeadOk;
    }

    public void setIsHeadOk(int[] isHeadOk) {
        this.isHeadOk = isHeadOk;
    }

    /**
     * The array must already be set, and an index outside it throws
     * ArrayIndexOutOfBoundsException; the same holds for the page variant below.
     */
    public void setIsHeadOk(int index,int value)
    {
        this.isHeadOk[index]=value;
    }


    public void setIsHeadOk(String flags)
    {
        //分隔后转成int数组
        String[] arr=flags.trim().split(",");
        isHeadOk=new int[arr.length];
        for(int i=0;i<isHeadOk.length;i++)
        {
            // Only the whole string is trimmed, so "1, 0" fails because parseInt(" 0") throws
            // NumberFormatException, while "1,0,2" gives {1,0,2}.
            isHeadOk[i]=Integer.parseInt(arr[i]);
        }
    }

    public int[] getIsPageOk() {
        return isPageOk;
    }

    public void setIsPageOk(int[] isPageOk) {
        this.isPageOk = isPageOk;
    }

    public void setIsPageOk(int index,int value)
    {
        this.isPageOk[index]=value;
    }

    public void setIsPageOk(String flags)
    {
        //分隔后转成int数组
        String[] arr=flags.trim().split(",");
        isPageOk=new int[arr.length];
        for(int i=0;i<isPageOk.length;i++)
        {

            isPageOk[i]=Integer.parseInt(arr[i]);
        }
    }


    @Override
    public String toString() {
        String page="";
        String head="";
        for(int i=0;i<isHeadOk.length;i++)
        {
            if(head.length()>0)
                head+=",";
            // Example: head {1,2,0} and page {0,1} print as "0,2,0;" then a newline then "0,0".
            // Both arrays must be non-null or the loops throw.
            if(isHeadOk[i]==1)
                head+="0";
            else
                head+=isHeadOk[i];
        }
        for(int i=0;i<isPageOk.length;i++)
        {
            if(page.length()>0)
                page+=",";
            if(isPageOk[i]==1)
                page+="0";
            else
                page+=isPageOk[i];
        }
        return head+";\n"+page;
    }

    public String getP_code() {
        return p_code;
    }

    public void setP_code(String p_code) {
        this.p_code = p_code;
    }

    public int[] getExtraOkFlags() {
        return extraOkFlags;
    }

    public void setExtraOkFlags(int[] extraOkFlags) {
        this.extraOkFlags = extraOkFlags;
    }

    public int[] getAltOkFlags() {
        return altOkFlags;
    }

    public void setAltOkFlags(int[] altOkFlags) {
        this.altOkFlags = altOkFlags;
    }
}
