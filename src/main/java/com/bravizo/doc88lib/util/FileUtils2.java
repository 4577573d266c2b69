/*
 * Lists, orders, filters and sizes files on disk, and formats byte counts as text. listFilesSorted
 * sorts a directory's entries by name, ignoring case, and then puts directories first.
 * filterFilesByTypes keeps files by extension, against lists such as IMPORT_FILE_TYPES. The size
 * helpers add up a directory tree recursively and pass the total to formatSize, which picks a unit
 * from SIZE_UNITS.
 */
package com.bravizo.doc88lib.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileUtils2 {

    public static final String[] IMPORT_FILE_TYPES = new String[]{".pdf", ".txt",".doc",  ".docx", ".ppt",   ".pptx", ".xls", ".xlsx", ".xdf",".epub",".mobi",
            "azw",
            "azw3",
            "azw4",
            "caj",
            "md"
    };
    public static final String[] UPLOAD_BASE_TYPES  = {".pdf", ".doc",  ".docx", ".xls", ".xlsx",".pptx", ".ppt",".txt"};
    public static final String[] UPLOAD_ALL_TYPES = {".pdf", ".doc",  ".docx", ".xls", ".xlsx",
            ".pptx", ".ppt",
            ".wps",
            ".zip",".rar",
            ".txt",
            ".jpg",".jpeg",".gif",".bmp",".swf", ".png",".lsp"};


    /**
     * Returns an empty array for null or non-directory input. It can still return null if
     * File.listFiles fails.
     */
    public static File[] listSubFiles(File f) {
        if (f != null && f.isDirectory()) {
            return f.listFiles();
        }
        return new File[0];
    }

    public static boolean isRegularFile(File f) {
        return f.isFile();
    }

    public static boolean isDir(File f)
    {
        return f.isDirectory();
    }
    /**
     * Stable partition: directories, then regular files, each group keeping its input order.
     * Entries that are neither are dropped.
     */
    public static List<File> sortDirsFirst(List<File> files) {

        List<File> list = new ArrayList<>();
        for (File f : files) {
            if (isDir(f)) {
                list.add(f);
            }
        }
        for (File f : files) {
            if (isRegularFile(f)) {
                list.add(f);
            }
        }
        return list;
    }


    public static File[] listFilesSorted(File f) {
        File[] allfiles = listSubFiles(f);
        List<File> list = new ArrayList<>();
        // Guards against listFiles returning null on an I/O error.
        if (allfiles == null) {
            return new File[0];
        }

        for (File aFile : allfiles) {
            list.add(aFile);
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File file, File newFile) {
                return file.getName().compareToIgnoreCase(newFile.getName());

            }
        });
        // Sorting by name before partitioning keeps each group alphabetical, because sortDirsFirst
        // preserves order.
        List<File> dirFirstList = sortDirsFirst(list);

        File[] resultAllFiles = new File[dirFirstList.size()];
        dirFirstList.toArray(resultAllFiles);
        return resultAllFiles;
    }

    public static File[] filterImportFiles(File[] files) {
        return filterFilesByTypes(files, IMPORT_FILE_TYPES);
    }

    /**
     * Directories are always kept, hidden ones included. Names starting with a dot are skipped.
     * Types must be lowercase to match.
     */
    public static File[] filterFilesByTypes(File[] files, String[] types) {
        List<File> list = new ArrayList<>();

        for (File file : files) {
            if (file.isDirectory()) {
                list.add(file);
                continue;
            }
            // Lowercasing makes the match case-insensitive. For example, "Report.PDF" becomes
            // "report.pdf" and matches ".pdf".
            String fileName = file.getName().toLowerCase();
            if (fileName.startsWith(".")) {
                continue;
            }
            for (String type : types) {
                if (file.isFile() && fileName.toLowerCase().endsWith(type)) {
                    list.add(file);
                    // Stops at the first match so a file is added only once, even if two types
                    // match.
                    break;
                }
            }
        }
        File[] resultFiles = new File[list.size()];
        list.toArray(resultFiles);
        return resultFiles;
    }

    public static List<File> keepRegularFiles(List<File> files) {
        List<File> list = new ArrayList<>();
        for (File aFile : files) {
            if (isRegularFile(aFile)) {
                list.add(aFile);
            }
        }
        return list;
    }

    /**
     * 计算文件夹大小
     */
    public static long computeFolderSize(File file) {
        long size = 0;
        try {
            // Any exception is printed and the partial sum is returned. This includes the one
            // thrown when listFiles returns null, such as for a regular-file argument.
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // 如果下面还有文件
                if (isDir(fileList[i])) {
                    size = size + computeFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * For a file this returns its formatted size. For a directory it returns the count of direct
     * children with a fixed suffix appended, and an unreadable directory counts as 0.
     */
    public static String formatSizeOrCount(File f) {
        if (isRegularFile(f)) {
            return formatSize(f.length());
        }
        File[] list = f.listFiles();
        int count = 0;

        if (list != null) {
            count = list.length;
        }
        return count + "\u9879";
    }


    /**
     * 返回文件夹或文件的大小
     *
     * @param retval file对象
     * @return 尺寸
     */
    public static String formatFileSize(File retval) {
        return formatSize(computeSizeBytes(retval));
    }


    /**
     * Returns "0B" for a null path or one that does not exist.
     */
    public static String formatFileSize(String tempFile) {
        String sizestr = "0B";
        if (tempFile != null) {
            File file = new File(tempFile);
            if (file.exists()) {
                sizestr = formatSize(computeSizeBytes(file));
            }
        }
        return sizestr;
    }

    /**
     * Recurses through subdirectories and adds up regular-file lengths. Unlike computeFolderSize,
     * it accepts a regular file directly and treats a null listing as 0.
     */
    public static long computeSizeBytes(File retval) {
        if (isRegularFile(retval)) {
            return retval.length();
        }
        File[] fileList = retval.listFiles();
        long size = 0;
        if (fileList != null) {

            for (File aFileList : fileList) {
                if (aFileList != null) {
                    size += computeSizeBytes(aFileList);
                }
            }
        }
        return size;
    }



    private static String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB", "BB", "NB", "DB", "CB", "XB"};

    public static String formatSize(double value) {
        return formatSizeWithBase(value, 1024);
    }

    /**
     * Values below base keep the raw double with "B". For example, 500 gives "500.0B". Otherwise
     * the value is divided by increasing powers of base until the result falls below base. For
     * example, 1536 with base 1024 gives 1.5 at index 1, so "1.50KB".
     */
    public static String formatSizeWithBase(double value, int base) {

        if (value != 0) {
            double result;

            if (value < base) {
                result = value;
                return result + SIZE_UNITS[0];
            } else {


                result = 0.01;
                int index;
                for (index = 1; index < SIZE_UNITS.length; index++) {
                    double right = Math.pow(base, index);
                    result = divideWithMinimum(value, right);
                    if (result < base) {

                        // The default locale sets the decimal separator, so the output may use a
                        // comma.
                        return String.format(Locale.getDefault(), "%.2f", result) + SIZE_UNITS[index];
                    }
                }


                return String.format(Locale.getDefault(), "%.2f", result) + SIZE_UNITS[index];

            }
        }

        return "0B";
    }

    // Divides, but never yields less than 0.01 for a non-zero value
    private static double divideWithMinimum(double value, double divisor) {
        double result = value / divisor;
        if (value != 0 && result < 0.01) {
            return 0.01;
        }
        return result;
    }

}
