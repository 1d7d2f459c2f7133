/*
 * Shows a back button and, only when started with act set to tixian, a list of withdrawal records
 * fetched with GET. Any other act leaves the list as the layout defines it.
 */
package cn.norlelia.wz.view.activity;

import android.os.Bundle;
import android.util.ArrayMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import cn.norlelia.wz.view.BaseActivity;
import com.wfxy.kklxx.R;
import http.HttpCallback;
import http.HttpRequest;

/**
 * 明细页，act=tixian 为提现记录
 */
public class DetailActivity extends BaseActivity {

    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.activity_detail);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        if ("tixian".equals(getIntent().getStringExtra("act"))) {
            loadRecords();
        }
    }

    private void loadRecords() {
        new HttpRequest(mContext, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                LinearLayout list = findViewById(R.id.list);
                list.removeAllViews();
                // Expects data to hold a List under list. removeAllViews first keeps a repeated
                // load from doubling the rows, and each entry becomes one plain TextView.
                for (ArrayMap<String, Object> item : (List<ArrayMap<String, Object>>) data.get("list")) {
                    TextView row = new TextView(mContext);
                    int state = parseint(item.get("state"));
                    // Each row shows amount, yuan, time and a status label: state 3 means arrived,
                    // 2 means under review, and any other value means paying out. A missing state
                    // is parsed to 0 and so also shows paying out.
                    row.setText(item.get("amount") + "元  " + item.get("time") + "  " + (state == 3 ? "已到账" : state == 2 ? "审核中" : "打款中"));
                    row.setPadding(0, diptopx(8), 0, diptopx(8));
                    list.addView(row);
                }
            }
        }, "GET").send("https://api.server.example/api/v3/cash/record", null);
    }
}
