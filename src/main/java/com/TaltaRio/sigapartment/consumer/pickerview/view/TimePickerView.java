/*
 * Inflates the builder's layout once, then sends every change through update. update walks the
 * fields from year to second, narrows each wheel's bounds and value, and builds the selected Date.
 * A wheel change recomputes all wheels and reports the result to the builder's listener, and
 * returnData gives the same Date on demand. show and dismiss attach and detach the layout on the
 * activity's content view.
 */
package com.TaltaRio.sigapartment.consumer.pickerview.view;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.TaltaRio.sigapartment.consumer.R;
import com.TaltaRio.sigapartment.consumer.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;
import java.util.Date;

/**
 * Date/time picker laid over the activity's content: the builder's layout with one NumberPicker
 * per field, each bounded by the range and by the fields above it. A hidden field takes its
 * lowest allowed value.
 */
public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int[] WHEEL_IDS = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min,
            R.id.second};

    private final TimePickerBuilder options;
    private final ViewGroup decorView;
    private final View rootView;
    private final NumberPicker[] wheels = new NumberPicker[FIELDS.length];

    public TimePickerView(TimePickerBuilder options) {
        this.options = options;
        decorView = ((Activity) options.context).findViewById(android.R.id.content);
        // Needs an Activity context. attachToRoot false gives the layout the content view's params
        // but keeps it off screen until show.
        rootView = LayoutInflater.from(options.context).inflate(options.layoutRes, decorView, false);
        // Runs before the wheels are looked up, so customListener must be non-null.
        options.customListener.customLayout(rootView);
        for (int i = 0; i < FIELDS.length; i++) {
            NumberPicker wheel = rootView.findViewById(WHEEL_IDS[i]);
            wheel.setVisibility(options.type[i] ? View.VISIBLE : View.GONE);
            wheel.setTranslationX(options.xOffsets[i]);
            final String label = options.labels[i];
            if (!label.isEmpty()) {
                // For example, value 5 with label "h" shows "5h".
                wheel.setFormatter(value -> value + label);
            }
            // NumberPicker.setTextSize exists only from API 29, and the size is converted from sp
            // to pixels first.
            if (options.textSize > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        options.textSize, options.context.getResources().getDisplayMetrics()));
            }
            // A change in one field can move the bounds of the fields below it, hence the full
            // recompute on every change.
            wheel.setOnValueChangedListener((picker, oldVal, newVal) ->
                    options.timeSelectListener.onTimeSelect(update(null), picker));
            wheels[i] = wheel;
        }
        update(options.date);
    }

    /**
     * Bounds each wheel by the range and the fields above it, sets it from the given date (or
     * keeps its value when null) within those bounds, and returns the selected time.
     */
    private Date update(Calendar date) {
        Calendar selected = Calendar.getInstance();
        selected.clear();
        boolean atStart = true;
        boolean atEnd = true;
        // Each field is pinned to startDate only while all fields above it equal startDate's. With
        // a start of 2020-03-15, year 2020 and month 3 bound the day to 15 and up, but month 4
        // frees it.
        for (int i = 0; i < FIELDS.length; i++) {
            int field = FIELDS[i];
            // Calendar months run 0 to 11 while the wheel shows 1 to 12.
            int shift = field == Calendar.MONTH ? 1 : 0;
            int min = atStart ? options.startDate.get(field) : selected.getActualMinimum(field);
            // Away from the range end the calendar supplies the limit; February 2024 allows 29
            // days because year and month are already set.
            int max = atEnd ? options.endDate.get(field) : selected.getActualMaximum(field);
            NumberPicker wheel = wheels[i];
            int value = date != null ? date.get(field) : wheel.getValue() - shift;
            value = options.type[i] ? Math.max(min, Math.min(max, value)) : min;
            // Lowering the minimum to 0 first and raising it only after the new maximum is set
            // keeps min at or below max at every step.
            wheel.setMinValue(0);
            wheel.setMaxValue(max + shift);
            wheel.setMinValue(min + shift);
            wheel.setValue(value + shift);
            selected.set(field, value);
            atStart &= value == options.startDate.get(field);
            atEnd &= value == options.endDate.get(field);
        }
        return selected.getTime();
    }

    public Date returnData() {
        return update(null);
    }

    public void show(boolean withAnim) {
        if (rootView.getParent() == null) {
            decorView.addView(rootView);
        }
    }

    public void dismiss() {
        decorView.removeView(rootView);
    }
}
