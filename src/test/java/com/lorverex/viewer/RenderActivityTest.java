package com.lorverex.viewer;

import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenderActivityTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static RenderActivity open(String path)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RenderActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.modelPath_key), path);
        return Robolectric.buildActivity(RenderActivity.class, intent).setup().get();
    }

    @Test
    public void loadingAModelFillsTheMenusAndShowsTheTips() throws Exception
    {
        File model = folder.newFile("house.obj");
        Files.write(model.toPath(), "o walls\nv 0 0 0\ng roof\nv 1 0 0\n".getBytes());
        Renderer log = new Renderer();
        RenderActivity activity = open(model.getPath());
        Renderer.play(Renderer.of(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.calls().contains("SetModel " + folder.getRoot() + " " + model + " -> 1"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}
