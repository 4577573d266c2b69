/*
 * Reads and writes text or bytes in files. The save methods open a stream in the app's private
 * files directory, on external storage or at a given path, and pass it to one of two private write
 * helpers that write, flush and close it. The read methods drain a stream in 1024-byte chunks into
 * a String. Failures are caught inside, so writers report false and readers return an empty string
 * instead of throwing. Static helpers create parent directories, delete trees, copy a file, hold a
 * File in updateFile and extract an extension.
 */
package com.bravizo.doc88lib.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class FileUtils {
	public boolean savePrivate(Context ctx, String filename, String content){
        return save(ctx, filename, content, Context.MODE_PRIVATE);
    }

    public boolean savePublic(Context ctx, String filename, String content){
        return save(ctx, filename, content, Context.MODE_PRIVATE);
    }

    public boolean saveAppend(Context ctx, String filename, String content){
        return save(ctx, filename, content, Context.MODE_APPEND);
    }

    public boolean saveWriteable(Context ctx, String filename, String content){
        return save(ctx, filename, content, Context.MODE_PRIVATE);
    }

    public boolean saveReadable(Context ctx, String filename, String content){
        return save(ctx, filename, content, Context.MODE_PRIVATE);
    }

    /**
     * mode goes straight to openFileOutput: with MODE_APPEND the content follows any existing
     * data, and with MODE_PRIVATE the file is replaced.
     */
    public boolean save(Context ctx, String filename, String content, int mode){
        boolean ret=false;
        try {
            FileOutputStream fos=ctx.openFileOutput(filename, mode);
            ret = write(content, fos);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public boolean saveToSdcard(String filename, String content){
        boolean ret=false;
        try {
            // The false flag truncates an existing file instead of appending to it.
            FileOutputStream fos=new FileOutputStream(
                    Environment.getExternalStorageDirectory()+File.separator+filename,
                    false);
            ret = write(content, fos);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 存到指定位置
     */
    public boolean saveToWhere(String where, String content){
        boolean ret = false;
        try {
            FileOutputStream fos = new FileOutputStream(where, false);
            ret = write(content, fos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean saveToWhere(String where, byte[] content){
        boolean ret = false;
        try {
            FileOutputStream fos = new FileOutputStream(where, false);
            ret = write(content, fos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private boolean write(String content, FileOutputStream fos)
    throws IOException {
        // The writer uses the platform default charset. Closing it also closes fos, so each stream
        // serves a single write.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
        writer.write(content);
        writer.flush();
        writer.close();
        return true;
    }

    private boolean write(byte[] bs, FileOutputStream fos)
            throws IOException {
        fos.write(bs);
        fos.flush();
        fos.close();
        return true;
    }

    public String read(Context ctx, String filename){
        // Stays empty if the file cannot be opened or read. The bytes are decoded with the
        // platform default charset.
        String ret = "";
        try {
            FileInputStream fis=ctx.openFileInput(filename);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            fis.close();

            ret = baos.toString();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String read(File f){
        String ret = "";
        try {
            FileInputStream fis=new FileInputStream(f);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            fis.close();

            ret = baos.toString();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String readFromWhere(String where){
        String ret = "";
        // Unlike the other readers, this one drops an IOException without printing a stack trace.
        try {
            FileInputStream fis=new FileInputStream(where);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            fis.close();

            ret = baos.toString();
            baos.close();
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * 建立指定文件的父文件夹
     * @param filepath e.g. /rootDir/a/b/c/filename
     */
    public static String makeFileDir(String filepath){
        if(filepath != null){
            // Keeps everything up to and including the last separator, so /rootDir/a/b/c/filename
            // gives /rootDir/a/b/c/.
            String dirpath = filepath.substring(0,filepath.lastIndexOf(File.separator)+1);
            File f = new File(dirpath);
            if(!f.exists() && dirpath.length() >= 2){
                // Dropping two characters removes the trailing separator and at least one name
                // character, so cutting at the new last separator gives the parent, /rootDir/a/b/
                // in the example. The recursion creates ancestors first, which lets the
                // single-level mkdir below succeed.
                dirpath = dirpath.substring(0,dirpath.length()-2);
                dirpath = dirpath.substring(0,dirpath.lastIndexOf(File.separator)+1);
                makeFileDir(dirpath);
                f.mkdir();
            }
        }
        // Returns the argument unchanged, whether or not any directories were made.
        return filepath;
    }

    /**
     * 删除cache文件
     * @param f 要删除的文件夹或文件名
     */
    public static void delete(File f){
        // Files are removed directly. A path that is neither a file nor a directory, such as one
        // that does not exist, is left alone.
        if(f.isFile()){
            f.delete();
            return;
        }
        if(f.isDirectory()){
            File[] files = f.listFiles();

            // listFiles returns null when the directory cannot be listed. The delete is still
            // attempted and fails if the directory is not empty.
            if(files == null || files.length == 0){
                f.delete();
                return;
            }

            for(int i=0;i<files.length;++i){
                delete(files[i]);
            }
            // Children go first because File.delete cannot remove a non-empty directory.
            f.delete();
        }
    }

    /**
     * 复制单个文件
     * @param oldPath String 原文件路径 如：c:/fqf.txt
     * @param newPath String 复制后路径 如：f:/fqf.txt
     */
    public static void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            // A missing source makes the copy do nothing without any message; an existing target
            // is overwritten.
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1024];
                while ( (byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    // Prints the running byte total after each chunk.
                    System.out.println(bytesum);
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        }
        catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }
    public static File updateFile;
    /**
     * Only builds a File handle and stores it in the static updateFile, replacing any earlier one.
     * Nothing is created on disk here.
     */
    public static void createFile(String url)
    {
        // 创建文件
        updateFile=new File(url);
    }
    /**
     * 获取指定文件名的扩展名
     *
     * @param fileName
     *            文件名
     * @return 指定文件名扩展名
     */
    public static String getFileExtension(String fileName)
    {
        String result = "";
        if (StringUtils.isNotEmpty(fileName))
        {
            int extensionPosition = fileName.lastIndexOf('.');
            // Requires a dot that is not the last character: "a.txt" gives "txt", "a." gives ""
            // and ".bashrc" gives "bashrc". Only the part after the last dot is kept, so
            // "x.tar.gz" gives "gz".
            if ((extensionPosition > -1) && (extensionPosition < fileName.length() - 1))
            {
                result = fileName.substring(extensionPosition + 1);
            }
        }
        return result;
    }

}
