/*
 * Converts Markdown from a file, a stream or a string into a PDF. Each input overload wraps its
 * source in a BufferedReader and funnels into the reader overload, which parses it into
 * MarkdownNode objects with MarkdownParser. The node overload drives a PdfWriter2 through
 * beginWork, decorate and afterWork, then relays its success or failure to the caller's
 * OnFileCallBack.
 */
package com.bravizo.lib.mdtopdf.export;

import android.content.Context;

import com.bravizo.lib.mdtopdf.markdown.MarkdownNode;
import com.bravizo.lib.mdtopdf.markdown.MarkdownParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * 生产pdf文档
 * 内部调用 beginWork()--> decorate() -->afterWork()
 */
public class PdfProducer {

    /**
     * Charset used by the file and stream overloads; the string overload reads characters directly
     * and ignores it.
     */
    public static String Encoding="UTF-8";

    //文件回调
    public interface OnFileCallBack{
        //生成成功
        void onSuccess(File pdf);
        //生成失败
        void onException();
    }

    public static void produce(Context context,File file,String ownerPassword,String path,OnFileCallBack onFileCallBack)
            throws FileNotFoundException, UnsupportedEncodingException {

        // An unknown charset name in Encoding surfaces here as UnsupportedEncodingException.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file),Encoding));
        produce(context,br,ownerPassword,path,onFileCallBack);

    }
    public static void produce(Context context,InputStream inputStream,String ownerPassword,String path,OnFileCallBack onFileCallBack)
            throws FileNotFoundException {
        // Charset.forName rejects an unknown name with an unchecked exception instead.
        BufferedReader br =  new BufferedReader(new InputStreamReader(inputStream, Charset.forName(Encoding)));
        produce(context,br,ownerPassword,path,onFileCallBack);

    }
    public static void produce(Context context,String markdown,String ownerPassword,String path,OnFileCallBack onFileCallBack)
            throws FileNotFoundException {
        BufferedReader br = new BufferedReader(new StringReader(markdown));
        produce(context,br,ownerPassword,path,onFileCallBack);

    }
    public static void produce(Context context,BufferedReader br,String ownerPassword,String path,OnFileCallBack onFileCallBack) throws FileNotFoundException {

        List<MarkdownNode> list = MarkdownParser.analyze(br);
        produce(context,list,ownerPassword,path,onFileCallBack);
    }
    /**
     * onFileCallBack is dereferenced inside both listener methods, so it must not be null.
     */
    public static void produce(final Context context,List<MarkdownNode> list, String ownerPassword, final String path, final OnFileCallBack onFileCallBack) throws FileNotFoundException {
        PdfWriter2 pw = new PdfWriter2();
        pw.beginWork(ownerPassword);
        pw.decorate(list);
        pw.afterWork(context,ownerPassword,path);
        pw.setOnFileToPdfListener(new PdfWriter2.ToPdfInterface() {
            @Override
            public void success(File pdf) {
                onFileCallBack.onSuccess(pdf);
            }

            @Override
            public void exception() {
                onFileCallBack.onException();
            }
        });
    }




    //获取文件扩展名
    private static String getExtOfFile(String filename) {
        if(filename == null) {
            return "";
        }
        // lastIndexOf picks the final dot: "a.tar.gz" gives "gz", "readme" gives "", and "file."
        // gives "".
        final int index = filename.lastIndexOf(".");
        if(index < 0) {
            return "";
        }

        return filename.substring(index + 1);
    }

}
