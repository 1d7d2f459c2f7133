/*
 * Each send call starts one thread that makes the request, parses the whole reply as JSON and
 * posts exactly one outcome to the main looper. onFailure is called when anything throws,
 * onSuccess when code is 0, and onError with the full reply otherwise. The constructor writes its
 * context into the callback, so a callback object is tied to the last request built with it.
 */
package http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 接口请求：在后台线程访问网络，在主线程回调。
 * 应答为 {"code":0,"message":"","data":{...}}，对象转为 ArrayMap，数组转为 List。
 * 系统属性 api.base 设置时替换 https://api.server.example。
 */
public class HttpRequest {

    /**
     * Only URLs containing this exact prefix are redirected when api.base is set; other URLs go
     * out unchanged.
     */
    private static final String API_HOST = "https://api.server.example";

    private final Context context;
    private final HttpCallback callback;
    private final String method;

    public HttpRequest(Context context, HttpCallback callback) {
        // The two-argument form sends a POST.
        this(context, callback, "POST");
    }

    public HttpRequest(Context context, HttpCallback callback, String method) {
        this.context = context;
        this.callback = callback;
        this.method = method;
        callback.context = context;
    }

    public void send(String url, String body) {
        String base = System.getProperty("api.base");
        String target = base == null ? url : url.replace(API_HOST, base);
        new Thread(() -> {
            ArrayMap<String, Object> result = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                conn.setRequestMethod(method);
                // Output is enabled only when there is a body, because setDoOutput would turn a
                // GET into a POST. The body goes out form-encoded as UTF-8.
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                }
                // For status 400 and above the error stream is read, so a JSON error body still
                // reaches onError. A non-JSON body or a network error throws and leaves result
                // null.
                result = toMap(new JSONObject(read(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream())));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Copied into an effectively final local so the lambda can capture it.
            ArrayMap<String, Object> reply = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (reply == null) {
                    callback.onFailure();
                } else if ("0".equals(String.valueOf(reply.get("code")))) {
                    Object data = reply.get("data");
                    callback.onSuccess(data instanceof ArrayMap ? (ArrayMap<String, Object>) data : new ArrayMap<>());
                } else {
                    callback.onError(reply, context);
                }
            });
        }).start();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The loop stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Works recursively, so nested objects become ArrayMaps and arrays become Lists:
     * {"list":[{"state":3}]} gives a map whose list entry is a List holding one map. JSON null
     * becomes Java null, and other values stay as org.json returns them.
     */
    private static Object convert(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static ArrayMap<String, Object> toMap(JSONObject object) throws Exception {
        ArrayMap<String, Object> map = new ArrayMap<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, convert(object.get(key)));
        }
        return map;
    }
}
