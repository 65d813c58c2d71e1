/*
 * Carries an operation code, a permission window and a list of key ids; ids has a setter but no
 * getter, so it is read through the public field.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import com.norbetro.ydbleapi.bean.YDPermission;
import java.util.ArrayList;

/**
 * 更新蓝牙钥匙的信息
 */
public class UpdateBlekeyInfo {
    public int operation;
    public YDPermission permission;
    /**
     * Declared as ArrayList rather than List, so setIds accepts only that concrete type.
     */
    public ArrayList<Integer> ids;

    public int getOperation() {
        return operation;
    }

    public YDPermission getPermission() {
        return permission;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }

    public void setIds(ArrayList<Integer> ids) {
        this.ids = ids;
    }
}
