package minovik.tech.util.pay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import minovik.tech.util.base.BaseUri;

public class AliPay {

    private final static int URI_ADDRESS_TYPE = 1;

    public static void doPay(String tradeId, Context context, int mode) {
        // The trade id is appended to the address unencoded, so it must already be valid URI text.
        Uri uri = Uri.parse(BaseUri.getUriAddress(URI_ADDRESS_TYPE, mode) + tradeId);
        Intent intent = new Intent();
        // With no action or component set, only the data URI decides which app opens.
        intent.setData(uri);
        context.startActivity(intent);
    }
}
