/*
 * Prepares what is needed to open a WeChat mini program for payment. getMain picks the app id that
 * the IWXAPI is created with. pullMessage fills a launch request with the mini program user name,
 * a release, test or preview build, and a path carrying the trade id and wxType. Both methods
 * branch on the same type codes, 2 and 3, and every other value shares one fallback. Passing the
 * same type to both keeps the app id and the build mapping on matching branches.
 */
package minovik.tech.util.base;

import android.content.Context;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付跳转所需参数
 */
public class BasePayParams {

    private static final String MINOVIK_APPLET_USER_NAME = "YOUR_MINI_PROGRAM_USER_NAME";
    /**
     * Path and query prefix of the mini program pay page; the trade id is appended right after it,
     * then the type suffix below.
     */
    private static final String MINOVIK_APPLET_SKIP_PATH = "pages/app_pay/app_pay?tradeId=";
    private static final String MINOVIK_APPLET_SKIP_PATH_TYPE = "&type=";

    private static final int PAY_PARAMS_TYPE_T = 2;
    private static final int PAY_PARAMS_TYPE_K = 3;

    /**
     * Type 2 uses the caller's appId; type 3 and every other value ignore appId and use the fixed
     * K or OTHER ids declared at the end of the class.
     */
    public static IWXAPI getMain(int type, Context context, String appId){
        return PAY_PARAMS_TYPE_T==type
                ?WXAPIFactory.createWXAPI(context, appId)
                :(PAY_PARAMS_TYPE_K==type?
                WXAPIFactory.createWXAPI(context, MINOVIK_APPLET_APP_ID_K)
                :WXAPIFactory.createWXAPI(context, MINOVIK_APPLET_APP_ID_OTHER));
    }

    /**
     * miniprogramType: 0 正式版, 1 开发版, 2 体验版
     */
    public static void pullMessage(int type, WXLaunchMiniProgram.Req req, int wxType, String tradeId) {

        // Every branch targets the same mini program user name; only the build type differs.
        req.userName = MINOVIK_APPLET_USER_NAME;

        // For types 2 and 3, wxType 0 and 1 both select the release build, 2 selects the test
        // build, and anything else selects preview.
        if (PAY_PARAMS_TYPE_T==type){
            if (1==wxType){
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            }
            else if (0==wxType){
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            }
            else if (2==wxType){
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
            }
            else {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
            }
            // Example: tradeId T1 with wxType 0 gives pages/app_pay/app_pay?tradeId=T1&type=0.
            req.path = MINOVIK_APPLET_SKIP_PATH + tradeId + MINOVIK_APPLET_SKIP_PATH_TYPE + wxType;

        }else if (PAY_PARAMS_TYPE_K==type){

            if (0==wxType){
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            }
            else if (1==wxType){
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            }
            else if (2==wxType){
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
            }
            else {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
            }
            req.path = MINOVIK_APPLET_SKIP_PATH + tradeId + MINOVIK_APPLET_SKIP_PATH_TYPE + wxType;

        } else {
            // In the fallback, wxType 2 maps to release and 3 to test, so 0 and 1 fall through to
            // preview, unlike the branches above.
            if (2==wxType){
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            }
            else if (3==wxType){
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
            }
            else {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
            }
            req.path = MINOVIK_APPLET_SKIP_PATH + tradeId + MINOVIK_APPLET_SKIP_PATH_TYPE + wxType;
        }
    }

    /**
     * These are declared after their use, but as compile-time constants they are already set
     * before any static method runs.
     */
    private static final String MINOVIK_APPLET_APP_ID_OTHER = "YOUR_WECHAT_APP_ID_OTHER";
    private static final String MINOVIK_APPLET_APP_ID_K = "YOUR_WECHAT_APP_ID_K";
}
