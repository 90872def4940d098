/*
 * Walks through the plugin calls a Unity game makes, in game order. It checks and requests storage
 * permission, grants it, saves a PNG from bytes and from a file, then opens the image picker and
 * feeds the saved image's URI back as the result. Each step prints its outcome. The picker result
 * passes through `UnityPluginActivity.onActivityResult`, and its `UnitySendMessage` is read back
 * from the log tagged Unity.
 */
package pl.velrevia.unityplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part, with Robolectric as the device: starts the plugin's activity, calls
 * the plugins as the game's C# code would, and prints what comes back. Not part of the test run:
 * mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {
    @Test
    public void playTheGame() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPluginActivity.class).setup().get();
        AddToGalleryPlugin gallery = new AddToGalleryPlugin();
        gallery.init(activity, activity);

        System.out.println("Storage granted: " + gallery.isStoragePermissionGranted());
        gallery.requestStoragePermission("The game saves your screenshots to the gallery.");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Asked for " + String.join(", ", asked.requestedPermissions) + ", code " + asked.requestCode);
        // Robolectric answers no permission dialog, so the test grants exactly what was asked, as
        // if the player had allowed it.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        System.out.println("The player allows it; storage granted: " + gallery.isStoragePermissionGranted());

        // A solid red 16x16 texture compressed to PNG plays the game's screenshot bytes. Native
        // graphics mode makes the compression produce real PNG data.
        Bitmap texture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        texture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        texture.compress(Bitmap.CompressFormat.PNG, 100, png);
        boolean stored = gallery.saveTextureToGallery("", "", png.toByteArray(), "Screenshot", "From the game");
        // The plugin's last message under `Config.TAG` is printed next to the boolean result.
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(Config.TAG);
        System.out.println("saveTextureToGallery: " + stored + "; " + log.get(log.size() - 1).msg);
        File file = new File(activity.getFilesDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png.toByteArray());
        }
        // The URI this returns is later handed back as the image the player picked.
        String saved = gallery.addImageToGallery(activity.getContentResolver(), file);
        System.out.println("addImageToGallery: " + saved);

        gallery.RequestImagePicker("GameManager", "OnImagePicked");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        System.out.println("Picker opened: " + picker.getAction() + " " + picker.getType());
        // `receiveResult` matches the picker intent to its request code and calls
        // `onActivityResult` with `RESULT_OK` and the saved URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(saved)));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received: " + item.msg);
        }
    }
}
