/*
 * Receives HttpRequest's outcomes on the main thread. Only onSuccess must be written; errors and
 * failures default to toasts.
 */
package http;

import android.content.Context;
import android.util.ArrayMap;

import util.AppUtil;

/**
 * 请求回调，均在主线程执行
 */
public abstract class HttpCallback {

    /**
     * HttpRequest's constructor sets this field, so the toast in onFailure uses the context of the
     * last request built with this callback.
     */
    Context context;

    public abstract void onSuccess(ArrayMap<String, Object> data);

    /**
     * 服务端返回非 0 的 code
     */
    public void onError(ArrayMap<String, Object> result, Context context) {
        AppUtil.toast(context, String.valueOf(result.get("message")));
    }

    /**
     * 网络或解析失败
     */
    public void onFailure() {
        AppUtil.toast(context, "网络连接失败，请稍后重试");
    }
}
