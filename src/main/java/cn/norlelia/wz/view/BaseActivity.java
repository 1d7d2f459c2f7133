/*
 * Gives every screen a shared lifecycle and helpers. onCreate records the activity in the
 * application's activities list, then calls onLoadContentView before onLoad; onDestroy takes it
 * out again, and CustomApplication's lookups and goComplete rely on that list. The helpers set
 * HTML text by view id, show tips dialogs wired to a TipsCallback, and coerce loose server values
 * to int or string. updateuser refreshes AppState.user from the server and passes the same map to
 * setProFile.
 */
package cn.norlelia.wz.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.ArrayMap;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.norlelia.wz.view.custom.CustomApplication;
import common.ScreenUtil;
import config.AppState;
import http.HttpCallback;
import http.HttpRequest;
import listener.TipsCallback;
import util.AppUtil;

public abstract class BaseActivity extends Activity {

    /**
     * Both fields hold this activity, set in onCreate, so lambdas and anonymous callbacks can
     * reach it without a qualified this.
     */
    protected Context mContext;
    protected Activity mActivity;

    protected abstract void onLoadContentView();

    protected abstract void onLoad(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
        ((CustomApplication) getApplication()).activities.add(this);
        // The cast above needs the application object to be a CustomApplication, or onCreate
        // throws ClassCastException. The layout is set before onLoad so that onLoad's findViewById
        // calls find their views.
        onLoadContentView();
        onLoad(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((CustomApplication) getApplication()).activities.remove(this);
    }

    /**
     * 状态栏全透明，内容延伸到状态栏下
     * @param darkText 状态栏文字是否为深色
     */
    protected void setStatusBarFullTransparent(boolean darkText) {
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | (darkText ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0));
    }

    protected int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name and returns 0 when no such
        // resource exists.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
    }

    protected void setText(int id, Object text) {
        setText(getWindow(), id, text);
    }

    protected void setText(Window window, int id, Object text) {
        // All overloads end in the View form, which searches the whole decor view, casts the match
        // to TextView and renders tostring(text) as legacy HTML. A null text therefore shows
        // empty, and an id that is missing or not a TextView throws.
        setText(window.getDecorView(), id, text);
    }

    /**
     * 文本按 HTML 显示
     */
    protected void setText(View view, int id, Object text) {
        ((TextView) view.findViewById(id)).setText(Html.fromHtml(tostring(text), Html.FROM_HTML_MODE_LEGACY));
    }

    /**
     * @param autoClose true：点按钮关闭并回调 onConfirm；false：两个按钮把对话框交给 onNegative/onPositive
     */
    protected void showTipsDialog(String title, String message, String button, boolean autoClose, TipsCallback callback) {
        // With autoClose the negative label is null, so no cancel button is shown. The listeners
        // are attached to the buttons after show, which replaces the builder's auto-dismiss, so
        // without autoClose the dialog stays open until a callback dismisses it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(button, null).setNegativeButton(autoClose ? null : "取消", null).create();
        // Back and outside taps do nothing, so only the buttons can close the dialog.
        dialog.setCancelable(false);
        dialog.show();
        // With no callback, every button just dismisses. With autoClose, the dialog is closed
        // before onConfirm runs. Otherwise onPositive receives the open dialog, and TipsCallback's
        // default dismisses it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (callback == null) {
                dialog.dismiss();
            } else if (autoClose) {
                dialog.dismiss();
                callback.onConfirm();
            } else {
                callback.onPositive(dialog);
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            if (callback == null) {
                dialog.dismiss();
            } else {
                callback.onNegative(dialog);
            }
        });
    }

    protected void showToast(String message) {
        AppUtil.toast(this, message);
    }

    /**
     * Numbers are truncated by intValue. Anything else is parsed through its string form as a
     * double, so "12.5" gives 12. Null becomes "", which, like "abc", throws and falls back to 0.
     */
    protected int parseint(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return (int) Double.parseDouble(tostring(value));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    protected String tostring(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    protected boolean strempty(Object value) {
        // AppUtil.isEmpty also rejects the literal text null, so null, "" and "null" all count as
        // empty.
        return AppUtil.isEmpty(tostring(value));
    }

    protected int diptopx(int dip) {
        return ScreenUtil.dp2px(this, dip);
    }

    protected void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * 显示用户信息，子类按需实现
     */
    protected void setProFile(ArrayMap<String, Object> user) {
    }

    /**
     * Sends a GET; on success AppState.user is replaced before setProFile receives the same map.
     * Failures and server errors fall through to HttpCallback's default toasts.
     */
    protected void updateuser() {
        new HttpRequest(this, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                AppState.user = data;
                setProFile(data);
            }
        }, "GET").send("https://api.server.example/api/v3/user/info", null);
    }
}
