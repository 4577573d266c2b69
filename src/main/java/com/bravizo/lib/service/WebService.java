/*
 * Runs a small HTTP server inside an Android Service. The first start command binds a ServerSocket
 * on PORT and starts an accept thread, which hands each connection to its own thread. A handler
 * reads the request line and headers. For a POST with a multipart boundary it streams each file
 * part into the document folder. It then answers every request with the same upload page and
 * closes the socket. The serverSocket field is the shared state: it is non-null while serving, and
 * onDestroy closes it, which ends the accept loop.
 */
package com.bravizo.lib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.broadcast.UploadBroadcast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * PC transfer over Wi-Fi: while running it serves, on port 12345, a page with a file form for the
 * computer's browser. Every file posted from it is saved in the document folder and announced
 * with WIFI_UPLOAD_FILE_RECEIVE_FINISH, extra "uploadFile" holding the saved path.
 */
public class WebService extends Service {
    public static final int PORT = 12345;
    private static final String PAGE = "<html><head><meta charset=\"utf-8\"><title>电脑传书</title></head><body>"
            + "<form method=\"post\" enctype=\"multipart/form-data\" action=\"/upload\">"
            + "<input type=\"file\" name=\"file\" multiple><input type=\"submit\" value=\"上传\"></form></body></html>";
    /**
     * Non-null only while serving; onStartCommand checks it so that repeated start commands do not
     * bind twice.
     */
    private ServerSocket serverSocket;

    /**
     * stopService leads to onDestroy, which closes the server socket.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, WebService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (serverSocket == null) {
            try {
                serverSocket = new ServerSocket();
                // Set before bind so that a quick restart can rebind the port while old
                // connections still linger.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(PORT));
            } catch (IOException e) {
                e.printStackTrace();
                serverSocket = null;
                stopSelf();
                return START_NOT_STICKY;
            }
            // A local copy keeps the loop on this socket after onDestroy sets the field to null.
            final ServerSocket server = serverSocket;
            new Thread(() -> {
                // accept throws once the socket is closed; the loop condition then sees the socket
                // closed and ends.
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        // Each connection gets its own thread, so a long upload does not hold up
                        // accept.
                        new Thread(() -> handle(socket)).start();
                    } catch (IOException e) {
                        // closed by onDestroy
                    }
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    private void handle(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            String boundary = null;
            String line;
            // Headers end at the first empty line; readLine returns an empty string for a bare
            // CRLF.
            while ((line = readLine(in)) != null && line.length() > 0) {
                int i = line.toLowerCase().indexOf("boundary=");
                if (line.toLowerCase().startsWith("content-type:") && i > 0) {
                    // E.g. the header Content-Type: multipart/form-data; boundary="xyz" gives xyz:
                    // adding 9 skips the text boundary= and the quotes are removed.
                    boundary = line.substring(i + 9).replace("\"", "").trim();
                }
            }
            // Other requests, such as the browser's first GET, just receive the page; after a POST
            // the same page is sent back.
            if (requestLine != null && requestLine.startsWith("POST") && boundary != null) {
                receiveFiles(in, boundary);
            }
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // Content-Length counts the UTF-8 bytes of the page, not its characters.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads a multipart/form-data body part by part; parts with a file name are written to the
     * document folder, the others are skipped.
     */
    private void receiveFiles(InputStream in, String boundary) throws IOException {
        // E.g. the boundary xyz gives the 7 bytes CR LF - - x y z.
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
        // the body opens with the delimiter less its leading CRLF
        copyUntil(in, delimiter, 2, null);
        while (true) {
            // After a delimiter, the rest of the line is empty when another part follows and
            // starts with -- after the last part.
            String end = readLine(in);
            if (end == null || end.startsWith("--")) {
                return;
            }
            String fileName = null;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int i = line.indexOf("filename=\"");
                if (line.toLowerCase().startsWith("content-disposition:") && i > 0) {
                    // E.g. filename="C:\dir\a.pdf" gives a.pdf: first the text up to the last
                    // quote, then everything after the last slash or backslash.
                    fileName = line.substring(i + 10, line.lastIndexOf('"'));
                    // some browsers send the whole client path
                    fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                }
            }
            // Form fields, and a file input left empty, have no usable name; their data is drained
            // up to the next delimiter.
            if (fileName == null || fileName.length() == 0) {
                copyUntil(in, delimiter, 0, null);
                continue;
            }
            // A file already there under the same name is overwritten.
            File file = new File(Doc88Application.getDocPath(), fileName);
            // copyUntil writes byte by byte
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            boolean complete;
            try {
                complete = copyUntil(in, delimiter, 0, out);
            } finally {
                out.close();
            }
            // The stream ended before the closing delimiter, so the partial file is deleted and
            // reading stops.
            if (!complete) {
                file.delete();
                return;
            }
            Intent intent = new Intent(UploadBroadcast.WIFI_UPLOAD_FILE_RECEIVE_FINISH);
            intent.putExtra("uploadFile", file.getPath());
            sendBroadcast(intent);
        }
    }

    /**
     * Copies bytes to out (null: drops them) until the delimiter, which is consumed. The
     * delimiter's first byte, CR, does not occur again in it, so a broken match can restart at
     * the current byte. Returns false when the stream ends first.
     */
    private static boolean copyUntil(InputStream in, byte[] delimiter, int matched, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) != -1) {
            // matched counts the delimiter bytes seen so far; those bytes are held back until the
            // match completes or breaks.
            if (b == delimiter[matched]) {
                if (++matched == delimiter.length) {
                    return true;
                }
                continue;
            }
            if (out != null) {
                // A broken match was data after all, so the held-back prefix is written first.
                out.write(delimiter, 0, matched);
            }
            // E.g. with the delimiter CR LF - - x y z and the input CR CR LF: the second CR breaks
            // the match, the first CR is written, and matching restarts at 1 with the current
            // byte.
            matched = b == delimiter[0] ? 1 : 0;
            if (matched == 0 && out != null) {
                out.write(b);
            }
        }
        // Bytes held in an unfinished match at the end of the stream are not written.
        return false;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Stops at LF and drops every CR, so abc followed by CR LF gives abc and a bare CR LF
        // gives an empty string; null comes back only when the stream is already at its end.
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        if (serverSocket != null) {
            try {
                // Closing unblocks accept in the accept thread; connections already handed off
                // keep running on their own sockets.
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
        super.onDestroy();
    }
}
