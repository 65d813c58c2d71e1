/*
 * Exercises the SIGPayManager native module through reflection, checking its "payResult" events
 * and the WeChat SDK log lines. Each pay path reports through the latest payResult event as a
 * payCode of 0 or 1 plus a payMessage. Alipay answers arrive through the module's handler, the CCB
 * and unified pay plugins follow test switches that the after-method resets, and WeChat calls are
 * read from the SDK's log tag. Other tests cover the warm-heart Alipay link for each mode, the
 * device IP, and the installed-app checks.
 */
package com.TaltaRio.sigapartment.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.ccb.ccbnetpay.platform.CcbPayPlatform;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SIGPayManagerTest {
  private ReactContext ctx;
  private SIGPayManager pay;
  private MainActivity activity;

  @Before
  public void setUp() {
    ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
    ctx = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    // The started MainActivity is where the module launches intents, which the Alipay link test
    // reads back.
    activity = Robolectric.setupActivity(MainActivity.class);
    pay = (SIGPayManager) ctx.getNativeModule("SIGPayManager");
  }

  @After
  public void unpaid() {
    // Resets both switches so one test's paid state cannot leak into the next. With "1000", the
    // unified pay calls below report payCode 0.
    CcbPayPlatform.setPaidForTest(false);
    UnifyPayPlugin.setResultCodeForTest("1000");
  }

  /**
   * Finds the first public method with this name, ignoring parameter types, and invokes it.
   * Exceptions from the method arrive wrapped in InvocationTargetException.
   */
  private void call(String name, Object... args) throws Exception {
    for (Method m : SIGPayManager.class.getMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        m.invoke(pay, args);
        return;
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** The last "payResult" payload as {payCode, payMessage}. */
  private Object[] lastPayResult() {
    List<ReactContext.Event> events = ctx.getEmittedEvents();
    ReactContext.Event e = events.get(events.size() - 1);
    // Checking the name guards against reading an unrelated event that happened to be emitted
    // last.
    assertEquals("payResult", e.name);
    WritableMap m = (WritableMap) e.data;
    return new Object[] {m.getInt("payCode"), m.getString("payMessage")};
  }

  private String sdkLog() {
    StringBuilder text = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
      text.append(item.msg).append('\n');
    }
    return text.toString();
  }

  @Test
  public void aliPayAnswersThroughPayResultAnd9000IsPaid() throws Exception {
    call("aliPay", "app_id=2021&biz_content=x");
    // aliPay answers asynchronously, so the test polls up to 100 times, 50 ms apart, idling the
    // main looper each time until an event is emitted.
    for (int i = 0; i < 100 && ctx.getEmittedEvents().isEmpty(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    Object[] result = lastPayResult();
    assertEquals(0, result[0]);
    // The status returned here, 5000, maps to payCode 0 and is echoed at the start of payMessage.
    assertTrue((String) result[1], ((String) result[1]).startsWith("resultStatus={5000}"));

    // The private mHandler is reached by reflection to inject a result as the SDK would deliver
    // it: message what 1 with a map holding status 9000.
    Field handler = SIGPayManager.class.getDeclaredField("mHandler");
    handler.setAccessible(true);
    ((Handler) handler.get(pay)).obtainMessage(1,
        Map.of("resultStatus", "9000", "result", "{\"code\":\"10000\"}", "memo", "")).sendToTarget();
    shadowOf(Looper.getMainLooper()).idle();
    // Status 9000 gives payCode 1, and the result field is echoed inside braces in payMessage.
    assertEquals(1, lastPayResult()[0]);
    assertTrue(((String) lastPayResult()[1]).contains("result={{\"code\":\"10000\"}}"));
  }

  @Test
  public void ccbAndUnifyPayAnswerUnpaidUnlessPaid() throws Exception {
    call("ccbPay", "MERCHANTID=105&ORDERID=7");
    // Until setPaidForTest(true), CCB pay reports 0. Either way the order string appears in
    // payMessage.
    assertEquals(0, lastPayResult()[0]);
    assertTrue(((String) lastPayResult()[1]).contains("ORDERID=7"));
    CcbPayPlatform.setPaidForTest(true);
    call("ccbPay", "MERCHANTID=105&ORDERID=7");
    assertEquals(1, lastPayResult()[0]);
    assertTrue(((String) lastPayResult()[1]).contains("ORDERID=7"));

    // The unified pay methods take a callback that this test ignores; their results are read from
    // the event.
    Callback none = args -> { };
    call("unipayWX", "{\"a\": 1}", none);
    assertEquals(0, lastPayResult()[0]);
    // unipayWX reports channel 01 with the JSON reformatted without the space. unipayAli below
    // keeps the input text as given and reports channel 04.
    assertEquals("channel 01: {\"a\":1}", lastPayResult()[1]);
    // Result code 0000 turns the unified pay answer into payCode 1.
    UnifyPayPlugin.setResultCodeForTest("0000");
    call("unipayAli", "{\"a\": 1}", none);
    assertEquals(1, lastPayResult()[0]);
    assertEquals("channel 04: {\"a\": 1}", lastPayResult()[1]);
  }

  @Test
  public void wxPayAndWarmHeartWxPayGoToTheWeChatSdk() throws Exception {
    WritableMap request = Arguments.createMap();
    request.putString("appId", "wx123");
    request.putString("prepayId", "p1");
    call("wxPay", request);
    // wxPay stores the request's appId in the static field wxappId.
    assertEquals("wx123", SIGPayManager.wxappId);
    assertTrue(sdkLog().contains("appId = wx123"));
    // Under Robolectric the WeChat signature check fails. A log ending with the failed sendReq
    // shows the request got as far as sending.
    assertTrue(sdkLog().endsWith("sendReq failed for wechat app signature check failed\n"));

    // Clearing the log makes the next checks see only warmHeartWxPay's lines.
    ShadowLog.reset();
    call("warmHeartWxPay", "wx456", 2, "T9", "union");
    assertTrue(sdkLog().contains("appId = wx456"));
    assertTrue(sdkLog().endsWith("sendReq failed for wechat app signature check failed\n"));

    call("registerWX", "wx789", "link", (Callback) args -> { });
    // registerWX also updates wxappId.
    assertEquals("wx789", SIGPayManager.wxappId);
  }

  @Test
  public void warmHeartAliPayOpensTheAddressOfItsMode() throws Exception {
    call("warmHeartAliPay", "T1", 0);
    String production = shadowOf(activity).getNextStartedActivity().getDataString();
    // Mode 0 builds an alipays link with one appId and the production gateway page. Mode 1 uses
    // another appId and the test gateway. Both links end with the trade id.
    assertTrue(production.startsWith("alipays://platformapi/startapp?appId=20000691&"));
    assertTrue(production.endsWith("https://pay.payhub.example/gateway/alipay-taipai.html?tradeId=T1"));
    call("warmHeartAliPay", "T1", 1);
    String test = shadowOf(activity).getNextStartedActivity().getDataString();
    assertTrue(test.startsWith("alipays://platformapi/startapp?appId=20000193&"));
    assertTrue(test.endsWith("http://paytest.payhub.example/gateway/alipay-taipai.html?tradeId=T1"));
  }

  @Test
  public void ipAndInstalledApps() throws Exception {
    List<Object> answers = new ArrayList<>();
    Callback keep = args -> answers.add(args[0]);
    call("getIP", keep);
    // getIP answers through the callback with address text that must parse and must not be a
    // loopback address.
    assertTrue(!InetAddress.getByName((String) answers.get(0)).isLoopbackAddress());

    // The first two answers are taken before either app is registered with the package manager.
    call("isAliPayInstalled", keep);
    call("isWeixinAvilible", keep);
    ShadowPackageManager pm = shadowOf(activity.getPackageManager());
    ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "com.eg.Pay");
    // Alipay counts as installed once some activity handles VIEW intents with the alipays scheme.
    // WeChat counts as installed once its package is present. So each check looks at something
    // different.
    pm.addActivityIfNotPresent(alipay);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("alipays");
    pm.addIntentFilterForActivity(alipay, filter);
    PackageInfo weChat = new PackageInfo();
    weChat.packageName = "com.tencent.mm";
    pm.installPackage(weChat);
    call("isAliPayInstalled", keep);
    call("isWeixinAvilible", keep);
    // Index 0 holds the IP, so entries 1 to 4 are the two checks before and after registering: 0,
    // 0, then 1, 1.
    assertEquals(List.of(0, 0, 1, 1), answers.subList(1, 5));
  }
}
