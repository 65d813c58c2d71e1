/*
 * Holds picker options in public fields that TimePickerView reads directly when build() runs.
 * Every setter returns this so calls can chain, and a later call to a storing setter overwrites
 * the earlier value.
 */
package com.TaltaRio.sigapartment.consumer.pickerview.builder;

import android.content.Context;

import com.TaltaRio.sigapartment.consumer.pickerview.listener.CustomListener;
import com.TaltaRio.sigapartment.consumer.pickerview.listener.OnTimeSelectListener;
import com.TaltaRio.sigapartment.consumer.pickerview.view.TimePickerView;

import java.util.Calendar;

/**
 * Collects the options of a TimePickerView. The wheels, in order: year, month, day, hour,
 * minute, second; the arrays below follow that order.
 */
public class TimePickerBuilder {
    /**
     * Must be an Activity, because TimePickerView casts it to find the content view it attaches
     * to.
     */
    public final Context context;
    public final OnTimeSelectListener timeSelectListener;
    /**
     * Has no usable default, so setLayoutRes must be called before build: the picker inflates this
     * layout and hands it to customListener.
     */
    public int layoutRes;
    public CustomListener customListener;
    /**
     * When null, the first update reads the wheels' own values instead; a fresh NumberPicker holds
     * 0, which clamps up to each wheel's lower bound.
     */
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;
    /**
     * By default only year, month and day are shown.
     */
    public boolean[] type = {true, true, true, false, false, false};
    /**
     * An empty label leaves a wheel's numbers plain. Each entry must be non-null, since the picker
     * calls isEmpty on it.
     */
    public String[] labels = {"", "", "", "", "", ""};
    /**
     * Horizontal shifts in pixels, applied through setTranslationX and zero by default.
     */
    public int[] xOffsets = new int[6];
    /**
     * Given in sp; zero or less keeps the wheels' default size.
     */
    public int textSize;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.timeSelectListener = listener;
    }

    public TimePickerBuilder setDate(Calendar date) {
        this.date = date;
        return this;
    }

    /**
     * Both ends are required, because every update reads each field of startDate and endDate.
     */
    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    public TimePickerBuilder setLayoutRes(int res, CustomListener customListener) {
        this.layoutRes = res;
        this.customListener = customListener;
        return this;
    }

    public TimePickerBuilder setContentTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    /**
     * The array is kept by reference and must hold six entries in wheel order; for example,
     * {true,true,true,true,true,false} adds hour and minute.
     */
    public TimePickerBuilder setType(boolean[] type) {
        this.type = type;
        return this;
    }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours,
                                      String mins, String seconds) {
        this.labels = new String[]{year, month, day, hours, mins, seconds};
        return this;
    }

    public TimePickerBuilder setTextXOffset(int year, int month, int day, int hours, int mins,
                                           int seconds) {
        this.xOffsets = new int[]{year, month, day, hours, mins, seconds};
        return this;
    }

    // NumberPicker has no setting for line spacing, a centre-only label or the divider colour.
    public TimePickerBuilder setLineSpacingMultiplier(float lineSpacingMultiplier) {
        return this;
    }

    public TimePickerBuilder isCenterLabel(boolean isCenterLabel) {
        return this;
    }

    public TimePickerBuilder setDividerColor(int dividerColor) {
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(this);
    }
}
