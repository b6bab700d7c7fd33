/*
 * Extends ResultReceiver, an object that can be handed to a service, and passes each of its
 * results to a single listener; a result that arrives while no listener is set is dropped.
 */
package org.torneza.bhaavsamadhi.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries a service's results back to the screen that started it, on the Handler's thread.
 */
public class ServiceResultReceiver extends ResultReceiver {

    private Receiver mReceiver;

    public ServiceResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        // Replaces any earlier listener, and null stops delivery.
        mReceiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
