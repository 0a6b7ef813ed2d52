package com.pelvora.Chatterly.UI.Views;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * A camera preview surface that tries to read a QR code from every preview frame, but only while
 * detection is on and a listener is set.
 */
public class ScannerView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    Activity activity = null;
    Camera camera = null;
    int cameraId = 0;
    boolean shouldDetectCodes = true;

    ScannerListener listener = null;
    Handler autofocusHandler = null;
    long lastAutofocus = 0;

    //We don't care if it's called twice in a row (camera doesn't seem to mind either)
    Runnable doAutofocus = new Runnable()
    {
        @Override
        public void run()
        {
            // The camera can be released between posting this and running it, hence the null
            // check.
            if (camera != null)
                camera.autoFocus(null);
        }
    };

    @SuppressWarnings("all")
    QRCodeReader qrReader = null;

    public ScannerView(Activity activity)
    {
        super(activity);

        this.activity = activity;

        autofocusHandler = new Handler();

        getHolder().addCallback(this);
    }

    public void resumeCodeDetection()
    {
        shouldDetectCodes = true;
    }

    public void pauseCodeDetection()
    {
        shouldDetectCodes = false;
    }

    public void setListener(ScannerListener l)
    {
        listener = l;
    }

    /**
     * Opens camera cameraId lazily and reuses it afterwards. On failure it returns null and
     * notifies the listener.
     */
    public Camera getCamera()
    {
        //Don't open camera repeatedly, because it fails
        if (camera != null)
            return camera;

        //Open camera
        try
        {
            camera = Camera.open(cameraId);
            return camera;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (listener != null)
                listener.scannerFailedToOpenCamera(this);

            return null;
        }
    }

    void attachCamera()
    {
        //If the surface is already created, connect us now
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid())
        {
            try
            {
                // The preview display and callback are set before the preview starts. Rotation is
                // applied once it is running.
                getCamera().setPreviewDisplay(getHolder());
                getCamera().setPreviewCallback(this);

                //Start the preview
                getCamera().startPreview();

                applyRotation();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    void detachCamera()
    {
        try
        {
            if (camera != null)
            {
                // The frame callback is cleared first so no frames arrive from a camera that is
                // being released.
                camera.setPreviewCallback(null);
                camera.setPreviewDisplay(null);
                camera.stopPreview();
                camera.release();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The field is cleared even if release threw, so the next getCamera opens the camera
        // again.
        camera = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        //If the surface is already created, connect us now
        if (getHolder().getSurface() != null && camera != null)
        {
            try
            {
                // The surface size or format changed, so the preview is stopped and the whole
                // attach sequence is rerun.
                camera.stopPreview();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            attachCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        attachCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        //The camera is opened again when the surface is created again
        detachCamera();
    }

    public void setCamera(int id)
    {
        // Asking for the current id does nothing, and the open camera stays attached.
        if (id != cameraId)
        {
            //Detach from current camera
            detachCamera();

            //Attach to new one
            cameraId = id;
            attachCamera();
        }
    }

    public void applyRotation()
    {
        if (camera == null)
            return;

        //Determine how much we need to rotate to be upright
        Camera.CameraInfo info = new Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation= activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch(rotation)
        {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // The front camera's image is mirrored, so the rotations are added and then inverted.
            // E.g. sensor 270 with display 90 gives 0. For the back camera, sensor 90 with display
            // 270 gives (90 - 270 + 360) % 360 = 180.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        }
        else
            result = (info.orientation - degrees + 360) % 360;

        getCamera().setDisplayOrientation(result);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        if (shouldDetectCodes && listener != null)
        {
            //If we haven't loaded our QR code library, do it now
            if (qrReader == null)
                qrReader = new QRCodeReader();

            //Focus every now and then to ensure we get a good in-focus image of the QR code
            if (System.currentTimeMillis() - lastAutofocus > 2000)
            {
                // Autofocus is posted to the handler made in the constructor rather than called
                // inside the frame callback, and at most once per 2000 ms.
                autofocusHandler.post(doAutofocus);
                lastAutofocus = System.currentTimeMillis();
            }

            //Try to find a QR code
            try
            {
                //Get data to analyze
                int width = camera.getParameters().getPreviewSize().width;
                int height = camera.getParameters().getPreviewSize().height;

                // The whole preview frame is the crop. The luminance source reads the first
                // width*height bytes as the Y plane.
                PlanarYUVLuminanceSource imageSource = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);

                //Get result (will throw NotFoundException if not found)
                HybridBinarizer binarizer = new HybridBinarizer(imageSource);
                BinaryBitmap bmp = new BinaryBitmap(binarizer);
                Result res = qrReader.decode(bmp);

                // While detection stays on, the listener is called for every frame that decodes,
                // so pauseCodeDetection is the way to stop repeats.
                if (res != null && res.getText() != null)
                {
                    //If we found something, hurray we're done!
                    listener.scannerGotCode(this, res.getText());
                }
            }
            catch (NotFoundException | ChecksumException e)
            {
                //No readable code in this frame
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // The camera is released when the view leaves its window.
        detachCamera();
    }

    public interface ScannerListener
    {
        void scannerGotCode(ScannerView view, String code);
        void scannerFailedToOpenCamera(ScannerView view);
    }
}
