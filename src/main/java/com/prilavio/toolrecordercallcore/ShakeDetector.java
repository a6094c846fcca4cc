/*
 * Detects a shake from accelerometer-style events and, on the third counted jolt, vibrates for 200
 * ms and calls ShakeListener.onShake. A jolt counts when the summed x+y+z reading changes from the
 * previous event by more than the shake_value preference, which defaults to
 * AppConfig.shakeThreshold. setListener must be called before a third jolt arrives, because
 * onShake is called without a null check.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.support.v7.preference.PreferenceManager;

public class ShakeDetector implements SensorEventListener
{

    public interface ShakeListener
    {
        public void onShake();
    }

    private final int requiredShakes = 3;
    private final int windowMillis = 700;
    private final int vibrateMillis = 200;
    private ShakeListener listener;

    private long lastEventTime = 0;
    private long intervalMillis = 0;
    private long previousTime = 0;
    private long shakeStartTime = 0;

    private float accelX = 0f;
    private float accelY = 0f;
    private float accelZ = 0f;
    private float prevAccelX = 0f;
    private float prevAccelY = 0f;
    private float prevAccelZ = 0f;
    private float delta = 0f;
    private int currentShakes = 0;

    private Context context;
    private SharedPreferences prefs;

    public ShakeDetector(Context context){
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setListener(ShakeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        //Do nothing.
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        lastEventTime = System.currentTimeMillis();

        accelX = event.values[0];
        accelY = event.values[1];
        accelZ = event.values[2];

        // The first event only seeds the previous readings and timestamps, so it can never count
        // as a jolt.
        if(previousTime == 0){
            previousTime = lastEventTime;
            shakeStartTime = previousTime;
            prevAccelX = accelX;
            prevAccelY = accelY;
            prevAccelZ = accelZ;
        }else{
            intervalMillis = lastEventTime - previousTime;
            // Events stamped in the same millisecond as the previous one, or earlier, are skipped.
            // The previous readings then stay as they were.
            if(intervalMillis > 0){
                // Compares sums, not per-axis changes. Example: previous (0, 9.8, 0) sums to 9.8
                // and current (15, 5, 12) sums to 32, so delta is 22.2, which exceeds 20. A +10
                // change on x with −10 on y gives a delta of 0.
                delta = Math.abs(accelX + accelY + accelZ - prevAccelX - prevAccelY - prevAccelZ);

                // The preference is read on every event, so a new sensitivity takes effect
                // immediately. The comparison is strictly greater than.
                if(Float.compare(delta, prefs.getInt("shake_value", AppConfig.shakeThreshold)) > 0){
                    currentShakes++;
                    if(currentShakes >= requiredShakes){
                        currentShakes = 0;
                        Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibe.vibrate(vibrateMillis);
                        listener.onShake();
                    }
                    // The window restarts at every counted jolt, so 700 ms is the gap allowed
                    // between consecutive jolts, not the span of all three.
                    shakeStartTime = lastEventTime;
                }
                // Any event that comes at least 700 ms after the last counted jolt clears a
                // partial count.
                if(lastEventTime - shakeStartTime >= windowMillis){
                    currentShakes = 0;
                }
                prevAccelX = accelX;
                prevAccelY = accelY;
                prevAccelZ = accelZ;
                previousTime = lastEventTime;
            }
        }
    }
}
