/*
 * Tells whether data came from this device or from another device.
 */
package app.sync.model;

public enum DeviceSource {
    THIS_DEVICE,
    OTHER_DEVICE
}
