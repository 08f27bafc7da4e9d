/*
 * Starts the app the way the phone would, with Robolectric as the host and the stand-in server
 * beside it: ManagerActivity is launched, its first screen's texts are printed and a screenshot is
 * saved to target/start.png. Then it reads the user's steps from standard input, one a line, and
 * shows the screen after each: "tap <label>", "type <label> = <value>", "shot <file>", "quit".
 */
package standin;

import android.app.Activity;

import com.dorderia.manager.ManagerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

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
        ManagerServer.start();
        AndroidKeyStore.install();
        AppHost.installedFrom(org.robolectric.RuntimeEnvironment.getApplication(), "com.google.android.packageinstaller");
        Activity activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        AppHost.settle(activity);
        show(activity, "first screen");
        File picture = new File("target/start.png");
        AppHost.screenshot(activity, picture);
        System.out.println("── screenshot: " + picture.getAbsolutePath());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            String step = line.trim();
            boolean done;
            if (step.startsWith("tap ")) done = AppHost.tap(activity, step.substring(4).trim());
            else if (step.startsWith("type ") && step.contains("=")) done = AppHost.type(activity, step.substring(5, step.indexOf('=')).trim(), step.substring(step.indexOf('=') + 1).trim());
            else if (step.startsWith("shot ")) { AppHost.screenshot(activity, new File(step.substring(5).trim())); done = true; }
            else done = step.isEmpty();
            if (!done) { System.out.println("?? " + step); continue; }
            AppHost.settle(activity);
            show(activity, step);
        }
    }

    private static void show(Activity activity, String title) {
        System.out.println("── " + title + " ──");
        for (String text : AppHost.screen(activity)) System.out.println(text);
    }
}
