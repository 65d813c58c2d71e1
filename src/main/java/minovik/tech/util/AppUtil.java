/*
 * Static entry points for starting a payment: goAliPay and goWeChatPay pass their arguments
 * unchanged to AliPay.doPay and WeChatPay.doPay, so the meaning of type is whatever those helpers
 * give it.
 */
package minovik.tech.util;

import android.content.Context;

import minovik.tech.util.pay.AliPay;
import minovik.tech.util.pay.WeChatPay;

public class AppUtil {

    /**
     * 支付宝支付
     */
    public static void goAliPay(String tradeId, Context context,int type) {
        AliPay.doPay(tradeId,context,type);
    }

    /**
     * 微信支付
     * @param tradeId 支付单号
     * @param appId 微信的AppID
     */
    public static void goWeChatPay(String tradeId, String appId,Context context,int type) {
        WeChatPay.doPay(tradeId,appId,context,type);
    }
}
