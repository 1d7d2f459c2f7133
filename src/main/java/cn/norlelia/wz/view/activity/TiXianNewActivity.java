/*
 * Runs the withdrawal screen. It shows the user's balances, lays out two grids of withdrawal
 * amounts (a coin pool and a red-packet pool) and submits the chosen amount. Server error codes
 * are turned into follow-up dialogs that lead to sign-in, tasks, ads or a forced resubmission. The
 * same screen runs an app-trial reward flow: a package-added broadcast records the installed app,
 * and trial time is measured either by wall clock or by system usage stats. It also offers a paid
 * "double" option through the Alipay SDK. Every onResume refreshes the user, the amount lists, the
 * trial entry and the double offer, and reports any pending trial. Selection indices, auto-select
 * flags and static trial fields are shared between these paths.
 */
package cn.norlelia.wz.view.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.ScreenUtil;
import common.AdManager;

import cn.norlelia.wz.view.BaseActivity;
import cn.norlelia.wz.view.custom.CustomApplication;
import cn.norlelia.wz.view.dialog.QianDaoDialog;
import cn.norlelia.wz.view.dialog.RewardDialog;
import cn.norlelia.wz.view.tabactivity.TabTaskAcitivity;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.wfxy.kklxx.R;

import analytics.PayEventLog;

import config.AppState;

import http.HttpCallback;
import http.HttpRequest;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import util.AppUtil;

import listener.TipsCallback;

/**
 * The helpers used throughout (setText, parseint, tostring, strempty, diptopx, showTipsDialog,
 * showToast, mContext, mActivity, updateuser) are not declared here, so they come from
 * BaseActivity or its ancestors, and their null and format handling is defined there.
 */
public class TiXianNewActivity extends BaseActivity {

    //是否正在绑定微信账户
    private boolean bindingWechat = false;

    /**
     * Read from the "act" extra in onLoad. The value "jinbi" puts the red-packet grid in the lower
     * container and auto-selects the first coin amount. Any other value uses the top red-packet
     * container and auto-selects the first red-packet amount.
     */
    private String tabType = "jinbi";

    /**
     * Index into txjeList of the selected red-packet amount, or -1 for none. The same number is
     * the Integer tag of the item view, which is how loadCashUnion and the click handler find it
     * again.
     */
    private int selTXJEIndex = -1;
    /**
     * Red-packet amounts, refilled from the response's items_2 on every loadCashUnion. Each entry
     * has at least "jine" and may carry badge, num, tip, cond_type and cond.
     */
    private List<ArrayMap<String, Object>> txjeList = new ArrayList<>();

    /**
     * Coin-pool counterpart of selTXJEIndex, indexing jinbiTxjeList, which is filled from items_1.
     */
    private int jinbiSelTXJEIndex = -1;
    private List<ArrayMap<String, Object>> jinbiTxjeList = new ArrayList<>();
    /**
     * Counts selection taps across both grids. A tap on the already-selected amount clears it only
     * once this has reached 3; otherwise the tap re-selects the amount and increments the count.
     * loadCashUnion resets it to 2 on the first load and to 0 on later loads. On first load the
     * programmatic click therefore lifts it to 3 and re-selects the item.
     */
    private int selectCount = 0;
    /**
     * One-shot flags: when set, the next loadCashUnion selects index 0 of the matching list and
     * clears the flag. They are set in onLoad from the "act" extra and after a successful
     * withdrawal from that pool.
     */
    private boolean autoSelectHongbao = false;
    private boolean autoSelectJinbi = false;
    /**
     * Consecutive sign-in days from sign_in_days. It feeds the sign-in progress panel of
     * red-packet items whose cond_type is neither "jinbi" nor "eliminate".
     */
    private int userQDDays = 0;
    /**
     * True until the first loadCashUnion response. That response sets selectCount to 2 instead of
     * 0.
     */
    private boolean tixianFirstLoad = true;


    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.activity_tixian_new);
        setStatusBarFullTransparent(false);
        // The status bar is made transparent, so this spacer view is given exactly the status-bar
        // height to push the real content below it.
        TextView topheight = findViewById(R.id.topheight);
        RelativeLayout.LayoutParams llp= (RelativeLayout.LayoutParams) topheight.getLayoutParams();
        llp.height =  getStatusBarHeight();
        topheight.setLayoutParams(llp);

    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {

        //返回
        findViewById(R.id.back).setOnClickListener(this::onBackButtonClick);

        // Chooses which red-packet container is used and which pool gets auto-selected. The
        // selection itself waits until loadCashUnion has the lists, because the item views do not
        // exist yet.
        tabType = getIntent().getStringExtra("act");
        if(tabType.equals("jinbi")) {
            autoSelectJinbi = true;
        } else {
            autoSelectHongbao = true;
        }

        //提现记录
        findViewById(R.id.tixian_jilu).setOnClickListener(this::onRecordClick);

        //提现按钮
        findViewById(R.id.tx_hongbao_btn).setOnClickListener(this::onHongbaoWithdrawClick);
        // The top and lower red-packet buttons run the same logic. Only the container that
        // renderHongbaoList fills (chosen by tabType) has amounts to select.
        findViewById(R.id.tx_hongbao_btn_top).setOnClickListener(this::onHongbaoTopWithdrawClick);
        findViewById(R.id.tx_jinbi_btn).setOnClickListener(this::onJinbiWithdrawClick);
        //绑定微信
        findViewById(R.id.bindwx).setOnClickListener(this::onBindWechatClick);

        //支付翻倍入口
        findViewById(R.id.ll_tx_fb).setOnClickListener(this::onPayDoubleClick);
    }

    /**
     * Same exit as onBackPressed. RESULT_CANCELED is set only while TabTaskAcitivity is running;
     * otherwise the activity finishes without setting a result.
     */
    private void onBackButtonClick(View v) {
        if(((CustomApplication)getApplicationContext()).isActivityRunning(TabTaskAcitivity.class)) {
            setResult(RESULT_CANCELED, new Intent());
        }
        finish();
    }

    /**
     * 点击支付翻倍入口
     * @param v
     */
    private void onPayDoubleClick(View v) {
        // doubleStatus comes from loadDoubleIndex. Status 0 opens the Alipay confirmation; any
        // other value shows a "claim again tomorrow" toast. Before the first response it keeps its
        // initial 0.
        if(doubleStatus == 0) {
            showPayConfirmDialog();
            return;
        }

        AppUtil.toast(mContext, "明日再领");
    }

    /**
     * Starts WeChat authorization for binding. The loading spinner shown here is hidden in
     * onResume when the user comes back, which is why bindingWechat is set.
     */
    private void onBindWechatClick(View v) {
        //判断手机是否安装微信
        if(!AppUtil.checkWechatInstalled(mContext, false, "绑定失败，请先安装微信")){
            return;
        }
        bindingWechat = true;
        AppUtil.showLoading(mContext);
        // The state is the fixed prefix plus a 9-digit number. nextInt(899999999) yields
        // 0..899999998, so the suffix falls in 100000000..999999998; for example, a draw of 5
        // gives 100000005. It is stored in AppState.wxAuthState, so it is shared app-wide, and
        // sent as the request state.
        AppState.wxAuthState = "kklxx250426_bind_";
        AppState.wxAuthState += (new SecureRandom().nextInt(899999999)+100000000);

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = AppState.wxAuthState;
        AppUtil.getWxApi(mContext).sendReq(req);
    }

    /**
     * Coin withdrawal. It requires has_wechat == 1 in the cached user map; otherwise it offers the
     * same binding flow as onBindWechatClick. It then requires a selected amount and submits it
     * with pos 1.
     */
    private void onJinbiWithdrawClick(View v) {
        if(parseint(AppState.user.get("has_wechat")) != 1) {
            //需要绑定微信号
            showTipsDialog("提示", "直接提现到您的微信钱包，请先绑定提现微信号", "去绑定", false, new TipsCallback() {
                @Override
                public void onNegative(AlertDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onPositive(AlertDialog dialog) {
                    // The positive button repeats the binding steps of onBindWechatClick. The
                    // dialog closes only after the request is sent; if WeChat is missing it stays
                    // open.
                    if(!AppUtil.checkWechatInstalled(mContext, false, "绑定失败，请先安装微信")){
                        return;
                    }
                    bindingWechat = true;
                    AppUtil.showLoading(mContext);
                    AppState.wxAuthState = "kklxx250426_bind_";
                    AppState.wxAuthState += (new SecureRandom().nextInt(899999999)+100000000);

                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = AppState.wxAuthState;
                    AppUtil.getWxApi(mContext).sendReq(req);

                    dialog.dismiss();
                }
            });
            return;
        }

        if(jinbiSelTXJEIndex == -1) {
            showToast("请先选择提现金额");
            return;
        }

        // pos 1 marks the coin pool on the server and in submitCashUnion. The amount is the
        // selected item's "jine" value as a string.
        submitWithdrawRequest(1, tostring(jinbiTxjeList.get(jinbiSelTXJEIndex).get("jine")));
    }

    private void onRecordClick(View v) { //提现记录
        Intent intent = new Intent(mActivity, DetailActivity.class);
        intent.putExtra("act", "tixian");
        startActivity(intent);
    }

    /**
     * Red-packet withdrawal from the lower button. It uses the same WeChat-binding gate as the
     * coin button, then submits the selected txjeList amount with pos 2.
     */
    private void onHongbaoWithdrawClick(View v) {
        if(parseint(AppState.user.get("has_wechat")) != 1) {
            //需要绑定微信号
            showTipsDialog("提示", "直接提现到您的微信钱包，请先绑定提现微信号", "去绑定", false, new TipsCallback() {
                @Override
                public void onNegative(AlertDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onPositive(AlertDialog dialog) {
                    if(!AppUtil.checkWechatInstalled(mContext, false, "绑定失败，请先安装微信")){
                        return;
                    }
                    bindingWechat = true;
                    AppUtil.showLoading(mContext);
                    AppState.wxAuthState = "kklxx250426_bind_";
                    AppState.wxAuthState += (new SecureRandom().nextInt(899999999)+100000000);

                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = AppState.wxAuthState;
                    AppUtil.getWxApi(mContext).sendReq(req);

                    dialog.dismiss();
                }
            });
            return;
        }

        if(selTXJEIndex == -1) {
            showToast("请先选择提现金额");
            return;
        }

        submitWithdrawRequest(2, tostring(txjeList.get(selTXJEIndex).get("jine")));
    }

    /**
     * Red-packet withdrawal from the top button. It behaves the same as onHongbaoWithdrawClick and
     * reads the same selTXJEIndex.
     */
    private void onHongbaoTopWithdrawClick(View v) {
        if(parseint(AppState.user.get("has_wechat")) != 1) {
            //需要绑定微信号
            showTipsDialog("提示", "直接提现到您的微信钱包，请先绑定提现微信号", "去绑定", false, new TipsCallback() {
                @Override
                public void onNegative(AlertDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onPositive(AlertDialog dialog) {
                    if(!AppUtil.checkWechatInstalled(mContext, false, "绑定失败，请先安装微信")){
                        return;
                    }
                    bindingWechat = true;
                    AppUtil.showLoading(mContext);
                    AppState.wxAuthState = "kklxx250426_bind_";
                    AppState.wxAuthState += (new SecureRandom().nextInt(899999999)+100000000);

                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = AppState.wxAuthState;
                    AppUtil.getWxApi(mContext).sendReq(req);

                    dialog.dismiss();
                }
            });
            return;
        }

        if(selTXJEIndex == -1) {
            showToast("请先选择提现金额");
            return;
        }

        submitWithdrawRequest(2, tostring(txjeList.get(selTXJEIndex).get("jine")));
    }


    @Override
    public void onBackPressed() {
        if(((CustomApplication)getApplicationContext()).isActivityRunning(TabTaskAcitivity.class)) {
            setResult(RESULT_CANCELED, new Intent());
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the payout-status polling so no timer task posts requests or dialogs for a
        // destroyed activity.
        if(pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the spinner left by a WeChat binding attempt once the user returns from WeChat.
        if(bindingWechat) {
            bindingWechat = false;
            AppUtil.hideLoading();
        }
        if(AppState.user != null) {
            setProFile(AppState.user);
        }
        updateuser();
        loadCashUnion();
        loadVideoDownDialog();
        checkVideoTaskReturn();


        loadDoubleIndex();
    }

    /**
     * Fills the balance labels from the cached user map: cash_balance is shown twice (top and
     * lower), along with the coin count and the coin-to-cash estimate. The sign-in amount label is
     * fixed text.
     */
    @Override
    protected void setProFile(ArrayMap<String, Object> user) {
        if(user != null) {
            setText(R.id.hongbao, user.get("cash_balance")+"元");
            setText(R.id.hongbao_top, user.get("cash_balance")+"元");
            setText(R.id.jinbi, user.get("point"));
            setText(R.id.jinbi_to_money, "≈"+user.get("balance")+"元");
            setText(R.id.qiandao_money, "1000元");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If a trial dialog is open and an installed trial package is known, leaving this screen
        // counts as going to try the app. waitTry makes the next onResume report the trial. For
        // type 31 the wall clock starts now.
        if(tryDialog != null && !AppUtil.isEmpty(tryAppPackage)) {
            waitTry = true;
            if(tryType == 31) {
                tryStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Reports a trial when the user comes back. For type 31 the time is now minus tryStartTime
     * plus the time already stored in tryUsageTime, and the sum is saved back. For example, 40000
     * ms away after 15000 ms before gives 55000. Other types take the app's current foreground
     * total from usage stats minus the baseline recorded at install.
     */
    private void checkVideoTaskReturn() {
        if(waitTry ) {
            long trytime = (tryType == 31?System.currentTimeMillis():getAppUsageTime(tryAppPackage))-tryStartTime;
            if(tryType==31) {
                trytime+=tryUsageTime;
                tryUsageTime = trytime;
            }

            // Cleared before the request so a second onResume does not report the same return
            // twice.
            waitTry = false;
            // The "t" parameter is the trial time followed by a two-digit zero-padded random
            // number (00..98) and then the user's uuid. For example, 55000 ms and a draw of 7 give
            // "5500007" followed by the uuid. A "time" key in the reply means more time is needed.
            // Otherwise the trial state is cleared and a coin dialog (amount "0") or a cash dialog
            // of type 7 is shown.
            new HttpRequest(mActivity, new HttpCallback() {
                @Override
                public void onSuccess(ArrayMap<String, Object> data1) {
                    if(data1.containsKey("time")) {
                        //需要微信体验
                        showWechatContinueDialog(parseint(data1.get("time")));
                    } else {

                        if(tryDialog != null) {
                            tryDialog.dismiss();
                            tryDialog = null;
                        }

                        tryStartTime = 0;
                        tryAppTicket = "";
                        tryAppPackage = "";
                        if(String.valueOf(data1.get("amount")).equals("0")) {
                            showCoinRewardDialog(String.valueOf(data1.get("coin")), String.valueOf(data1.get("redbag")));
                        } else {
                            showCashResultDialog(7, String.valueOf(data1.get("amount")), Integer.parseInt(String.valueOf(data1.get("status"))));
                        }
                    }
                }
            }).send("https://api.server.example/api/v3/videodown3/index?type=3&id="+tryType+"&ticket="+tryAppTicket+"&t="+trytime+ String.format("%02d", new Random().nextInt(99)) +AppState.user.get("uuid"), null);

        }
    }
    /**
     * 视频试玩累计体验时长
     */
    private static long tryUsageTime = 0;
    /**
     * Turns the open trial dialog into a "one more step" prompt. v_duration is the seconds already
     * credited, so the text asks for 60 minus it; for example, time 25 shows 35 seconds. It does
     * nothing when no trial dialog is open.
     */
    private void showWechatContinueDialog(int v_duration) {

        String appName = "刚才下载的APP";
        // Uses the installed app's label when it can be resolved. If the package is not found, the
        // generic default name stays.
        try {
            PackageManager packageManager = mActivity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(tryAppPackage, PackageManager.GET_META_DATA);
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException ex) {
        }
        if(tryDialog != null) {
            Window window = tryDialog.getWindow();
            window.findViewById(R.id.tip).setVisibility(View.GONE);
            setText(window, R.id.titile, "还差一步，微信打款");
            setText(window, R.id.content, "打开<font color='#ff3333'>"+appName+"，注册并体验" + (60 - v_duration) + "秒</font>，完成任务后奖励到账微信");
            setText(window, R.id.btn, "点击试玩");
            // Rewires the dialog so its button launches the trial app again and its close button
            // abandons the trial.
            window.findViewById(R.id.btn).setOnClickListener(this::onTryAppClick);
            window.findViewById(R.id.close).setOnClickListener(this::onTryDialogCloseClick);
            window.findViewById(R.id.lottie).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown when the trial reply has amount "0": the coin and red-packet rewards. Both buttons
     * dismiss it and call onResume so the balances refresh.
     */
    private void showCoinRewardDialog(String coin, String redbag) {
        AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.setContentView(R.layout.view_video_shiwan_ok);
        dialog.setCancelable(false);
        ((TextView)window.findViewById(R.id.jine)).setText(coin);
        ((TextView)window.findViewById(R.id.tixianquan)).setText(redbag);
        window.findViewById(R.id.channel).setOnClickListener(view -> {
            dialog.dismiss();
            onResume();
        });
        window.findViewById(R.id.close).setOnClickListener(view -> {
            dialog.dismiss();
            onResume();
        });
    }

    /**
     * Marks the trial as pending so onResume reports it after the user returns. For type 31 the
     * clock restarts at launch, and earlier time is kept in tryUsageTime.
     */
    private void onTryAppClick (View v) {
        waitTry = true;
        if(tryType == 31) {
            tryStartTime = System.currentTimeMillis();
        }
        startActivity(mActivity.getPackageManager().getLaunchIntentForPackage(tryAppPackage));
    }

    /**
     * Abandons the trial: closes the dialog, clears the static trial state and refreshes the
     * screen.
     */
    private void onTryDialogCloseClick(View v) {
        tryDialog.dismiss();
        tryDialog = null;
        tryStartTime = 0;
        tryAppTicket = "";
        tryAppPackage = "";
        onResume();
    }

    /**
     * Static, so these trial fields outlive this activity instance within the process. The trial
     * dialog and tryType are instance fields and start fresh with each instance.
     */
    private static boolean waitTry = false;
    private static long tryStartTime = 0;
    private static String tryAppTicket = "";
    private static String tryAppPackage = "";
    private AlertDialog tryDialog = null;
    private int tryType = 0;
    /**
     * Daily double-offer status from loadDoubleIndex; 0 lets onPayDoubleClick open the payment
     * dialog.
     */
    private int doubleStatus = 0;
    /**
     * Runs the app-trial flow. It fetches the reward amount and shows the trial dialog. The button
     * gets a ticket, listens for the next package install and plays a reward ad. When the ad
     * closes, the installed package is checked against the one the ad reports, and the measured
     * time is sent. A failed fetch or an error response just refreshes the screen.
     */
    private void startVideoTask(int type) {
        //一次性屏蔽弹窗
        AppState.skipPopupOnce = true;

        // Stored before the request because every later step branches on it: type 31 is timed by
        // wall clock, and other types by usage stats.
        tryType = type;
        new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onFailure() {
                onResume();
            }

            @Override
            public void onError(ArrayMap<String, Object> result, Context context) {
                super.onError(result, context);
                onResume();
            }

            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                //弹出试玩广告
                tryDialog = new AlertDialog.Builder(mActivity).create();
                Window window = tryDialog.getWindow();
                tryDialog.show();
                window.setContentView(R.layout.dialog_tixian_shiwan);
                tryDialog.setCancelable(false);
                setText(window, R.id.jine, data.get("amount"));
                setText(window, R.id.content, "点击下方按钮<font color='#ff3333'>观看完整广告视频</font>，再<b>下载视频内推荐的APP并注册体验60秒</b>以上，最后回到本页<font color='#ff3333'>领取奖励</font>。");
                setText(window, R.id.tip, "<font color='#FC0C0C'>注：</font>若无APP下载请重新开始任务");
                ((TextView)window.findViewById(R.id.name)).setText(String.valueOf(AppState.user.get("nickname")));

                // The avatar is loaded, cropped to a circle, only when the user map has a
                // non-empty avatar value.
                RequestOptions options = new RequestOptions();
                options.transform(new CircleCrop());
                if(!AppUtil.isEmpty(String.valueOf(AppState.user.get("avatar")))) {
                    Glide.with(mActivity).load(String.valueOf(AppState.user.get("avatar"))).apply(options).into((ImageView)window.findViewById(R.id.avatar));
                }

                window.findViewById(R.id.btn).setOnClickListener(view -> {
                    // Non-31 trials read foreground time from usage stats, so that access is
                    // requested first. The flow stops here until the user grants it and taps
                    // again.
                    if (tryType != 31 && !hasUsageStatsPermission()) {
                        showUsagePermissionDialog();
                        return;
                    }
                    new HttpRequest(mActivity, new HttpCallback() {
                        @Override
                        public void onSuccess(ArrayMap<String, Object> data) {
                            // The ticket identifies this trial run in the final report.
                            tryAppTicket = tostring(data.get("ticket"));
                            // Registered at most once. PackageAddedReceiver records the first app
                            // installed while the ad plays and then unregisters itself.
                            if (packageReceiver == null) {
                                packageReceiver = new PackageAddedReceiver();
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                                filter.addDataScheme("package");
                                mActivity.registerReceiver(packageReceiver, filter);
                            }
                            // Type 31 uses ad placement 30 and other types use 29. All
                            // verification happens in onAdClose, after the receiver is removed.
                            AdManager.getInstance().showRewardAd(mActivity, tryType==31?30:29, "", new AdManager.AdCallback() {
                                @Override
                                public void onAdClose(Map callbackData) {
                                    if (packageReceiver != null) {
                                        mActivity.unregisterReceiver(packageReceiver);
                                        packageReceiver = null;
                                    }
                                    // callbackData may carry package_name, the app the ad
                                    // promoted. The checks run in order: no promoted app, no
                                    // install seen, installed app differs (clears it), and
                                    // otherwise the time is reported. Each failing check offers a
                                    // restart through a click on the dialog button.
                                    if (callbackData != null) {
                                        String package_name = "";
                                        if (callbackData.containsKey("package_name")) {
                                            package_name = String.valueOf(callbackData.get("package_name"));
                                        }
                                        if (strempty(package_name)) {
                                            // Restarting replays the button click, which rechecks
                                            // permission, fetches a new ticket and shows another
                                            // ad.
                                            showTipsDialog("提示", "检测到上条广告视频无APP可下载，请重新开始任务", "重新开始", true, new TipsCallback() {
                                                @Override
                                                public void onConfirm() {
                                                    window.findViewById(R.id.btn).performClick();
                                                }
                                            });
                                        } else if (strempty(tryAppPackage)) {
                                            showTipsDialog("提示", "检测到您未安装广告视频内推荐APP，请重新开始任务", "重新开始", true, new TipsCallback() {
                                                @Override
                                                public void onConfirm() {
                                                    window.findViewById(R.id.btn).performClick();
                                                }
                                            });
                                        } else if (!tryAppPackage.equals(package_name)) {
                                            tryAppPackage = "";
                                            showTipsDialog("提示", "包名不一致，请务必下载广告视频内推荐APP", "重新开始", true, new TipsCallback() {
                                                @Override
                                                public void onConfirm() {
                                                    window.findViewById(R.id.btn).performClick();
                                                }
                                            });
                                        } else {
                                            // Time is measured from the baseline the receiver
                                            // stored at install. For type 31 it is now minus
                                            // install time; for other types it is the current
                                            // foreground total minus the total recorded at
                                            // install.
                                            long t = 0;
                                            if (tryType == 31) {
                                                t = System.currentTimeMillis();
                                            } else {
                                                t = getAppUsageTime(tryAppPackage);
                                            }
                                            long trytime = t - tryStartTime;

                                            // Overwrites rather than adds, so for type 31 later
                                            // returns in checkVideoTaskReturn build on this first
                                            // measurement.
                                            tryUsageTime = trytime;
                                            new HttpRequest(mActivity, new HttpCallback() {
                                                @Override
                                                public void onSuccess(ArrayMap<String, Object> data1) {
                                                    if (data1.containsKey("time")) {
                                                        //需要微信体验
                                                        showWechatContinueDialog(parseint(data1.get("time")));
                                                    } else {

                                                        if (tryDialog != null) {
                                                            tryDialog.dismiss();
                                                            tryDialog = null;
                                                        }

                                                        tryStartTime = 0;
                                                        tryAppTicket = "";
                                                        tryAppPackage = "";
                                                        if (String.valueOf(data1.get("amount")).equals("0")) {
                                                            showCoinRewardDialog(String.valueOf(data1.get("coin")), String.valueOf(data1.get("redbag")));
                                                        } else {
                                                            showCashResultDialog(7, String.valueOf(data1.get("amount")), Integer.parseInt(String.valueOf(data1.get("status"))));
                                                        }
                                                    }
                                                }
                                            }).send("https://api.server.example/api/v3/videodown3/index?type=3&id=" + tryType + "&ticket=" + tryAppTicket + "&t=" + trytime + String.format("%02d", new Random().nextInt(99)) + AppState.user.get("uuid"), null);
                                        }
                                    } else {

                                        // Without callback data, an install is the only evidence.
                                        // If none was seen the user is told to finish the task;
                                        // otherwise the time is reported the same way.
                                        if(strempty(tryAppPackage)){
                                            AppUtil.toast(mActivity, "请按要求完成任务");
                                        }else {
                                            long t = 0;
                                            if (tryType == 31) {
                                                t = System.currentTimeMillis();
                                            } else {
                                                t = getAppUsageTime(tryAppPackage);
                                            }
                                            long trytime = t - tryStartTime;
                                            tryUsageTime = trytime;
                                            new HttpRequest(mActivity, new HttpCallback() {
                                                @Override
                                                public void onSuccess(ArrayMap<String, Object> data1) {
                                                    if (data1.containsKey("time")) {
                                                        //需要微信体验
                                                        showWechatContinueDialog(parseint(data1.get("time")));
                                                    } else {

                                                        if (tryDialog != null) {
                                                            tryDialog.dismiss();
                                                            tryDialog = null;
                                                        }

                                                        tryStartTime = 0;
                                                        tryAppTicket = "";
                                                        tryAppPackage = "";
                                                        if (String.valueOf(data1.get("amount")).equals("0")) {
                                                            showCoinRewardDialog(String.valueOf(data1.get("coin")), String.valueOf(data1.get("redbag")));
                                                        } else {
                                                            showCashResultDialog(7, String.valueOf(data1.get("amount")), Integer.parseInt(String.valueOf(data1.get("status"))));
                                                        }
                                                    }
                                                }
                                            }).send("https://api.server.example/api/v3/videodown3/index?type=3&id=" + tryType + "&ticket=" + tryAppTicket + "&t=" + trytime + String.format("%02d", new Random().nextInt(99)) + AppState.user.get("uuid"), null);
                                        }
                                    }

                                }
                            });

                        }
                    }, "GET").send("https://api.server.example/api/v3/videodown3/start?id="+tryType, null);

                });
                // Abandons the trial from the first dialog. It also removes a still-registered
                // install receiver so no later install is recorded.
                window.findViewById(R.id.close).setOnClickListener(view -> {
                    tryDialog.dismiss();
                    tryDialog = null;
                    if (packageReceiver != null) {
                        mActivity.unregisterReceiver(packageReceiver);
                        packageReceiver = null;
                    }
                    tryStartTime = 0;
                    tryAppTicket = "";
                    tryAppPackage = "";
                    onResume();
                });
            }
        }, "GET").send("https://api.server.example/api/v3/videodown3/index?id="+type, null);
    }

    private PackageAddedReceiver packageReceiver;
    /**
     * Handles the first package install after the trial button is pressed.
     */
    private class PackageAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data string has the form "package:<name>", so the part after the colon is the
            // package name.
            String packageName = intent.getDataString().split(":")[1];
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // 应用已安装
                tryAppPackage = packageName;
                // Records the baseline for later time checks: wall clock for type 31, otherwise
                // the app's foreground total from usage stats at this moment.
                tryStartTime = tryType==31?System.currentTimeMillis():getAppUsageTime(tryAppPackage);

                // Unregisters after the first install, so only one package per attempt is
                // recorded.
                if(packageReceiver != null) {
                    mActivity.unregisterReceiver(packageReceiver);
                    packageReceiver = null;
                }
            }
        }
    }
    //判断是否有权限获取应用使用时间

    private boolean hasUsageStatsPermission() {
        //判断是否有使用权限
        AppOpsManager appOpsManager = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
        int mode = AppOpsManager.MODE_ALLOWED;
        // On versions not above KITKAT, mode stays AppOpsManager.MODE_ALLOWED, so access is
        // reported as granted there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), mActivity.getPackageName());
        }
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT or MODE_IGNORED return false and lead
        // to the permission dialog.
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Returns the package's total foreground time in milliseconds, aggregated over the month up to
     * now. It returns 0 when the package has no entry in the stats.
     */
    private long getAppUsageTime(String applicationPackage) {
        long timeInForeground = 0;
        UsageStatsManager mUsageStatsManager = (UsageStatsManager)mActivity.getSystemService(Context.USAGE_STATS_SERVICE);
        Calendar calendar = Calendar.getInstance();
        long end = calendar.getTimeInMillis();
        // The window runs from one calendar month back to the current time. For example, a call on
        // the 15th covers from the 15th of the previous month.
        calendar.add(Calendar.MONTH, -1);
        long start = calendar.getTimeInMillis();

        // Usage stats for the last month
        Map<String, UsageStats> lStats = mUsageStatsManager.queryAndAggregateUsageStats(start, end);
        // The loop compares every key with the package name, so the result is the matching entry's
        // total, or 0 if there is none.
        for (String str : lStats.keySet()) {
            if(str.equals(applicationPackage)) {
                UsageStats st = lStats.get(str);
                if (st == null)
                    continue;
                timeInForeground = st.getTotalTimeInForeground();
            }
        }
        return timeInForeground;
    }

    /**
     * Explains how to enable usage access and opens the system settings for it. Nothing is
     * rechecked here; the next trial-button tap checks again.
     */
    private void showUsagePermissionDialog() {
        // Does not show a window for an activity that is already finishing.
        if(mActivity.isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.setContentView(R.layout.dialog_shiwan);
        dialog.setCancelable(false);
        setText(window, R.id.title, "开启系统权限");
        setText(window, R.id.btn, "立即开启");
        setText(window, R.id.open_quanxian, "1、在列表中找到<b>“"+getString(R.string.app_name)+"”</b><br/>2、开启<b>允许查看使用情况</b>访问权限<br/>3、返回本APP完成任务");
        window.findViewById(R.id.open_quanxian).setVisibility(View.VISIBLE);
        window.findViewById(R.id.btn).setOnClickListener(view -> {
            //打开获取使用状态权限界面
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            dialog.dismiss();
        });
        window.findViewById(R.id.channel).setOnClickListener(view -> {
            dialog.dismiss();
        });
        window.findViewById(R.id.channel).setVisibility(View.VISIBLE);
        window.findViewById(R.id.close).setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * Number of completed payout polls for the current status-1 dialog; reset when a new one
     * starts.
     */
    private int pollCount = 0;
    /**
     * Shows a withdrawal or reward result. type picks the title: 3 for a sign-in red packet, 7 for
     * a trial reward, any other value for a withdrawal request. status drives the rest: 3 means
     * paid, 1 means fast payout with polling, and other values mean under review. An empty amount
     * shows an icon instead of the figure.
     */
    private void showCashResultDialog(final int type, String amount, final int status) {
        AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.setContentView(R.layout.dialog_xianjin);
        dialog.setCancelable(false);
        setText(window, R.id.money, amount);
        setText(window, R.id.title, type== 3?"恭喜获得签到红包":(type==7?"恭喜获得":"提现申请成功"));
        window.findViewById(R.id.ico).setVisibility(strempty(amount)?View.VISIBLE:View.GONE);
        window.findViewById(R.id.show_money).setVisibility(strempty(amount)?View.GONE:View.VISIBLE);
        RelativeLayout relativeLayout = window.findViewById(R.id.root);
        ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
        // Stretches the dialog root to full screen height and to the screen width, converted from
        // dp back to pixels.
        layoutParams.height = ScreenUtil.getScreenHeight(mContext);
        layoutParams.width = ScreenUtil.dp2px(mContext, ScreenUtil.getScreenWidthDp(mContext));
        relativeLayout.setLayoutParams(layoutParams);
        // Status 3 shows the paid state. The extra WeChat hint is hidden again after 3 seconds;
        // the one-second ticks do nothing.
        if(status == 3) {
            Glide.with(mActivity).load(R.drawable.dialog_xianjin_finish).into((ImageView) window.findViewById(R.id.step));
            setText(window, R.id.showmsg, "<font color='#FC0C0C'>"+amount+"元</font>已打款到微信，请查收");
            window.findViewById(R.id.showwx).setVisibility(View.VISIBLE);
            new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    window.findViewById(R.id.showwx).setVisibility(View.INVISIBLE);
                }
            }.start();

        } else {
            // Status 1 plays an animated step image whose decoded resource is disk-cached. Other
            // non-paid statuses show a static review image.
            if(status == 1){
                Glide.with(mActivity).asGif().apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)).load(R.drawable.dialog_xianjin_step_gif).into((ImageView) window.findViewById(R.id.step));
            } else {
                Glide.with(mActivity).load(R.drawable.dialog_xianjin_step_sh).into((ImageView) window.findViewById(R.id.step));
            }
        }
        // The ETA label is shifted to sit under its step: 137 dp for status 1 and 125 dp
        // otherwise. It is hidden once paid.
        setText(window, R.id.time, status==1?"预计需10秒":"预计需1-3个工作日");
        TextView timetv = window.findViewById(R.id.time);
        LinearLayout.LayoutParams timeParams = (LinearLayout.LayoutParams)timetv.getLayoutParams();
        timeParams.leftMargin = diptopx(status==1?137:125);
        timetv.setLayoutParams(timeParams);
        window.findViewById(R.id.time).setVisibility(status==3?View.GONE:View.VISIBLE);
        setText(window, R.id.tip, status==1?"预计10秒内到账，请留意您的微信钱包":(status==2?"我们将在1-3个工作日内审核并打款，请留意您的微信钱包":"已打款到您的微信钱包，请查看微信零钱明细"));
        // Closing refreshes the page and stops any polling, so a late poll cannot reopen a dialog
        // the user has dismissed.
        window.findViewById(R.id.channel).setOnClickListener(view -> {
            dialog.dismiss();

            //更新提现页面
            onResume();

            if(pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        });


        // Polling starts only for status 1. Any earlier timer is cancelled first, so only one poll
        // runs at a time.
        if(status == 1) {
            pollCount = 0;
            if(pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
            //轮询打款状态，最多两次
            pollTimer = new Timer();
            // Polls run at 6 s and 12 s. The first poll switches to the paid dialog only if state
            // is 3. The second poll switches to it whatever state is returned. The timer is
            // cancelled once the paid dialog is shown, or after two polls.
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's thread, so the request and any dialog change
                    // are moved to the UI thread.
                    runOnUiThread(()->{
                        new HttpRequest(mContext, new HttpCallback() {
                            @Override
                            public void onSuccess(ArrayMap<String, Object> data) {
                                if(parseint(data.get("state")) == 3 || pollCount>=1 ) {
                                    // The paid dialog is built by calling this method again with
                                    // status 3, which starts no new polling. The current dialog is
                                    // then dismissed.
                                    showCashResultDialog(type, amount, 3);
                                    dialog.dismiss();
                                }
                                // Incremented after the check, so the first poll sees 0 and the
                                // second sees 1.
                                pollCount ++;
                                if(pollCount >= 2 || parseint(data.get("state")) == 3) {
                                    if(pollTimer != null) {
                                        pollTimer.cancel();
                                        pollTimer = null;
                                    }
                                }
                            }
                        }, "GET").send("https://api.server.example/api/v2/cash/exchange/state", null);
                    });
                }
            }, 6000, 6000);
        }
    }

    private Timer pollTimer;


    /**
     * Asks the user to pay doublePayAmount to receive doubleRedbagAmount, both from
     * loadDoubleIndex. Confirming requests an order and starts the Alipay payment.
     */
    private void showPayConfirmDialog() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.setContentView(R.layout.dialog_double_ali_pay_layout);
        dialog.setCancelable(false);
        setText(window, R.id.tv_pay,doublePayAmount+ "元");
        setText(window, R.id.tv_money, doubleRedbagAmount);
        setText(window, R.id.tv_nick, String.valueOf(AppState.user.get("nickname")));
        setText(window, R.id.tv_ali_pay, "支付"+doublePayAmount+"元");
        if(!strempty(String.valueOf(AppState.user.get("avatar")))) {
            RequestOptions options = new RequestOptions();
            options.transform(new CircleCrop());
            Glide.with(this).load(String.valueOf(AppState.user.get("avatar"))).apply(options).into((ImageView)window.findViewById(R.id.avatar));
        }
        window.findViewById(R.id.ok).setOnClickListener(view -> {

                dialog.dismiss();
                requestDoubleClick();

        });

        window.findViewById(R.id.channel).setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * Loads the double offer: amount to pay, reward amount and daily status. The entry view is
     * shown only when is_show is 1.
     */
    private void loadDoubleIndex() {
        new HttpRequest(mContext, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                int is_show = parseint(data.get("is_show"));
                doublePayAmount = tostring(data.get("amount"));
                doubleRedbagAmount = tostring(data.get("amount1"));
                doubleStatus = parseint(data.get("status"));
                if(is_show == 1) {
                    findViewById(R.id.ll_tx_fb).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ll_tx_fb).setVisibility(View.GONE);
                }
            }
        }, "GET").send("https://api.server.example/api/v3/cash/double/index", null);
    }

    private String doublePayAmount = "";
    private String doubleRedbagAmount = "";
    /**
     * 支付宝支付结果处理
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // Runs on the thread that created the handler: this activity's main thread, since it is
        // set up as a field.
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            // msg.obj is the result map from PayTask.payV2. A null map is logged as an unknown
            // error and nothing else happens.
            Map<String,String> map = (Map<String,String>)msg.obj;
            if (map == null) {
                new PayEventLog("unknown_error");
                return;
            }
            String status = map.get("resultStatus");
            String transactionId = map.get("result");
            String info = map.get("memo");
            // Only status "9000" with a non-empty result fetches the doubled cash. The other
            // branches only log the outcome.
            if (TextUtils.equals(status, "9000") && !TextUtils.isEmpty(transactionId)) {
                new PayEventLog("success", transactionId, info);
                fetchDoubleCashResult();
            } else if (TextUtils.equals(status, "8000")) {
                new PayEventLog("pay_waiting");
            } else if (TextUtils.equals(status, "6001")) {
                new PayEventLog("user_cancel");
            } else {
                new PayEventLog("pay_fail", status);
            }
        }
    };

    /**
     * Confirms the paid double offer with the server. It refreshes the page and shows the result
     * dialog with type 1, so the title reads as a withdrawal request and status picks paid,
     * polling or review.
     */
    private void fetchDoubleCashResult() {
        new HttpRequest(mContext, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                onResume();

                showCashResultDialog(1, tostring(data.get("amount")), parseint(data.get("status")));
            }
        }, "GET").send("https://api.server.example/api/v3/cash/double/done?"+ AppUtil.getCommonParams(mContext), null);
    }

    /**
     * payV2 blocks while the payment UI runs, so it runs on a new thread. The result goes back to
     * mHandler.
     */
    private void payByAlipay(String info) {
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                //支付宝支付
                PayTask alipay = new PayTask(mActivity);
                Map<String,String> result = alipay.payV2(info, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        new Thread(payRunnable).start();
    }


    /**
     * Set as msg.what on the payment message; mHandler does not read it.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Fetches a signed order string for the double offer and passes it straight to payByAlipay.
     */
    private void requestDoubleClick() {
        new HttpRequest(mContext, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                payByAlipay(tostring(data.get("order")));
            }
        }, "GET").send("https://api.server.example/api/v3/cash/double/click", null);
    }

    /**
     * First attempt without the ban flag. The flag is sent only after the user confirms in
     * showWithdrawOkDialog.
     */
    private void submitWithdrawRequest(int pos, String amount) {
        submitCashUnion(pos, amount, false);
    }

    /**
     * Posts a withdrawal for pool pos (1 = coin, 2 = red packet) with the amount string. On
     * success it clears that pool's selection and sets its auto-select flag, so the refreshed list
     * selects index 0 again. It then shows the result dialog and reloads the user and lists. The
     * spinner is hidden on success, failure and error.
     */
    private void submitCashUnion(final int pos, final String amount, final boolean is_ban) {
        AppUtil.showLoading(mContext);
        new HttpRequest(mContext, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {

                if(pos == 1) {
                    //更新金币
                    autoSelectJinbi = true;
                    jinbiSelTXJEIndex = -1;
                }
                if(pos == 2) {
                    //更新红包数量
                    autoSelectHongbao = true;
                    selTXJEIndex = -1;
                }
                showCashResultDialog(pos, tostring(data.get("amount")), parseint(data.get("status")));
                updateuser();
                loadCashUnion();


                AppUtil.hideLoading();
            }

            @Override
            public void onFailure() {
                AppUtil.hideLoading();
            }

            @Override
            public void onError(ArrayMap<String, Object> data, Context context) {
                // All error handling sits inside one try block. A malformed response (for example,
                // details not being an ArrayMap) prints the stack trace and still reaches
                // hideLoading.
                try {
                    int error_code = -1;
                    if(data.containsKey("code")) {
                        error_code = parseint(data.get("code"));
                    }
                    String title = "温馨提示";
                    // Code 40354 shows the tip dialog. Its button plays a reward ad only when
                    // details.count is non-zero; otherwise it just closes.
                    if(error_code == 40354) {

                        int adCount = 0;
                        if(data.containsKey("details")) {
                            ArrayMap details = (ArrayMap) data.get("details");
                            if(details.containsKey("count")) {
                                adCount = parseint(details.get("count"));
                            }
                            if(details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }

                        }
                        showWithdrawTipDialog(title, tostring(data.get("message")), adCount != 0);
                    } else if(error_code == 40305) { //去签到

                        // Code 40305 offers sign-in. details.title replaces the default title when
                        // present.
                        if(data.containsKey("details")) {
                            ArrayMap details = (ArrayMap) data.get("details");
                            if(details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }

                        }


                        //去签到
                        showTipsDialog(title, tostring(data.get("message")), "去签到", true, new TipsCallback() {
                            @Override
                            public void onConfirm() {
                                // If QianDaoDialog is already running, finishing this screen
                                // returns to it instead of opening a second one.
                                if(((CustomApplication)getApplicationContext()).isActivityRunning(QianDaoDialog.class)) {
                                    finish();
                                } else {
                                    startActivity(QianDaoDialog.class);
                                }
                            }
                        });
                    } else if(error_code == 40360) { //去完成视频试玩任务

                        // Code 40360 offers to go to the task with details.vdown_id. Without that
                        // key no dialog is shown.
                        if(data.containsKey("details")) {
                            ArrayMap details = (ArrayMap) data.get("details");
                            if(details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }

                            //去完成试玩任务
                            if (details.containsKey("vdown_id")) {
                                int vdown_id = parseint(details.get("vdown_id"));
                                showTipsDialog(title, tostring(data.get("message")), "去完成", true, new TipsCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // When TabTaskAcitivity is alive, the task id goes back as
                                        // RESULT_OK data. Otherwise that activity is started with
                                        // the id. This screen finishes in both cases.
                                        if(((CustomApplication)getApplicationContext()).isActivityRunning(TabTaskAcitivity.class)) {
                                            Intent intent = new Intent();
                                            intent.putExtra("taskid", vdown_id);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            Intent intent = new Intent(mActivity, TabTaskAcitivity.class);
                                            intent.putExtra("taskid", vdown_id);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                });
                            }

                        }
                    } else if(error_code == 40361) {

                        // Code 40361 sends the user to the application-level goComplete action.
                        if(data.containsKey("details")) {
                            ArrayMap details = (ArrayMap) data.get("details");
                            if(details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }
                        }


                        showTipsDialog(title, tostring(data.get("message")), "去完成", true, new TipsCallback() {
                            @Override
                            public void onConfirm() {
                                ((CustomApplication) getApplicationContext()).goComplete();
                            }
                        });
                    } else if(error_code == 40306) {

                        // Code 40306 is informational only: a single "OK" dialog with no callback.
                        if(data.containsKey("details")) {
                            ArrayMap details = (ArrayMap) data.get("details");
                            if(details.containsKey("title")) {
                                title = tostring(details.get("title"));
                            }
                        }

                        showTipsDialog(title, tostring(data.get("message")), "好的", true, null);

                    } else if(error_code == 40362) { //去完成视频试玩任务

                        // Code 40362 reads details without a containsKey check. If it is absent,
                        // the exception is caught below and no dialog appears.
                        ArrayMap details = (ArrayMap) data.get("details");
                        showTaskDialog(pos, parseint(details.get("vdown_id")), tostring(details.get("money")), amount);

                    }else{
                        // Every other code goes to the base HttpCallback error handling.
                        super.onError(data, context);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                AppUtil.hideLoading();
            }
        }).send("https://api.server.example/api/v3/cash/union", "pos="+pos+"&amount="+amount+(is_ban?"&ban=1":"")+"&"+AppUtil.getCommonParams(mContext));
    }


    /**
     * Offers a task before withdrawing. The btn button jumps to task vdown_id as in the 40360
     * case. The close button does not simply dismiss: it moves on to showWithdrawOkDialog. The
     * channel button just dismisses.
     */
    private void showTaskDialog(final int pos, final int vdown_id, final String money, final String amount) {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.setContentView(R.layout.dialog_tixian_renwu);
        dialog.setCancelable(false);
        window.findViewById(R.id.channel).setOnClickListener(view -> {
            dialog.dismiss();
        });
        window.findViewById(R.id.close).setOnClickListener(view -> {
            dialog.dismiss();
            showWithdrawOkDialog(pos, vdown_id, money, amount);
        });
        window.findViewById(R.id.btn).setOnClickListener(view -> {
            dialog.dismiss();
            if(((CustomApplication)getApplicationContext()).isActivityRunning(TabTaskAcitivity.class)) {
                Intent intent = new Intent();
                intent.putExtra("taskid", vdown_id);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Intent intent = new Intent(mActivity, TabTaskAcitivity.class);
                intent.putExtra("taskid", vdown_id);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Lets the user withdraw anyway or go back to the task. btn resubmits the same pos and amount
     * with ban=1; btn_rw reopens showTaskDialog. money comes from details.money, and the ratio
     * label is fixed text.
     */
    private void showWithdrawOkDialog(final int pos, final int vdown_id, final String money, final String amount) {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.setContentView(R.layout.dialog_tixian_ok);
        dialog.setCancelable(false);
        window.findViewById(R.id.channel).setOnClickListener(view -> {
            dialog.dismiss();
        });
        window.findViewById(R.id.btn).setOnClickListener(view -> {
            dialog.dismiss();
            submitCashUnion(pos, amount, true);
        });
        window.findViewById(R.id.btn_rw).setOnClickListener(view -> {
            dialog.dismiss();
            showTaskDialog(pos, vdown_id, money, amount);
        });
        setText(window, R.id.money, money);
        setText(window, R.id.txje, amount+"元");
        setText(window, R.id.bl, "50%");
        setText(window, R.id.name, AppState.user.get("nickname"));

        RequestOptions options = new RequestOptions();
        options.transform(new CircleCrop());
        if(!strempty(tostring(AppState.user.get("avatar")))) {
            Glide.with(mContext).load(tostring(AppState.user.get("avatar"))).apply(options).into((ImageView)window.findViewById(R.id.avatar));
        }
    }


    /**
     * Tip dialog for code 40354. canWatchAd picks both the button image and its action. With an
     * ad, a ticket is fetched, a reward ad (placement 34) is played and the balances refresh. A
     * reward dialog then shows the reward and redbag values and refreshes the page again when
     * closed.
     */
    private void showWithdrawTipDialog(String title, String message, boolean canWatchAd) {
        AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.setContentView(R.layout.dialog_tips_tx_ye);
        dialog.setCancelable(false);
        setText(window, R.id.title, title);
        setText(window, R.id.message, message);
        ((ImageView)window.findViewById(R.id.ok)).setImageResource(canWatchAd?R.drawable.dialog_tips_ye_btn:R.drawable.tixian_yebuzu);
        window.findViewById(R.id.ok).setOnClickListener(view -> {
            if(canWatchAd) {
                new HttpRequest(mActivity, new HttpCallback() {
                    @Override
                    public void onSuccess(ArrayMap<String, Object> data) {
                        dialog.dismiss();
                        AdManager.getInstance().showRewardAd(mActivity, 34, tostring(data.get("ticket")), new AdManager.AdCallback() {
                            @Override
                            public void onReward(ArrayMap<String, Object> results) {
                                updateuser();
                                loadCashUnion();

                                // redbag is parsed as a float, so the reward map is expected to
                                // carry a numeric redbag value.
                                RewardDialog.getInstance().show(mActivity, 0, parseint(results.get("reward")), 0, Float.parseFloat(tostring(results.get("redbag"))), "","", new RewardDialog.CloseCallback() {
                                    @Override
                                    public void onClose() {
                                        onResume();
                                    }
                                });

                            }
                        });

                    }
                }, "GET").send("https://api.server.example/api/v3/speed/index", null);
            } else {
                dialog.dismiss();
            }
        });

        window.findViewById(R.id.channel).setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * Loads the withdrawal page data: binding state, tip text, sign-in figures and both amount
     * lists. It renders both grids and then restores or auto-selects amounts by clicking their
     * views. Rendering must come first, because the clicks look up views that rendering creates.
     */
    private void loadCashUnion() {
        new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {

                // Once bound, the bind row gets a no-op click listener and shows the WeChat
                // nickname and avatar instead of the bind prompt.
                if(parseint(data.get("has_wechat")) == 1) {
                    //已绑定微信，点击不再处理
                    findViewById(R.id.bindwx).setOnClickListener(view -> {
                    });
                    findViewById(R.id.go_wx).setVisibility(View.GONE);
                    setText(R.id.wx_username, data.get("nickname"));

                    RequestOptions options = new RequestOptions();
                    options.transform(new CircleCrop());
                    if(!strempty(tostring(data.get("avatar")))) {
                        Glide.with(mContext).load(tostring(data.get("avatar"))).apply(options).into((ImageView)findViewById(R.id.avatar));
                    }
                    findViewById(R.id.userinfo).setVisibility(View.VISIBLE);
                }

                setText(R.id.caref_tip, data.get("caref_tip"));
                // The tip row is hidden when caref_tip is empty.
                findViewById(R.id.tixian_tip_view).setVisibility(strempty(data.get("caref_tip"))?View.GONE:View.VISIBLE);
                userQDDays = parseint(data.get("sign_in_days"));

                // The list is replaced rather than appended, so indices match the freshly rendered
                // item tags.
                jinbiTxjeList.clear();
                jinbiTxjeList.addAll((List<ArrayMap<String, Object>>)data.get("items_1"));

                int point = parseint(data.get("point"));
                renderJinbiList(point);

                txjeList.clear();
                txjeList.addAll((List<ArrayMap<String, Object>>)data.get("items_2"));
                // sign_in_status, eliminate_c and cash_balance are passed to the grid for the
                // progress panels. cash_balance must parse as a float.
                int sts = parseint(data.get("sign_in_status"));
                int eliminate_c = parseint(data.get("eliminate_c"));
                float cash_balance = Float.parseFloat(tostring(data.get("cash_balance")));
                renderHongbaoList(userQDDays, sts, eliminate_c, cash_balance);

                // One-shot auto-select: index 0 is chosen here and highlighted by the clicks
                // below.
                if(autoSelectHongbao) {
                    autoSelectHongbao = false;
                    selTXJEIndex = 0;
                }

                if(autoSelectJinbi) {
                    autoSelectJinbi = false;
                    jinbiSelTXJEIndex = 0;
                }




                // The first load starts the count at 2 and later loads at 0. See selectCount for
                // how this decides whether the restoring click keeps the selection.
                selectCount = tixianFirstLoad?2:0;
                tixianFirstLoad = false;

                if(selTXJEIndex > -1) {

                    // Looks the item up in the container renderHongbaoList used for this tabType.
                    // The int is boxed, so it matches the Integer tag set on the item view and
                    // never the String row tags.
                    findViewById(tabType.equals("jinbi")?R.id.tx_hongbao:R.id.tx_hongbao_top).findViewWithTag(selTXJEIndex).performClick();

                }

                // Restores the coin selection the same way, inside the coin grid's container.
                if(jinbiSelTXJEIndex > -1) {
                    findViewById(R.id.tx_jinbi).findViewWithTag(jinbiSelTXJEIndex).performClick();

                }
            }
        }, "GET").send("https://api.server.example/api/v3/cash/union", null);
    }

    /**
     * Builds the red-packet grid, three amounts per row. For row r it adds a horizontal row tagged
     * "layout_h_r" followed by a hidden task panel tagged "layout_task_r". For example, item 4
     * lands in row 1 as its second cell, and its panel is "layout_task_1". A click selects the
     * amount and, for items with a cond_type, shows that row's panel with progress toward the
     * condition.
     */
    private void renderHongbaoList(int qdDays, final int sts, final int eliminate_c, final float cash_balance) {
        LinearLayout linearLayout;
        // Picks the same container that loadCashUnion later searches, and makes its section
        // visible.
        if(tabType.equals("jinbi")) {
            linearLayout = findViewById(R.id.tx_hongbao_list);
            findViewById(R.id.tx_hongbao).setVisibility(View.VISIBLE);
        } else {
            linearLayout = findViewById(R.id.tx_hongbao_list_top);
            findViewById(R.id.tx_hongbao_top).setVisibility(View.VISIBLE);
        }
        // Clears earlier rows so repeated loads do not stack grids.
        linearLayout.removeAllViews();

        LinearLayout layoutItem = null;
        // Cell width is the screen width minus 74 dp, split three ways. For example, 1080 px at
        // density 3 gives (1080 - 222) / 3 = 286 px.
        int sw = (getWindowManager().getDefaultDisplay().getWidth()-diptopx(74))/3;
        for(int i=0; i< txjeList.size(); i++) {
            final View tv_view = View.inflate(mContext, R.layout.item_tixian_new, null);
            // The Integer tag is the item's list index, used for selection lookup and to find its
            // row (index / 3).
            tv_view.setTag(i);
            RelativeLayout layout= tv_view.findViewById(R.id.layout_jine);
            RelativeLayout.LayoutParams layoutPar = (RelativeLayout.LayoutParams)layout.getLayoutParams();
            layoutPar.width = sw;
            layout.setLayoutParams(layoutPar);

            ArrayMap item = txjeList.get(i);
            setText(tv_view, R.id.money, item.get("jine")+"元");
            // Badge 3 shows the remaining count from "num", and 4 shows the item's tip. Badge 5
            // shows an image with no text. Any other positive badge picks one of two images: one
            // for badge 1, the other for everything else. Badge 0 or below leaves the badge
            // hidden.
            int badge = parseint(item.get("badge"));
            if(badge > 0) {
                if(badge == 3) {
                    setText(tv_view, R.id.badge_txt, "今日剩"+item.get("num")+"次");
                    ((ImageView)tv_view.findViewById(R.id.badge_img)).setImageResource(R.drawable.tixian_new_shengyu);
                } else if (badge == 4) {
                    setText(tv_view, R.id.badge_txt, item.get("tip"));
                    ((ImageView)tv_view.findViewById(R.id.badge_img)).setImageResource(R.drawable.tixian_new_zuigao);
                } else if (badge == 5) {
                    setText(tv_view, R.id.badge_txt, "");
                    ((ImageView)tv_view.findViewById(R.id.badge_img)).setImageResource(R.drawable.tixian_new_fuli);
                } else {
                    setText(tv_view, R.id.badge_txt, "");
                    ((ImageView)tv_view.findViewById(R.id.badge_img)).setImageResource(badge==1?R.drawable.tixian_new_xinren:R.drawable.tixian_new_miao);
                }
                tv_view.findViewById(R.id.badge).setVisibility(View.VISIBLE);
            }
            setText(tv_view, R.id.tip, item.get("tip"));
            // The zg_tag marker is shown only when the tip text is exactly 最高.
            tv_view.findViewById(R.id.zg_tag).setVisibility(tostring(item.get("tip")).equals("最高")?View.VISIBLE:View.GONE);
            // The first item of each row creates the row and its hidden task panel. The next two
            // find the row by its tag.
            if(i%3 == 0) {
                layoutItem = new LinearLayout(mContext);
                layoutItem.setTag("layout_h_"+(i/3));
                layoutItem.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.addView(layoutItem, new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                View item_view = View.inflate(mContext, R.layout.item_tixian_new_task, null);
                item_view.setVisibility(View.GONE);
                item_view.setTag("layout_task_"+(i/3));
                linearLayout.addView(item_view);
            } else {
                layoutItem = linearLayout.findViewWithTag("layout_h_"+(i/3));
            }

            if(layoutItem != null) {
                layoutItem.addView(tv_view);
            }
            // Handles a tap on an amount. The previous selection's highlight and panel are cleared
            // first, using the old index, before the new index is stored.
            tv_view.setOnClickListener(view -> {
                if(selTXJEIndex > -1) {
                    linearLayout.findViewWithTag("layout_task_"+(selTXJEIndex/3)).setVisibility(View.GONE);
                    linearLayout.findViewWithTag(selTXJEIndex).findViewById(R.id.item_sel).setVisibility(View.GONE);
                    linearLayout.findViewWithTag(selTXJEIndex).findViewById(R.id.layout_jine).setBackgroundResource(R.drawable.tixian_item_border);
                }

                // A tap on the current selection clears it only once selectCount has reached 3.
                // Otherwise the amount is selected again, and the count rises.
                if(selTXJEIndex == parseint(view.getTag()) && selectCount>=3) {
                    selTXJEIndex = -1;
                } else {
                    selectCount ++;
                    selTXJEIndex = parseint(view.getTag());
                    view.findViewById(R.id.item_sel).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.layout_jine).setBackgroundResource(R.drawable.tixian_item_sel_border);

                    // Only items with a cond_type open the row's task panel. Its arrow is moved
                    // under the tapped cell's centre: the cell's left edge, plus half its measured
                    // width, minus 17 dp.
                    if(!strempty(item.get("cond_type"))) {
                        View task_view = linearLayout.findViewWithTag("layout_task_"+(parseint(view.getTag())/3));
                        // Measured with unspecified constraints, so getMeasuredWidth is available
                        // for the arrow position.
                        view.measure(0, 0);
                        ImageView tixian_jiantou = task_view.findViewById(R.id.tixian_jiantou);
                        LinearLayout.LayoutParams llp= (LinearLayout.LayoutParams) tixian_jiantou.getLayoutParams();
                        llp.leftMargin = view.getLeft()+view.getMeasuredWidth()/2-diptopx(17);
                        tixian_jiantou.setLayoutParams(llp);
                        ProgressBar progressBar = task_view.findViewById(R.id.jindu);
                        if("jinbi".equals(item.get("cond_type"))) {
                            // Red-packet progress is kept in hundredths so fractional yuan fit an
                            // int bar. For example, jine 0.3 against a balance of 0.12 gives max
                            // 30 and progress 12.
                            progressBar.setMax((int)(Float.parseFloat(tostring(item.get("jine"))) * 100));
                            progressBar.setProgress((int)(cash_balance * 100));
                            setText(task_view,R.id.jindu_text, cash_balance+"/"+item.get("jine"));
                            setText(task_view,R.id.showdesc, "需<font color='#FC0C0C'>"+item.get("jine")+"</font>元红包，当前有<font color='#FC0C0C'>"+cash_balance+"</font>元红包");
                            task_view.findViewById(R.id.btn).setVisibility(View.GONE);
                        } else if("eliminate".equals(item.get("cond_type"))) {
                            // Level condition: progress is eliminate_c out of cond. The text shows
                            // how many remain, floored at 0; for example, cond 10 with 4 done
                            // shows 6.
                            progressBar.setMax(parseint(item.get("cond")));
                            progressBar.setProgress(eliminate_c);
                            setText(task_view,R.id.jindu_text, eliminate_c+"/"+item.get("cond"));
                            setText(task_view,R.id.showdesc, "需过<font color='#FC0C0C'>"+item.get("cond")+"</font>关游戏并领取过关红包，还差<font color='#FC0C0C'>"+Math.max(parseint(item.get("cond"))-eliminate_c, 0)+"</font>关");
                        } else {
                            // The fallback condition is consecutive sign-in days. The button reads
                            // as a sign-in link while sts is 0 and is greyed afterwards;
                            // onQianDaoTaskClick acts only when sts is 0.
                            progressBar.setMax(parseint(item.get("cond")));
                            progressBar.setProgress(qdDays);
                            setText(task_view,R.id.jindu_text, qdDays+"/"+item.get("cond"));
                            setText(task_view,R.id.showdesc, "需连续签到<font color='#FC0C0C'>"+item.get("cond")+"天</font>，当前已连续签到<font color='#FC0C0C'>"+qdDays+"天</font>");
                            setText(task_view,R.id.btn, sts==0?"去签到":"今日已签" );
                            task_view.findViewById(R.id.btn).setBackgroundResource(sts==0?R.drawable.tixian_task_btn:R.drawable.tixian_task_btn_hui);
                            task_view.findViewById(R.id.btn).setOnClickListener(view1 -> {
                                onQianDaoTaskClick(sts, view1);
                            });
                            task_view.findViewById(R.id.btn).setVisibility(View.VISIBLE);
                        }

                        task_view.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * 渲染金币提现列表
     * @param jinbi
     */
    private void renderJinbiList(int jinbi) {
        // Builds the coin grid with the same row and panel layout as renderHongbaoList, always in
        // tx_jinbi_list. Items carry no tip text or zg_tag, and the panel appears only for
        // cond_type "jinbi".
        LinearLayout linearLayout = findViewById(R.id.tx_jinbi_list);
        linearLayout.removeAllViews();

        LinearLayout layoutItem = null;
        int sw = (getWindowManager().getDefaultDisplay().getWidth()-diptopx(74))/3;
        // Same three-per-row structure and Integer index tags as the red-packet grid, so
        // loadCashUnion can find a cell by jinbiSelTXJEIndex.
        for(int i=0; i< jinbiTxjeList.size(); i++) {
            final View tv_view = View.inflate(mContext, R.layout.item_tixian_new, null);
            tv_view.setTag(i);
            RelativeLayout layout= tv_view.findViewById(R.id.layout_jine);
            RelativeLayout.LayoutParams layoutPar = (RelativeLayout.LayoutParams)layout.getLayoutParams();
            layoutPar.width = sw;
            layout.setLayoutParams(layoutPar);

            ArrayMap item = jinbiTxjeList.get(i);
            setText(tv_view, R.id.money, item.get("jine")+"元");
            int badge = parseint(item.get("badge"));
            if(badge > 0) {
                if(badge == 3) {
                    setText(tv_view, R.id.badge_txt, "今日剩"+item.get("num")+"次");
                    ((ImageView)tv_view.findViewById(R.id.badge_img)).setImageResource(R.drawable.tixian_new_shengyu);
                } else if (badge == 4) {
                    setText(tv_view, R.id.badge_txt, item.get("tip"));
                    ((ImageView)tv_view.findViewById(R.id.badge_img)).setImageResource(R.drawable.tixian_new_zuigao);
                } else if (badge == 5) {
                    setText(tv_view, R.id.badge_txt, "");
                    ((ImageView)tv_view.findViewById(R.id.badge_img)).setImageResource(R.drawable.tixian_new_fuli);
                } else {
                    setText(tv_view, R.id.badge_txt, "");
                    ((ImageView)tv_view.findViewById(R.id.badge_img)).setImageResource(badge==1?R.drawable.tixian_new_xinren:R.drawable.tixian_new_miao);
                }
                tv_view.findViewById(R.id.badge).setVisibility(View.VISIBLE);
            }
            if(i%3 == 0) {
                layoutItem = new LinearLayout(mContext);
                layoutItem.setTag("layout_h_"+(i/3));
                layoutItem.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.addView(layoutItem, new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                View item_view = View.inflate(mContext, R.layout.item_tixian_new_task, null);
                item_view.setVisibility(View.GONE);
                item_view.setTag("layout_task_"+(i/3));
                linearLayout.addView(item_view);
            } else {
                layoutItem = linearLayout.findViewWithTag("layout_h_"+(i/3));
            }

            if(layoutItem != null) {
                layoutItem.addView(tv_view);
            }

            // Same selection rules as the red-packet grid, applied to jinbiSelTXJEIndex, with the
            // shared selectCount.
            tv_view.setOnClickListener(view -> {
                if(jinbiSelTXJEIndex > -1) {
                    linearLayout.findViewWithTag("layout_task_"+(jinbiSelTXJEIndex/3)).setVisibility(View.GONE);
                    linearLayout.findViewWithTag(jinbiSelTXJEIndex).findViewById(R.id.item_sel).setVisibility(View.GONE);
                    linearLayout.findViewWithTag(jinbiSelTXJEIndex).findViewById(R.id.layout_jine).setBackgroundResource(R.drawable.tixian_item_border);
                }

                if(jinbiSelTXJEIndex == parseint(view.getTag()) && selectCount>=3) {
                    jinbiSelTXJEIndex = -1;
                } else {
                    selectCount ++;
                    jinbiSelTXJEIndex = parseint(view.getTag());
                    view.findViewById(R.id.item_sel).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.layout_jine).setBackgroundResource(R.drawable.tixian_item_sel_border);

                    if(!strempty(item.get("cond_type"))) {

                        // Coin progress uses raw counts: point out of cond. For example, 3000 of
                        // 10000 coins fills 30% of the bar.
                        if("jinbi".equals(item.get("cond_type"))) {

                            View task_view = linearLayout.findViewWithTag("layout_task_"+(parseint(view.getTag())/3));
                            view.measure(0, 0);
                            ImageView tixian_jiantou = task_view.findViewById(R.id.tixian_jiantou);
                            LinearLayout.LayoutParams llp= (LinearLayout.LayoutParams) tixian_jiantou.getLayoutParams();
                            llp.leftMargin = view.getLeft()+view.getMeasuredWidth()/2-diptopx(17);
                            tixian_jiantou.setLayoutParams(llp);
                            ProgressBar progressBar = task_view.findViewById(R.id.jindu);
                            progressBar.setMax(parseint(item.get("cond")));
                            progressBar.setProgress(jinbi);
                            setText(task_view,R.id.jindu_text, jinbi+"/"+item.get("cond"));
                            setText(task_view,R.id.showdesc, "需<font color='#FC0C0C'>"+item.get("cond")+"</font>金币，当前有<font color='#FC0C0C'>"+jinbi+"</font>金币");

                            task_view.setVisibility(View.VISIBLE);
                        }


                    }
                }
            });
        }
    }

    /**
     * 去签到
     * @param sts
     * @param v
     */
    private void onQianDaoTaskClick(int sts, View v) {
        // Acts only while today's sign-in is still open. If QianDaoDialog is already running, this
        // screen finishes to return to it instead of opening another.
        if(sts == 0) {
            //去签到
            if(((CustomApplication)getApplicationContext()).isActivityRunning(QianDaoDialog.class)) {
                finish();
            } else {
                startActivity(QianDaoDialog.class);
            }
        }
    }

    /**
     * Shows or hides the trial entry. It is skipped when AppState.videoDownEnabled is false, and
     * then the entry keeps its current state.
     */
    private void loadVideoDownDialog() {
        if(!AppState.videoDownEnabled) return;
        new HttpRequest(mActivity, new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {

                int vdownId =  parseint(data.get("vdown_id"));
                // vdown_id 0 hides the entry and replaces its click listener with a no-op.
                if(vdownId == 0) {
                    findViewById(R.id.tixianshiwan).setOnClickListener(view -> {
                    });
                    findViewById(R.id.tixianshiwan).setVisibility(View.GONE);
                } else {

                    Glide.with(mContext).asGif().apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)).load(R.drawable.tixianshiwan).into((ImageView) findViewById(R.id.tixianshiwan));
                    // Only ids 30 and 31 start a trial. Any other non-zero id shows the entry, but
                    // tapping it does nothing.
                    findViewById(R.id.tixianshiwan).setOnClickListener(view -> {
                        //视频试玩赚金币
                        if(vdownId == 30) {
                            startVideoTask(30);
                        } else if(vdownId == 31) {
                            startVideoTask(31);
                        }
                    });
                    findViewById(R.id.tixianshiwan).setVisibility(View.VISIBLE);

                }
            }
        }, "GET").send("https://api.server.example/api/v3/videodown/dialog_for_tixian", null);
    }

}
