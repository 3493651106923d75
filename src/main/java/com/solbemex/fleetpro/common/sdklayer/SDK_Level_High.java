package com.solbemex.fleetpro.common.sdklayer;

import android.content.Context;
import android.hardware.Camera;
import android.view.WindowManager;

import com.solbemex.fleetpro.common.MobileNowApp;

/**
 * Camera calls for current API levels, used when no class exists for the running level.
 */
public class SDK_Level_High extends SDK_Level
{
    public SDK_Level_High()
    {
    }

    /**
     * No zoom: the preview shows the full field of view.
     */
    @Override
    public void setCameraZoom(Camera.Parameters parameters)
    {
        if (parameters.isZoomSupported())
            parameters.setZoom(0);
    }

    /**
     * Turns the preview of the first back camera upright for the current display rotation.
     */
    @Override
    public void setCameraDisplayOrientation(Camera camera)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        WindowManager wm = (WindowManager) MobileNowApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        int degrees = wm.getDefaultDisplay().getRotation() * 90;
        camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
    }

    @Override
    public boolean isGoodCameraPreview()
    {
        return true;
    }

    @Override
    public boolean isSupportFrontCamera()
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return true;
        }
        return false;
    }
}
