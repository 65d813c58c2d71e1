/*
 * Sorts the outcome of a runtime permission request into one of the three callbacks of
 * PermissionCheckCallBack.
 */
package com.TaltaRio.sigapartment.consumer;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请结果的分类：全部授予、被拒绝、被拒绝且不再询问。
 */
public class PermissionUtil {

    /**
     * Exactly one method runs per result. It is either the granted callback or a denied callback,
     * which gets the denied permissions in request order.
     */
    public interface PermissionCheckCallBack {
        void onHasPermission();

        void onUserHasAlreadyTurnedDown(String... permission);

        void onUserHasAlreadyTurnedDownAndDontAsk(String... permission);
    }

    /**
     * A denied permission that the system will no longer ask about (no rationale to show) makes
     * the whole result "don't ask"; any other denial is "turned down".
     */
    public static void onRequestMorePermissionsResult(Activity activity, String[] permissions,
                                                      int[] grantResults, PermissionCheckCallBack callBack) {
        List<String> denied = new ArrayList<>();
        boolean dontAsk = false;
        // The arrays are read pairwise by index, so permissions [CAMERA, LOCATION] with results
        // [GRANTED, DENIED] deny only LOCATION.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                if (!activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    dontAsk = true;
                }
            }
        }
        String[] deniedArray = denied.toArray(new String[0]);
        // An empty request counts as fully granted, since nothing lands in denied.
        if (denied.isEmpty()) {
            callBack.onHasPermission();
        } else if (dontAsk) {
            callBack.onUserHasAlreadyTurnedDownAndDontAsk(deniedArray);
        } else {
            callBack.onUserHasAlreadyTurnedDown(deniedArray);
        }
    }
}
