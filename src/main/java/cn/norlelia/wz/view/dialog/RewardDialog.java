/*
 * Shows one shared, non-cancelable reward alert and calls the caller's CloseCallback once the
 * alert is dismissed.
 */
package cn.norlelia.wz.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

/**
 * 奖励弹窗
 */
public class RewardDialog {

    private static final RewardDialog instance = new RewardDialog();

    public interface CloseCallback {
        void onClose();
    }

    public static RewardDialog getInstance() {
        return instance;
    }

    /**
     * @param coin   获得的金币
     * @param redbag 获得的红包（元）
     */
    public void show(Activity activity, int type, int coin, int extraCoin, float redbag, String title, String message, CloseCallback callback) {
        // The title falls back to a default when empty. The message adds coin and extraCoin (1000
        // and 0 give +1000), prints redbag as a float such as 0.1, and appends message on its own
        // line only when it is not empty. The null button listener just dismisses, which fires
        // onClose.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(title) ? "恭喜获得" : title)
                .setMessage("+" + (coin + extraCoin) + "金币\n+" + redbag + "元红包" + (TextUtils.isEmpty(message) ? "" : "\n" + message))
                .setPositiveButton("知道了", null)
                .create();
        dialog.setCancelable(false);
        dialog.setOnDismissListener(d -> callback.onClose());
        dialog.show();
    }
}
