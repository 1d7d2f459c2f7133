/*
 * Logs one info line tagged PayEventLog from the constructor alone; value and info each follow a
 * single space, and only when they are not null.
 */
package analytics;

import android.util.Log;

/**
 * 支付事件日志
 */
public class PayEventLog {

    public PayEventLog(String event) {
        this(event, null, null);
    }

    public PayEventLog(String event, String value) {
        this(event, value, null);
    }

    public PayEventLog(String event, String value, String info) {
        Log.i("PayEventLog", event + (value == null ? "" : " " + value) + (info == null ? "" : " " + info));
    }
}
