/*
 * The task tab opens the withdrawal screen with act jinbi or hongbao and waits for its result. It
 * shows a task number from the taskid extra, read either from its own starting intent or from a
 * withdrawal screen that returns RESULT_OK with data.
 */
package cn.norlelia.wz.view.tabactivity;

import android.content.Intent;
import android.os.Bundle;

import cn.norlelia.wz.view.BaseActivity;
import cn.norlelia.wz.view.activity.TiXianNewActivity;
import com.wfxy.kklxx.R;

/**
 * 任务页：提现入口，并显示要去完成的任务
 */
public class TabTaskAcitivity extends BaseActivity {

    private static final int REQUEST_TIXIAN = 1;

    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.activity_tab_task);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        findViewById(R.id.tixian_jinbi).setOnClickListener(v -> openTiXian("jinbi"));
        findViewById(R.id.tixian_hongbao).setOnClickListener(v -> openTiXian("hongbao"));
        showTask(getIntent());
    }

    private void openTiXian(String act) {
        Intent intent = new Intent(mActivity, TiXianNewActivity.class);
        intent.putExtra("act", act);
        startActivityForResult(intent, REQUEST_TIXIAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data change nothing here.
        if (requestCode == REQUEST_TIXIAN && resultCode == RESULT_OK && data != null) {
            showTask(data);
        }
    }

    private void showTask(Intent intent) {
        // A taskid of 0 or a missing one leaves the previous text; a returned taskid of 31 shows
        // the line asking to complete task 31.
        int taskid = intent.getIntExtra("taskid", 0);
        if (taskid != 0) {
            setText(R.id.taskid, "请完成任务 " + taskid);
        }
    }
}
