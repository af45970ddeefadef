package com.telvivik.inc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.application.ConfKeyValue;
import com.telvivik.inc.main.CarInfoActivity;
import com.telvivik.inc.main.MainActivity;
import com.telvivik.inc.main.StandActivity;
import com.telvivik.inc.setting.DealerSettingActivity;
import com.telvivik.inc.setting.SettingActivity;
import com.telvivik.inc.utils.SecurityModuleTools;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connecting, the dashboard, the overspeed warning, the link watchdog, leaving, renaming, the dealer gate and calibration. */
public class DashboardJobsTest extends AppTest {

    @Test
    public void rightPasswordOpensTheDashboard() throws Exception {
        Activity dashboard = dashboard(controller());
        assertTrue(dashboard instanceof CarInfoActivity);
        // The list hands the controller's address and name to the dashboard as intent extras.
        assertEquals(ADDRESS, dashboard.getIntent().getStringExtra("address"));
        assertEquals("EV-Controller", dashboard.getIntent().getStringExtra("curname"));
        assertTrue(SecurityModuleTools.mAuthenticated);
    }

    @Test
    public void passwordDialogRebuiltWithTheScreenStillConnects() throws Exception {
        deviceList(controller());
        phone.askToConnect(0);
        // Rebuilds the list while the verify-password dialog is up, then types into the latest
        // dialog, so the password step must survive the rebuild.
        phone.recreate();
        assertTrue(phone.typePassword(PASSWORD) instanceof CarInfoActivity);
        phone.pass(3200);
    }

    @Test
    public void wrongPasswordStaysOnTheList() throws Exception {
        deviceList(controller());
        PrintStream out = System.out;
        // The test looks for the wrong-password message in printed output, so System.out is
        // captured here and restored in finally even if connect fails.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertTrue(phone.connect(0, "9999") instanceof MainActivity);
        } finally {
            System.setOut(out);
        }
        assertFalse(SecurityModuleTools.mAuthenticated);
        assertTrue(printed.toString().contains("wrong current password"));
    }

    @Test
    public void verifiedPasswordIsRememberedForTheNextConnection() throws Exception {
        Controller controller = controller();
        dashboard(controller);
        phone.current().findViewById(R.id.lianzi).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaving through lianzi and confirming brings back the list; the controller is advertised
        // again before its row is tapped.
        Activity list = phone.follow();
        controller.advertise(phone.app);
        phone.pass(200);
        ((android.widget.ListView) list.findViewById(R.id.listview)).getChildAt(1).performClick();
        // Child 1 is row 0, the same offset Phone.askToConnect applies; no password is typed this
        // time, so reaching CarInfoActivity shows the verified one was kept.
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        phone.pass(300);
        assertTrue(phone.follow() instanceof CarInfoActivity);
        phone.pass(3200);
    }

    @Test
    public void cancelClearsTheCurrentAddress() throws Exception {
        Activity list = deviceList(controller());
        // Sets a current address first so the test can see Cancel on the connect dialog empty it.
        AppConfig.put("KEY_CURR_ADDRESS", ADDRESS);
        ((android.widget.ListView) list.findViewById(R.id.listview)).getChildAt(1).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Connect to EV-Controller", ((TextView) confirm.findViewById(R.id.title)).getText().toString());
        confirm.findViewById(R.id.cancle).performClick();
        assertEquals("", AppConfig.get("KEY_CURR_ADDRESS"));
    }

    @Test
    public void dashboardFollowsTheDrivingFrames() throws Exception {
        Controller controller = controller();
        dashboard(controller);
        // Texts for the frame built from controller()'s drive values; the next block changes the
        // values and checks the new texts.
        assertEquals("27.0", text(R.id.text_speed));
        assertEquals("NORMAL", text(R.id.text_mode));
        assertEquals("Hall OK", text(R.id.text_status));
        assertEquals("50", text(R.id.text_voltage));
        assertEquals("12", text(R.id.text_outputV));
        assertEquals("1.0", text(R.id.text_adometer));

        controller.drive(0, 48, 5, 70, 143_000, 0, 0x60);
        phone.pass(700);
        assertEquals("0.0", text(R.id.text_speed));
        assertEquals("ECO", text(R.id.text_mode));
        assertEquals("Hall error", text(R.id.text_status));
        assertEquals("1.1", text(R.id.text_adometer));
        // getCreatedFromResId tells which resource the battery-level background was loaded from
        // for the new frame.
        assertEquals(R.drawable.dianliang_22, shadowOf(phone.current().findViewById(R.id.temp_image).getBackground()).getCreatedFromResId());
        // text_mxs keeps 27.0 although the speed shown is now 0.0.
        assertEquals("27.0", text(R.id.text_mxs));

        ImageView light = phone.current().findViewById(R.id.light);
        assertEquals(R.drawable.light_press, shadowOf(light.getDrawable()).getCreatedFromResId());
        // The LED value read from ConfKeyValue is "0" while the light shows the pressed drawable.
        assertEquals("0", ConfKeyValue.getIsOpenLED());
        assertEquals(R.drawable.green_point,
                shadowOf(((ImageView) phone.current().findViewById(R.id.image_point)).getDrawable()).getCreatedFromResId());
        phone.current().findViewById(R.id.setting).performClick();
        // peek reads the started intent without taking it off the queue, so a later follow would
        // still open it.
        assertEquals("V12487SN0001", shadowOf(phone.app).peekNextStartedActivity().getStringExtra("model"));
    }

    /**
     * Counts each dialog shown so far that holds a showtitle view, as the overspeed warning does.
     */
    private int warnings() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += dialog.findViewById(R.id.showtitle) != null ? 1 : 0;
        }
        return count;
    }

    @Test
    public void overspeedWarnsOnceAndAgainFiveSecondsAfterClosing() throws Exception {
        Controller controller = controller();
        dashboard(controller);
        assertEquals(0, warnings());
        controller.drive(145, 50, 12, 35, 130_000, 0, 0x80);
        // The faster frame gets up to 1.5 s to raise the first warning.
        phone.pass(1500);
        assertEquals(1, warnings());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("32KMH is the legal speed limit on roads.Go over at your own risk.",
                ((TextView) warning.findViewById(R.id.showtitle)).getText().toString());
        warning.findViewById(R.id.submit).performClick();
        // After closing, 4000 ms bring no second warning and 5700 ms do, matching the five-second
        // wait the test name gives.
        phone.pass(4000);
        assertEquals(1, warnings());
        phone.pass(1700);
        assertEquals(2, warnings());
    }

    @Test
    public void silentControllerShowsDisconnectedAndOkayReturnsToTheList() throws Exception {
        Controller controller = controller();
        dashboard(controller);
        // Stops the controller's frames; until lets time pass in 50 ms steps for up to 5 s until
        // the disconnected message shows.
        controller.silence();
        assertTrue(phone.until(() -> "Bluetooth disconnected".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity list = phone.follow();
        assertTrue(list instanceof MainActivity);
        // Okay sends the list an intent with viewfrom true and drops the GATT link.
        assertTrue(list.getIntent().getBooleanExtra("viewfrom", false));
        assertNull(SecurityModuleTools.mGatt);
    }

    @Test
    public void lianziClosesTheLinkAndShowsTheList() throws Exception {
        // Threads alive before the test, so only timer threads started during it count below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        dashboard(controller());
        phone.current().findViewById(R.id.lianzi).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(phone.follow() instanceof MainActivity);
        assertNull(SecurityModuleTools.mGatt);
        assertFalse(SecurityModuleTools.mConnected);
        phone.shutDown();
        phone.pass(100);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-N, so any such new thread left 100 ms after
            // every screen closed means a timer outlived its screen.
            assertFalse(thread.getName(), thread.getName().startsWith("Timer") && !before.contains(thread));
        }
    }

    @Test
    public void dashboardWithoutALinkShowsItDisconnected() throws Exception {
        serve(2);
        // Opens the dashboard directly with no link; 4200 ms is long enough for the disconnected
        // dialog to show.
        phone.start(new Intent(phone.app, CarInfoActivity.class));
        phone.pass(4200);
        assertEquals("Bluetooth disconnected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void bondChangesReachEachScreenOnceAfterComingBack() throws Exception {
        dashboard(controller());
        phone.current().findViewById(R.id.setting).performClick();
        phone.follow();
        phone.current().findViewById(R.id.leftBtn).performClick();
        phone.follow();
        List<BroadcastReceiver> bond = shadowOf(phone.app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // A receiver registered twice would appear twice in the list but once in the set, so equal
        // sizes mean each screen registered once after the trip to settings and back.
        assertEquals(new HashSet<>(bond).size(), bond.size());
    }

    @Test
    public void backTwiceClosesTheLinkAndEndsTheApp() throws Exception {
        dashboard(controller());
        // The second Back makes the app exit with status 0, caught by backTwice before the JVM
        // stops, and the link is gone afterwards.
        assertEquals(0, backTwice());
        assertNull(SecurityModuleTools.mGatt);
    }

    @Test
    public void longPressOnTheNameRenamesTheVehicle() throws Exception {
        dashboard(controller());
        phone.current().findViewById(R.id.text_version).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dealeredit)).setText("Blue bike");
        dialog.findViewById(R.id.submit).performClick();
        assertEquals("Blue bike", text(R.id.text_version));
        // The new name is stored in AppConfig under the controller's address.
        assertEquals("Blue bike", AppConfig.get(ADDRESS));
    }

    /**
     * Sends a single move event carrying four pointers 50 px apart on one row, then sleeps 250 ms
     * of wall time so the gestures are spread out in real time.
     */
    private void fourFingers(Activity activity) throws InterruptedException {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[4];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[4];
        for (int i = 0; i < 4; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 40 + 50 * i;
            coords[i].y = 300;
        }
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 4, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        Thread.sleep(250);
    }

    @Test
    public void fourFingersThreeTimesAskForTheDealerPasswordThatTheServerServes() throws Exception {
        serve(2, "2468");
        Activity dashboard = dashboard(controller());
        fourFingers(dashboard);
        fourFingers(dashboard);
        // After two gestures no dialog with a dealeredit field exists; the ternary yields null
        // when no dialog was shown at all.
        assertNull(ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.dealeredit));
        fourFingers(dashboard);
        Dialog dialog = ShadowDialog.getLatestDialog();
        phone.pass(500);
        ((EditText) dialog.findViewById(R.id.dealeredit)).setText("1357");
        // A wrong password only toasts and starts nothing; the same dialog then takes the password
        // the server was given in serve.
        dialog.findViewById(R.id.submit).performClick();
        assertEquals("wrong passwrod", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        ((EditText) dialog.findViewById(R.id.dealeredit)).setText("2468");
        dialog.findViewById(R.id.submit).performClick();
        assertTrue(phone.follow() instanceof DealerSettingActivity);
    }

    @Test
    public void calibrationTakesStartAndEndFromFramesAndSavesOnlyOneToAThousand() throws Exception {
        Controller controller = controller();
        // The fifth drive value, 100000, is what the calibration screen later shows as its start.
        controller.drive(0, 50, 0, 30, 100_000, 0, 0x80);
        dashboard(controller);
        phone.current().findViewById(R.id.setting).performClick();
        assertTrue(phone.follow() instanceof SettingActivity);
        phone.current().findViewById(R.id.calibrationbtn).performClick();
        assertTrue(phone.follow() instanceof StandActivity);
        ((CheckBox) phone.current().findViewById(R.id.stand_btn_stand)).setChecked(true);

        // Start and end taken from the same frame give a result of 0, which the result button
        // refuses with a toast.
        phone.current().findViewById(R.id.stand_btn_start).performClick();
        phone.pass(700);
        phone.current().findViewById(R.id.stand_btn_end).performClick();
        phone.pass(700);
        assertEquals("Result: 0", text(R.id.stand_value_result));
        phone.current().findViewById(R.id.stand_btn_result).performClick();
        assertEquals("The stand value must be 1 to 1000", ShadowToast.getTextOfLatestToast());

        controller.drive(0, 50, 0, 30, 100_650, 0, 0x80);
        phone.current().findViewById(R.id.stand_btn_end).performClick();
        phone.pass(700);
        assertEquals("Start: 100000", text(R.id.stand_value_start));
        assertEquals("End: 100650", text(R.id.stand_value_end));
        // Each expected result is one fifth of end minus start: 650 gives 130 here, 1200 gives 240
        // below.
        assertEquals("Result: 130", text(R.id.stand_value_result));
        controller.drive(0, 50, 0, 30, 101_200, 0, 0x80);
        phone.current().findViewById(R.id.stand_btn_end).performClick();
        phone.pass(700);
        // Confirming saves 240 as the stand value; idle lets the main looper run any work the
        // click queued before the value is read.
        phone.current().findViewById(R.id.stand_btn_result).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.idle();
        assertEquals(240, AppConfig.getStandValue());

        // The default button, once confirmed, puts the stand value back to 130 and shows it.
        phone.current().findViewById(R.id.stand_btn_default).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.idle();
        assertEquals(130, AppConfig.getStandValue());
        assertEquals("Stand value: 130", text(R.id.stand_value_default));
    }
}
