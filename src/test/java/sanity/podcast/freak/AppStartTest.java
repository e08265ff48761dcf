package sanity.podcast.freak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.ftinc.scoop.Scoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sanity.podcast.freak.activities.MenuActivity;

/**
 * Starts the app the way Android does: MainApp from the manifest, then the manifest's LAUNCHER
 * activity and whatever it starts. The screen on top is saved to target/start-screen.png and its
 * texts are printed; this is also the README's start command.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensMenuWithChosenTheme() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Native graphics look up their JNI classes once, at the first decode of an image file. Done
        // first on one of the image loader's worker threads, that lookup can fail (java/nio/FloatBuffer
        // not found) and abort the process; so the first one is done here, on the main thread.
        File png = File.createTempFile("first", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        android.graphics.ImageDecoder.decodeBitmap(android.graphics.ImageDecoder.createSource(png));
        AppHost.server();
        AppHost.playerService();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        // The launcher hands on to MenuActivity (first run: with the onboarding on top of it).
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            started.add(next);
        Intent menuIntent = started.stream().filter(i -> i.getComponent().getClassName()
                .equals(MenuActivity.class.getName())).findFirst().orElseThrow();
        Activity menu = start(menuIntent);
        Activity top = menu;
        for (Intent next : started)
            if (next != menuIntent) top = start(next);

        // The first run chooses the dark flavour, and MenuActivity is drawn in its theme.
        assertEquals(MainApp.DARK_THEME, Scoop.getInstance().getCurrentFlavor().getName());
        assertEquals(colorPrimary(new ContextThemeWrapper(app, R.style.Theme_TLP_Night)),
                colorPrimary(menu));

        View screen = top.getWindow().getDecorView();
        ScreenText.savePng(screen, new File("target/start-screen.png"));
        System.out.println("Screen of " + top.getClass().getSimpleName() + ": " + ScreenText.texts(screen));
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets the screen settle: background loads finish and the frames they cause are drawn.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return activity;
    }

    private static int colorPrimary(android.content.Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
