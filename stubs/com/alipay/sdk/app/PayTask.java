/*
 * Stand-in for Alipay's PayTask: a billing service, not served here and not rebuilt. It always
 * answers unpaid (resultStatus 6001), unless a test's own call to answerPaid makes it answer paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile String paidResult;

    /**
     * For tests only: later payments answer 9000 with this result; null answers unpaid again.
     */
    public static void answerPaid(String result) {
        paidResult = result;
    }

    public PayTask(Activity activity) {
    }

    /**
     * Ignores orderInfo and showPayLoading, unlike Alipay's SDK, which starts a real payment with
     * them.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        String paid = paidResult;
        result.put("resultStatus", paid == null ? "6001" : "9000");
        result.put("result", paid == null ? "" : paid);
        result.put("memo", paid == null ? "用户取消" : "");
        return result;
    }
}
