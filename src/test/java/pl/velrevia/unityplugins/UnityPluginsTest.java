/*
 * Checks `PermissionsPlugin` and `AddToGalleryPlugin` the way a Unity game uses them. `setUp`
 * builds a `UnityPluginActivity` and inits both plugins with it. The helpers grant permissions,
 * force the rationale flag and read back the last permission request. Permission tests change the
 * shadow's grant and rationale state between calls and check toasts and requests after each step.
 * Picker tests follow the picked URI into the `UnitySendMessage` log under the tag Unity.
 */
package pl.velrevia.unityplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The plugins as a Unity game calls them: created, init with the game's activity, then used. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityPluginsTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    private Activity activity;
    private PermissionsPlugin permissions;
    private AddToGalleryPlugin gallery;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPluginActivity.class).setup().get();
        permissions = new PermissionsPlugin();
        permissions.init(activity, activity);
        gallery = new AddToGalleryPlugin();
        gallery.init(activity, activity);
    }

    private void grant(String... names) {
        shadowOf(activity.getApplication()).grantPermissions(names);
    }

    /**
     * Makes `shouldShowRequestPermissionRationale` answer true for this permission, the case in
     * which a message toast is expected.
     */
    private void rationale(String permission) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    }

    /**
     * Compares the requested permissions in order and checks the request code. It fails with
     * `NullPointerException` if nothing has been requested yet.
     */
    private void assertAsked(String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        assertEquals(PermissionsPlugin.RETURN_CODE, request.requestCode);
    }

    /**
     * Encodes a blank 4x4 bitmap into valid PNG bytes for the save and gallery tests.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void storageCountsAsGrantedOnlyWithReadAndWrite() {
        // Write permission alone must not count as storage access; read is granted next.
        grant(WRITE);
        assertFalse(permissions.hasStoragePermission());
        grant(READ);
        assertTrue(permissions.hasStoragePermission());
        assertTrue(gallery.isStoragePermissionGranted());
    }

    @Test
    public void storageRequestShowsRationaleToastOnlyWhenNeededAndMessageLongerThanOneChar() {
        gallery.requestStoragePermission("Saves screenshots");
        assertAsked(WRITE, READ);
        assertNull(ShadowToast.getLatestToast());

        rationale(WRITE);
        // Even with the rationale flag set, a one-character message produces no toast.
        permissions.askForStoragePermission("x", "");
        assertNull(ShadowToast.getLatestToast());
        // Now the rationale flag is set and the message is longer than one character, so the toast
        // shows the message and the same two permissions are requested.
        gallery.requestStoragePermission("Saves screenshots");
        assertEquals("Saves screenshots", ShadowToast.getTextOfLatestToast());
        assertAsked(WRITE, READ);
    }

    @Test
    public void storageRequestWithoutRationaleShowsNoToast() {
        rationale(WRITE);
        gallery.requestStorageWithoutRationale();
        assertAsked(WRITE, READ);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void microphoneIsCheckedAndRequested() {
        assertFalse(permissions.hasMicrophonePermission());
        rationale(MIC);
        permissions.askForMicrophonePermission("Records your voice");
        assertAsked(MIC);
        assertEquals("Records your voice", ShadowToast.getTextOfLatestToast());
        grant(MIC);
        assertTrue(permissions.hasMicrophonePermission());
    }

    @Test
    public void textureIsSavedToGalleryOnlyWithStorageGranted() {
        // Without storage permission the save returns false and asks for write and read instead.
        assertFalse(gallery.saveTextureToGallery("", "", png(), "Shot", "From the game"));
        assertAsked(WRITE, READ);

        grant(WRITE, READ);
        assertTrue(gallery.saveTextureToGallery("", "", png(), "Shot", "From the game"));
        // Once permission is granted, bytes that are not an image and null bytes both still return
        // false.
        assertFalse(gallery.saveTextureToGallery("", "", new byte[] {1, 2, 3}, "Shot", ""));
        assertFalse(gallery.saveTextureToGallery("", "", null, "Shot", ""));
    }

    @Test
    public void imageFileIsAddedToGallery() throws Exception {
        File file = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        String uri = gallery.addImageToGallery(activity.getContentResolver(), file);
        // The URI is passed as the failure message so that an unexpected value shows up in the
        // report.
        assertTrue(uri, uri.startsWith("content://media/external/images/media/"));
    }

    @Test
    public void pickedImageGoesBackToTheObjectAndMethodThatAsked() {
        gallery.RequestImagePicker("GameManager", "OnImagePicked");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(42, picker.requestCode);

        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        // A cancelled result, and an OK result with another request code, must both leave the
        // Unity log empty. Only the OK result for request code 42 is forwarded.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, picked);
        ((UnityPluginActivity) activity).onActivityResult(7, Activity.RESULT_OK, picked);
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertEquals("UnitySendMessage GameManager.OnImagePicked(content://media/external/images/media/7)",
                ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void pickerOpensNothingWithoutActivity() {
        // Re-inits with a null activity. The picker request then starts nothing and stores no
        // callback object or method in the preferences.
        gallery.init(activity, null);
        gallery.RequestImagePicker("GameManager", "OnImagePicked");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getSharedPreferences(" pl.velrevia.unityplugins.DataStore", 0).getAll().isEmpty());
    }
}
