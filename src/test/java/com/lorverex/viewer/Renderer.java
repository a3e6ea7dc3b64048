package com.lorverex.viewer;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lorverex.viewer.components.RenderView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plays the device's GL thread for a render view, and reads what reached the renderer stand-in
 * from its call log (RENDERER_LOG, set by the build).
 */
final class Renderer
{
    private static final Path LOG = Paths.get(System.getenv("RENDERER_LOG"));
    private long mark;

    /** Starts a log reading: calls() gives the calls made after this. */
    Renderer()
    {
        mark = LOG.toFile().length();
    }

    List<String> calls()
    {
        try
        {
            byte[] all = Files.readAllBytes(LOG);
            String text = new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
            return text.isEmpty() ? Collections.emptyList() : Arrays.asList(text.split("\n"));
        }
        catch (IOException e)
        {
            return Collections.emptyList();
        }
    }

    /** The GL thread's first pass over a render view: surface created, sized, one frame drawn. */
    static void play(GLSurfaceView.Renderer renderer)
    {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 8, 6);
        renderer.onDrawFrame(null);
    }

    /** The renderer of the RenderView that RenderActivity placed in R.id.layinside. */
    static GLSurfaceView.Renderer of(RenderActivity activity)
    {
        ViewGroup inside = activity.findViewById(R.id.layinside);
        for (int i = 0; i < inside.getChildCount(); i++)
        {
            View child = inside.getChildAt(i);
            if (child instanceof RenderView)
                return field(child);
        }
        throw new AssertionError("no RenderView");
    }

    private static GLSurfaceView.Renderer field(View view)
    {
        try
        {
            java.lang.reflect.Field field = RenderView.class.getDeclaredField("renderer");
            field.setAccessible(true);
            return (GLSurfaceView.Renderer) field.get(view);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
