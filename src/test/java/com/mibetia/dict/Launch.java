/*
 * Opens one app activity in Robolectric, chosen by system properties, and lets it run for about
 * two seconds. It then writes its window and any showing dialog as PNG files and prints the
 * visible texts. The intent always targets the free package; launch.text fills both EXTRA_TEXT and
 * EXTRA_QUERY and sets the plain-text type, and launch.data sets the URI.
 */
package com.mibetia.dict;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts one activity of the app as a user would, saves its window (and any dialog) as PNG files
 * under target/ and prints the texts on screen. Run it with: mvn test -Dtest=Launch
 * [-Dlaunch.activity=ShareTranslateActivity -Dlaunch.action=android.intent.action.SEND -Dlaunch.text=house
 * -Dlaunch.data=... -Dlaunch.dictionary=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Launch {

    @Test
    public void launch() throws Exception {
        // Boolean.getBoolean is true only when the property is set to "true", case ignored;
        // otherwise the dictionary is not installed.
        if (Boolean.getBoolean("launch.dictionary")) {
            TestData.installDictionary();
        }
        String name = System.getProperty("launch.activity", "");
        // An empty name falls back to ReferenceActivity, and a name without a dot is taken from
        // com.mibetia.dict, so ShareTranslateActivity becomes
        // com.mibetia.dict.ShareTranslateActivity.
        Class<?> type = Class.forName(name.isEmpty() ? "com.mibetia.dict.ReferenceActivity"
                : name.contains(".") ? name : "com.mibetia.dict." + name);
        Intent intent = new Intent(System.getProperty("launch.action", Intent.ACTION_MAIN));
        intent.setClassName("com.mibetia.dict.engrus.free", type.getName());
        if (System.getProperty("launch.text") != null) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, System.getProperty("launch.text"));
            intent.putExtra("EXTRA_QUERY", System.getProperty("launch.text"));
        }
        if (System.getProperty("launch.data") != null) {
            intent.setData(Uri.parse(System.getProperty("launch.data")));
        }
        // The raw Class cast lets buildActivity accept a type that is only known at run time.
        Activity activity = (Activity) Robolectric.buildActivity((Class) type, intent).setup().get();
        // Twenty rounds of idling, each followed by a real 100 ms sleep, give about two seconds
        // for background work to post its results to the main looper.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        save(activity.getWindow().getDecorView(), "target/screen.png");
        System.out.println("=== " + type.getSimpleName() + " (target/screen.png)");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), "target/dialog.png");
            System.out.println("=== dialog (target/dialog.png)");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void save(View view, String file) throws Exception {
        // Width and height are kept at 1 or more, since createBitmap rejects a zero size, as a
        // view that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        // The quality of 100 has no effect, because PNG is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree, so texts inside gone or invisible
        // containers are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views print nothing; a word cell prints its word and translation only when it
        // holds a dto.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WordCellView && ((WordCellView) view).getDto() != null) {
            System.out.println(((WordCellView) view).getDto().getDetailWord() + " - " + ((WordCellView) view).getDto().getTranslation());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
