/*
 * A screen with one sign-in button that POSTs with no body. On success it toasts the
 * consecutive-day count from sign_in_days and finishes. When the server refuses, the screen stays
 * open and HttpCallback.onError toasts the server's message.
 */
package cn.norlelia.wz.view.dialog;

import android.os.Bundle;
import android.util.ArrayMap;

import cn.norlelia.wz.view.BaseActivity;
import com.wfxy.kklxx.R;
import http.HttpCallback;
import http.HttpRequest;

/**
 * 签到弹窗
 */
public class QianDaoDialog extends BaseActivity {

    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.dialog_qiandao);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        findViewById(R.id.qiandao).setOnClickListener(v -> new HttpRequest(mContext, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                showToast("签到成功，已连续签到" + data.get("sign_in_days") + "天");
                finish();
            }
        }).send("https://api.server.example/api/v3/sign/in", null));
    }
}
