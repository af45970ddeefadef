package host;

import android.app.Activity;

import com.telvivik.inc.application.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.AppServer;
import standin.Controller;

/**
 * Starts the app as Android would, with Robolectric as the host: the app server stand-in is up and
 * set, Bluetooth is on and the controller stand-in is in range. Prints the screen shown after the
 * splash and saves it as target/start.png. The server serves -Ddealer.password as the dealer list,
 * when given. Given -Dtype.password, it then taps the controller's row,
 * confirms, types that password and shows the screen reached (target/start-connected.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standin.ControllerGatt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        String dealer = System.getProperty("dealer.password");
        AppServer server = dealer == null ? new AppServer(2, "", "") : new AppServer(2, "", "", dealer);
        AppConfig.put(AppConfig.KEY_SERVER_URL, server.url());
        Controller controller = Controller.inRange(phone.app, "00:0E:0B:01:02:03", "EV-Controller",
                System.getProperty("controller.password", "1234"));
        controller.drive(100, 50, 12, 35, 130_000, 0, 0x80);

        phone.launch();
        phone.pass(1500);
        Activity shown = phone.follow();
        controller.advertise(phone.app);
        phone.pass(500);
        show(shown, "start.png");

        String typed = System.getProperty("type.password");
        if (typed != null) {
            shown = phone.connect(0, typed);
            phone.pass(2500);
            show(shown, "start-connected.png");
        }
        phone.shutDown();
        server.stop();
    }

    private static void show(Activity activity, String png) throws Exception {
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.print(Phone.texts(activity.getWindow().getDecorView()));
        File file = new File("target", png);
        Phone.screenshot(activity, file);
        System.out.println("Saved " + file);
    }
}
