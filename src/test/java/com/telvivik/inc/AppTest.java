package com.telvivik.inc;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.utils.SecurityModuleTools;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.Permission;

import host.Phone;
import standin.AppServer;
import standin.Controller;
import standin.ControllerGatt;

/**
 * The app on a phone, with the app server and controllers as stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ControllerGatt.class)
public abstract class AppTest {

    protected static final String ADDRESS = "00:0E:0B:01:02:03";
    protected static final String PASSWORD = "1234";

    protected final Phone phone = new Phone();
    protected AppServer server;

    /**
     * Tests that need a set latest version or dealer passwords call this before deviceList;
     * otherwise deviceList serves version 2 with none.
     */
    protected void serve(int latestVersionCode, String... dealerPasswords) throws Exception {
        server = new AppServer(latestVersionCode, "Faster dashboard", "http://127.0.0.1/app.apk", dealerPasswords);
        AppConfig.put(AppConfig.KEY_SERVER_URL, server.url());
    }

    /** Opens the device list with the controller advertising. */
    protected Activity deviceList(Controller controller) throws Exception {
        if (server == null) {
            serve(2);
        }
        phone.launch();
        // Lets 1.5 s of real and looper time pass so the first screen can move on; follow then
        // opens what it started.
        phone.pass(1500);
        Activity list = phone.follow();
        // The controller advertises only once the list is up; the 200 ms after that let it reach
        // the list.
        controller.advertise(phone.app);
        phone.pass(200);
        return list;
    }

    /**
     * Connects with the right password: the dashboard with driving frames coming, after its three
     * version requests (a second apart), which must not outlive the test.
     */
    protected Activity dashboard(Controller controller) throws Exception {
        deviceList(controller);
        Activity dashboard = phone.connect(0, PASSWORD);
        phone.pass(3200);
        return dashboard;
    }

    protected Controller controller() {
        Controller controller = Controller.inRange(phone.app, ADDRESS, "EV-Controller", PASSWORD);
        controller.drive(100, 50, 12, 35, 130_000, 0, 0x80);
        return controller;
    }

    /** Presses Back twice on the screen shown; returns the code the app exits the process with. */
    protected int backTwice() {
        SecurityManager previous = System.getSecurityManager();
        // Stays -1 when neither Back press exits.
        int[] code = {-1};
        // checkExit records the status and throws, so a System.exit call from the app ends the key
        // dispatch here instead of the test JVM; checkPermission is empty, so every other check
        // passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                code[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            phone.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            phone.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } catch (SecurityException exited) {
            return code[0];
        } finally {
            System.setSecurityManager(previous);
        }
        return code[0];
    }

    protected String text(int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        phone.shutDown();
        // The GATT link and device sit in static fields of SecurityModuleTools, so they are
        // cleared for the next test.
        Controller.reset();
        SecurityModuleTools.mGatt = null;
        SecurityModuleTools.mDevice = null;
        if (server != null) {
            server.stop();
        }
    }
}
