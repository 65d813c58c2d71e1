package com.TaltaRio.sigapartment.consumer.pickerview.listener;

import android.view.View;

import java.util.Date;

/**
 * Called with the selected time each time the selection changes; v is the wheel that changed.
 */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
