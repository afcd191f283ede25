/*
 * The start: launches MainActivity under Robolectric as Android does, prints the URL that the
 * WebView was told to load and which panels show, and saves a screenshot to target/screenshot.png.
 * Run with: mvn -q test -Dtest=Start
 */
package com.nortetix.aps;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Loading " + shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
        String[] names = {"spinner", "error panel", "fallback panel"};
        for (int i = 0; i < names.length; i++)
            System.out.println(names[i] + (root.getChildAt(i + 1).getVisibility() == View.VISIBLE ? ": shows" : ": hidden"));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
