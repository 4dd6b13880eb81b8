/*
 * Wraps HttpURLConnection in a small REST client. Each public call builds a request and hands it
 * to send, which writes the body and reads the whole answer into a Result; toResponse or getList
 * then parse a 200 answer with the shared Gson. Multipart calls first build every part in memory
 * with addPart, then sendMultipart adds the closing boundary and posts the bytes through the same
 * send. The base URL is a mutable static, so changing it affects every later call. Each network
 * call blocks until the answer is fully read.
 */
package net.galvilin.clear.AndroidRestClient;

import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pririZa.clear.Constants;

import net.galvilin.clear.AndroidRestClient.Models.AddContact;
import net.galvilin.clear.AndroidRestClient.Models.AddContactResponse;
import net.galvilin.clear.AndroidRestClient.Models.ChangeContactProfilePictureResponse;
import net.galvilin.clear.AndroidRestClient.Models.ChangeProfilePictureResponse;
import net.galvilin.clear.AndroidRestClient.Models.NewGroupMessage;
import net.galvilin.clear.AndroidRestClient.Models.SendMessageResponse;
import net.galvilin.clear.AndroidRestClient.Models.SendMessageToGroupResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Client of the REST API. Paths are relative to APIBaseUrl unless they are full http(s) URLs.
 * Bodies and answers are JSON (Gson, field names as declared in the models). Every call returns
 * a response instead of throwing; its error code is 0 when an HTTP answer came back (then the HTTP
 * status tells the rest, and the content is the parsed answer of a 200), or one of:
 * -1 connect timed out, -2 read timed out, -3 connection dropped before a full answer,
 * -4 no connection (refused, unknown host, no route), -5 the answer could not be read or parsed.
 */
public class ClearRestAPI {
    /**
     * Public and non-final: assigning it redirects every later relative path, for all instances.
     */
    public static String APIBaseUrl = Constants.REST_API_BASE;

    /**
     * Milliseconds allowed to open the connection (15 s).
     */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Milliseconds allowed for each single read, not for the whole answer.
     */
    private static final int READ_TIMEOUT = 30000;
    /**
     * Used by addPart, sendMultipart and the multipart Content-Type header, so all three must
     * agree.
     */
    private static final String BOUNDARY = "----ClearRestAPIBoundary7MA4YWxk";
    /**
     * Dates are written and read without zone or fractional seconds; one Gson is shared because
     * Gson instances are thread-safe.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    public ClearHttpResponse get(String path, Map<String, String> headers, Class<?> responseType) {
        // No body, so send leaves doOutput off and sets no Content-Type.
        return toResponse(send("GET", path, headers, null, null, null), responseType);
    }

    public ClearHttpResponse post(String path, Object body, Map<String, String> headers, Class<?> responseType) {
        // A null body turns into zero bytes, and send still sets doOutput and Content-Type because
        // it checks for null, not for emptiness.
        return toResponse(send("POST", path, headers, json(body), "application/json; charset=utf-8", null), responseType);
    }

    public ClearHttpResponse put(String path, Object body, Map<String, String> headers, Class<?> responseType) {
        return toResponse(send("PUT", path, headers, json(body), "application/json; charset=utf-8", null), responseType);
    }

    /**
     * Sent without a body, like get.
     */
    public ClearHttpResponse delete(String path, Map<String, String> headers, Class<?> responseType) {
        return toResponse(send("DELETE", path, headers, null, null, null), responseType);
    }

    public ClearHttpResponseList getList(String path, Map<String, String> headers, Type listType) {
        Result r = send("GET", path, headers, null, null, null);
        Object content = null;
        // Only a 200 is parsed; a 201 or 204 gives null content with error code 0, so callers must
        // check the status.
        if (r.errorCode == 0 && r.responseCode == HttpURLConnection.HTTP_OK) {
            try {
                // Taking a Type rather than a Class lets generic lists parse, e.g. a TypeToken of
                // a List of a model.
                content = gson.fromJson(new String(r.body, StandardCharsets.UTF_8), listType);
            } catch (RuntimeException e) {
                // A parse failure becomes -5 but keeps the HTTP status.
                return new ClearHttpResponseList(null, -5, r.responseCode, String.valueOf(e));
            }
        }
        return new ClearHttpResponseList(content, r.errorCode, r.responseCode, r.message);
    }

    /** The file's bytes, also saved as dir/name when both are given; null when the server has no file. */
    public byte[] downloadFile(String path, String dir, String name) throws IOException {
        return downloadFile(path, dir, name, null);
    }

    public byte[] downloadFile(String path, String dir, String name, ProgressBar progress) throws IOException {
        // open only configures the connection; getResponseCode below connects, and connection
        // failures here propagate as IOException rather than becoming error codes.
        HttpURLConnection conn = open("GET", path, null);
        try {
            // Any status other than 200, including 206 or 304, gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The content length is the percentage denominator; when the server sends none (-1),
            // read makes no progress updates.
            byte[] bytes = read(conn.getInputStream(), conn.getContentLength(), progress);
            // The whole file is held in memory before it is written out.
            if (dir != null && name != null) {
                try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                    out.write(bytes);
                }
            }
            return bytes;
        } finally {
            // Runs on both return paths and when an exception escapes.
            conn.disconnect();
        }
    }

    /**
     * Sends a message (SendMessage or NewGroupMessage) with an optional file and its thumbnail as
     * multipart/form-data: parts "data" (the message as JSON), "file" (named fileName, of type
     * mimeType) and "thumbnail" (JPEG).
     */
    public ClearHttpResponse postMessageWithFile(String path, Object message, File file, byte[] thumbnail,
                                                 String fileName, String mimeType, ProgressBar progress) {
        // A NewGroupMessage parses as the group response; any other message object as
        // SendMessageResponse.
        Class<?> responseType = message instanceof NewGroupMessage ? SendMessageToGroupResponse.class : SendMessageResponse.class;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // No filename is passed, so this part carries none.
            addPart(body, "data", null, "application/json; charset=utf-8", json(message));
            if (file != null) {
                // The file is read whole into memory; without fileName its own name is sent.
                addPart(body, "file", fileName != null ? fileName : file.getName(), mimeType, Files.readAllBytes(file.toPath()));
            }
            if (thumbnail != null) {
                // The thumbnail reuses fileName when given, otherwise "thumbnail.jpg".
                addPart(body, "thumbnail", fileName != null ? fileName : "thumbnail.jpg", "image/jpeg", thumbnail);
            }
            return toResponse(sendMultipart(path, body, progress), responseType);
        } catch (IOException e) {
            // sendMultipart never throws, so this is reached only when building the body fails
            // (e.g. the file cannot be read); nothing was sent, hence status 0.
            return new ClearHttpResponse(null, -5, 0, String.valueOf(e));
        }
    }

    /**
     * Uploads a profile picture (type "PROFILE", the user's own; "CONTACT", a contact's) with its
     * thumbnail: parts "file", "thumbnail" and "type".
     */
    public ClearHttpResponse changeProfilePicture(String path, String filePath, String fileName,
                                                  String thumbPath, String thumbName, String type) {
        // Exact, case-sensitive match: any other type string picks ChangeProfilePictureResponse.
        Class<?> responseType = "CONTACT".equals(type) ? ChangeContactProfilePictureResponse.class : ChangeProfilePictureResponse.class;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            addFileParts(body, filePath, fileName, thumbPath, thumbName);
            // Plain text field added after the file parts.
            addPart(body, "type", null, "text/plain; charset=utf-8", type.getBytes(StandardCharsets.UTF_8));
            return toResponse(sendMultipart(path, body, null), responseType);
        } catch (IOException e) {
            return new ClearHttpResponse(null, -5, 0, String.valueOf(e));
        }
    }

    /** Adds a contact, with a photo when filePath is given: parts "data" (the contact as JSON), "file", "thumbnail". */
    public ClearHttpResponse addContactWithPhoto(String path, AddContact contact, String filePath, String fileName,
                                                 String thumbPath, String thumbName) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            addPart(body, "data", null, "application/json; charset=utf-8", json(contact));
            // With filePath and thumbPath both null, only the data part is sent.
            addFileParts(body, filePath, fileName, thumbPath, thumbName);
            return toResponse(sendMultipart(path, body, null), AddContactResponse.class);
        } catch (IOException e) {
            return new ClearHttpResponse(null, -5, 0, String.valueOf(e));
        }
    }

    /**
     * Internal carrier between send and the response builders; errorCode stays 0 unless a catch in
     * send sets it.
     */
    private static class Result {
        int errorCode;
        int responseCode;
        String message;
        byte[] body;
    }

    private static byte[] json(Object body) {
        // A null body turns into an empty array, so the request goes out with Content-Length 0.
        return body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    private static ClearHttpResponse toResponse(Result r, Class<?> responseType) {
        Object content = null;
        // With a null responseType content stays null, but status and message are still returned.
        if (r.errorCode == 0 && r.responseCode == HttpURLConnection.HTTP_OK && responseType != null) {
            try {
                content = gson.fromJson(new String(r.body, StandardCharsets.UTF_8), responseType);
            } catch (RuntimeException e) {
                return new ClearHttpResponse(null, -5, r.responseCode, String.valueOf(e));
            }
        }
        return new ClearHttpResponse(content, r.errorCode, r.responseCode, r.message);
    }

    private static HttpURLConnection open(String method, String path, Map<String, String> headers) throws IOException {
        // Full URLs skip the base, e.g. a link taken from an earlier answer; other paths are
        // appended exactly as written.
        String url = path.startsWith("http://") || path.startsWith("https://") ? path : APIBaseUrl + path;
        // Only spaces are encoded, e.g. "files/my photo.jpg" becomes "files/my%20photo.jpg"; other
        // characters pass through unchanged.
        HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestProperty("Accept", "application/json");
        if (headers != null) {
            // Applied after Accept, so a caller-supplied Accept replaces the default.
            for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
        }
        return conn;
    }

    /** Sends the request and reads the whole answer; never throws. */
    private static Result send(String method, String path, Map<String, String> headers, byte[] body,
                               String contentType, ProgressBar progress) {
        Result r = new Result();
        HttpURLConnection conn = null;
        // Tells the catches below whether a failure came before or after the connection was made.
        boolean connected = false;
        try {
            conn = open(method, path, headers);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Must be set before connect; sends Content-Length and streams the body instead of
                // buffering it again.
                conn.setFixedLengthStreamingMode(body.length);
            }
            // Connecting explicitly marks when the handshake is done; a failure before this point
            // counts as a connect error.
            conn.connect();
            connected = true;
            if (body != null) {
                try (OutputStream out = conn.getOutputStream()) {
                    // Written in 8192-byte chunks; for 20000 bytes progress goes 40, 81, then 100
                    // (the last chunk is capped at 20000). An empty body skips the loop, so there
                    // is no division by zero.
                    for (int off = 0; off < body.length; off += 8192) {
                        out.write(body, off, Math.min(8192, body.length - off));
                        if (progress != null) progress.setProgress((int) (100L * Math.min(body.length, off + 8192) / body.length));
                    }
                }
            }
            r.responseCode = conn.getResponseCode();
            r.message = conn.getResponseMessage();
            // 4xx and 5xx answers are on the error stream, which may be null; that case becomes an
            // empty body.
            InputStream in = r.responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            r.body = in == null ? new byte[0] : read(in, -1, null);
            // The server's text is appended for non-200 answers, e.g. "Not Found: {...}".
            if (r.responseCode != HttpURLConnection.HTTP_OK && r.body.length > 0) {
                r.message = r.message + ": " + new String(r.body, StandardCharsets.UTF_8);
            }
        } catch (SocketTimeoutException e) {
            // Before the connection is made a timeout is -1; while writing or reading it is -2.
            r.errorCode = connected ? -2 : -1;
            r.message = String.valueOf(e);
        } catch (ConnectException | UnknownHostException | NoRouteToHostException e) {
            r.errorCode = -4;
            r.message = String.valueOf(e);
        } catch (IOException e) {
            // Other I/O failures after connecting, e.g. the answer cut short, are -3; before it,
            // such as a failed TLS handshake, -4.
            r.errorCode = connected ? -3 : -4;
            r.message = String.valueOf(e);
        } catch (RuntimeException e) {
            // Unexpected runtime failures while sending or reading map to -5.
            r.errorCode = -5;
            r.message = String.valueOf(e);
        } finally {
            // The answer is already in memory, so disconnecting loses nothing.
            if (conn != null) conn.disconnect();
        }
        if (r.errorCode != 0) {
            // Clears any status read before the failure: a 200 followed by a read timeout returns
            // -2 with status 0.
            r.responseCode = 0;
        }
        if (r.message == null) {
            // getResponseMessage can be null; callers always get a string.
            r.message = "";
        }
        return r;
    }

    private static Result sendMultipart(String path, ByteArrayOutputStream parts, ProgressBar progress) {
        // The closing delimiter has a trailing "--" and must come after the last part.
        byte[] end = ("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
        parts.write(end, 0, end.length);
        // Multipart requests send no caller headers.
        return send("POST", path, null, parts.toByteArray(), "multipart/form-data; boundary=" + BOUNDARY, progress);
    }

    private static void addFileParts(ByteArrayOutputStream body, String filePath, String fileName,
                                     String thumbPath, String thumbName) throws IOException {
        if (filePath != null) {
            // Guessed from the extension, e.g. ".jpg" gives "image/jpeg"; an unknown one gives
            // null, and addPart then uses application/octet-stream.
            String mime = URLConnection.guessContentTypeFromName(fileName);
            addPart(body, "file", fileName, mime, Files.readAllBytes(new File(filePath).toPath()));
        }
        if (thumbPath != null) {
            addPart(body, "thumbnail", thumbName, "image/jpeg", Files.readAllBytes(new File(thumbPath).toPath()));
        }
    }

    private static void addPart(ByteArrayOutputStream out, String name, String fileName, String contentType,
                                byte[] bytes) throws IOException {
        // Each part opens with the boundary line, then its Content-Disposition header.
        StringBuilder head = new StringBuilder("--").append(BOUNDARY).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append('"');
        // Quotes are removed so the name cannot end the quoted value early, e.g. a"b.txt becomes
        // ab.txt.
        if (fileName != null) head.append("; filename=\"").append(fileName.replace("\"", "")).append('"');
        head.append("\r\nContent-Type: ").append(contentType != null ? contentType : "application/octet-stream").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        // Ends the part so the next boundary starts on its own line.
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] read(InputStream in, int length, ProgressBar progress) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            // Stops at end of stream; with a non-empty buffer, read returns at least one byte or
            // -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // e.g. with length 50000, after the first 8192 bytes progress shows 16.
                if (progress != null && length > 0) progress.setProgress((int) (100L * out.size() / length));
            }
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
        return out.toByteArray();
    }
}
