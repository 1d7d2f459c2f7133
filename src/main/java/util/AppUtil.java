/*
 * Static helpers for short toasts, an empty check that also rejects the text null, a single shared
 * loading dialog, a WeChat API object built from AppState.wxAppId, and the query string of app
 * version and device id.
 */
package util;

import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import config.AppState;

public class AppUtil {

    //同一时间只有一个加载框
    private static Dialog loading;

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str) || "null".equals(str);
    }

    /**
     * Any earlier dialog is hidden first, so only the newest one is shown and hideLoading needs no
     * reference to it.
     */
    public static void showLoading(Context context) {
        hideLoading();
        loading = new Dialog(context);
        loading.setContentView(new ProgressBar(context));
        loading.setCancelable(false);
        loading.show();
    }

    public static void hideLoading() {
        if (loading != null) {
            // dismiss can throw when the dialog's window is already gone, for example after its
            // activity finished. The error is printed and the field is still cleared.
            try {
                loading.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            loading = null;
        }
    }

    public static IWXAPI getWxApi(Context context) {
        // Every call creates and registers a new API object.
        IWXAPI api = WXAPIFactory.createWXAPI(context, AppState.wxAppId, true);
        api.registerApp(AppState.wxAppId);
        return api;
    }

    /**
     * @param silent 为 true 时未安装微信不提示
     */
    public static boolean checkWechatInstalled(Context context, boolean silent, String message) {
        // silent only suppresses the toast; the return value is the same either way.
        boolean installed = getWxApi(context).isWXAppInstalled();
        if (!installed && !silent) {
            toast(context, message);
        }
        return installed;
    }

    /**
     * 公共参数：应用版本与设备号
     */
    public static String getCommonParams(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A failed package lookup leaves version empty, giving version=&device_id= followed by the
        // id, with no leading question mark.
        return "version=" + version + "&device_id=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
