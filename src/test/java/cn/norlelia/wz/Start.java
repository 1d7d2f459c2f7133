/*
 * Runs a scripted session from system properties. tap lists view names in Driver.find form, and
 * wait sets the seconds to settle after launch and after each tap. Each step prints the top
 * activity's simple name, its visible texts and the latest toast, and the final top window is
 * drawn to a PNG.
 */
package cn.norlelia.wz;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: mvn -q test -Dtest=Start -Dtap=a,b:N,... [-Dwait=seconds]. Launches the launcher against the
 * in-process stand-in, taps each view in turn and prints what the screen shows; target/screen.png at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        Driver driver = new Driver();
        driver.launch(Driver.launcher());
        // Seconds may be fractional, so 0.5 becomes 500 ms, and the default is 3 s.
        long wait = (long) (Double.parseDouble(System.getProperty("wait", "3")) * 1000);
        driver.settle(wait);
        print(driver, "start");
        for (String name : System.getProperty("tap", "").split(",")) {
            // Blank entries, such as those from an empty tap property or a trailing comma, are
            // skipped.
            if (!name.trim().isEmpty()) {
                driver.tap(name.trim());
                driver.settle(wait);
                print(driver, name.trim());
            }
        }
        View screen = driver.top().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode lets draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        driver.close();
    }

    private static void print(Driver driver, String step) {
        System.out.println("== " + step + " -> " + driver.top().getClass().getSimpleName() + "\n" + driver.texts()
                + "\n[toast] " + ShadowToast.getTextOfLatestToast());
    }
}
