/*
 * Starts payments through several payment SDKs on behalf of JavaScript and reports most outcomes
 * back as a "payResult" event. The aliPay result arrives on a background thread and is posted to
 * the main-thread mHandler. The ccbPay listener and the lazily built UnifyPayPlugin listener
 * report straight through sendEmit, which carries payCode 1 for success and 0 otherwise, with a
 * payMessage. wxPay and the warmHeart methods only start the payment and emit nothing here. Shared
 * state is the static wxappId written by wxPay and registerWX, the cached payPlugin, and mHandler.
 * Helper methods answer installed-app checks and the device IP through callbacks.
 */
package com.TaltaRio.sigapartment.consumer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.ccb.ccbnetpay.message.CcbPayResultListener;
import com.ccb.ccbnetpay.platform.CcbPayPlatform;
import com.ccb.ccbnetpay.platform.Platform;
import com.ccb.ccbnetpay.util.IPUtil;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.Map;

import minovik.tech.util.AppUtil;

public class SIGPayManager extends ReactContextBaseJavaModule implements
		ActivityEventListener {
	/**
	 * The message code mHandler uses to recognise a posted result from aliPay.
	 */
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Public and static, so any class can read the appId last stored by wxPay or registerWX.
	 */
	public static String wxappId = "";
	private IWXAPI api = null;
	UnifyPayPlugin payPlugin;
	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread whichever thread posts the
	 * result.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				@SuppressWarnings("unchecked")
				AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();

				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Log.e("msp", payResult.toString());
					sendEmit(1, payResult.toString());
				} else {
					Log.e("msp", payResult.toString());

					// Any status other than "9000", including an empty one, is reported as payCode
					// 0 with the full result text.
					sendEmit(0, payResult.toString());
				}
				break;
			}
			}
		};
	};

	public SIGPayManager(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public String getName() {

		return "SIGPayManager";
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		Log.d("sigpaymanager", "---onActivityResult---");
		// Reads the "pay_result" extra case-insensitively. A value other than the three below
		// leaves toastText empty, so an empty toast is shown.
		Bundle bundle = data.getExtras();
		String result = bundle.getString("pay_result");
		String toastText = "";
		/* 处理返回值
		 * "success" - 银联支付成功
		 * "fail"    - 银联支付失败
		 * "cancel"  - 用户取消了银联支付
		 */
		if (result.equalsIgnoreCase("success")) {
			toastText = "云闪付支付成功";
		} else if (result.equalsIgnoreCase("fail")) {
			toastText = "云闪付支付失败！";
		} else if (result.equalsIgnoreCase("cancel")) {
			toastText = "用户取消了云闪付支付";
		}
			Toast.makeText(getCurrentActivity(), toastText, Toast.LENGTH_LONG).show();
	}

	/**
	 * 微信支付
	 */
	@ReactMethod
	public void wxPay(ReadableMap request) {
		// The appId is stored statically before the request is built, so other code can read it
		// afterwards.
		wxappId = request.getString("appId");
		Log.i("wxPayappId", wxappId + "  ");
		// A fresh IWXAPI is created on every call and kept in the api field.
		api = WXAPIFactory.createWXAPI(getReactApplicationContext().getBaseContext(), wxappId, true);
		PayReq preq = new PayReq();
		// Optional fields are copied only when the key is present; absent ones keep PayReq's
		// defaults.
		if (request.hasKey("partnerId")) {
			preq.partnerId = request.getString("partnerId");
		}
		if (request.hasKey("prepayId")) {
			preq.prepayId = request.getString("prepayId");
		}
		if (request.hasKey("nonceStr")) {
			preq.nonceStr = request.getString("nonceStr");
		}
		if (request.hasKey("timeStamp")) {
			preq.timeStamp = request.getString("timeStamp");
		}
		if (request.hasKey("sign")) {
			preq.sign = request.getString("sign");
		}
		// The JavaScript key "package" maps to packageValue, since package is a Java keyword.
		if (request.hasKey("package")) {
			preq.packageValue = request.getString("package");
		}
		if (request.hasKey("extData")) {
			preq.extData = request.getString("extData");
		}
		preq.appId = wxappId;
		// This only hands the request to the SDK; its result does not come back through sendEmit
		// in this module.
		api.sendReq(preq);
	}

	/***
	 * 支付宝支付
	 * @param orderInfo
	 */
	@ReactMethod
	public void aliPay(final String orderInfo) {

		Log.e("支付宝支付：", orderInfo);
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// payV2 returns only when the payment flow ends, which is why this runs on a
				// separate thread rather than the UI thread.
				PayTask alipay = new PayTask(getCurrentActivity());
				Map<String, String> result = alipay.payV2(orderInfo,true);
				Log.i("msp", result.toString());
				// Drops any still-queued earlier result, so only the newest result is delivered.
				mHandler.removeMessages(SDK_PAY_FLAG);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		// 在子线程中发起支付，结果经mHandler回到主线程
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * 暖心微信支付
	 * @param appId
	 * @param wxSign
	 */
	@ReactMethod
	public void warmHeartWxPay(String appId ,int payType,String wxSign, String wxUnionId) {
		Log.e("暖心微信支付：", appId + "——————————" + wxSign);
		// Fully delegated to AppUtil; no payResult event is sent from here.
		AppUtil .goWeChatPay(wxSign, appId, getCurrentActivity(),payType);
	}

	/**
	 * 暖心支付宝支付
	 * @param orderInfo
	 */
	@ReactMethod
	public void warmHeartAliPay(String orderInfo, int payType) {

		Log.e("暖心支付宝支付：", orderInfo);
		// Delegated to AppUtil like warmHeartWxPay; the outcome is not reported through this
		// module.
		AppUtil.goAliPay(orderInfo, getCurrentActivity(),payType);
	}




	/**
	 * 建行支付  app or h5 pay
	 * @param orderInfo
	 */
	@ReactMethod
	public void ccbPay(String orderInfo) {
		Log.e("建行龙支付：", orderInfo);

		// Both outcomes go through sendEmit. On success the map is sent as its toString text, for
		// example "{key=value}".
		CcbPayResultListener ccbPayResultListener = new CcbPayResultListener() {

			@Override
			public void onSuccess(Map<String, String> map) {
				Log.e("ccbPay", "接口请求成功 --" + map);
				// Logs each returned entry separately for inspection.
				for(Map.Entry<String, String> entry:map.entrySet())
				{
					Log.e("ccbPay","key --" + entry.getKey()+"  value --" + entry.getValue());
				}
				sendEmit(1, ""+map);


			}

			@Override
			public void onFailed(String message) {
				Log.e("ccbPay", "接口请求失败 --" + message );

				sendEmit(0, message);
			}
		};

		// The whole orderInfo string is passed as the parameters; pay() starts the flow and
		// reports to the listener.
		CcbPayPlatform payPlatform = new CcbPayPlatform.Builder()
				.setActivity(getCurrentActivity())
				.setListener(ccbPayResultListener)
				.setParams(orderInfo)
				.setPayStyle(Platform.PayStyle.APP_OR_H5_PAY)         //此处可以自由选择H5或者APP支付
				.build();
		payPlatform.pay();
	}


	/**
	 * 获取设备的IP地址
	 */
	@ReactMethod
	public void getIP(Callback successCallback) {
		// The address from IPUtil is passed to the callback as is.
		String IPAddress = IPUtil.getIPAddress();
		successCallback.invoke(IPAddress);
	}

	/**
	 *
	 * 注册微信
	 */
	@ReactMethod
	public void registerWX(String wxAPPID,String wxUniverseID,Callback callback) {

		Log.i("registerWX","unlink only for ios" );

		// Only stores the appId; wxPay overwrites it again with the appId in its request.
		wxappId = wxAPPID;
		Log.i("wxPayappId 1", wxappId + "  ");
	}


	/**
	 *
	 * 检测是否安装支付宝
	 */
	@ReactMethod
	public void isAliPayInstalled(Callback callback) {

		// Checks whether any installed activity handles this URI scheme; 1 means a handler was
		// found and 0 means none.
		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ComponentName componentName = intent.resolveActivity(this.getReactApplicationContext().getPackageManager());

		if (componentName != null) {
			callback.invoke(1);
		} else {
			callback.invoke(0);
		}
	}

	/**
	 *
	 * 检测是否安装微信
	 */
	@ReactMethod
	public void isWeixinAvilible(Callback callback) {

		// Scans the installed packages for the exact package name and answers 1 on the first
		// match, otherwise 0, also when the list is null.
		List<PackageInfo> packageInfos = this.getReactApplicationContext().getPackageManager().getInstalledPackages(0);
		if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				String packageName = packageInfos.get(i).packageName;
				if (packageName.equals("com.tencent.mm")) {
					callback.invoke(1);
					return;
				}
			}
		}
		callback.invoke(0);
	}


	/**
	 * 银联支付
	 * @param payData
	 */
	@ReactMethod
	public void unipay(String payData, Callback callback) {}
  @ReactMethod
  public void unipayWX(String payData, Callback callback) {
    // Spaces are stripped from the payload here, whereas unipayAli sends its payload unchanged.
    payData = payData.replace(" ","");
	UnifyPayPlugin plugin = getPayPlugin();
	UnifyPayRequest request = new UnifyPayRequest();
	// The two unified-pay methods differ only in this channel code and in the space stripping.
	request.payChannel = "01";
	request.payData = payData;
	plugin.sendPayRequest(request);

  }
  @ReactMethod
  public void unipayAli(String payData, Callback callback) {
	UnifyPayPlugin plugin = getPayPlugin();
	UnifyPayRequest request = new UnifyPayRequest();
	request.payChannel = "04";
	request.payData = payData;
	plugin.sendPayRequest(request);

  }

	/**
	 * Built on first use and bound to the activity current at that moment; later calls reuse it
	 * and its single listener.
	 */
	UnifyPayPlugin getPayPlugin() {
		if (payPlugin == null) {
			payPlugin = UnifyPayPlugin.getInstance(getCurrentActivity());
			payPlugin.setListener((code, desc) -> {
				Log.i("unipay result", code + desc);
				// "0000" is paid: payCode 1, as for Alipay and CCB; everything else sends 0.
				if (code.equals("0000")) {
					sendEmit(1, desc);
				} else {
					sendEmit(0, desc);
				}
			});
		}
		return payPlugin;
	}
	/**
	 * Every reported outcome reaches JavaScript as the event "payResult" with a map of payCode and
	 * payMessage.
	 */
	private void sendEmit(int code, String message) {
		WritableMap writableMap = Arguments.createMap();
		writableMap.putInt("payCode", code);
		writableMap.putString("payMessage", message);
		getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit("payResult", writableMap);
	}

	@Override
	public void onNewIntent(Intent intent) {

	}
}
