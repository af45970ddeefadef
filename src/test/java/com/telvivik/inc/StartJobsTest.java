/*
 * Tests the start path: the splash screen gives way to the device list, which lists advertising
 * controllers once each, clears and rescans on refresh, and stops and resumes its LE scan as
 * Bluetooth goes off and on. Further tests check that a pull-down starts discovery and that two
 * back presses close the list. The list also shows saved aliases, hides addresses on request and
 * asks for Bluetooth when nothing switched it on. serve(n) sets the version the app server
 * reports, which decides whether the update offer and its download-to-installer flow appear. The
 * last test checks that the app forces English over a Chinese system locale.
 */
package com.telvivik.inc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.application.ConfKeyValue;
import com.telvivik.inc.application.MyApplication;
import com.telvivik.inc.init.InitActivity;
import com.telvivik.inc.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Locale;

import standin.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, finding controllers, the update check and the app language. */
public class StartJobsTest extends AppTest {

    @Test
    public void splashThenDeviceList() throws Exception {
        // serve(2) matches the app's version, so no update offer interferes with the splash
        // handing over to the list after 1.5 s.
        serve(2);
        Activity splash = phone.launch();
        assertTrue(splash instanceof InitActivity);
        phone.pass(1500);
        assertTrue(phone.follow() instanceof MainActivity);
        assertTrue(splash.isFinishing());
    }

    private ListView rows() {
        return phone.current().findViewById(R.id.listview);
    }

    /**
     * Child 0 of the list is not a controller row; each count here subtracts one for it, so
     * controller row i is child i + 1.
     */
    private String row(int i, int view) {
        return ((TextView) rows().getChildAt(i + 1).findViewById(view)).getText().toString();
    }

    @Test
    public void scanListsEachControllerOnceAndRefreshRescans() throws Exception {
        Controller second = Controller.inRange(phone.app, "00:0E:0E:0A:0B:0C", "Second", "9");
        Controller first = controller();
        deviceList(first);
        second.advertise(phone.app);
        first.advertise(phone.app);
        phone.pass(200);
        // First advertises again here but still gives a single row: each controller is listed
        // once, for two rows in all.
        assertEquals(2, rows().getAdapter().getCount() - 1);
        assertEquals("EV-Controller", row(0, R.id.title));
        assertEquals("Second", row(1, R.id.title));

        // The right button empties the list and rescans. Only controllers that advertise
        // afterwards come back, so Second is now row 0.
        phone.current().findViewById(R.id.rightBtn).performClick();
        assertEquals(0, rows().getAdapter().getCount() - 1);
        second.advertise(phone.app);
        phone.pass(200);
        assertEquals("Second", row(0, R.id.title));
    }

    @Test
    public void bluetoothOffStopsTheScanOnRestartsItAndPullDownDiscovers() throws Exception {
        Controller controller = controller();
        deviceList(controller);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        phone.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        phone.idle();
        // Bluetooth off removes every LE scan callback, so advertisements would not reach the
        // list.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        phone.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        phone.idle();
        // Once Bluetooth is back on, the list starts empty and the restarted scan picks up the
        // next advertisement.
        assertEquals(0, rows().getAdapter().getCount() - 1);
        controller.advertise(phone.app);
        phone.pass(200);
        assertEquals(1, rows().getAdapter().getCount() - 1);

        long now = SystemClock.uptimeMillis();
        // A downward drag of 240 px over 300 ms is the pull-down. It starts classic discovery and
        // empties the list.
        rows().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        rows().dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, 250, 0));
        assertTrue(adapter.isDiscovering());
        assertEquals(0, rows().getAdapter().getCount() - 1);
    }

    @Test
    public void twoBacksExit() throws Exception {
        deviceList(controller());
        assertEquals(10, backTwice());
        assertTrue(phone.current().isFinishing());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() throws Exception {
        serve(2);
        phone.launch();
        phone.pass(1500);
        Activity list = phone.follow();
        // Nothing here calls Controller.inRange, which is what switches the adapter on, so the
        // list asks the system to enable Bluetooth.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void rowShowsTheAliasAndHidesTheMacWhenAsked() throws Exception {
        serve(2);
        // The alias saved under the device address replaces the controller's name, and a show-MAC
        // value of "0" hides the address line.
        AppConfig.put(ADDRESS, "My bike");
        ConfKeyValue.setShowMac("0");
        deviceList(controller());
        assertEquals("My bike", row(0, R.id.title));
        assertEquals(View.GONE, rows().getChildAt(1).findViewById(R.id.address).getVisibility());
    }

    /**
     * Polls for up to 5 s because the version check answers over HTTP. It returns null when no
     * alert dialog appeared.
     */
    private AlertDialog updateDialog() {
        phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionOffersTheDownloadAndOpensTheInstaller() throws Exception {
        // serve(3) is newer than the app, so the server sends an update log and a download link.
        serve(3);
        deviceList(controller());
        AlertDialog dialog = updateDialog();
        assertEquals("Faster dashboard", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.idle();
        DownloadManager downloads = (DownloadManager) phone.app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor all = downloads.query(new DownloadManager.Query());
        long id = -1;
        // The last row of the download query is taken as the app's download.
        while (all.moveToNext()) {
            id = all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(Uri.parse("http://127.0.0.1/app.apk"), shadowOf(request).getUri());

        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        // A failed completion for this id starts no activity.
        phone.app.sendBroadcast(complete);
        phone.idle();
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        File apk = new File(phone.app.getCacheDir(), "app.apk");
        request.setDestinationUri(Uri.fromFile(apk));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The same id reported as successful, with a file destination, opens the package installer
        // on that file.
        phone.app.sendBroadcast(complete);
        phone.idle();
        Intent install = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void sameVersionGetsNoUpdateDialog() throws Exception {
        serve(2);
        deviceList(controller());
        // With the same version the server answers with an empty log and link, so no dialog
        // appears within the wait.
        assertNull(updateDialog());
    }

    @Test
    public void appLanguageIsEnglish() throws Exception {
        // The Chinese qualifier makes the resources non-English before launch; launching sets them
        // back to English.
        RuntimeEnvironment.setQualifiers("zh");
        serve(2);
        assertFalse(MyApplication.getInstance().getResources().getConfiguration().locale.getLanguage().equals("en"));
        phone.launch();
        assertEquals(Locale.ENGLISH.getLanguage(), MyApplication.getInstance().getResources().getConfiguration().locale.getLanguage());
    }
}
