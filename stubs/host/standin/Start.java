/*
 * Starts the app the way the phone would, with Robolectric as the host: ManagerActivity is
 * launched, its first screen's texts are printed and a screenshot is saved to target/start.png.
 */
package standin;

import android.app.Activity;

import com.dorderia.manager.ManagerActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        AndroidKeyStore.install();
        Activity activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        AppHost.await(() -> !AppHost.texts(activity.getWindow().getDecorView()).contains("Oturumunuz kontrol ediliyor…"), 60_000);
        System.out.println("── DORDERIA Yönetim · first screen ──");
        for (String text : AppHost.texts(activity.getWindow().getDecorView())) System.out.println(text);
        File picture = new File("target/start.png");
        AppHost.screenshot(activity, picture);
        System.out.println("── screenshot: " + picture.getAbsolutePath());
    }
}
