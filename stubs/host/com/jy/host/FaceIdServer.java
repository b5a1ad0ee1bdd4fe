// Stand-in (host only) for the insurer's face-ID server <httpUrl>/user/v1/user/faceId: see the class comment.
package com.jy.host;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the insurer's face-ID server, {@code <httpUrl>/user/v1/user/faceId}, which the camera screens call
 * (HttpUtil.uploadFile) with a CAR0811 photo of the claim handler. The real server compares the face with the
 * handler's; it can't be had here. This one runs on 127.0.0.1 (free port) with the JDK's HttpServer and checks the
 * multipart upload for real: parts {@code file} (must decode as an image), {@code userCode} (must be there) and
 * {@code token}. Answer, as the app's Response&lt;FaceDTO&gt;:
 * {@code {"code":200,"message":..,"data":{"resCode","resMsg","resultFs":"1","resultFx":<what it found>}}},
 * or code 400 with the reason in message/resultFx.
 * Runs: {@code FaceIdServer.start()}, pass {@link #url()} as the camera call's httpUrl; or main() prints it.
 */
public class FaceIdServer {
    public static final String PATH = "/user/v1/user/faceId";
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private final HttpServer server;
    /** The token the last upload carried (null when it was not there). */
    public volatile String lastToken;

    private FaceIdServer(HttpServer server) {
        this.server = server;
    }

    public static FaceIdServer start() throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        FaceIdServer faceIdServer = new FaceIdServer(httpServer);
        httpServer.createContext(PATH, faceIdServer::handle);
        httpServer.start();
        return faceIdServer;
    }

    /** The base url (the camera call's httpUrl). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
            Map<String, byte[]> parts = boundary.find() && type.startsWith("multipart/form-data")
                    ? parts(body, boundary.group(1)) : new HashMap<>();
            lastToken = text(parts.get("token"));
            reply(exchange, check(parts.get("file"), text(parts.get("userCode"))));
        } finally {
            exchange.close();
        }
    }

    private static JsonObject check(byte[] file, String userCode) throws IOException {
        if (file == null || file.length == 0) {
            return answer(400, "识别失败", "1001", "没有收到照片(file)", "0");
        }
        if (userCode == null || userCode.trim().isEmpty()) {
            return answer(400, "识别失败", "1002", "缺少用户工号(userCode)", "0");
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return answer(400, "识别失败", "1003", "上传的文件不是图片(" + file.length + "字节)", "0");
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            BufferedImage image;
            try {
                image = reader.read(0);
            } catch (IOException e) {
                return answer(400, "识别失败", "1003", "图片无法解码: " + e.getMessage(), "0");
            } finally {
                reader.dispose();
            }
            String found = "工号" + userCode.trim() + "的照片 " + reader.getFormatName().toLowerCase()
                    + " " + image.getWidth() + "x" + image.getHeight();
            return answer(200, "识别成功", "0000", found, "1");
        }
    }

    private static JsonObject answer(int code, String message, String resCode, String resultFx, String resultFs) {
        JsonObject data = new JsonObject();
        data.addProperty("resCode", resCode);
        data.addProperty("resMsg", message);
        data.addProperty("resultFs", resultFs);
        data.addProperty("resultFx", resultFx);
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("message", message);
        json.add("data", data);
        return json;
    }

    private static void reply(HttpExchange exchange, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int contentStart = indexOf(body, headerEnd, start);
            int next = contentStart < 0 ? -1 : indexOf(body, delimiter, contentStart);
            if (next < 0) {
                break;
            }
            Matcher name = NAME.matcher(new String(body, start, contentStart - start, StandardCharsets.UTF_8));
            if (name.find()) {
                // the part's content ends with CRLF before the next delimiter
                parts.put(name.group(1), Arrays.copyOfRange(body, contentStart + 4, Math.max(contentStart + 4, next - 2)));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        FaceIdServer faceIdServer = start();
        System.out.println("face-ID stand-in: httpUrl=" + faceIdServer.url() + " (POST " + PATH + ")");
    }
}
