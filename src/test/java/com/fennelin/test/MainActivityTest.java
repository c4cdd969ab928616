/*
 * Drives MainActivity under Robolectric against a PayServer on a local port. The tests read the
 * orders and login logs it records and set the state of its orders. Each test starts a fresh
 * MainActivity and captures System.out to match what the host prints. It steps through the SDK
 * screens by starting each requested Activity itself. Network calls run on real threads, so
 * waitFor sleeps and drains the main looper until a condition holds. Activities are torn down
 * after each test, but SERVER_URL and the server persist for the whole class.
 */
package com.fennelin.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennelin.androidsdk.data.Constant;
import com.fennelin.androidsdk.ui.ChargeDialog;
import com.fennelin.androidsdk.ui.ESAccountCenterActivity;
import com.fennelin.androidsdk.ui.ESPayCenterActivity;
import com.fennelin.androidsdk.ui.ESPayConfirmActivity;
import com.fennelin.androidsdk.ui.ESPayGameActivity;
import com.fennelin.androidsdk.ui.LoginDialog;
import com.fennelin.androidsdk.util.ResponseUtils;
import com.itech.king.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.PayServer;

/**
 * Each job from MainActivity, against the stand-in server, then the rules and error paths of the pay pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * One server for the class; the URL is built from server.port(), so the port is whatever the
	 * server reports.
	 */
	private static PayServer server;
	/**
	 * Collects System.out during each test; login and password outcomes printed by the host are
	 * matched against it.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	/**
	 * Every started Activity, so destroyAll can take each one through pause, stop and destroy.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	private MainActivity main;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new PayServer(0);
		// Set before any activity starts, so Starter.init keeps it instead of the manifest's
		// serverUrl.
		Constant.SERVER_URL = "http://localhost:" + server.port() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startMain() {
		System.setOut(new PrintStream(out, true));
		// Orders are cleared per test so order() and the size checks see only this test's order;
		// loginLogs is cleared inside its own test instead.
		server.orders.clear();
		main = start(MainActivity.class, null);
	}

	@After
	public void destroyAll() {
		for (ActivityController<?> controller : controllers) {
			controller.pause().stop().destroy();
		}
		// Idling runs callbacks posted during teardown before normal output is restored.
		shadowOf(Looper.getMainLooper()).idle();
		System.setOut(stdout);
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// A null intent is accepted; setup runs the full startup lifecycle.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Starts the screen that {@code from} asked for, which must be of the given type. */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the oldest queued intent, so each requested screen is started at most once, and a
		// wrong target type fails the assertion.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 15 s; each round sleeps 20 ms so worker threads progress, then idles the
		// main looper so their Handler posts and runOnUiThread calls run.
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void login(String account, String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing LoginDialog is accepted, so after a successful login the dialog must be
		// reopened before this is called again.
		assertTrue(dialog instanceof LoginDialog && dialog.isShowing());
		((EditText) dialog.findViewById(R.id.fennelin_id_loginAccount)).setText(account);
		((EditText) dialog.findViewById(R.id.fennelin_id_loginPassword)).setText(password);
		dialog.findViewById(R.id.fennelin_id_loginBtn).performClick();
	}

	private void loginAs(String account) throws InterruptedException {
		login(account, "pw");
		// Waits for 登录成功 to appear in the captured output.
		waitFor(() -> out.toString().contains("登录成功"));
	}

	@Test
	public void loginRegistersThenChecksThePassword() throws Exception {
		login("alice", "secret");
		waitFor(() -> out.toString().contains("登录成功"));
		String[] user = ResponseUtils.getUserInfo(main);
		// The printed token and uid must match what LoginDialog saved, and success must have
		// dismissed the dialog.
		assertTrue(out.toString().contains("token=" + user[0] + " uid=" + user[1]));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The test expects ya_webview to reopen the login dialog.
		main.findViewById(R.id.ya_webview).performClick();
		login("alice", "wrong");
		waitFor(() -> out.toString().contains("登录失败：密码错误"));
		// A wrong password keeps the dialog open for another try.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// LoginDialog has no local check, so the empty-account message must come from the server's
		// msg.
		login("", "x");
		waitFor(() -> out.toString().contains("登录失败：账号不能为空"));
	}

	@Test
	public void accountCenterChangesThePassword() throws Exception {
		loginAs("bob");
		// ya_rlLoading is expected to open the account center for a result with request code 15;
		// ya_rlSplash opens the copy that next() starts and checks.
		main.findViewById(R.id.ya_rlLoading).performClick();
		assertEquals(15, shadowOf(main).getNextStartedActivityForResult().requestCode);
		main.findViewById(R.id.ya_rlSplash).performClick();
		ESAccountCenterActivity account = next(main, ESAccountCenterActivity.class);
		assertEquals("账号：bob", ((TextView) account.findViewById(R.id.fennelin_id_accountName)).getText().toString());

		((EditText) account.findViewById(R.id.fennelin_id_oldPassword)).setText("nope");
		((EditText) account.findViewById(R.id.fennelin_id_newPassword)).setText("pw2");
		account.findViewById(R.id.fennelin_id_changeBtn).performClick();
		// A wrong old password shows the server's msg as a toast and leaves the screen open.
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(account.isFinishing());

		((EditText) account.findViewById(R.id.fennelin_id_oldPassword)).setText("pw");
		account.findViewById(R.id.fennelin_id_changeBtn).performClick();
		// The correct old password finishes the screen with RESULT_OK, and the output must contain
		// password is changed.
		waitFor(account::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		assertTrue(out.toString().contains("password is changed"));

		main.findViewById(R.id.ya_webview).performClick();
		// The old password pw must be rejected after the change.
		login("bob", "pw");
		waitFor(() -> out.toString().contains("登录失败：密码错误"));
	}

	@Test
	public void gameLoginLogReachesTheServerWithTheToken() throws Exception {
		loginAs("carol");
		// Cleared after login so only the log sent by the ss_menu_settings click is counted.
		server.loginLogs.clear();
		main.findViewById(com.itech.sdk.R.id.ss_menu_settings).performClick();
		waitFor(() -> server.loginLogs.size() == 1);
		Map<String, String> log = server.loginLogs.get(0);
		assertEquals("角色名字", log.get("playerName"));
		assertEquals("10", log.get("serverId"));
		// The token field must equal the one saved at login, which startGameLoginLog adds.
		assertEquals(ResponseUtils.getUserInfo(main)[0], log.get("token"));
	}

	private List<Button> floatViews() {
		List<Button> found = new ArrayList<>();
		// Scans every window root, where the float button is a Button labelled 账号.
		for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (view instanceof Button && "账号".equals(((Button) view).getText().toString())) {
				found.add((Button) view);
			}
		}
		return found;
	}

	@Test
	public void floatViewShowsOnlyWhileTheScreenIsVisible() {
		ActivityController<?> controller = controllers.get(0);
		// A pause and resume must leave exactly one button, since showFloatView does nothing while
		// one exists.
		controller.pause().resume();
		assertEquals(1, floatViews().size());
		floatViews().get(0).performClick();
		// Clicking the float button requests ESAccountCenterActivity.
		assertEquals(ESAccountCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// After stop the button must be gone, and restart with resume must bring back a single
		// one.
		controller.pause().stop();
		assertTrue(floatViews().isEmpty());
		controller.restart().resume();
		assertEquals(1, floatViews().size());
	}

	/** From the game-card page: picks a card type and face value, enters a card and buys. */
	private void buy(ESPayGameActivity game, int cardType, int faceValue) throws InterruptedException {
		((RadioButton) game.findViewById(cardType)).setChecked(true);
		((RadioButton) game.findViewById(faceValue)).setChecked(true);
		// Checking a face value is expected to show the ChargeDialog and reveal the card input
		// layout.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ChargeDialog);
		assertEquals(View.VISIBLE, game.findViewById(R.id.fennelin_id_PayInputLayout).getVisibility());
		((EditText) game.findViewById(R.id.fennelin_id_TelCardNumEdit)).setText("1234567890");
		((EditText) game.findViewById(R.id.fennelin_id_TelCardPWDEdit)).setText("9876");
		game.findViewById(R.id.fennelin_id_BuyBottomBtn).performClick();
		// Waits until the server has recorded the submitted order.
		waitFor(() -> server.orders.size() == 1);
	}

	private Map<String, String> order() {
		// Returns the only order; callers rely on the per-test clear for there to be exactly one.
		return server.orders.values().iterator().next();
	}

	@Test
	public void portraitPayGoesThroughThePickerAndSucceeds() throws Exception {
		main.findViewById(R.id.ya_splash_img).performClick();
		// ya_splash_img takes the path with the channel picker after the amount screen.
		ESPayConfirmActivity confirm = next(main, ESPayConfirmActivity.class);
		confirm.findViewById(R.id.fennelin_id_apSureBtn).performClick();
		ESPayCenterActivity picker = next(confirm, ESPayCenterActivity.class);
		ListView channels = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// Exactly one row, 游戏充值卡, must be offered.
		assertEquals(1, channels.getCount());
		channels.performItemClick(null, 0, 0);
		// Tapping the row finishes the picker, as ESPayCenterActivity does.
		assertTrue(picker.isFinishing());
		ESPayGameActivity game = next(picker, ESPayGameActivity.class);

		buy(game, R.id.fennelin_id_apName1, R.id.fennelin_id_apNum3);
		assertEquals("0.01", order().get("money"));
		assertEquals("CARD_YEEPAY_SNDACARD", order().get("payChannel"));
		assertEquals("demo_app", order().get("appId"));
		// The sign must be the 32 hex characters produced by %032x.
		assertEquals(32, order().get("sign").length());
		// Marking the order success on the server must make the card page finish with the toast
		// 订单提交成功.
		server.markOrder(order().get("tradeId"), "success", "");
		waitFor(game::isFinishing);
		assertEquals("订单提交成功", ShadowToast.getTextOfLatestToast());
	}

	private ESPayGameActivity landscapeGamePage(String amount) {
		main.findViewById(R.id.ya_splash_layout).performClick();
		ESPayConfirmActivity confirm = next(main, ESPayConfirmActivity.class);
		((EditText) confirm.findViewById(R.id.fennelin_id_apNumEdit)).setText(amount);
		confirm.findViewById(R.id.fennelin_id_apSureBtn).performClick();
		return next(confirm, ESPayGameActivity.class);
	}

	@Test
	public void landscapePayGoesStraightToTheCardPageAndReportsFailure() throws Exception {
		main.findViewById(R.id.ya_splash_img).performClick();
		// Keeps the tradeId of an earlier pay intent, to check that the next pay gets a different
		// one; the short sleep separates the two pay starts in time.
		String earlierTradeId = shadowOf(main).getNextStartedActivity().getStringExtra("tradeId");
		Thread.sleep(2);
		// ya_splash_layout with amount 1000 must go from the amount screen straight to the card
		// page.
		ESPayGameActivity game = landscapeGamePage("1000");
		buy(game, R.id.fennelin_id_apName4, R.id.fennelin_id_apNum5);
		assertFalse(earlierTradeId.equals(order().get("tradeId"))); // each pay is a new order
		assertEquals("0.05", order().get("money"));
		assertEquals("CARD_YEEPAY_JUNNET", order().get("payChannel"));
		// A fail status with msg 卡号无效 must end in the toast 计费失败 and log lines with code 9000 and
		// that msg under the MainActivity tag.
		server.markOrder(order().get("tradeId"), "fail", "卡号无效");
		waitFor(() -> "计费失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(logged("错误码：9000"));
		assertTrue(logged("错误信息：卡号无效"));
	}

	private static boolean logged(String message) {
		// Matches whole log messages recorded by ShadowLog under the MainActivity tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	private static Button timeoutRetry() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// There is a retry button only on a showing AlertDialog; otherwise this gives null.
		return latest instanceof AlertDialog && latest.isShowing()
				? ((AlertDialog) latest).getButton(DialogInterface.BUTTON_POSITIVE) : null;
	}

	@Test
	public void unpaidOrderTimesOutAndRetryPollsAgain() throws Exception {
		ESPayGameActivity game = landscapeGamePage("200");
		// The static countdown is set to 30, then to 0 once it has dropped below 10, so the
		// timeout alert comes quickly.
		ESPayGameActivity.countdown = 30;
		buy(game, R.id.fennelin_id_apName1, R.id.fennelin_id_apNum1);
		waitFor(() -> ESPayGameActivity.countdown < 10); // polling has started
		ESPayGameActivity.countdown = 0;
		waitFor(() -> timeoutRetry() != null);
		// The order is marked paid only after the timeout, so only the retry click can see it.
		server.markOrder(order().get("tradeId"), "success", "");
		// Retry sends 206 to the page's handler, and the page must then finish with the success
		// toast.
		timeoutRetry().performClick();
		waitFor(game::isFinishing);
		assertEquals("订单提交成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyWithoutFaceValueOrCardNumberSubmitsNothing() throws Exception {
		ESPayGameActivity game = landscapeGamePage("200");
		View buy = game.findViewById(R.id.fennelin_id_BuyBottomBtn);
		// With no face value checked, the click only shows the face-value prompt.
		buy.performClick();
		assertEquals("请选择充值卡面值", ShadowToast.getTextOfLatestToast());
		((RadioButton) game.findViewById(R.id.fennelin_id_apNum1)).setChecked(true);
		// A face value is now checked but no card details are entered; this click must not submit
		// either.
		buy.performClick();
		((RadioButton) game.findViewById(R.id.fennelin_id_apName2)).setChecked(true);
		((EditText) game.findViewById(R.id.fennelin_id_TelCardNumEdit)).setText("1234567890");
		((EditText) game.findViewById(R.id.fennelin_id_TelCardPWDEdit)).setText("9876");
		buy.performClick();
		// After apName2 is checked and card details are filled in, the prompt must again be the
		// face-value one.
		assertEquals("请选择充值卡面值", ShadowToast.getTextOfLatestToast());
		// Waits 300 ms so a stray request could reach the server before checking that none
		// arrived.
		Thread.sleep(300);
		assertTrue(server.orders.isEmpty());
	}

	@Test
	public void amountScreenPricesTheAmountAndCapsIt() {
		main.findViewById(R.id.ya_splash_layout).performClick();
		ESPayConfirmActivity confirm = next(main, ESPayConfirmActivity.class);
		EditText amount = confirm.findViewById(R.id.fennelin_id_apNumEdit);
		TextView yuan = confirm.findViewById(R.id.fennelin_id_tittleAmt);
		TextView fen = confirm.findViewById(R.id.fennelin_id_tittlePoint);
		View sure = confirm.findViewById(R.id.fennelin_id_apSureBtn);
		// The amount screen must show the rate 1元=20000元宝.
		assertEquals("1元=20000元宝", ((TextView) confirm.findViewById(R.id.fennelin_id_PerPrice)).getText().toString());

		amount.setText("50000");
		// 50000 at that rate is 2.50; the yuan and fen parts are separate TextViews joined here.
		assertEquals("2.50", yuan.getText() + "" + fen.getText());
		amount.setText("100");
		// 100 prices to 0.00, and the confirm button must be disabled.
		assertEquals("0.00", yuan.getText() + "" + fen.getText());
		assertFalse(sure.isEnabled());
		amount.setText("123456789");
		// Input is capped at 9999999, priced 99999.99, and the button is enabled again.
		assertEquals("9999999", amount.getText().toString());
		assertEquals("99999.99", yuan.getText() + "" + fen.getText());
		assertTrue(sure.isEnabled());
	}

	@Test
	public void closingTheAmountScreenReportsACancel() {
		main.findViewById(R.id.ya_splash_img).performClick();
		ESPayConfirmActivity confirm = next(main, ESPayConfirmActivity.class);
		confirm.findViewById(R.id.fennelin_id_CloseBtn).performClick();
		// Idling lets the posted failure callbacks run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(confirm.isFinishing());
		assertEquals("计费失败", ShadowToast.getTextOfLatestToast());
		assertTrue(logged("错误码：9007"));
		// Closing must finish the amount screen, show 计费失败, log code 9007 and start no further
		// screen.
		assertNull(shadowOf(confirm).getNextStartedActivity());
	}
}
