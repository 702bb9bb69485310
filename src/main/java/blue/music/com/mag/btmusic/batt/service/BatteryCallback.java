package blue.music.com.mag.btmusic.batt.service;

import blue.music.com.mag.btmusic.model.device.BtDeviceState;

/**
 * Generic battery callback.
 *
 */
public interface BatteryCallback {

    /**
     * Notifies the result of a failed battery level attempt.
     *
     * @param deviceState device battery level is queried
     * @param errorCode error code
     */
    void onError (BtDeviceState deviceState, int errorCode);

    /**
     * Notifies battery level in percentage as a result of a success battery level read attempt.
     *
     * @param deviceState device battery level is queried
     * @param level returned battery level
     */
    void onLevelRead (BtDeviceState deviceState, int level);

    /**
     * Get notified of an attempt progress status.
     *
     * @param deviceState device battery level is queried
     * @param progressStatus new status
     */
    void onProgress (BtDeviceState deviceState, int progressStatus);

    /**
     * Notifies upon a finished battery level read attempt.
     *
     * @param deviceState device
     */
    void onFinished(BtDeviceState deviceState);
}
