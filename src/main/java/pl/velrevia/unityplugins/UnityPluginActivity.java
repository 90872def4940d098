package pl.velrevia.unityplugins;

import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: hands the image picked for AddToGalleryPlugin.RequestImagePicker back to
 * the Unity object and method that asked for it.
 */
public class UnityPluginActivity extends UnityPlayerActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 42 && resultCode == RESULT_OK) {
            SharedPreferences settings = getSharedPreferences(" pl.velrevia.unityplugins.DataStore", 0);
            UnityPlayer.UnitySendMessage(settings.getString("callbackObj", ""),
                    settings.getString("callbackMethod", ""), data.getData().toString());
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
