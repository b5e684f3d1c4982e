package ru.dalnoto.myrecipes;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README: mvn test -Dtest=StartApp): Robolectric plays the host. TestApp starts the API
 * server replacement and points the settings at it; MainActivity does the rest. Prints what the
 * home screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start();
        // The condition is never true, so this idles for the full timeout and lets the start-up
        // work settle before the screen is read.
        Host.idleUntil(() -> false, 1000);
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        Host.texts(decor, texts);
        System.out.println("=== screen: " + activity.getSupportActionBar().getTitle());
        for (String s : texts) System.out.println(s);
        // The path is relative to the working directory, which under mvn test is the module root.
        Host.screenshot(decor, new File("target/start.png"));
        System.out.println("=== screenshot: target/start.png");
    }
}
