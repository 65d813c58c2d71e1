package com.TaltaRio.sigapartment.consumer.pickerview.listener;

import android.view.View;

/**
 * Receives the picker's inflated custom layout so the caller can bind its own views.
 */
public interface CustomListener {
    void customLayout(View v);
}
