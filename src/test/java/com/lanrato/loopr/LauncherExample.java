/*
 * Renders the launcher once in Robolectric's native graphics mode, prints the text of every
 * visible TextView in its view tree and writes the drawn window to target/launcher.png. setup()
 * carries the activity through to a measured and laid-out decor view, which gives the bitmap its
 * width and height; without NATIVE mode the canvas would not draw real pixels.
 */
package com.lanrato.loopr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: Robolectric builds the launcher, this prints the texts it shows and
 * saves a screenshot to target/launcher.png. Run alone: mvn test -Dtest=LauncherExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherExample {

    @Test
    public void start() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        print(root);
        // ARGB_8888 keeps full colour and alpha, and PNG at quality 100 is lossless.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launcher.png");
    }

    /**
     * Walks the tree depth first, printing a TextView before its children; buttons are TextViews
     * too, so their labels appear.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
