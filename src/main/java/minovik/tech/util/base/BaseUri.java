package minovik.tech.util.base;

public class BaseUri {

    /**
     * 正式环境
     */
    private static final String MINOVIK_ALI_APP_START_P = "alipays://platformapi/startapp?appId=20000691&url=https%3a%2f%2fopenauth.alipay.com%2foauth2%2fpublicAppAuthorize.htm%3fapp_id%3dYOUR_ALIPAY_APP_ID%26scope%3dauth_base%26redirect_uri%3d";
    /**
     * Production gateway page, placed directly after redirect_uri= in the joined link.
     */
    private static final String MINOVIK_ALI_APP_END_P = "https://pay.payhub.example/gateway/alipay-taipai.html?tradeId=";
    /**
     * 测试环境
     */
    private static final String MINOVIK_ALI_APP_START_QCR = "alipays://platformapi/startapp?appId=20000193&url=https%3a%2f%2fopenauth.alipay.com%2foauth2%2fpublicAppAuthorize.htm%3fapp_id%3dYOUR_ALIPAY_TEST_APP_ID%26scope%3dauth_base%26redirect_uri%3d";
    private static final String MINOVIK_ALI_APP_END_QCR = "http://paytest.payhub.example/gateway/alipay-taipai.html?tradeId=";

    private static final String MINOVIK_ALI_APP_START_EE = "alipays://platformapi/startapp?appId=20000681&url=https%3a%2f%2fopenauth.alipay.com%2foauth2%2fpublicAppAuthorize.htm%3fapp_id%3dYOUR_ALIPAY_TEST_APP_ID%26scope%3dauth_base%26redirect_uri%3d";
    /**
     * The EE, RR and OTHER endings hold only a path starting with /gateway, with no scheme or host
     * before it.
     */
    private static final String MINOVIK_ALI_APP_END_EE = "/gateway/alipay-taipai.html?tradeId=";

    private static final String MINOVIK_ALI_APP_START_RR = "alipays://platformapi/startapp?appId=20000792&url=https%3a%2f%2fopenauth.alipay.com%2foauth2%2fpublicAppAuthorize.htm%3fapp_id%3dYOUR_ALIPAY_TEST_APP_ID%26scope%3dauth_base%26redirect_uri%3d";
    private static final String MINOVIK_ALI_APP_END_RR = "/gateway/alipay-taipai.html?tradeId=";

    private static final String MINOVIK_ALI_APP_START_OTHER = "alipays://platformapi/startapp?appId=20000331&url=https%3a%2f%2fopenauth.alipay.com%2foauth2%2fpublicAppAuthorize.htm%3fapp_id%3dYOUR_ALIPAY_TEST_APP_ID%26scope%3dauth_base%26redirect_uri%3d";
    private static final String MINOVIK_ALI_APP_END_OTHER = "/gateway/alipay-taipai.html?tradeId=";

    /**
     * Type codes accepted by getUriAddress; any value outside 1 to 4 takes the OTHER pair.
     */
    private static final int URI_ADDRESS_TYPE_P = 1;
    private static final int URI_ADDRESS_TYPE_QCR = 2;
    private static final int URI_ADDRESS_TYPE_EE = 3;
    private static final int URI_ADDRESS_TYPE_RR = 4;

    public static String getUriAddress(int type, int lineUp) {
        if (URI_ADDRESS_TYPE_P==type) {
            // With type 1, lineUp 0 gives the production pair. lineUp 1 and every other value give
            // the QCR test pair, so case 1 returns the same as default.
            switch (lineUp) {
                case 0: {
                    return MINOVIK_ALI_APP_START_P + MINOVIK_ALI_APP_END_P;
                }
                case 1: {
                    return MINOVIK_ALI_APP_START_QCR + MINOVIK_ALI_APP_END_QCR;
                }
                default:
                    return MINOVIK_ALI_APP_START_QCR + MINOVIK_ALI_APP_END_QCR;
            }
        }
        else if (URI_ADDRESS_TYPE_QCR==type){
            // Type 2 yields the QCR pair whatever lineUp is; for example, getUriAddress(2, 0)
            // equals getUriAddress(1, 5).
            return MINOVIK_ALI_APP_START_QCR + MINOVIK_ALI_APP_END_QCR;
        }
        else if (URI_ADDRESS_TYPE_EE==type){
            return MINOVIK_ALI_APP_START_EE + MINOVIK_ALI_APP_END_EE;
        }
        else if (URI_ADDRESS_TYPE_RR==type){
            return MINOVIK_ALI_APP_START_RR + MINOVIK_ALI_APP_END_RR;
        }
        else {
            // Example: types 0 and 7 both end up here and return the OTHER start URL followed by
            // /gateway/alipay-taipai.html?tradeId=.
            return MINOVIK_ALI_APP_START_OTHER + MINOVIK_ALI_APP_END_OTHER;
        }
    }
}
