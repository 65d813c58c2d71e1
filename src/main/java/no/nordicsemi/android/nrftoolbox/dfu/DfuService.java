package no.nordicsemi.android.nrftoolbox.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The service the Nordic DFU library runs to send a firmware zip to the lock.
 */
public class DfuService extends DfuBaseService {

    /** No screen to open: the SDK starts every DFU with its notification disabled. */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
