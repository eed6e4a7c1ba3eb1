/*
 * Creates and registers a sensor on first request when its type is named under "sensors" in
 * device.properties; otherwise returns what the Robolectric shadow has.
 */
package com.fennoren.promanual.device;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Locale;

/**
 * Stand-in for the device's sensors: the default sensor of each type that device.properties lists
 * under "sensors" (by the name of Sensor's TYPE_ constant, e.g. accelerometer) is there.
 */
@Implements(SensorManager.class)
public class ShadowDeviceSensorManager extends ShadowSensorManager {

    @Implementation
    @Override
    protected Sensor getDefaultSensor(int type) {
        Sensor sensor = super.getDefaultSensor(type);
        if (sensor == null && listed(type)) {
            sensor = ShadowSensor.newInstance(type);
            addSensor(sensor);
        }
        return sensor;
    }

    private static boolean listed(int type) {
        for (String name : ShadowDeviceCamera.device().getProperty("sensors", "").split(",")) {
            try {
                if (!name.trim().isEmpty()
                        && Sensor.class.getField("TYPE_" + name.trim().toUpperCase(Locale.ROOT)).getInt(null) == type) {
                    return true;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("unknown sensor in device.properties: " + name, e);
            }
        }
        return false;
    }
}
