/*
 * Callbacks for BaseActivity's tips dialog; both two-button defaults only dismiss it.
 */
package listener;

import android.app.AlertDialog;

/**
 * 提示框回调，各方法均可不实现
 */
public interface TipsCallback {

    default void onNegative(AlertDialog dialog) {
        dialog.dismiss();
    }

    default void onPositive(AlertDialog dialog) {
        dialog.dismiss();
    }

    default void onConfirm() {
    }
}
