package com.norbetro.ydbleapi.bean;

/**
 * 录入指纹完成后上报服务器的信息
 */
public class AddFpFinishInfo {
    public int id;
    public String name;
    public String index;
    public int lock_user_id;
    public YDPermission permission;
    public int back_rent_remind;

    public AddFpFinishInfo(int id, String name, String index, int lock_user_id, YDPermission permission, int back_rent_remind) {
        this.id = id;
        this.name = name;
        this.index = index;
        this.lock_user_id = lock_user_id;
        this.permission = permission;
        this.back_rent_remind = back_rent_remind;
    }
}
