/*
 * Stand-in for the ad network, which is not rebuilt: it shows no ad. The ad it stands for stays
 * open AD_MILLIS of the main thread's clock (the time a user spends in it, and in which an install
 * from it can happen). Then, with a ticket, the reward is claimed from the server and handed to
 * onReward, and onAdClose gets null: no promoted app is known.
 */
package common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;

import java.util.Map;

import http.HttpCallback;
import http.HttpRequest;
import util.AppUtil;

public class AdManager {

    /**
     * How long the ad counts as open before the reward claim and the close callback run.
     */
    private static final long AD_MILLIS = 5000;
    private static final AdManager instance = new AdManager();

    public interface AdCallback {
        default void onAdClose(Map callbackData) {
        }

        default void onReward(ArrayMap<String, Object> results) {
        }
    }

    public static AdManager getInstance() {
        return instance;
    }

    public void showRewardAd(Activity activity, int type, String ticket, AdCallback callback) {
        // The work is posted to the main looper, so both callbacks run on the main thread once
        // AD_MILLIS have passed on that looper's clock, whether or not the activity is still in
        // front.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // An empty or "null" ticket skips the claim. Otherwise onReward arrives later from the
            // network reply, so onAdClose(null) always runs before any reward. A failed claim only
            // produces HttpCallback's default toast.
            if (!AppUtil.isEmpty(ticket)) {
                new HttpRequest(activity, new HttpCallback() {
                    @Override
                    public void onSuccess(ArrayMap<String, Object> data) {
                        callback.onReward(data);
                    }
                }, "GET").send("https://api.server.example/api/v3/ad/reward?ticket=" + ticket, null);
            }
            callback.onAdClose(null);
        }, AD_MILLIS);
    }
}
