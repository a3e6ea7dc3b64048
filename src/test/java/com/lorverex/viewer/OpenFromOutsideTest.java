/*
 * Tests opening a model handed in by an ACTION_VIEW intent: a file URI is loaded directly, and an
 * http URL is downloaded into the public Downloads folder with a progress dialog, then opened. The
 * JDK's built-in HttpServer serves the model on a free loopback port and is started before and
 * stopped after each test. Failed or cancelled downloads must leave the render screen finishing.
 */
package com.lorverex.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.lorverex.viewer.event.RhinoDownloadFileObservarable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenFromOutsideTest
{
    /**
     * One object line of 6 bytes and 300 vertex lines of 8 bytes each: 6 + 2400 = 2406 bytes, the
     * count the progress message must show.
     */
    private static final byte[] MODEL = ("o box\n" + String.join("", Collections.nCopies(300, "v 1 2 3\n"))).getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    /** Serves MODEL at /models/a b.obj on 127.0.0.1; other paths are not found, /held/... never answered. */
    @Before
    public void serve() throws Exception
    {
        // The screens of earlier tests stay registered for download events
        RhinoDownloadFileObservarable.getInstance().clear();
        // Port 0 lets the system choose a free port, which url() reads back; backlog 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // getPath() is already decoded, so a request for "/models/a%20b.obj" matches.
            boolean found = exchange.getRequestURI().getPath().equals("/models/a b.obj");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? MODEL.length : -1);
            exchange.getResponseBody().write(found ? MODEL : new byte[0]);
            exchange.close();
        });
        // The longest matching context wins, so /held paths reach this handler, which never sends
        // headers or closes the exchange.
        server.createContext("/held", exchange -> { });
        server.start();
    }

    @After
    public void stop()
    {
        // Stops at once, without waiting for the exchange still held open.
        server.stop(0);
    }

    @Test
    public void viewIntentWithAFilePathOpensIt() throws Exception
    {
        File model = folder.newFile("house.obj");
        Files.write(model.toPath(), MODEL);
        Renderer log = new Renderer();
        Renderer.play(Renderer.of(view(Uri.fromFile(model).toString())));
        // Expected log entry: folder, file, then the load result 1.
        assertTrue(log.calls().contains("SetModel " + folder.getRoot() + " " + model + " -> 1"));
    }

    @Test
    public void httpUrlIsDownloadedIntoDownloadsWithProgressThenOpened() throws Exception
    {
        RenderActivity activity = view(url("/models/a%20b.obj"));
        // The file is saved under the decoded name "a b.obj", and the screen's title becomes its
        // path once the download finishes.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a b.obj");
        Device.idleUntil(() -> file.getPath().equals(activity.getTitle().toString()));
        // The first shown dialog is the progress dialog, already dismissed by the time the title
        // changes.
        AlertDialog progress = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.model_is_loading) + ": " + MODEL.length + " bytes",
                shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        assertArrayEquals(MODEL, Files.readAllBytes(file.toPath()));
        Renderer log = new Renderer();
        Renderer.play(Renderer.of(activity));
        assertTrue(log.calls().contains("SetModel " + file.getParent() + " " + file + " -> 1"));
    }

    @Test
    public void failedDownloadShowsItsDialogAndCancelFinishes()
    {
        RenderActivity failed = view(url("/models/gone.obj"));
        // Two dialogs, progress and error, mark the failed download as handled.
        Device.idleUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The error dialog's message is the full URL that failed.
        assertEquals(Arrays.asList(failed.getString(R.string.model_open_error), url("/models/gone.obj")),
                Arrays.asList(shadowOf(error).getTitle().toString(), shadowOf(error).getMessage().toString()));
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed.isFinishing());

        RenderActivity cancelled = view(url("/held/a.obj"));
        // The held download never ends, so the negative button on its progress dialog is the only
        // way out, and it finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
    }

    private RenderActivity view(String uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return Robolectric.buildActivity(RenderActivity.class, intent).setup().get();
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
