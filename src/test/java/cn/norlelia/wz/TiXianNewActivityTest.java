/*
 * Drives TiXianNewActivity from the launcher screen, whose tixian_jinbi and tixian_hongbao buttons
 * open it, against ApiServer through Driver. The tests check tiles, selection, refusals, task
 * redirects, ads, payment and video trials only by what the screen, dialogs, toasts and logs show.
 * Every test starts with a fresh Driver, and tearDown closes the activity stack.
 */
package cn.norlelia.wz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import cn.norlelia.wz.view.activity.DetailActivity;
import cn.norlelia.wz.view.activity.TiXianNewActivity;
import cn.norlelia.wz.view.dialog.QianDaoDialog;
import cn.norlelia.wz.view.tabactivity.TabTaskAcitivity;
import com.alipay.sdk.app.PayTask;
import config.AppState;

@RunWith(RobolectricTestRunner.class)
public class TiXianNewActivityTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        driver.launch(Driver.launcher());
    }

    @After
    public void tearDown() {
        driver.close();
        // Clears the paid answer that payToDouble sets, so the next test again starts with no paid
        // answer.
        PayTask.answerPaid(null);
    }

    private void openPage(String act) throws Exception {
        driver.tap(act.equals("jinbi") ? "tixian_jinbi" : "tixian_hongbao");
        // The page counts as ready once the coin list has a tile tagged 2 and AppState.user is
        // set. The extra settle lets the rest of the first render finish.
        driver.waitFor(() -> driver.find("tx_jinbi_list:2") != null && AppState.user != null);
        driver.settle(300);
    }

    /**
     * Probes tags 0, 1, 2 and so on until one is missing, so tiles must be tagged contiguously
     * from 0.
     */
    private int tiles(String list) {
        int count = 0;
        while (driver.find(list + ":" + count) != null) {
            count++;
        }
        return count;
    }

    private boolean selected(String list, int index) {
        // A tile counts as selected when its item_sel child is VISIBLE.
        return driver.find(list + ":" + index).findViewById(com.wfxy.kklxx.R.id.item_sel).getVisibility() == View.VISIBLE;
    }

    private void withdraw(String list, int tile, String button) throws Exception {
        driver.tap(list + ":" + tile);
        // A tap can toggle a selected tile off, as tileTaps shows for tile 0, so a second tap
        // restores the selection before the button is pressed.
        if (!selected(list, tile)) {
            driver.tap(list + ":" + tile);
        }
        driver.tap(button);
    }

    @Test
    public void opensWithCoinListFirstOrRedPacketListOnTop() throws Exception {
        openPage("jinbi");
        String screen = driver.texts();
        // The coin page shows the balances, the payout note, the user name, two withdrawals left
        // today and the first tile's need of 3000 against 12000 coins. It has three coin tiles and
        // five red-packet tiles, tile 0 is preselected, and the top red-packet block is hidden.
        for (String shown : new String[]{"12.5元", "12000", "≈1.2元", "提现将直接打款到绑定的微信钱包", "快乐玩家", "今日剩2次", "需3000金币，当前有12000金币"}) {
            assertTrue(shown + " in " + screen, screen.contains(shown));
        }
        assertEquals(3, tiles("tx_jinbi_list"));
        assertEquals(5, tiles("tx_hongbao_list"));
        assertTrue(selected("tx_jinbi_list", 0));
        assertEquals(View.GONE, driver.find("tx_hongbao_top").getVisibility());

        driver.pressBack();
        // With act hongbao the top red-packet list shows its own five tiles and the lower block is
        // hidden; the requirement line then reads 0.3 yuan needed against 12.5.
        openPage("hongbao");
        assertEquals(View.VISIBLE, driver.find("tx_hongbao_top").getVisibility());
        assertEquals(View.GONE, driver.find("tx_hongbao").getVisibility());
        assertEquals(5, tiles("tx_hongbao_list_top"));
        assertTrue(selected("tx_hongbao_list_top", 0));
        assertTrue(driver.texts().contains("需0.3元红包，当前有12.5元红包"));
    }

    @Test
    public void tileTapsFollowTheSelectCountRule() throws Exception {
        openPage("hongbao");
        // Tapping the preselected tile 0 deselects it and hides its task row, which is tagged with
        // the string layout_task_0.
        driver.tap("tx_hongbao_list_top:0");
        assertFalse(selected("tx_hongbao_list_top", 0));
        assertEquals(View.GONE, driver.find("tx_hongbao_list_top").findViewWithTag("layout_task_0").getVisibility());

        driver.tap("tx_hongbao_list_top:2");
        assertTrue(selected("tx_hongbao_list_top", 2));
        // Tile 2 shows its level task, 10 levels with 7 still to go. Selecting tile 3 deselects
        // tile 2 and replaces that line.
        assertTrue(driver.texts().contains("需过10关游戏并领取过关红包，还差7关"));
        driver.tap("tx_hongbao_list_top:3");
        assertFalse(selected("tx_hongbao_list_top", 2));
        assertTrue(driver.texts().contains("最高"));
        assertFalse(driver.texts().contains("还差7关"));
    }

    @Test
    public void backCancelsOnlyWhenTheTaskTabWaits() throws Exception {
        openPage("jinbi");
        Activity page = driver.top();
        // Opened from the task tab, tapping back finishes with RESULT_CANCELED and a result
        // intent. Built alone, system back finishes without setting a result intent.
        driver.tap("back");
        assertTrue(page.isFinishing());
        assertNotNull(shadowOf(page).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());

        // Emptying the stack first keeps the separately built activity apart from Driver's
        // controllers.
        driver.close();
        Activity alone = Robolectric.buildActivity(TiXianNewActivity.class, new Intent().putExtra("act", "jinbi")).setup().get();
        alone.onBackPressed();
        assertTrue(alone.isFinishing());
        assertNull(shadowOf(alone).getResultIntent());
    }

    @Test
    public void withdrawCoinsPaysInstantlyThenThePollShowsPaidAndRecordsListIt() throws Exception {
        openPage("jinbi");
        // With the default tile 0, the withdrawal succeeds at once: the success dialog appears,
        // then the paid dialog, which must still be the same dialog after 7 s more. channel closes
        // it, and the balance reads 9000, which is 12000 minus the 3000 shown as needed.
        driver.tap("tx_jinbi_btn");
        driver.waitForText("预计10秒内到账，请留意您的微信钱包");
        assertTrue(driver.texts().contains("提现申请成功"));
        driver.waitForText("已打款到您的微信钱包，请查看微信零钱明细");
        assertTrue(driver.texts().contains("0.3元已打款到微信"));
        Dialog paid = driver.dialog();
        driver.settle(7000);
        assertSame(paid, driver.dialog());
        driver.tap("channel");
        driver.waitForText("9000");

        // tixian_jilu opens DetailActivity, whose records list the 0.3 yuan withdrawal as arrived,
        // that is, state 3.
        driver.tap("tixian_jilu");
        assertTrue(driver.top() instanceof DetailActivity);
        driver.waitForText("0.3元");
        assertTrue(driver.texts().contains("已到账"));
    }

    @Test
    public void refusalsThePageMakesItself() throws Exception {
        openPage("jinbi");
        // On the coin page no red-packet tile is selected, so the red-packet button only toasts a
        // hint to choose an amount.
        driver.tap("tx_hongbao_btn");
        assertEquals("请先选择提现金额", ShadowToast.getTextOfLatestToast());

        // Setting has_wechat to 0 in the shared user map makes the coin withdrawal ask for a
        // WeChat binding. button1 fails with an install-WeChat toast, and button2 dismisses the
        // dialog.
        AppState.user.put("has_wechat", 0);
        driver.tap("tx_jinbi_btn");
        assertTrue(driver.texts().contains("直接提现到您的微信钱包，请先绑定提现微信号"));
        driver.tap("button1");
        assertEquals("绑定失败，请先安装微信", ShadowToast.getTextOfLatestToast());
        driver.tap("button2");
        assertNull(driver.dialog());
    }

    @Test
    public void redPacketFromTheTopButtonWithdrawsHalfAnywayAfterTheTaskDialog() throws Exception {
        openPage("hongbao");
        // Tile 3 from the top button first shows the video-trial task dialog. Closing it offers
        // the 5 yuan at half, 2.5, and btn then shows the 1-3 working-day review notice. The
        // red-packet balance then reads 10.0, which is 12.5 minus 2.5.
        withdraw("tx_hongbao_list_top", 3, "tx_hongbao_btn_top");
        driver.waitForText("完成视频试玩任务即可全额提现");
        driver.tap("close");
        assertTrue(driver.texts().contains("申请提现 | 5元"));
        assertTrue(driver.texts().contains("2.5"));
        driver.tap("btn");
        driver.waitForText("我们将在1-3个工作日内审核并打款，请留意您的微信钱包");
        driver.tap("channel");
        driver.waitForText("10.0元");
    }

    @Test
    public void taskRefusalsLeadToTheirScreens() throws Exception {
        openPage("hongbao");
        // Each red-packet tile fails on its own task. Tile 1 leads to QianDaoDialog, tile 3 to the
        // task tab showing task 30, tile 4 to task 31, and tile 2 to the task tab for the
        // remaining levels.
        withdraw("tx_hongbao_list_top", 1, "tx_hongbao_btn_top");
        driver.waitForText("去签到");
        driver.tap("button1");
        assertTrue(driver.top() instanceof QianDaoDialog);
        driver.pressBack();

        withdraw("tx_hongbao_list_top", 3, "tx_hongbao_btn_top");
        driver.waitForText("去完成任务");
        driver.tap("btn");
        assertTrue(driver.top() instanceof TabTaskAcitivity);
        assertTrue(driver.texts().contains("请完成任务 30"));

        openPage("hongbao");
        withdraw("tx_hongbao_list_top", 4, "tx_hongbao_btn_top");
        driver.waitForText("视频试玩");
        driver.tap("button1");
        assertTrue(driver.texts().contains("请完成任务 31"));

        openPage("hongbao");
        withdraw("tx_hongbao_list_top", 2, "tx_hongbao_btn_top");
        driver.waitForText("过10关游戏即可提现，还差7关");
        driver.tap("button1");
        assertTrue(driver.top() instanceof TabTaskAcitivity);

        // Started directly with no task tab below it, tile 4 still ends on a task tab showing task
        // 31.
        driver.close();
        driver.launch(new Intent(RuntimeEnvironment.getApplication(), TiXianNewActivity.class).putExtra("act", "hongbao"));
        driver.waitFor(() -> driver.find("tx_hongbao_list_top:4") != null);
        withdraw("tx_hongbao_list_top", 4, "tx_hongbao_btn_top");
        driver.waitForText("视频试玩");
        driver.tap("button1");
        assertTrue(driver.top() instanceof TabTaskAcitivity);
        assertTrue(driver.texts().contains("请完成任务 31"));
    }

    @Test
    public void lowBalanceLeadsThroughTheAdToTheRewardAndSpentItemsAreRefused() throws Exception {
        // With point at 20000, tile 1 succeeds and tile 2 is refused as 40000 coins short. ok
        // plays the ad, and waitForText spans AdManager's 5 s delay. The reward dialog shows 1000
        // coins and 0.1 yuan, and the balance text then reads 11000.
        driver.server.point = 20000;
        openPage("jinbi");
        withdraw("tx_jinbi_list", 1, "tx_jinbi_btn");
        driver.waitForText("提现申请成功");
        driver.tap("channel");
        withdraw("tx_jinbi_list", 2, "tx_jinbi_btn");
        driver.waitForText("金币不足，还差40000金币");
        driver.tap("ok");
        driver.waitForText("+1000金币");
        assertTrue(driver.texts().contains("+0.1元红包"));
        driver.tap("button1");
        driver.waitForText("11000");

        // With point at 30000, another tile 1 withdrawal succeeds. The next one is refused because
        // today's count is used up after two withdrawals, matching the two left shown when the
        // page opened; button1 just closes that dialog.
        driver.server.point = 30000;
        withdraw("tx_jinbi_list", 1, "tx_jinbi_btn");
        driver.waitForText("提现申请成功");
        driver.tap("channel");
        withdraw("tx_jinbi_list", 1, "tx_jinbi_btn");
        driver.waitForText("今日提现次数已用完");
        driver.tap("button1");
        assertNull(driver.dialog());
    }

    @Test
    public void signInOncePerDay() throws Exception {
        openPage("hongbao");
        // Here btn opens QianDaoDialog directly for tile 1. After signing in, the page shows today
        // as signed. A second QianDaoDialog gets the server's already-signed toast through onError
        // and stays open.
        withdraw("tx_hongbao_list_top", 1, "btn");
        assertTrue(driver.top() instanceof QianDaoDialog);
        driver.tap("qiandao");
        assertEquals("签到成功，已连续签到2天", ShadowToast.getTextOfLatestToast());
        driver.waitForText("今日已签");

        driver.launch(new Intent(RuntimeEnvironment.getApplication(), QianDaoDialog.class));
        driver.tap("qiandao");
        driver.waitFor(() -> "今日已签到".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(driver.top() instanceof QianDaoDialog);
    }

    @Test
    public void payToDoubleShowsTheDoubledPayoutOnlyWhenPaid() throws Exception {
        openPage("jinbi");
        driver.tap("tx_jinbi_btn");
        driver.waitForText("提现申请成功");
        driver.tap("channel");
        // ll_tx_fb, the pay-to-double entry, becomes visible only after this withdrawal.
        driver.waitFor(() -> driver.find("ll_tx_fb").getVisibility() == View.VISIBLE);

        driver.tap("ll_tx_fb");
        assertTrue(driver.texts().contains("支付1元"));
        // With no paid answer the payment ends as user_cancel in PayEventLog and no dialog
        // remains. With one, the same taps show the payout dialog and log success followed by the
        // answered order number, and a third tap is refused with a come-back-tomorrow toast.
        driver.tap("ok");
        driver.waitFor(() -> ShadowLog.getLogsForTag("PayEventLog").stream().anyMatch(l -> l.msg.equals("user_cancel")));
        assertNull(driver.dialog());

        PayTask.answerPaid("2026121500001");
        driver.tap("ll_tx_fb");
        driver.tap("ok");
        driver.waitForText("预计10秒内到账");
        assertTrue(driver.texts().contains("0.3"));
        assertTrue(ShadowLog.getLogsForTag("PayEventLog").stream().anyMatch(l -> l.msg.startsWith("success 2026121500001")));
        driver.tap("channel");
        driver.tap("ll_tx_fb");
        assertEquals("明日再领", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoTrialAsksForUsageAccessAndNeedsAnInstall() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // While usage access is ignored through AppOpsManager, btn shows the enable-permission
        // screen. Once access is allowed, the ad runs for 5 s of looper time, and with nothing
        // installed the page toasts that the task must be done as required; close then leaves no
        // dialog.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        openPage("jinbi");
        driver.tap("tixianshiwan");
        driver.waitForText("0.2");
        driver.tap("btn");
        assertTrue(driver.texts().contains("开启系统权限"));
        driver.tap("btn");

        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        driver.tap("btn");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        driver.waitFor(() -> "请按要求完成任务".equals(ShadowToast.getTextOfLatestToast()));
        driver.tap("close");
        assertNull(driver.dialog());
    }

    /**
     * Taps btn and waits until a receiver for this package's ACTION_PACKAGE_ADDED is registered.
     * It then installs a package with that label through the shadow package manager, broadcasts
     * the add, and runs 5 s of looper time so the ad closes after the install.
     */
    private void installDuringTheAd(String packageName) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        driver.tap("btn");
        driver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(added));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = "试玩APP";
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    @Config(instrumentedPackages = "cn.norlelia.wz.view.activity")
    public void videoTrialsReportTheirTimeUntilRewarded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        openPage("jinbi");
        driver.tap("tixianshiwan");
        driver.waitForText("0.2");
        installDuringTheAd("com.example.trial");
        driver.waitForText("打开试玩APP，注册并体验60秒");
        long now = System.currentTimeMillis();
        // Usage stats report 61 s in the foreground, ending 1 s ago, which is over the 60 s the
        // trial asks for, so returning shows the 2000-coin reward.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName("com.example.trial").setFirstTimeStamp(now - 70000).setLastTimeStamp(now - 1000).setTotalTimeInForeground(61000).build());
        driver.leaveAndReturn(Duration.ZERO);
        driver.waitForText("试玩奖励（金币） | 2000");
        driver.tap("channel");
        driver.settle(1000);

        driver.tap("tixianshiwan");
        driver.waitForText("0.5");
        installDuringTheAd("com.example.trial31");
        driver.waitForText("还差一步，微信打款");
        // No usage stats are added for the second package. It waits at a WeChat-payment step, and
        // after 61 s away the reward dialog shows 0.5 with the arrival notice.
        driver.leaveAndReturn(Duration.ofSeconds(61));
        driver.waitForText("恭喜获得");
        assertTrue(driver.texts().contains("0.5"));
        assertTrue(driver.texts().contains("预计10秒内到账"));
    }
}
