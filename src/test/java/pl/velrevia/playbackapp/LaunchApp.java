/*
 * Resolves the launcher activity for the app's package and starts it through Robolectric's full
 * lifecycle. It then prints the activity's title, the latest toast and the content view tree,
 * which `print` walks depth first.
 */
package pl.velrevia.playbackapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, with Robolectric as its host: resolves the launcher activity
 * from the manifest, starts it and prints what came up. Not part of the test run:
 * mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // `get(0)` takes the first match, so this throws `IndexOutOfBoundsException` if the
        // manifest declares no launcher activity.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // `setup()` runs create, start, post-create, resume and visible, so toasts shown on launch
        // are already recorded when they are printed.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        System.out.println("Started " + launcher.activityInfo.name + ", title \"" + activity.getTitle() + "\"");
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // A view without an id prints no name, because `getResourceEntryName` cannot resolve
        // `NO_ID`.
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + " at " + view.getLeft() + "," + view.getTop()
                + " size " + view.getWidth() + "x" + view.getHeight());
        // Each nesting level adds two spaces of indent before the child's line.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
