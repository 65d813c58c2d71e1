/*
 * Starts a WeChat mini-program launch for one trade: it gets an API handle from BasePayParams,
 * passes a new launch request to BasePayParams for filling, then sends that request.
 */
package minovik.tech.util.pay;

import android.content.Context;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import minovik.tech.util.base.BasePayParams;

public class WeChatPay {

    private final static int PAY_PARAMS_TYPE_MAIN = 2;
    private final static int PAY_PARAMS_TYPE_MESSAGE = 3;

    public static void doPay(String tradeId, String payApiId, Context context, int miniProgramType) {
        IWXAPI api = BasePayParams.getMain(PAY_PARAMS_TYPE_MAIN, context, payApiId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        // This must run before sendReq, because the request is created empty and nothing else sets
        // its fields.
        BasePayParams.pullMessage(PAY_PARAMS_TYPE_MESSAGE, req, miniProgramType, tradeId);
        api.sendReq(req);
    }
}
