package com.pelravia.torrentsearch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (the README's start command; the default test run skips it): opens MainActivity
 * through its launcher intent with the stand-in sites serving, sends -Dquery as Android's search
 * framework would, prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        App app = new App(new Intent());
        String query = System.getProperty("query");
        if (query != null)
            app.search(query);

        MainActivity activity = app.activity();
        System.out.println("Title: " + activity.getTitle());
        if (app.cardText() != null)
            System.out.println("Card: " + app.cardText());
        else {
            System.out.println("Results: " + app.caption());
            app.rows().forEach(System.out::println);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
