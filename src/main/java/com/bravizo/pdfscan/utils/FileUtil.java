/*
 * Reads and writes text or bytes, either in the app's private storage through a Context or at
 * plain filesystem paths, and offers static helpers that create parent directories, delete trees
 * recursively and copy single files. Every save goes through one of two private write overloads
 * that flush and close the stream and return true. The public callers catch any exception, print
 * it and return false. The read methods collect the whole file into memory and return an empty
 * string on failure.
 */
package com.bravizo.pdfscan.utils;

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

public class FileUtil {
    public static File updateFile = null;

    public boolean savePrivate(Context context, String path_name,
                               String dataToSave) {
        return save(context, path_name, dataToSave, Context.MODE_PRIVATE);
    }

    public boolean savePublic(Context context, String path_name,
                              String dataToSave) {
        // The file is kept private to this app.
        return save(context, path_name, dataToSave, Context.MODE_PRIVATE);
    }

    public boolean saveAppend(Context context, String path_name,
                              String dataToSave) {
        // MODE_APPEND adds to the end of an existing file, whereas the private, public, writeable
        // and readable variants all pass MODE_PRIVATE and overwrite it.
        return save(context, path_name, dataToSave, Context.MODE_APPEND);
    }

    public boolean saveWriteable(Context context, String path_name,
                                 String dataToSave) {
        return save(context, path_name, dataToSave,
                Context.MODE_PRIVATE);
    }

    public boolean saveReadable(Context context, String path_name,
                                String dataToSave) {
        return save(context, path_name, dataToSave,
                Context.MODE_PRIVATE);
    }

    /**
     * 保存文件到sdcard
     *
     * @param filename 相对sdcard根目录的文件路径
     * @param content  文本內容
     */
    public boolean saveToSdcard(String filename, String content) {
        boolean res = false;

        try {
            // Resolves filename against the external storage root; the false flag truncates any
            // existing file instead of appending.
            FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + filename, false);
            res = write(content, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 保存文件到指定路径
     *
     * @param filename 文件全路径
     * @param content  文本內容
     */
    public boolean saveToWhere(String filename, String content) {
        boolean res = false;
        try {
            FileOutputStream out = new FileOutputStream(filename, false);
            res = write(content, out);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 保存文件到指定路径
     *
     * @param filename 文件全路径
     * @param content  文本內容
     */
    public boolean saveToWhere(String filename, byte[] content) {
        boolean res = false;

        try {
            FileOutputStream out = new FileOutputStream(filename, false);
            res = write(content, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public boolean save(Context context, String path_name, String dataToSave,
                        int mode) {
        boolean res = false;

        try {
            // path_name is a name inside the app's files directory, not a full path;
            // openFileOutput creates a missing file, and a name containing a separator throws,
            // which is caught and yields false.
            FileOutputStream out = context.openFileOutput(path_name, mode);
            res = write(dataToSave, out);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    private boolean write(String dataToSave, FileOutputStream out) throws IOException {
        // Encodes with the platform default charset, and closing the writer also closes out. The
        // method only returns true, so a failure surfaces as an IOException that the caller turns
        // into false.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        writer.write(dataToSave);
        writer.flush();
        writer.close();
        return true;
    }

    private boolean write(byte[] dataToSave, FileOutputStream out) throws IOException {
        out.write(dataToSave);
        out.flush();
        out.close();
        return true;
    }


    public String read(Context context, String path_name) {
        String readValue = "";

        try {
            FileInputStream in = context.openFileInput(path_name);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while (true) {
                int size = in.read(buffer);
                if (size == -1)
                    break;
                bout.write(buffer, 0, size);
            }

            in.close();
            // Decodes the collected bytes with the platform default charset, matching how
            // write(String) encodes them.
            readValue = bout.toString();
            bout.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stays empty when the file is missing or unreadable, so callers cannot tell a failure
        // from an empty file.
        return readValue;
    }

    public String read(File file) {
        String readValue = "";

        try {
            FileInputStream in = new FileInputStream(file);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            while (true) {
                int size = in.read(buffer);
                if (size == -1)
                    break;
                bout.write(buffer, 0, size);
            }

            in.close();
            readValue = bout.toString();
            bout.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return readValue;
    }

    public String readFromWhere(String path_name_all) {
        String readValue = "";

        try {
            FileInputStream in = new FileInputStream(path_name_all);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            while (true) {
                int size = in.read(buffer);
                if (size == -1)
                    break;
                bout.write(buffer, 0, size);
            }

            in.close();
            readValue = bout.toString();
            bout.close();

        } catch (IOException e) {
        }

        // Only IOException is caught here; a missing file raises FileNotFoundException, which is
        // an IOException, so it also yields an empty string.
        return readValue;
    }

    /**
     * 新建目录
     */
    public static String makeFileDir(String filePathAndName) {
        if (filePathAndName == null)
            return filePathAndName;

        String filePath = filePathAndName;
        // Keeps everything up to and including the last separator, so "/a/b/c.txt" becomes
        // "/a/b/"; with no separator, end is -1 and the prefix is empty, which is too short to
        // create anything.
        int end = filePathAndName.lastIndexOf(File.separator);
        filePath = filePathAndName.substring(0, end + 1);

        File file = new File(filePath);

        if (!file.exists()) {

            if (filePath.length() >= 2) {
                //递归创建父级目录
                String cutDir = filePath.substring(0, filePath.length()-2);
                int endCut = cutDir.lastIndexOf(File.separator);
                String makeDir = cutDir.substring(0,endCut+1);
                makeFileDir(makeDir);

                file.mkdir();
            }
        }
        // Returns the argument unchanged, whether or not any directory was created.
        return filePathAndName;
    }

    public static void delete(File f) {

        // Plain files are deleted at once; a path that is neither a file nor a directory, such as
        // one that does not exist, is left alone.
        if (f.isFile()) {
            f.delete();

            return;
        }

        if (f.isDirectory()) {
            File delFile[] = f.listFiles();
            if (delFile != null && delFile.length != 0) {
                // Children are removed first because File.delete fails on a non-empty directory; a
                // null listing still leads to an attempt to delete f itself.
                for (int j = 0; j < delFile.length; j++) {
                    delete(delFile[j]);
                }
                f.delete();
            } else {
                f.delete();
            }
        }
    }

    public static void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            //文件存在时
            if (oldfile.exists()) {
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1024];
                //读入新文件
                while ((byteread = inStream.read(buffer)) != -1) {
                    // Running total of bytes copied so far, printed after each chunk.
                    bytesum += byteread; //字节数文件大小
                    System.out.println(bytesum);
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }

    }
}
