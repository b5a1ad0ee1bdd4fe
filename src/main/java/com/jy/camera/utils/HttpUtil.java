/*
 * Uploads one file and two form fields as a multipart/form-data POST. uploadFile starts a
 * background thread that runs post, and post writes the userCode field, the token field, the file
 * part and then the closing boundary. A response status outside 200–299 becomes an IOException.
 * Both success and failure are posted to the main looper, so MyCallBack always runs on the UI
 * thread.
 */
package com.jy.camera.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 文件上传(multipart/form-data), 在子线程中请求, 结果回到主线程
 */
public class HttpUtil {
    private static final String LINE_END = "\r\n";
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still get one
     * instance.
     */
    private static HttpUtil instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized HttpUtil getInstance() {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    /**
     * 上传照片, 附带用户工号(userCode)和 token
     */
    public void uploadFile(String url, String path, String userCode, String token, MyCallBack callBack) {
        // Each upload gets its own thread, with no queue, so parallel calls run at the same time.
        new Thread(() -> {
            try {
                String body = post(url, new File(path), userCode, token);
                mainHandler.post(() -> callBack.onResponse(body));
            } catch (IOException e) {
                // Some IOExceptions carry a null message, and falling back to toString still gives
                // the callback text such as the exception class name.
                String text = e.getMessage() != null ? e.getMessage() : e.toString();
                mainHandler.post(() -> callBack.onFailure(text));
            }
        }).start();
    }

    private String post(String url, File file, String userCode, String token) throws IOException {
        // A random boundary makes it unlikely that the separator appears inside the file bytes or
        // the field values.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = conn.getOutputStream()) {
                writeField(out, boundary, "userCode", userCode);
                writeField(out, boundary, "token", token);
                // The MIME type is guessed from the file name's extension; an unknown extension
                // falls back to application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                out.write(("--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
                        + "Content-Type: " + (type != null ? type : "application/octet-stream") + LINE_END + LINE_END)
                        .getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                // The file bytes end without a line break, so CRLF comes first. The trailing "--"
                // marks the last part.
                out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status code is what completes the request after the output stream is
            // closed. Any non-2xx status is turned into an IOException, so the caller sees it
            // through onFailure.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(in, body);
                return body.toString("UTF-8");
            }
        } finally {
            // The connection is released in finally, so this happens on both the success path and
            // the error path.
            conn.disconnect();
        }
    }

    private static void writeField(OutputStream out, String boundary, String name, String value) throws IOException {
        // A null value leaves the field out of the body entirely, rather than sending an empty
        // field.
        if (value == null) {
            return;
        }
        out.write(("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END
                + value + LINE_END).getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Streams in 8 KB chunks, so the whole file is never held in memory at once.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    public interface MyCallBack {
        void onFailure(String response);

        void onResponse(String response);
    }
}
