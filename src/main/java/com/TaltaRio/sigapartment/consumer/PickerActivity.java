/*
 * Shows a wheel picker for a date, or a date with hour, limited to the range given by the
 * launching intent, and hands back the chosen moment. onCreate reads the "type", "startTime" and
 * "endTime" extras and parses the bounds as yyyy-M-d. It clamps the initial selection to that
 * range, then builds and shows the picker. A picker selection emits a "getTime" event to
 * JavaScript, while the custom finish button puts "selectedTime" into the activity result that
 * TimerPickerModule reads. Both values use getTime's yyyy-MM-dd HH:mm:ss form.
 */
package com.TaltaRio.sigapartment.consumer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.TaltaRio.sigapartment.consumer.pickerview.builder.TimePickerBuilder;
import com.TaltaRio.sigapartment.consumer.pickerview.listener.CustomListener;
import com.TaltaRio.sigapartment.consumer.pickerview.listener.OnTimeSelectListener;
import com.TaltaRio.sigapartment.consumer.pickerview.view.TimePickerView;
import com.facebook.react.ReactActivity;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PickerActivity extends ReactActivity {

    /**
     * Type codes compared with the "type" extra; value 2 adds the hour column.
     */
    private int YEAR_MONTH_DAY = 1;
    private int YEAR_MONTH_DAY_HOURS = 2;
    /**
     * Built in onCreate and kept as a field so the layout's button listeners can read its value
     * and dismiss it.
     */
    private TimePickerView pvCustomTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing "type" extra falls back to the date-only picker.
        int type = intent.getIntExtra("type", YEAR_MONTH_DAY);
        String startTime= getIntent().getStringExtra("startTime");
        String endTime= getIntent().getStringExtra("endTime");

        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();


        try {
            // The pattern accepts one- or two-digit months and days, and the parsed bounds fall at
            // midnight in the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
            startDate.setTime(format.parse(startTime));
            endDate.setTime(format.parse(endTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // selectedDate starts at now and is moved inside the range. If the range starts three days
        // ahead, it becomes startDate, and if the range ended yesterday, it becomes endDate. The
        // calendar object is shared, not copied.
        if (selectedDate.getTime().getTime() < startDate.getTime().getTime()) {
            selectedDate = startDate;
        }
        if (selectedDate.getTime().getTime() > endDate.getTime().getTime()) {
            selectedDate = endDate;
        }

        pvCustomTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                // Sends the formatted time as a "getTime" event; this needs a live React context,
                // since getCurrentReactContext is dereferenced directly.
                getReactInstanceManager().getCurrentReactContext()
                        .getJSModule(RCTNativeAppEventEmitter.class)
                        .emit("getTime", getTime(date));
            }
        })
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {

                    @Override
                    public void customLayout(View v) {
                        final TextView tvFinish = v.findViewById(R.id.tv_finish);
                        final TextView tvCancel = v.findViewById(R.id.iv_cancel);

                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Reads the wheels' current value at tap time and returns it as
                                // the "selectedTime" extra.
                                Date date = pvCustomTime.returnData();
                                pvCustomTime.dismiss();
                                Intent returnData = new Intent();
                                returnData.putExtra("selectedTime", getTime(date));
                                // RESULT_OK is the code TimerPickerModule checks before invoking
                                // its callback.
                                setResult(RESULT_OK, returnData);
                                finish();
                            }
                        });
                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // No setResult here, so the caller receives RESULT_CANCELED and
                                // gets no selected time.
                                pvCustomTime.dismiss();
                                finish();
                            }
                        });
                    }
                })
                .setContentTextSize(18)
                .setType(new boolean[]{ true, true, true, type == YEAR_MONTH_DAY_HOURS, false, false })// 年月日必显示，小时仅在YEAR_MONTH_DAY_HOURS类型时显示
                .setLabel("","","","","","")
                .setLineSpacingMultiplier((float) 2.0)
                .setTextXOffset(0, 0, 0,40, 0, -40)
                .isCenterLabel(false)
                .setDividerColor(0xFF24AD9D)
                .build();

        pvCustomTime.show(false);
    }

    private String getTime(Date date) {
        // A new formatter per call, using the device's default time zone and locale; for the
        // date-only type the time part comes from whatever the picker's Date holds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d("getTime()", format.format(date));
        return format.format(date);
    }
    @Override
    protected void onDestroy() {

        if (pvCustomTime != null) {
            // Drops the reference so the destroyed activity no longer holds the picker.
            pvCustomTime = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving by back sets no result, so the caller sees RESULT_CANCELED, as with the cancel
        // button.
        super.onBackPressed();
        finish();
    }
}
