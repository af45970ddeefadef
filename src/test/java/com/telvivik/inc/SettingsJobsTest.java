/*
 * Drives the app's settings, LED and dealer screens against a simulated Bluetooth controller,
 * checking both the texts on screen and the frames the controller ends up holding. The helpers
 * open(), settings() and dealer() reach a screen by clicking it or starting it, then let time
 * pass. settings() and dealer() also put a fresh controller into the shared controller field.
 * Assertions read that field through settings(), the 18-byte 0xC2 frame the controller kept, and
 * ledFrame(), the 9-byte LED frame. Every test fills the field, through a helper or directly,
 * before it reads it; dialog steps go through ok().
 */
package com.telvivik.inc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.application.ConfKeyValue;
import com.telvivik.inc.base.BaseActivity;
import com.telvivik.inc.main.LEDFlashTypeActivity;
import com.telvivik.inc.main.LEDSettingActivity;
import com.telvivik.inc.response.DrviceInfoResponse;
import com.telvivik.inc.setting.DealerSettingActivity;
import com.telvivik.inc.setting.SetInfoModifyActivity;
import com.telvivik.inc.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.Controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** User settings, the setting editor, the hidden LED menu, LED lights, dealer settings, restore from a record and the share-map command. */
public class SettingsJobsTest extends AppTest {

    /**
     * The controller the current test connected to. It is set by settings(), dealer() or a direct
     * assignment, and the assertions read the bytes it kept from it.
     */
    private Controller controller;

    /**
     * Clicks the view on the current screen and takes the activity that click started. It lets 300
     * ms pass only after that, so timed work posted by the new screen has run before callers read
     * the returned screen.
     */
    private Activity open(int id) {
        phone.current().findViewById(id).performClick();
        Activity shown = phone.follow();
        phone.pass(300);
        return shown;
    }

    /**
     * Connects the dashboard to a fresh controller and opens the settings screen. The controller
     * is kept in the field so later assertions can inspect what it stored.
     */
    private Activity settings() throws Exception {
        controller = controller();
        dashboard(controller);
        return open(R.id.setting);
    }

    private CheckBox box(int id) {
        return phone.current().findViewById(id);
    }

    /**
     * Confirms the most recent alert dialog, then calls phone.idle() so the positive button's
     * action has finished before the next step.
     */
    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.idle();
    }

    /**
     * Builds the expected 9-byte LED frame: red in bytes 0–1, green in 2–3, blue in 4–5, zeros in
     * 6–7 and the flash type in byte 8. For example, led(255, 255, 255, 0) gives
     * {-1,-1,-1,-1,-1,-1,0,0,0}.
     */
    private static byte[] led(int r, int g, int b, int type) {
        return new byte[] {(byte) r, (byte) r, (byte) g, (byte) g, (byte) b, (byte) b, 0, 0, (byte) type};
    }

    @Test
    public void settingsShowTheControllersAndSaveSendsThem() throws Exception {
        assertTrue(settings() instanceof SettingActivity);
        // These texts come from the factory frame the controller starts with: reverse 30,
        // undervoltage 42, direction forward (0x10) and hall 120 (0x80).
        assertEquals("30%", text(R.id.text_reversespeedlimit));
        assertEquals("120", text(R.id.text_hall));
        assertEquals("Forward", text(R.id.text_reverse));
        assertEquals("42", text(R.id.text_under));
        assertEquals("50%", text(R.id.text_battery));
        assertEquals("Close", text(R.id.text_speedlimit));

        box(R.id.check_offroad).setChecked(true);
        box(R.id.check_eco).setChecked(true);
        // Offroad, eco and turbo act as one choice. Checking eco clears offroad, and checking
        // turbo below clears eco and sets high acceleration to 10.
        assertFalse(box(R.id.check_offroad).isChecked());
        box(R.id.check_turbo).setChecked(true);
        assertFalse(box(R.id.check_eco).isChecked());
        assertEquals("10", text(R.id.text_highacceleration));
        box(R.id.check_motorlock).setChecked(true);

        // Save shows a progress dialog at once. By the time 300 ms have passed the dialog is
        // closed and the settings frame has reached the controller.
        phone.current().findViewById(R.id.savebtn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        phone.pass(300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        byte[] stored = controller.settings();
        // Byte 1 carries the turbo high acceleration of 10, and byte 16 keeps only the forward bit
        // 0x10. Byte 17 is 0x98 = hall 0x80 | turbo 0x10 | motor lock 0x08; the restore test below
        // isolates motor lock as 0x08.
        assertEquals(10, stored[1]);
        assertEquals(0x10, stored[16] & 0xFF);
        assertEquals(0x80 | 0x10 | 0x08, stored[17] & 0xFF);

        // Leaving and reopening the screen shows the checkboxes and acceleration again, so the
        // saved choices survive the round trip.
        phone.current().findViewById(R.id.leftBtn).performClick();
        phone.follow();
        open(R.id.setting);
        assertTrue(box(R.id.check_turbo).isChecked());
        assertTrue(box(R.id.check_motorlock).isChecked());
        assertEquals("10", text(R.id.text_highacceleration));
    }

    @Test
    public void restoreAfterTwoConfirmationsSendsTheInitCommand() throws Exception {
        settings();
        box(R.id.check_restore).setChecked(true);
        // Cancelling the first restore prompt unticks the restore box again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.idle();
        assertFalse(box(R.id.check_restore).isChecked());
        box(R.id.check_motorlock).setChecked(true);
        phone.current().findViewById(R.id.savebtn).performClick();
        phone.pass(300);
        // With only motor lock on, byte 17 is 0x80 | 0x08 = 0x88.
        assertEquals(0x88, controller.settings()[17] & 0xFF);
        // The unit is set to "1" here so that the restore can be seen putting it back to "0".
        ConfKeyValue.setUnit("1");

        box(R.id.check_restore).setChecked(true);
        ok();
        assertEquals("All settings will be lost. Restore anyway?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The second confirmation is the data-loss warning checked above; restore only runs after
        // both prompts.
        ok();
        phone.pass(300);
        // Byte 17 is the factory 0x80 again. The written frame carried the init bit 0x01, so the
        // controller replaced its stored frame with FACTORY instead of keeping the value written.
        // Motor lock is therefore cleared, and 0x01 itself is not kept.
        assertEquals(0x80, controller.settings()[17] & 0xFF);
        assertFalse(box(R.id.check_motorlock).isChecked());
        assertEquals("0", ConfKeyValue.getUnit());
    }

    @Test
    public void wheelSizeStoresItsStandValue() throws Exception {
        settings();
        phone.current().findViewById(R.id.text_size).performClick();
        // Item 3 of the size list shows as 17'' and stores a stand value of 95.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("17''", text(R.id.text_size));
        assertEquals(95, AppConfig.getStandValue());
    }

    @Test
    public void rowOpensItsEditorAndTheEditComesBackOnBack() throws Exception {
        settings();
        // The reverse-limit row opens the shared editor with only the reverse-speed section
        // visible.
        Activity editor = open(R.id.layout_reverlimit);
        assertTrue(editor instanceof SetInfoModifyActivity);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.modify_layout_reversespeed).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.modify_layout_speedlimit).getVisibility());
        ((SeekBar) editor.findViewById(R.id.modify_seekbar_reversespeed)).setProgress(40);
        // Seek progress 40 is displayed as 50%.
        assertEquals("50%", text(R.id.modify_value_reversespeed));
        // Back alone returns to settings and carries the edited value back, with no save press.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(phone.follow() instanceof SettingActivity);
        assertEquals("50%", text(R.id.text_reversespeedlimit));
    }

    @Test
    public void sevenTapsOnTheTitleOpenTheLedMenu() throws Exception {
        settings();
        View title = phone.current().findViewById(R.id.title_text);
        // Six taps leave no popup; the menu only appears on the seventh tap.
        for (int i = 0; i < 6; i++) {
            title.performClick();
        }
        assertTrue(shadowOf(phone.app).getLatestPopupWindow() == null);
        title.performClick();
        PopupWindow popup = shadowOf(phone.app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.openled).performClick();
        phone.pass(100);
        // Open LED writes nine 0xFE bytes, which are -2 as signed Java bytes.
        assertArrayEquals(new byte[] {-2, -2, -2, -2, -2, -2, -2, -2, -2}, controller.ledFrame());

        for (int i = 0; i < 6; i++) {
            title.performClick();
        }
        shadowOf(phone.app).getLatestPopupWindow().getContentView().findViewById(R.id.closeled).performClick();
        phone.pass(100);
        // Close LED writes nine 0xFD bytes (-3 signed) and stores isOpenLED as "0".
        assertArrayEquals(new byte[] {-3, -3, -3, -3, -3, -3, -3, -3, -3}, controller.ledFrame());
        assertEquals("0", ConfKeyValue.getIsOpenLED());
    }

    @Test
    public void ledLightsWriteEachChange() throws Exception {
        controller = controller();
        dashboard(controller);
        Activity leds = open(R.id.light);
        assertTrue(leds instanceof LEDSettingActivity);
        box(R.id.check_open).setChecked(true);
        phone.pass(100);
        // Switching the lights on writes full white with flash type 0.
        assertArrayEquals(led(255, 255, 255, 0), controller.ledFrame());

        View wheel = leds.findViewById(R.id.piccolor);
        float half = wheel.getWidth() / 2f;
        // The touch is at three quarters of the width and half the height, halfway from the centre
        // to the right edge. The expected colour is therefore hue 0, saturation 0.5 and full
        // value; red stays 255, and green and blue come from that HSV colour.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, half + half / 2, half, 0));
        phone.pass(100);
        int picked = Color.HSVToColor(new float[] {0f, 0.5f, 1f});
        assertArrayEquals(led(255, Color.green(picked), Color.blue(picked), 0), controller.ledFrame());

        GridView swatches = leds.findViewById(R.id.gridview);
        swatches.getChildAt(3).performClick();
        // A tapped swatch is written at once, and it is unchanged after 600 ms. The tapped colour
        // efea3a ends up as the list's first item.
        assertArrayEquals(led(0xef, 0xea, 0x3a, 0), controller.ledFrame());
        phone.pass(600);
        assertArrayEquals(led(0xef, 0xea, 0x3a, 0), controller.ledFrame());
        assertEquals("efea3a", swatches.getAdapter().getItem(0));
        // A long press on swatch 5 stores the current colour in it, so entries 0 and 5 of the
        // saved list are equal afterwards.
        swatches.getChildAt(5).performLongClick();
        String[] swatchColors = ConfKeyValue.getDefaultColor().split(",");
        assertEquals(swatchColors[0], swatchColors[5]);

        Activity types = open(R.id.text_flashtype);
        assertTrue(types instanceof LEDFlashTypeActivity);
        ((RadioGroup) types.findViewById(R.id.radiogroup)).check(R.id.radio_3);
        phone.pass(100);
        types.findViewById(R.id.leftBtn).performClick();
        phone.follow();
        assertEquals("Open", text(R.id.text_flashtype));
        // The current colour is the first entry of the saved swatch list, which the brightness
        // step below scales.
        int current = Color.parseColor("#" + ConfKeyValue.getDefaultColor().split(",")[0]);
        ((SeekBar) leds.findViewById(R.id.seek_brightness)).setProgress(5);
        phone.pass(100);
        // Radio 3 gives flash type 2 in byte 8. With the default brightness of 10 (seen after the
        // restore below), progress 5 halves each channel, using integer division as here.
        assertArrayEquals(led(Color.red(current) / 2, Color.green(current) / 2,
                Color.blue(current) / 2, 2), controller.ledFrame());

        // One confirmation restores the LED defaults: white, flash type Close, brightness 10 and a
        // swatch list whose entry 1 is e61e19.
        box(R.id.check_restorecolorsettings).setChecked(true);
        ok();
        phone.pass(100);
        assertArrayEquals(led(255, 255, 255, 0), controller.ledFrame());
        assertEquals("Close", text(R.id.text_flashtype));
        assertEquals("e61e19", swatches.getAdapter().getItem(1));
        assertEquals("10", text(R.id.text_brightness));
    }

    /**
     * Connects the dashboard to a fresh controller, then starts the dealer screen directly by
     * intent.
     */
    private Activity dealer() throws Exception {
        controller = controller();
        dashboard(controller);
        phone.start(new Intent(phone.app, DealerSettingActivity.class));
        phone.pass(300);
        return phone.current();
    }

    @Test
    public void dealerSettingsStoreTheLimitMacLedAndName() throws Exception {
        Activity dealer = dealer();
        ((SeekBar) dealer.findViewById(R.id.seek_speedlimit)).setProgress(20);
        // Seek progress 20 shows 27 as the limit and stores "20"; the 27 km/h warning at the end
        // follows from this value.
        assertEquals("27", text(R.id.text_limit));
        assertEquals("20", ConfKeyValue.getSpeedLimit());
        box(R.id.check_showmac).setChecked(false);
        box(R.id.check_showled).setChecked(false);
        // Both switches are saved as "0" as soon as they change, with no save press.
        assertEquals("0", ConfKeyValue.getShowMac());
        assertEquals("0", ConfKeyValue.getShowLed());

        dealer.findViewById(R.id.changename).performClick();
        phone.idle();
        // The activity is recreated while the rename dialog is open. The dialog is then taken as
        // the latest shown, and its button must still reach the controller.
        dealer = phone.recreate();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edittext_name)).setText("EV-Blue");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.pass(300);
        // The new name goes over the security characteristic. The controller renames only a
        // connection that passed its password check, and only for a name of 1 to 16 bytes, because
        // requests longer than 17 bytes are invalid.
        assertEquals("EV-Blue", controller.name());
        assertEquals("EV-Blue", ConfKeyValue.getBltName());

        dealer.findViewById(R.id.text_size).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("17''", text(R.id.text_size));

        open(R.id.layout_speedlimit);
        box(R.id.modify_power_speedlimit).setChecked(true);
        ((SeekBar) phone.current().findViewById(R.id.modify_seekbar_speedlimit)).setProgress(15);
        phone.current().findViewById(R.id.leftBtn).performClick();
        phone.follow();
        // The speed-limit editor's power box and progress 15 come back as 45%.
        assertEquals("45%", text(R.id.text_speedlimit));
        phone.current().findViewById(R.id.savebtn).performClick();
        phone.pass(300);
        // Byte 5 holds the limit 45, and byte 16 is 0x12 = forward 0x10 | limit-on 0x02.
        assertEquals(45, controller.settings()[5]);
        assertEquals(0x12, controller.settings()[16]);
        DrviceInfoResponse record = new DrviceInfoResponse();
        record.setSoftStart(1);
        record.setSoftStartValue(7);
        // A record broadcast to the dealer screen is applied and sent without a save press. Soft
        // start on sets bit 0x40 of byte 16, and its value 7 goes to byte 2.
        phone.app.sendBroadcast(new Intent(DealerSettingActivity.ACTION_NAME).putExtra("drvicemessage", record));
        phone.pass(300);
        assertEquals(7, controller.settings()[2]);
        assertEquals(0x40, controller.settings()[16] & 0x40);

        phone.current().findViewById(R.id.leftBtn).performClick();
        phone.follow();
        // With notifications on, the controller sends a driving frame every 500 ms. The 1000 ms
        // wait therefore covers at least one frame at raw speed 105, which raises the warning for
        // the 27 km/h limit set above.
        controller.drive(105, 50, 12, 35, 130_000, 0, 0x80);
        phone.pass(1000);
        assertEquals("27KMH is the legal speed limit on roads.Go over at your own risk.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.showtitle)).getText().toString());
    }

    @Test
    public void withoutALinkTheSettingsScreensOpenAndSaveClosesItsProgress() throws Exception {
        controller = controller();
        ((BaseActivity) dashboard(controller)).closeGatt();
        open(R.id.setting);
        phone.current().findViewById(R.id.savebtn).performClick();
        // After closeGatt, save leaves no progress dialog showing, even before any time has
        // passed; the dealer screen below behaves the same.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        phone.start(new Intent(phone.app, DealerSettingActivity.class));
        phone.pass(300);
        phone.current().findViewById(R.id.savebtn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recordBroadcastIsShownAndSent() throws Exception {
        settings();
        DrviceInfoResponse record = new DrviceInfoResponse();
        record.setSoftStart(1);
        record.setSoftStartValue(7);
        record.setLimitSpeed(1);
        record.setLimitSpeedValue(45);
        record.setAsternSpeed(20);
        record.setMaxbatteryFlow(60);
        record.setMaxPhaseLineFlow(60);
        record.setHallSensorTyp(1);
        record.setAdjustableUndervoltage(40);
        // The record is shown and also written to the controller at once, without pressing save.
        phone.app.sendBroadcast(new Intent(SettingActivity.ACTION_NAME).putExtra("drvicemessage", record));
        phone.pass(300);
        assertEquals("7", text(R.id.text_softstart));
        assertEquals("45%", text(R.id.text_speedlimit));
        byte[] sent = controller.settings();
        // The record replaces the factory values in the first 12 bytes: soft start 7, limit 45,
        // reverse 20, undervoltage 40. Hard start 5 and EBS 3 keep their factory values.
        assertArrayEquals(new byte[] {(byte) 0xC2, 5, 7, 50, 30, 45, 20, 3, 48, 18, 40, 0}, Arrays.copyOf(sent, 12));
        // Byte 16 is soft start 0x40 | limit-on 0x02 with no forward bit, and byte 17 keeps only
        // 0x80.
        assertEquals(0x40 | 0x02, sent[16]);
        assertEquals(0x80, sent[17] & 0xFF);
    }

    @Test
    public void shareMapCommandSetsTheFlag() throws Exception {
        SettingActivity settings = (SettingActivity) settings();
        // Command 106 is posted to the app server, which records the share flag as true for this
        // device address. The app sets SHARE_MAP to "1", and the test polls for up to 5 s for
        // that.
        settings.locationexe(settings.setCommPage(106));
        assertTrue(phone.until(() -> "1".equals(AppConfig.get("SHARE_MAP")), 5000));
        assertEquals(Boolean.TRUE, server.shareMap(ADDRESS));
    }
}
