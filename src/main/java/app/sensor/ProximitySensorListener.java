/*
 * Turns proximity readings into torch on or off requests, posted through the handler as
 * ActionRunnable kind 0.
 */
package app.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

import com.journeyapps.barcodescanner.camera.CameraManager;

public final class ProximitySensorListener implements SensorEventListener {

    public CameraManager controller;
    public Handler handler;

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Posts {@code true} at readings of 45 or below and {@code false} at 450 or above. */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        float d = event.values[0];
        if (controller == null) return;
        // The gap works as hysteresis: a reading of 30 turns the torch on, 500 turns it off, and
        // 200 posts nothing, so the last state stays.
        if (d <= 45.0f) {
            handler.post(new ActionRunnable(this, true, 0));
        } else if (d >= 450.0f) {
            handler.post(new ActionRunnable(this, false, 0));
        }
    }
}
