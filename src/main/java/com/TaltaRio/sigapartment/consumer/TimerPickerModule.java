/*
 * Opens PickerActivity from JavaScript as the React Native module "TimerPicker", passing the range
 * and picker type as intent extras. showWithCallback starts the activity for a result with request
 * code 0 and keeps the callback. onActivityResult later invokes it with the "selectedTime" extra.
 * show starts the activity without a result, so that path learns the selection only through the
 * "getTime" event.
 */
package com.TaltaRio.sigapartment.consumer;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class TimerPickerModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * Holds only the latest showWithCallback callback; a second call before the first result
     * replaces it.
     */
    Callback callback;

    public TimerPickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registration is what makes onActivityResult below receive PickerActivity's result.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "TimerPicker";
    }

    @ReactMethod
    private void showWithCallback(String startTime, String endTime, int type, Callback callback) {
        this.callback = callback;
        Activity currentActivity = getCurrentActivity();
        Intent intent = new Intent(currentActivity, PickerActivity.class);
        intent.putExtra("startTime", startTime);
        intent.putExtra("endTime", endTime);
        intent.putExtra("type", type);
        // Request code 0 is the value onActivityResult checks for.
        getReactApplicationContext().startActivityForResult(intent, 0, null);
    }

    @ReactMethod
    private void show(String startTime, String endTime, int type) {
        Activity currentActivity = getCurrentActivity();
        Intent intent = new Intent(currentActivity, PickerActivity.class);
        intent.putExtra("startTime", startTime);
        intent.putExtra("endTime", endTime);
        intent.putExtra("type", type);
        // Started without a result, so onActivityResult is not involved for this path.
        getReactApplicationContext().getCurrentActivity().startActivity(intent);
    }
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Cancel or back gives RESULT_CANCELED, so the callback is left unanswered in that case.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            callback.invoke(data.getStringExtra("selectedTime"));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
