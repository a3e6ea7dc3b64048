package com.lorverex.viewer.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.lorverex.viewer.ApplicationSettings;
import com.lorverex.viewer.util.Constants;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * BackgroundView is the surface on which the camera or image is displayed to the user
 */
public class BackgroundView extends SurfaceView {

    private static final String LOG_TAG = "BackgroundView";

    private WindowManager windowManager;
    private OrientationEventListener orientationEventListener;

    /**
     * Sender ID passed with every frame to FrameRequester.onFrameReceived, so a requester can tell
     * this view's frames from frames of other senders.
     */
    public static final int BACKGROUND_FRAME_SENDER = 1;

    // Stores the last camera-rotated position,
    // the rotation will only be done if current view's rotation is different from this value
    private int lastRotatePosition;

    private int surfaceWidth, surfaceHeight;
    private int pictureMode;

    /**
     * Set by showBackground. requestFrame reads it to choose between asking the camera for a
     * preview frame and rendering the stored picture.
     */
    private boolean isCamera = false;

    // Image mode member variables
    private Matrix matrix;
    private Paint paint;
    private Bitmap picture;

    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private FrameRequester requester;

    /**
     * Activated when a preview frame is available
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        // Registered through setOneShotPreviewCallback, so this runs once per requestFrame call
        // rather than for every frame.
        public void onPreviewFrame(byte[] raw, Camera camera) {
            dispatchFrame(convertCameraToBitmap(raw));
        }
    };

    /**
     * Manages surface lifecycle
     */
    SurfaceHolder.Callback cameraCallback = new SurfaceHolder.Callback() {
        // The preview is stopped and the camera released so it can be opened again later. The
        // field is cleared even if release throws, so surfaceCreated reopens the camera next time.
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera == null) {
                return;
            }
            try {
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                Log.i(LOG_TAG, e.getMessage(), e);
            }
            camera = null;
        }

        public void surfaceCreated(SurfaceHolder holder) {
            if (camera == null) {
                try {
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                    // The preview display must be attached before SetCameraParam, because that
                    // method starts the preview.
                    camera.setPreviewDisplay(surfaceHolder);
                    SetCameraParam(windowManager.getDefaultDisplay().getRotation());
                } catch (Exception e) {
                    Log.i(LOG_TAG, e.getMessage(), e);
                    // A camera that cannot be started is hidden, so no frame is asked of it; the
                    // activity shows the view again on resume, which tries the camera again.
                    setVisibility(INVISIBLE);
                }
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
    };

    /**
     * Manages surface lifecycle when a picture is set as background
     */
    SurfaceHolder.Callback pictureCallback = new SurfaceHolder.Callback() {

        // surfaceChanged draws the picture and the mode loaded here, so both must be set before
        // the first surfaceChanged.
        public void surfaceCreated(SurfaceHolder holder) {
            // Load picture mode from the settings
            pictureMode = ApplicationSettings.getInt("PictureMode");

            // Load the picture into a bitmap and save it; a missing or unreadable file gives an
            // empty, transparent picture.
            BitmapDrawable drawable = (BitmapDrawable) BitmapDrawable
                    .createFromPath(ApplicationSettings.getString("BackgroundPicturePath"));
            picture = drawable != null ? drawable.getBitmap() : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            // Locks the whole surface. Its size becomes surfaceWidth/surfaceHeight, which getImage
            // later uses for its bitmap size.
            Canvas canvas = surfaceHolder.lockCanvas(null);

            surfaceWidth = canvas.getWidth();
            surfaceHeight = canvas.getHeight();

            // A fresh matrix on each change keeps earlier transforms from piling up. In TILE mode
            // it stays identity and the paint's shader does the work.
            matrix = new Matrix();

            // set matrix transformation based on the mode
            if (pictureMode == Constants.PictureMode.STRETCH.ordinal()) {

                // scale the matrix to the current surface size
                RectF src = new RectF(0, 0, picture.getWidth(),
                        picture.getHeight());

                RectF dstStretch = new RectF(0, 0, surfaceWidth, surfaceHeight);

                // FILL scales X and Y independently, so the picture's aspect ratio is not kept.
                matrix.setRectToRect(src, dstStretch, Matrix.ScaleToFit.FILL);

            } else if (pictureMode == Constants.PictureMode.TILE.ordinal()) {

                BitmapShader bitmapShader = new BitmapShader(picture,
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                paint = new Paint();
                paint.setShader(bitmapShader);

            } else {

                /*
                 * If neither stretched nor tiled, translate the matrix so
                 * that the bitmap is centered on the surface
                 */
                matrix.setTranslate(surfaceWidth / 2 - picture.getWidth() / 2,
                        surfaceHeight / 2 - picture.getHeight() / 2);
            }

            if (pictureMode == Constants.PictureMode.TILE.ordinal()) {
                canvas.drawPaint(paint);
            } else {
                // In centered mode the matrix holds only a translation, with integer halves. For
                // example, a 1080x1920 surface and a 400x300 picture give an offset of (340, 810);
                // a larger picture gets negative offsets and is cropped evenly.
                canvas.drawBitmap(picture, matrix, null);
            }

            // Must follow every lockCanvas; this shows the drawing and releases the surface.
            surfaceHolder.unlockCanvasAndPost(canvas);
        }

        public void surfaceDestroyed(SurfaceHolder holder) { }
    };

    /**
     * Constructor for the background view 
     * 
     * @param context the current application context
     */
    public BackgroundView(Context context) {
        super(context);

        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        // Seeded with the current rotation so camera parameters are not reapplied until the
        // rotation actually changes.
        lastRotatePosition = windowManager.getDefaultDisplay().getRotation();

        orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Called for every small change in sensor angle. Only a change in display rotation
                // (0 to 3) leads to a camera update.
                int currentRotatePosition = windowManager.getDefaultDisplay().getRotation();
                // If current rotation position differs from the last one
                // AND the current background is a camera
                // AND it's one of the four permitted values
                if (isCamera && (currentRotatePosition == Surface.ROTATION_90
                        || currentRotatePosition == Surface.ROTATION_270
                        || currentRotatePosition == Surface.ROTATION_0
                        || currentRotatePosition == Surface.ROTATION_180)) {

                    if (currentRotatePosition != lastRotatePosition) {

                        // Set the new parameters to the camera
                        if (camera != null) {
                            SetCameraParam(currentRotatePosition);
                        }
                        // Updated even when no camera is open, so a later-opened camera is not
                        // re-rotated until the next change.
                        lastRotatePosition = currentRotatePosition;
                    }

                }
            }
        };

        // Without an orientation sensor the listener stays off, and the camera keeps the rotation
        // set when it was opened.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        } else {
            orientationEventListener.disable();
        }

        surfaceHolder = this.getHolder();
    }

    // A discarded view stops listening to the orientation sensor.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        orientationEventListener.disable();
    }


    /**
     * Apply the required parameters for the camera to display correctly
     * @param currentRotatePosition: the device's current rotation
     */
    private void SetCameraParam(int currentRotatePosition)
    {
        // Store the first supported preview size as the surface size
        Parameters parameters = camera.getParameters();

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        // Surface size is taken from the first supported preview size. The parameters are written
        // back without changing the preview size.
        surfaceWidth = previewSizes.get(0).width;
        surfaceHeight = previewSizes.get(0).height;

        camera.setParameters(parameters);

        // Set the camera basics
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(0, info);
        int rotation;
        int degrees = 90;

        // Surface rotation index times 90, subtracted from 360, plus the sensor orientation. For
        // example, ROTATION_0 with sensor 90 gives 360+90=450, which becomes 90; ROTATION_90 with
        // sensor 90 gives 360, which becomes 0. One subtraction is enough because the sum stays
        // below 720.
        rotation = degrees * (currentRotatePosition);
        rotation = (360 - rotation) + info.orientation;

        if (rotation >= 360) {
            rotation -= 360;
        }

        camera.setDisplayOrientation(rotation);
        // The preview is restarted every time the rotation is reapplied.
        camera.startPreview();
    }

    // Returns the device's current rotation
    private int getRotationPosition()
    {
        Display display = windowManager.getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * Converts the byte array from the camera into a rotated/mirrored Bitmap
     * @param frameData raw preview frame data
     * @return the rotated bitmap
     */
    private Bitmap convertCameraToBitmap(byte[] frameData){

        // The bytes are a raw preview frame in the camera's preview format, passed to YuvImage
        // below rather than decoded as JPEG.
        int orientation = getRotationPosition();

        // Get camera info
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(0, info);

        // Convert YUV to Bitmap
        Parameters parameters = camera.getParameters();
        Size size = parameters.getPreviewSize();
        YuvImage image = new YuvImage(frameData, parameters.getPreviewFormat(),size.width, size.height, null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The frame goes through a JPEG round trip at quality 90 because BitmapFactory cannot
        // decode YUV directly.
        image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 90, baos);

        // Get bitmap from compressed array of bytes
        Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);

        // Create a mirrored image
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

            Matrix mirrored = new Matrix();
            // A -1 X scale mirrors the frame horizontally for a front-facing camera.
            mirrored.preScale(-1, 1);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), mirrored, false);
        }

        // Fixed density of 160 dpi, so the bitmap's reported size does not depend on the device's
        // density.
        bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
        Matrix matrix = new Matrix();

        // Rotate to the current device orientation
        if (info.orientation == 0) {
            // Sensor orientation 0: rotate 270, 90 or 180 for display rotation 90, 270 or 180.
            // Sensor orientations other than 0 and 90 leave the frame unrotated.
            if (orientation == Surface.ROTATION_90) {
                matrix.postRotate(270);
            } else if (orientation == Surface.ROTATION_270) {
                matrix.postRotate(90);
            } else if (orientation == Surface.ROTATION_180) {
                matrix.postRotate(180);
            }
        } else if (info.orientation == 90) {
            // Sensor orientation 90: rotate 90, 180 or 270 for display rotation 0, 270 or 180.
            if (orientation == Surface.ROTATION_0) {
                matrix.postRotate(90);
            } else if (orientation == Surface.ROTATION_270) {
                matrix.postRotate(180);
            } else if (orientation == Surface.ROTATION_180) {
                matrix.postRotate(270);
            }
        }

        // Return the rotated bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Starts the preview frame callback
     * @param fr a FrameRequester object which gets the image
     */
    public void requestFrame(FrameRequester fr) {
        // Only one pending requester is kept. A new request overwrites it, and dispatchFrame
        // clears it after one delivery.
        this.requester = fr;
        
        if(isCamera){
            // Needs an open camera, which exists only between surfaceCreated and surfaceDestroyed
            // of the camera callback.
            camera.setOneShotPreviewCallback(previewCallback);
        }
        else{
        
            // If not camera view, render the background picture
            dispatchFrame(getImage());
        }
    }

    /**
     * Sends the background frame as response
     * @param frame: response frame
     */
    private void dispatchFrame(Bitmap frame) {
        requester.onFrameReceived(frame,BACKGROUND_FRAME_SENDER);
        requester = null;
    }

    /**
     * Activates the camera or the picture background
     * @param show true for the camera, false for the picture
     */
    public void showBackground(boolean show) {
        try {
            // Removing the other mode's callback leaves only one lifecycle handler on the holder.
            // Leaving the camera releases it first, as the camera callback's surfaceDestroyed does.
            if (!show)
                cameraCallback.surfaceDestroyed(surfaceHolder);
            surfaceHolder
                    .removeCallback(show ? pictureCallback : cameraCallback);
        } catch (Exception e) {
            Log.i(LOG_TAG, e.getMessage(), e);
        }

        surfaceHolder.addCallback(show ? cameraCallback : pictureCallback);
        this.isCamera = show;
    }

    /**
     * Gets the currently set image/picture from the display as Bitmap
     * @return an image bitmap
     */
    private Bitmap getImage() {
        // Uses the size and the matrix or paint from the last surfaceChanged, so the picture
        // surface must have been laid out first.
        Bitmap bitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight,
                Bitmap.Config.ARGB_8888);

        bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
        Canvas canvas = new Canvas(bitmap);

        if (pictureMode == Constants.PictureMode.TILE.ordinal()) {
            canvas.drawPaint(paint);
        } else {
            canvas.drawBitmap(picture, matrix, null);
        }

        return bitmap;
    }
}
