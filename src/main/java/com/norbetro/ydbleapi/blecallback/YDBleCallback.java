/*
 * Groups the listener types that lock operations report through; each has an error path taking a
 * code and a message, and most also have a success path taking varargs results whose count and
 * types depend on the caller.
 */
package com.norbetro.ydbleapi.blecallback;

/**
 * 蓝牙锁操作的回调接口：成功、失败(错误码和描述)以及各操作的阶段和进度。
 */
public interface YDBleCallback {

    interface GeneralCallback {
        void onSuccess(Object... objects);

        void onError(int code, String msg);
    }

    interface BindLockCallback {
        void onProgress(int code, String msg);

        void onSuccess(Object... objects);

        void onError(int code, String msg);
    }

    interface matchLockCallback {
        void onStage(int code, String msg);

        void onSuccess(Object... objects);

        void onError(int code, String msg);
    }

    interface OperatePwdCallback {
        void onStage(int code, String msg);

        void onSuccess(Object... objects);

        void onError(int code, String msg);
    }

    interface HistoryCallback {
        void onStage(int code, String msg);

        void onSuccess(Object... objects);

        void onError(int code, String msg);
    }

    /**
     * onProgress here takes only a number, unlike the code-and-message variants.
     */
    interface OtaCallback {
        void onProgress(int progress);

        void onSuccess(Object... objects);

        void onError(int code, String msg);
    }

    /**
     * The only callback here without onSuccess; onStage carries a code with a total and a current
     * count.
     */
    interface OperateFpCallback {
        void onStage(int code, int total, int current);

        void onProgress(int code, String msg);

        void onError(int code, String msg);
    }

    interface OperateNFCCallback {
        void onSuccess(Object... objects);

        void onError(int code, String msg);
    }

    interface ProgressCallback {
        void onProgress(int progress);

        void onSuccess(Object... objects);

        void onError(int code, String msg);
    }

    /**
     * onProgress reports a count together with a result string.
     */
    interface OperatePassThoughtCmdCallback {
        void onProgress(int count, String result);

        void onSuccess(Object... objects);

        void onError(int code, String msg);
    }
}
