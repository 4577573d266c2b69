// Stand-in for the maker's packaged-document library (com.bravizo.xdflib, XDF packages), which
// can't be had. Real XDF packages are protected with the maker's keys; this stand-in decodes
// nothing and knows no key. It reads only packages that carry their parts in plain form: a zip
// archive whose entry "xdf.json" is the package info the callers check (version, p_code, xdf_ext)
// and whose other entries are the document's cache files (doc.ybs, docSrc.xml, state.ini, page
// files). Anything else, protected XDF files included, gives no info, which the callers refuse.
package com.bravizo.xdflib;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class XdfCore {
    private static final String INFO = "xdf.json";

    /** The package info as JSON text, or null when the file holds none. */
    public static String loadXdfInfo(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry info = zip.getEntry(INFO);
            if (info == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(zip.getInputStream(info), out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Unpacks the document's files into cacheDir/<p_code>/; false when the package can't be read. */
    public static boolean loadXdfArchive(String path, String cacheDir) {
        try (ZipFile zip = new ZipFile(path)) {
            String info = loadXdfInfo(path);
            String pCode = info == null ? "" : new JSONObject(info).optString("p_code");
            if (pCode.isEmpty() || pCode.contains("/") || pCode.contains("..")) {
                return false;
            }
            File dir = new File(cacheDir, pCode);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || INFO.equals(entry.getName()) || entry.getName().contains("..")) {
                    continue;
                }
                File file = new File(dir, entry.getName());
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(zip.getInputStream(entry), out);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
