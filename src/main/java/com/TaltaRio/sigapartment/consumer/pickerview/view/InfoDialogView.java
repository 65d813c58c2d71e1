/*
 * A TextView styled entirely in code, with a translucent black background and white 15sp text
 * pinned to the top.
 */
package com.TaltaRio.sigapartment.consumer.pickerview.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 权限说明浮层：MainActivity 在权限检查或申请期间把它盖在界面最上层，显示对应的说明文字。
 */
public class InfoDialogView extends TextView {

    public InfoDialogView(Context context) {
        super(context);
        setBackgroundColor(0xCC000000);
        setTextColor(Color.WHITE);
        setTextSize(15);
        setGravity(Gravity.TOP);
        // This is 24dp in pixels; at density 2 it gives 48px on the sides and bottom and 96px on
        // top.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding * 2, padding, padding);
    }
}
