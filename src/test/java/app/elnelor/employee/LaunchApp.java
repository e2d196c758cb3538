/*
 * Renders the launcher sign-in screen without a device. It builds SetupActivity through its full
 * lifecycle and prints the text of every visible text view, or its hint in brackets when the text
 * is empty. It then lays the window out at 480 by 1000 pixels, draws it into a bitmap and saves it
 * as a PNG. Native graphics mode is what lets draw produce real pixels.
 */
package app.elnelor.employee;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as Android does (ElnelorApp from the manifest, then the launcher SetupActivity),
 *  prints the texts of its screen and writes target/sign-in.png. Run by the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test public void start() throws Exception {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        print(root);
        // Measure and layout use the same 480 by 1000 size as the bitmap, both EXACTLY, so the
        // drawn views fill it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1000);
        Bitmap bmp = Bitmap.createBitmap(480, 1000, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        File out = new File("target/sign-in.png");
        try (FileOutputStream os = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, os); }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void print(View v) {
        // A view that is not visible is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field prints its hint in brackets, so an empty password box shows its
            // placeholder. A view with no hint prints as [null].
            String text = t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]";
            System.out.println(text);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
