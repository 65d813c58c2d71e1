/*
 * Return codes as named ints plus lock model lists. backRentRemind is visible only inside this
 * package and is what the key and password beans use to drop reminders on unsupported models.
 */
package com.norbetro.ydbleapi.bean;

/**
 * SDK返回码和常量
 */
public class Constants {
    /**
     * Zero signals success; the other codes run consecutively from 5101 to 5117.
     */
    public static final int YD_BLE_ERROR_CODE_SUCCESS = 0;
    public static final int YD_BLE_INITIALIZE_FAILED = 5101;
    public static final int YD_BLE_ERROR_CODE_UNSUPPORTED_BLE = 5102;
    public static final int YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS = 5103;
    public static final int YD_BLE_PROGRESS_CODE_CONNETCT_FAILED = 5104;
    public static final int YD_BLE_PROGRESS_CODE_DISCONNETCT = 5105;
    public static final int YD_BLE_PROGRESS_CODE_BIND_SUCCESS = 5106;
    public static final int YD_BLE_PROGRESS_CODE_REGIST_FAILED = 5107;
    public static final int YD_BLE_PROGRESS_CODE_CONFIG_FAILED = 5108;
    public static final int YD_BLE_ERROR_CONFIG_FAILED = 5109;
    public static final int YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS = 5110;
    public static final int YD_BLE_ERROR_CODE_ACCESS_TOKEN_INVALID = 5111;
    public static final int YD_BLE_ERROR_CODE_BLE_UUID_MATCH_FAILED = 5112;
    public static final int YD_BLE_ERROR_CODE_TIMESTAMP_ERROR = 5113;
    public static final int YD_BLE_ERROR_LOCK_RESETED = 5114;
    public static final int YD_BLE_ERROR_UNKNOW = 5115;
    public static final int YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED = 5116;
    public static final int YD_BLE_ERROR_CODE_SYN_HISTORY_SUCCESS = 5117;

    /** 按BLE版本比较固件版本的锁型号 */
    public static final String[] D2F_MODEL_ARR = {"DSL-D2F"};

    /** 支持退租提醒的锁型号 */
    static final String[] BACK_RENT_MODEL_ARR = {"DSL-PB09", "DSL-PB10", "DSL-PB11"};

    /** 锁型号不支持退租提醒时，提醒标记置0 */
    static int backRentRemind(String model, int remind) {
        // Uses an exact, case-sensitive match on the model string: ("DSL-PB11", 2) returns 2,
        // while ("dsl-pb11", 2) and (null, 2) return 0.
        return java.util.Arrays.asList(BACK_RENT_MODEL_ARR).contains(model) ? remind : 0;
    }
}
