/*
 * Reports a shake gesture from the accelerometer. ShakeDetector looks up the default
 * accelerometer, registers a ShakeListener at UI rate on start and removes it on stop; both calls
 * do nothing on devices without the sensor. The listener samples at most every 200 ms and counts
 * sudden changes in the summed axes as peaks. It calls onShake on the third peak in a run with no
 * gap over 500 ms, at most once per second.
 */
package app.recorder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector {

    public final SensorManager sensorManager;
    public Sensor sensor;
    public ShakeListener listener;

    public ShakeDetector(Context context, OnShakeListener callback) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                listener = new ShakeListener(callback);
            }
        }
    }

    public boolean isAvailable() {
        return sensorManager != null && sensor != null;
    }

    public void start() {
        if (isAvailable()) {
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (isAvailable()) {
            sensorManager.unregisterListener(listener);
        }
    }

    public static class ShakeListener implements SensorEventListener {

        private static final int SHAKE_THRESHOLD = 500;
        private static final int SENSITIVITY_PEAK_TIME = 200;
        private static final int SENSITIVITY_SHAKE_TIME = 500;

        private static final int MIN_TIME_BETWEEN_SHAKES = 1000;

        public final OnShakeListener callback;

        public float lastX = -1F, lastY = -1F, lastZ = -1F;
        public long lastPeakTime;
        public long lastShakeTime;
        public long lastSampleTime;
        public int shakeCount = 0;

        public ShakeListener(OnShakeListener callback) {
            this.callback = callback;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (callback != null) {
                long now = System.currentTimeMillis();

                // More than 500 ms without a peak resets the run, so the three peaks must follow
                // one another closely.
                if ((now - lastPeakTime) > SENSITIVITY_SHAKE_TIME) {
                    shakeCount = 0;
                }

                if ((now - lastSampleTime) > SENSITIVITY_PEAK_TIME) {
                    long diffTime = now - lastSampleTime;
                    float curAcc = event.values[0] + event.values[1] + event.values[2];
                    // change of the summed axes relative to the elapsed time
                    float speed = Math.abs(curAcc - lastX - lastY - lastZ) / diffTime * 10000;
                    if (speed > SHAKE_THRESHOLD) {
                        shakeCount++;
                        // Fires only when the count equals 3; further peaks push it past 3 without
                        // firing until a 500 ms gap resets it.
                        if (shakeCount == 3 && (now - lastShakeTime) > MIN_TIME_BETWEEN_SHAKES) {
                            lastShakeTime = now;
                            callback.onShake();
                        }
                        lastPeakTime = now;
                    }
                    lastSampleTime = now;
                    lastX = event.values[0];
                    lastY = event.values[1];
                    lastZ = event.values[2];
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    }

    public interface OnShakeListener {
        void onShake();
    }

}
