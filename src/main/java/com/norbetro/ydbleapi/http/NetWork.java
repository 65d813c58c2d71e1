/*
 * Builds one shared OkHttp client and a lazily created Retrofit service on top of it; getYdSaasApi
 * rebuilds the service whenever HttpUrl.SAAS no longer matches the cached base URL, and the
 * client's interceptor adds headers to every request, whether it comes from Retrofit or from
 * HttpMethod.
 */
package com.norbetro.ydbleapi.http;

import com.norbetro.ydbleapi.httpclient.HttpUrl;
import com.norbetro.ydbleapi.manager.YDBleManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 锁云服务的Retrofit客户端：地址取HttpUrl.SAAS(地址变化时重建)，每个请求带应用标识和access_token请求头；
 * 标了 YdSaasApi.BASE_HEADER: passport 的请求发往HttpUrl.PASSPORT。
 */
public class NetWork {
    public static final String HEADER_APP_MARK = "App-Mark";
    public static final String HEADER_TOKEN = "Access-Token";

    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(chain -> {
                Request request = chain.request();
                // Header values are read from the manager at send time, so a changed token applies
                // to the next request without rebuilding the client.
                YDBleManager manager = YDBleManager.getInstance();
                Request.Builder builder = request.newBuilder()
                        .header(HEADER_APP_MARK, manager.getYDAppMark())
                        .header(HEADER_TOKEN, manager.getAccessToken());
                if ("passport".equals(request.header(YdSaasApi.BASE_HEADER))) {
                    // Swaps the SAAS prefix for PASSPORT by cutting off SAAS.length() characters:
                    // SAAS + "v1/access_token/check?access_token=x" keeps
                    // "v1/access_token/check?access_token=x" as the path, which relies on the URL
                    // still starting with the current SAAS value.
                    String path = request.url().toString().substring(HttpUrl.SAAS.length());
                    // The marker header is removed so it never goes out to the server.
                    builder.url(HttpUrl.PASSPORT + path).removeHeader(YdSaasApi.BASE_HEADER);
                }
                return chain.proceed(builder.build());
            })
            .build();
    private static YdSaasApi sApi;
    private static String sBaseUrl;

    public static OkHttpClient getClient() {
        return sClient;
    }

    public static synchronized YdSaasApi getYdSaasApi() {
        // Synchronized so two threads cannot build two services at once; comparing with sBaseUrl
        // lets a runtime change of HttpUrl.SAAS take effect on the next call.
        if (sApi == null || !HttpUrl.SAAS.equals(sBaseUrl)) {
            sBaseUrl = HttpUrl.SAAS;
            sApi = new Retrofit.Builder()
                    .baseUrl(sBaseUrl)
                    .client(sClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(YdSaasApi.class);
        }
        return sApi;
    }
}
