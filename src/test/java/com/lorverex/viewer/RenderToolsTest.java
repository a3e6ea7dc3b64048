/*
 * Exercises the render screen's touch tools, ray menu, screenshots and backgrounds under
 * Robolectric. Each test stores the settings it needs, then loads a one-vertex OBJ through
 * RenderActivityTest.open followed by a renderer pass. It then plays input: touch events through
 * the Touch helpers, clicks on ray menu children, a surface holder that hands out a chosen canvas,
 * a camera preview frame or a sensor. Results are read from the Renderer log, toasts, view
 * visibility, the stored settings, and the JPEG files that screenshots write, whose sizes are read
 * back with ImageIO.
 */
package com.lorverex.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lorverex.viewer.components.BackgroundView;
import com.lorverex.viewer.util.Constants.BackgroundMode;
import com.lorverex.viewer.util.Constants.PictureMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static com.lorverex.viewer.Touch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenderToolsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void gesturesRotatePanZoomTwistAndDoubleTapFitsAndReappliesTheLastView() throws Exception
    {
        RenderActivity activity = loaded();
        View view = renderView(activity);
        ListView views = activity.findViewById(R.id.views_navigation_view).findViewById(R.id.side_navigation_listview);
        // Choosing row 3 of the views menu gives the double tap a last view to apply again, view
        // 2.
        views.performItemClick(null, 3, 0);
        Renderer log = new Renderer();
        at(view, 0, DOWN, 100, 100);
        at(view, 10, MOVE, 110, 105);
        // The first finger's drag of (10, 5) gave Rotate 10 5. The second finger lands 190 pixels
        // from the first. Moving both by +10 keeps that gap and gives Navigate -10 0. Spreading
        // them to 80 and 350 makes the gap 270, then 60 and 370 makes it 310, and 310 / 270 =
        // 1.14815 is the logged scale.
        at(view, 20, SECOND_DOWN, 110, 105, 300, 105);
        at(view, 30, MOVE, 120, 105, 310, 105);
        at(view, 40, MOVE, 80, 105, 350, 105);
        at(view, 50, MOVE, 60, 105, 370, 105);
        // Raising the second finger by 160 over a gap of 310 turns the line between the fingers by
        // atan(160 / 310) = 27.2996 degrees, logged with a minus sign.
        at(view, 60, MOVE, 60, 105, 370, 265);
        at(view, 70, SECOND_UP, 60, 105, 370, 265);
        at(view, 80, UP, 60, 105);
        // The double tap fits the model and sets view 2 again.
        doubleTap(view, 200, 200, 200);
        assertTrue(log.calls().containsAll(Arrays.asList("Rotate 10 5", "Navigate -10 0", "Scale 1.14815",
                "RotateWheel -27.2996", "FitToScreen", "SetView 2")));
    }

    @Test
    public void panAndCentreOfRotationTogglesShowTheirStateAndChangeWhatTouchesDo() throws Exception
    {
        RenderActivity activity = loaded();
        View view = renderView(activity);
        View pan = ray(activity, 0);
        View centre = ray(activity, 1);
        // The pan button's colour before any tap is the off colour that both toggles are compared
        // with.
        int off = colour(pan);
        Renderer log = new Renderer();
        // With pan on, the same (10, 5) drag that otherwise rotates is logged as Navigate -10 5.
        // The log is compared whole, so no Rotate call may appear.
        pan.performClick();
        assertEquals("Pan On", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, colour(pan));
        at(view, 0, DOWN, 100, 100);
        at(view, 10, MOVE, 110, 105);
        at(view, 20, UP, 110, 105);
        pan.performClick();
        assertEquals("Pan Off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, colour(pan));
        // In centre mode, a single tap at (50, 60) sets the rotation centre to that point.
        centre.performClick();
        assertEquals("Rotate Center Mode ", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, colour(centre));
        tap(view, 100, 50, 60);
        assertEquals(Arrays.asList("SetDrawingMode 1", "Navigate -10 5", "SetDrawingMode 0", "SetRotateCenterMode 1",
                "SetRotateCenter 50 60"), log.calls());
    }

    @Test
    public void screenshotAsksWhereFirstThenSavesTheRenderFrameAsJpeg() throws Exception
    {
        Device.allowAllFilesAccess(RuntimeEnvironment.getApplication());
        RenderActivity activity = loaded();
        ray(activity, 3).performClick();
        // No save target is stored in this test, and the tap opens the picture settings prompt
        // first.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.picture_settings), shadowOf(prompt).getTitle().toString());
        Button ok = prompt.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK with nothing ticked keeps the prompt open and asks for a choice; after the SD card
        // box is ticked, OK closes it.
        ok.performClick();
        assertEquals("You have to select something or press cancel!", ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.sdCheckBoxId).performClick();
        ok.performClick();
        assertFalse(prompt.isShowing());

        // The file is written on the next rendered frame, into the stored SdCardPictureLocation.
        // With no background it keeps the 8x6 size of the render frame.
        Renderer.of(activity).onDrawFrame(null);
        assertEquals(ApplicationSettings.getString("SdCardPictureLocation"), shot().getParent());
        assertEquals("8x6", size(shot()));
    }

    @Test
    public void screenshotWaitsForBothFramesInEitherOrderAndTakesTheBackgroundSize() throws Exception
    {
        File shots = folder.newFolder("shots");
        // Saving to the SD card is stored in advance, so the tap saves without opening the prompt.
        ApplicationSettings.setBoolean("SaveToSdCard", true);
        ApplicationSettings.setString("SdCardPictureLocation", shots + "/");
        useBackground(BackgroundMode.PICTURE, picture());
        RenderActivity activity = loaded();
        // The background draws its 40x20 picture onto an 80x60 canvas, and that canvas size is
        // what the screenshot takes.
        surface(background(activity), new Canvas(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
        ray(activity, 3).performClick();
        // Nothing is written on the tap itself; with the picture background ready, the next render
        // frame completes the shot.
        assertEquals(0, shots.list().length);
        Renderer.of(activity).onDrawFrame(null);
        assertEquals("Screenshot was successfully saved in SD card at " + shots + "/" + shots.list()[0],
                ShadowToast.getTextOfLatestToast());
        assertEquals("80x60", size(shot()));

        useBackground(BackgroundMode.CAMERA, null);
        activity = loaded();
        // A camera entry lets the camera background open a camera; camera() then starts its
        // preview through the surface callbacks.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = camera(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        ray(activity, 3).performClick();
        // Here the render frame comes first and is not enough. The file appears only once a camera
        // frame of 640x480 at 1.5 bytes per pixel arrives, and its size then differs from the bare
        // 8x6 frame.
        Renderer.of(activity).onDrawFrame(null);
        assertEquals(1, shots.list().length);
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(2, shots.list().length);
        assertNotEquals("8x6", size(shot()));
    }

    @Test
    public void pictureBackgroundIsStretchedCentredOrTiledAsStored() throws Exception
    {
        useBackground(BackgroundMode.PICTURE, picture());
        Renderer log = new Renderer();
        RenderActivity activity = loaded();
        assertTrue(log.calls().contains("SetBackgroundColor 9"));
        assertEquals(View.VISIBLE, background(activity).getVisibility());
        List<String> drawn = new ArrayList<>();
        // Records instead of drawing: either a bitmap's bounds mapped through its matrix, or tiled
        // when the paint fills with a bitmap shader.
        Canvas screen = new Canvas(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888))
        {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint)
            {
                RectF place = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                matrix.mapRect(place);
                drawn.add(place.toShortString());
            }

            @Override
            public void drawPaint(Paint paint)
            {
                drawn.add(paint.getShader() instanceof BitmapShader ? "tiled" : "?");
            }
        };
        // Modes run in enum order, and the expected list follows it. Stretched fills 80x60.
        // Centred puts the 40x20 picture at ((80 - 40) / 2, (60 - 20) / 2) = (20, 20). The last
        // mode tiles.
        for (PictureMode mode : PictureMode.values())
        {
            ApplicationSettings.setInt("PictureMode", mode.ordinal());
            surface(background(activity), screen);
        }
        assertEquals(Arrays.asList("[0.0,0.0][80.0,60.0]", "[20.0,20.0][60.0,40.0]", "tiled"), drawn);
    }

    @Test
    public void aCameraThatCannotStartIsHiddenAndTheScreenshotTakesTheRenderFrameAlone() throws Exception
    {
        ApplicationSettings.setBoolean("SaveToSdCard", true);
        ApplicationSettings.setString("SdCardPictureLocation", folder.newFolder("shots").getPath());
        useBackground(BackgroundMode.CAMERA, null);
        RenderActivity activity = loaded();
        // With no camera info there is no camera to open when the surface is created, so the
        // background turns invisible and the screenshot keeps the 8x6 render frame.
        ShadowCamera.clearCameraInfo();
        camera(activity);
        assertEquals(View.INVISIBLE, background(activity).getVisibility());
        ray(activity, 3).performClick();
        Renderer.of(activity).onDrawFrame(null);
        assertEquals("8x6", size(shot()));
    }

    @Test
    public void aPictureDeletedMeanwhileLeavesAnEmptyBackgroundUnderTheScreenshot() throws Exception
    {
        ApplicationSettings.setBoolean("SaveToSdCard", true);
        ApplicationSettings.setString("SdCardPictureLocation", folder.newFolder("shots").getPath());
        useBackground(BackgroundMode.PICTURE, picture());
        RenderActivity activity = loaded();
        // The picture is removed after the load but before the surface is drawn, and the
        // screenshot still takes the 80x60 canvas size.
        new File(ApplicationSettings.getString("BackgroundPicturePath")).delete();
        surface(background(activity), new Canvas(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
        ray(activity, 3).performClick();
        Renderer.of(activity).onDrawFrame(null);
        assertEquals("80x60", size(shot()));
    }

    @Test
    public void aDiscardedBackgroundStopsListeningToTheOrientationSensor() throws Exception
    {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        // An accelerometer must exist for a listener to register; the activity's full teardown
        // must then leave no listener.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<RenderActivity> screen = RenderActivityTest.start(folder.newFile("box.obj").getPath());
        assertEquals(1, sensors.getListeners().size());
        screen.pause().stop().destroy();
        assertEquals(0, sensors.getListeners().size());
    }

    @Test
    public void missingPictureFallsBackToColourWhichHidesTheBackground() throws Exception
    {
        // A picture path with no file behind it makes the load store colour mode instead and hide
        // the background view.
        useBackground(BackgroundMode.PICTURE, folder.getRoot() + "/gone.png");
        Renderer log = new Renderer();
        RenderActivity activity = loaded();
        assertEquals(View.INVISIBLE, background(activity).getVisibility());
        assertEquals(BackgroundMode.COLOR.ordinal(), ApplicationSettings.getInt("BackgroundMode"));
        assertTrue(log.calls().contains("SetBackgroundColor 0"));
    }

    /** The render screen with a small OBJ model loaded, after the GL thread's first pass. */
    private RenderActivity loaded() throws Exception
    {
        File model = new File(folder.getRoot(), "box.obj");
        Files.write(model.toPath(), "o box\nv 0 0 0\n".getBytes());
        RenderActivity activity = RenderActivityTest.open(model.getPath());
        Renderer.play(Renderer.of(activity));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String picture() throws Exception
    {
        File file = new File(folder.getRoot(), "back.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private static void useBackground(BackgroundMode mode, String picture)
    {
        ApplicationSettings.setInt("BackgroundMode", mode.ordinal());
        ApplicationSettings.setString("BackgroundPicturePath", picture);
    }

    /**
     * By index, as these tests use them: 0 toggles pan, 1 toggles rotation centre mode, 2 caches
     * the model and 3 takes a screenshot.
     */
    private static View ray(RenderActivity activity, int item)
    {
        return ((ViewGroup) activity.findViewById(R.id.ray_menu)).getChildAt(item);
    }

    /**
     * Only a plain colour background can be read; any other drawable fails the cast.
     */
    private static int colour(View view)
    {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static View renderView(RenderActivity activity)
    {
        return ((ViewGroup) activity.findViewById(R.id.layinside)).getChildAt(0);
    }

    /**
     * The background view is expected as the first child of the content root.
     */
    private static BackgroundView background(RenderActivity activity)
    {
        return (BackgroundView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The file that the latest toast names. */
    private static File shot()
    {
        // Everything from the first slash on is taken as the path, so the toast must name an
        // absolute path and have no slash before it.
        String text = ShadowToast.getTextOfLatestToast();
        return new File(text.substring(text.indexOf('/')));
    }

    /**
     * ImageIO returns null for a file it cannot decode, which makes the next line throw.
     */
    private static String size(File jpeg) throws Exception
    {
        BufferedImage image = ImageIO.read(jpeg);
        return image.getWidth() + "x" + image.getHeight();
    }

    /**
     * Plays the device's surface under a picture background: created and sized as the canvas, drawn on it.
     * Robolectric's holder hands out no canvas, so the view's holder becomes one that does.
     */
    private static void surface(BackgroundView view, Canvas canvas) throws Exception
    {
        // The proxy answers lockCanvas with the given canvas and every other method with null.
        SurfaceHolder screen = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
        {
            // The view's private surfaceHolder is swapped for the proxy so that its drawing locks
            // the given canvas.
            field(view, "surfaceHolder").set(view, screen);
            callback.surfaceCreated(screen);
            callback.surfaceChanged(screen, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    /** Plays the camera background's surface on the device's back camera; the camera the view opened. */
    private static Camera camera(RenderActivity activity) throws Exception
    {
        BackgroundView view = background(activity);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(view.getHolder());
        // The camera is read by reflection from the view's camera field.
        return (Camera) field(view, "camera").get(view);
    }

    private static Field field(Object owner, String name) throws Exception
    {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
