/*
 * Full-screen camera screen that takes one photo, writes it as a JPEG to the path given in the
 * FILE_PATH_STRING extra, then finishes with RESULT_OK. onResume opens the camera and picks the
 * sizes, the SurfaceHolder callbacks attach and start the preview, and onPause releases the
 * camera. The capture button autofocuses first when the camera supports it. MyPictureCallback then
 * decodes, rotates and saves the picture.
 */
package com.solbemex.fleetpro.common.teamchat.talk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.sdklayer.Device_Android;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraPVActivity extends BaseActivity implements
		SurfaceHolder.Callback {
	public static String FILE_PATH_STRING = "FILE_PATH_STRING";

	private String imagePath;
	private Camera mCamera;
	private SurfaceView mPreview;
	/**
	 * Set on the first capture press and reset only in onCreate, so repeated presses cannot start
	 * a second picture.
	 */
	private boolean mbFinishCapture;
	/**
	 * Filled in by surfaceChanged from the camera's focus modes and read by the capture button.
	 */
	private boolean mbSupportAutoFocus;
	private Camera.Size mPreviewSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mbFinishCapture = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		imagePath = this.getIntent().getStringExtra(FILE_PATH_STRING);
		setContentView(R.layout.cameraview);

		Button captureBtn = (Button) findViewById(R.id.capture_btn);
		captureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mbFinishCapture) {
					mbFinishCapture = true;
					if (mbSupportAutoFocus) {
						mCamera.autoFocus(new Camera.AutoFocusCallback() {

							@Override
							public void onAutoFocus(boolean success,
									Camera camera) {
								// Captures whether or not focusing succeeded.
								mCamera.takePicture(null, null, m_PicCallback);
							}
						});
					} else {
						mCamera.takePicture(null, null, m_PicCallback);
					}
				}

			}
		});

		mPreview = (SurfaceView) findViewById(R.id.capture_preview);
		SurfaceHolder mHolder = mPreview.getHolder();
		mHolder.addCallback(this); // 设置Surface生命周期回调
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	@Override
	public void onResume() {
		super.onResume();
		setCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mCamera != null) {
			// Releasing the camera here frees it for other apps while this screen is hidden, which
			// is why onResume opens it again.
			mCamera.release();
			mCamera = null;
		}
	}

	public void setCamera() {
		mCamera = Camera.open();

		if (mCamera != null) {
			List<Camera.Size> mSupportedPreviewSizes = mCamera.getParameters()
					.getSupportedPreviewSizes();
			final List<Camera.Size> mSupportedPictureSizes = mCamera.getParameters()
					.getSupportedPictureSizes();
			if (mSupportedPreviewSizes != null) {
				// The preview size is only stored here and applied later in surfaceChanged,
				// whereas the picture size is applied to the camera right away.
				mPreviewSize = getOptimalSize(mSupportedPreviewSizes, 1000, 800);
			}
			if (mSupportedPictureSizes != null) {
				Camera.Size pictureSize = getOptimalSize(mSupportedPictureSizes, 2000,
						1600);
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setPictureSize(pictureSize.width, pictureSize.height);
				mCamera.setParameters(parameters);
			}
		}

		Device_Android.getInstance().setCameraDisplayOrientation(mCamera);
	}

	private Camera.Size getOptimalSize(List<Camera.Size> sizes, int wid, int hei) {
		Camera.Size optimalSize = null;
		// The requested area, for example 1000 x 800 = 800000 pixels for the preview.
		int mixPixel = wid * hei;

		if (sizes == null)
			return optimalSize;

		// smallest size with at least the requested pixel count
		long minPixel = 8 * 1024 * 1024;
		for (Camera.Size s : sizes) {
			// Example for 800000: among 640x480 (307200), 1280x720 (921600) and 1920x1080
			// (2073600), only the last two qualify, and 1280x720 wins as the smaller. Sizes of 8 x
			// 1024 x 1024 = 8388608 pixels or more are skipped.
			if (s.height * s.width >= mixPixel && s.width * s.height < minPixel) {
				optimalSize = s;
				minPixel = s.width * s.height;
			}
		}

		// otherwise the size closest to the requested pixel count
		if (optimalSize == null) {
			int moreDalta = 8 * 1024 * 1024;
			for (Camera.Size s : sizes) {
				// Example: with only 640x480 and 320x240, the gaps are 492800 and 723200, so
				// 640x480 is chosen. A gap of 8388608 or more never qualifies.
				int size = Math.abs(s.height * s.width - mixPixel);
				if (size < moreDalta) {
					optimalSize = s;
					moreDalta = size;
				}
			}
		}
		Log.v("CameraPVActivity", "optimalSize.height:" + optimalSize.height
				+ " optimalSize.width:" + optimalSize.width);
		return optimalSize;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			if (mCamera != null)
				mCamera.setPreviewDisplay(holder);
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null)
			mCamera.stopPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height); // 改变预览大小
		Device_Android.getInstance().setCameraZoom(parameters);

		// 获取所有支持的对焦模式并判断是否包含指定的模式
		List<String> modes = parameters.getSupportedFocusModes();
		// Auto focus mode is enabled only when the camera lists it; otherwise the capture button
		// shoots straight away.
		if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			mbSupportAutoFocus = true;
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		} else {
			mbSupportAutoFocus = false;
		}

		mCamera.setParameters(parameters);
		mCamera.startPreview();
	}

	protected Bitmap checkRotateImage(Bitmap bm) {

		Matrix m = new Matrix();

		int rotation = 0;
		try {
			// Any error from Util.getRotation is swallowed and leaves rotation at 0, which selects
			// the 90-degree turn.
			rotation = Util.getRotation();
		} catch (Throwable t) {
		}

		// ROTATION_0 turns the picture 90 degrees and any other rotation turns it 270. Either way,
		// a decoded 1000x800 picture becomes 800x1000.
		if (rotation == Surface.ROTATION_0) {
			m.postRotate(90);
		} else {
			m.postRotate(270);
		}

		Bitmap newBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
				bm.getHeight(), m, true);

		return newBitmap;
	}

	MyPictureCallback m_PicCallback = new MyPictureCallback();

	public class MyPictureCallback implements Camera.PictureCallback {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
			// Decodes at half width and half height, a quarter of the pixels, so a 2000x1600
			// capture becomes 1000x800 before rotation.
			factoryOptions.inSampleSize = 2;
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length,
					factoryOptions);
			bm = checkRotateImage(bm);

			File myCaptureFile = new File(imagePath);
			BufferedOutputStream bos = null;
			try {
				bos = new BufferedOutputStream(
						new FileOutputStream(myCaptureFile));
				// JPEG at quality 98 of 100; the bitmap is recycled after writing because nothing
				// reads it afterwards.
				bm.compress(Bitmap.CompressFormat.JPEG, 98, bos);
				bos.flush();
				bos.close();
				bm.recycle();
				setResult(Activity.RESULT_OK);
				finish();
			} catch (FileNotFoundException e) {
				// No result was set on this path, so the caller gets the default RESULT_CANCELED
				// once the user dismisses the no_sdcard warning.
				showInfo(getString(R.string.warning),
						getString(R.string.no_sdcard),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});

				e.printStackTrace();
			} catch (Exception e) {
				// Any other failure finishes at once, again without RESULT_OK.
				e.printStackTrace();
				finish();
			} finally {
				// Closes the stream when an exception skipped the close in the try block.
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
					}
				}
			}

		}
	}
}
