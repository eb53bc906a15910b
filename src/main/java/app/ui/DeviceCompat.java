/*
 * Only a static holder: the field starts null and nothing here assigns it.
 */
package app.ui;

/**
 * Device quirks that the settings screens test for. is01Detector holds the detector of the IS01
 * full-screen quirk on a device that has it; elsewhere it stays null and the IS01 switch is not
 * offered.
 */
public final class DeviceCompat {
    public static Object is01Detector;
}
