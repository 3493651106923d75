package com.solbemex.fleetpro.common.sdklayer;

import android.hardware.Camera;

/**
 * Camera calls whose form depends on the API level. Device_Android picks the subclass for the
 * running level.
 */
public abstract class SDK_Level
{
    public abstract void setCameraZoom(Camera.Parameters parameters);

    public abstract void setCameraDisplayOrientation(Camera camera);

    public abstract boolean isGoodCameraPreview();

    public abstract boolean isSupportFrontCamera();
}
