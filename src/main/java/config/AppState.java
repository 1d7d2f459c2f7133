package config;

import android.util.ArrayMap;

/**
 * 全局状态
 */
public class AppState {

    //当前用户信息，由 /api/v3/user/info 填充
    public static ArrayMap<String, Object> user;

    //微信授权时发送的 state
    public static String wxAuthState = "";

    //提现页视频试玩入口开关
    public static boolean videoDownEnabled = true;

    //一次性屏蔽弹窗
    public static boolean skipPopupOnce = false;

    //微信开放平台 AppID
    public static String wxAppId = "wx7a3c9e5f1b2d4c60";
}
