/*
 * Saves images into the device media store and opens the system image picker, using a
 * PermissionsPlugin for storage permission checks and requests. init must run before any other
 * method, since every method reads the context, activity or permissionsPlugin fields it sets.
 * saveTextureToGallery checks permission first; without it, it starts an asynchronous request and
 * returns false at once, so the caller has to call again once access is granted. With permission,
 * it decodes the bytes to a bitmap and inserts it, returning true only when a URI string comes
 * back.
 */
package pl.velrevia.unityplugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class AddToGalleryPlugin {

    /**
     * Null until init runs; only RequestImagePicker checks it for null.
     */
    Activity activity;
    Context context;
    static int RETURN_CODE = 1024;
    PermissionsPlugin permissionsPlugin;

    /**
     * The null message means no toast is shown even when a rationale is due, because
     * askForStoragePermission only shows a non-null message longer than one character.
     */
    public void requestStorageWithoutRationale()
    {
        permissionsPlugin.askForStoragePermission(null, "");
    }

    /**
     * Each call creates a new PermissionsPlugin that shares this context and activity, replacing
     * any earlier one.
     */
    public void init(Context ctx, Activity act) {
        context = ctx;
        activity = act;
        permissionsPlugin = new PermissionsPlugin();
        permissionsPlugin.init(context, activity);

        Log.d(Config.TAG, "init completed successfully");
    }

    /**
     * Below API 23 this is always true, since the runtime check is only made from Marshmallow on.
     */
    public boolean isStoragePermissionGranted()
    {
        return permissionsPlugin.hasStoragePermission();
    }

    public void requestStoragePermission(String message)
    {
        permissionsPlugin.askForStoragePermission(message, "");
    }


    /**
     * Saves a byte array as an image to gallery
     * @param message - message for rationale
     * @param textureBytes
     * @param title
     * @param description
     * @return - true if the image was inserted into the gallery
     */
    public boolean saveTextureToGallery(String message, String param, byte[] textureBytes, String title, String description)
    {
        // check for storage permission
        if (permissionsPlugin.hasStoragePermission()) {
            // permission is granted
        }
        else {
            // The request runs asynchronously, so this method does not wait for the user's answer.
            permissionsPlugin.askForStoragePermission(message, param);
            Log.d(Config.TAG, "Error on saveTextureToGallery() - no permission granted, asked for it");

            return false;
        }

        String storedUri = null;
        try {
              // decodeByteArray gives null for bytes that are not a decodable image; null
              // textureBytes throws on .length, which the catch below turns into false.
              storedUri = MediaStore.Images.Media.insertImage(
                    context.getContentResolver(),
                    BitmapFactory.decodeByteArray(textureBytes, 0, textureBytes.length),
                    title,
                    description);

                // A null result means the insert failed without an exception; it falls through to
                // return false below.
                if (storedUri == null)
                {
                    Log.d(Config.TAG, "Error on saveTextureToGallery - insertImage returned NULL");
                }
                else {
                    Log.d(Config.TAG, "saveTextureToGallery successfull: " + storedUri);
                }

        }
        catch (Exception e)
        {
            Log.d(Config.TAG, "Error on saveTextureToGallery():" + e.toString() + e.getMessage());
            e.printStackTrace();
            return false;
        }

        if (storedUri != null)
            return true;
        else
            return false;
    }

    /**
     * Inserts an existing file by path, with its name as title and a fixed description; any
     * exception gives null. Unlike saveTextureToGallery, it does not check permission first.
     */
    public String addImageToGallery(ContentResolver contentResolver, File file) {

        try {
        // returns string-path
        String storedPath = MediaStore.Images.Media.insertImage(contentResolver,
                        file.toString(), file.getName(), "Image Description");
        return storedPath;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public void RequestImagePicker(String objName, String methodName)
    {
        if (activity != null)
        {
            // Mode 0 is MODE_PRIVATE, so only this app can read these preferences.
            SharedPreferences settings = context.getSharedPreferences(" pl.velrevia.unityplugins.DataStore", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("callbackObj", objName);
            editor.putString("callbackMethod", methodName);
            // commit writes synchronously, so both names are stored before the picker is launched.
            editor.commit();

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(intent, 42);
        }
        else {
            // Reached when init was never called.
            Log.d(Config.TAG, "activity == null, unable to proceed with RequestImagePicker()");
        }

    }
}
