/*
 * Checks the rules the dashboard jobs rest on, partly as plain calls on Commands and AppConfig and
 * partly through the connected dashboard from AppTest.
 */
package com.telvivik.inc;

import android.widget.TextView;

import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.application.ConfKeyValue;
import com.telvivik.inc.base.Commands;
import com.telvivik.inc.struts.CommandType;

import org.junit.Test;

import standin.Controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The rules the jobs rest on: frame mapping, odometer, average speed and the stand value. */
public class RulesTest extends AppTest {

    @Test
    public void appFramesSkipWireBytesTwelveToFifteen() {
        // A 14-byte app frame becomes an 18-byte wire frame with four zero bytes at indices 12 to
        // 15, and the reverse drops them again; null gives 14 zero bytes.
        byte[] app = {(byte) 0xC2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        byte[] wire = Commands.getBlueDataFromAppData(app);
        assertArrayEquals(new byte[] {(byte) 0xC2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 0, 0, 0, 12, 13}, wire);
        assertArrayEquals(app, Commands.getAppDataFromBlueData(wire));
        assertArrayEquals(new byte[14], Commands.getAppDataFromBlueData(null));
        // Reads index 17, so the init command is at least 18 bytes long.
        assertEquals(1, Commands.createDataInitCommand()[17]);
        // The command type is picked from the first byte; a byte with no mapping gives
        // Command_Dev_Unknow.
        assertEquals(CommandType.Command_Mode_Search, Commands.getCommandType(new byte[] {(byte) 0xC0}));
        assertEquals(CommandType.Command_Dev_Version, Commands.getCommandType(Commands.createObtainVersionCommand()));
        assertEquals(CommandType.Command_Mode_Pwd, Commands.getCommandType(new byte[] {(byte) 0xC5}));
        assertEquals(CommandType.Command_Dev_Unknow, Commands.getCommandType(new byte[] {(byte) 0xCC}));
    }

    @Test
    public void odometerKeepsTheTripWhenTheControllerCountStartsAgain() throws Exception {
        Controller controller = controller();
        dashboard(controller);
        TextView odometer = phone.current().findViewById(R.id.text_adometer);
        assertEquals("1.0", odometer.getText().toString());
        controller.drive(100, 50, 12, 35, 143_000, 0, 0x80);
        phone.pass(700);
        assertEquals("1.1", odometer.getText().toString());
        // A drop from 143000 to 26000 does not lower the odometer: the shown value goes on from
        // 1.1 to 1.3.
        controller.drive(100, 50, 12, 35, 26_000, 0, 0x80);
        phone.pass(700);
        assertEquals("1.3", odometer.getText().toString());
    }

    @Test
    public void averageSpeedIsDistanceOverDrivingTimeUpToTheTopSpeed() {
        long now = 10_000_000L;
        // Start one hour before now with 600000 ms of total time; 24.0 equals 20.0, the gap
        // between 21.0 and 1.0, over fifty minutes, and in the 20.5 case the top speed passed last
        // caps the result.
        AppConfig.putStartTime(now - 3_600_000L);
        ConfKeyValue.setTotalTime("600000");
        ConfKeyValue.setFirstSpeed("1.0");
        assertEquals("24.0", AppConfig.getSpeed(30, now, "21.0", "30.0"));
        assertEquals("20.5", AppConfig.getSpeed(30, now, "21.0", "20.5"));
        ConfKeyValue.setUnit("1");
        ConfKeyValue.setFirstSpeed("1.6");
        assertEquals("12.0", AppConfig.getSpeed(30, now, "11.0", "30.0"));
    }

    @Test
    public void standValueScalesTheSpeed() throws Exception {
        // Stored before launch, a stand value of 95 makes the frame that shows 27.0 in
        // DashboardJobsTest show 37.0.
        AppConfig.put("TAG_STAND_VALUE", "95");
        dashboard(controller());
        assertEquals("37.0", ((TextView) phone.current().findViewById(R.id.text_speed)).getText().toString());
    }
}
