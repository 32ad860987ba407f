/*
 * Feeds unit packets to the running main display and checks what each packet type does to the
 * readouts, the title flash, the set-point ramp and the alarm tones. Every test first runs the
 * clock until a scan is active, because packets reach the display only through its scan callback.
 * packet lays out device type 30 at byte 3, the address at bytes 4 and 5, the packet type at byte
 * 6 and the body from byte 7. Alarm checks count the tones Robolectric's tone shadow has played.
 * Tests that need limits other than the defaults write the settings file before launch.
 */
package com.example.android.hess_lapins_unit_v2r6mx;

import static com.example.android.hess_lapins_unit_v2r6mx.HessUnitRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanCallback;
import android.graphics.Color;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** The unit's packets, sent through the transmitter stand-in to the app's own scan callback. */
@RunWith(RobolectricTestRunner.class)
public class HessUnitPacketTest {

    /** Volume 30.0 (0x012C), flow 12.3, pressure 42, tank 3. */
    private static final int[] READINGS = packet(0, 1, 0x01, 0x2C, 123, 42, 3);

    /** Launches the display and runs the clock until its first scan listens. */
    private static hess_unit_main_activity listening() {
        hess_unit_main_activity activity = launch(true).get();
        // 5.1 s passes the first loop pass at 5 s, so a scan is active when packets are sent.
        idle(5100);
        return activity;
    }

    private static int tones() {
        // Counts every tone played so far in the test; tests compare counts before and after clock
        // time to tell whether the alarm is still beeping.
        return ShadowToneGenerator.getPlayedTones().size();
    }

    @Test
    public void type1ShowsTheReadingsAndFlashesTheTitle() {
        hess_unit_main_activity activity = listening();
        // Type 1 body: bytes 0x01 0x2C give volume 300 tenths, shown as 30.0; 123 is flow in
        // tenths, 12.3; 42 is pressure; 3 is the tank level.
        UnitTransmitter.send(READINGS);

        assertEquals("30.0", text(activity, R.id.lapinsactualvolume));
        assertEquals("12.3", text(activity, R.id.lapinsflowrateset));
        assertEquals("42", text(activity, R.id.lapinspressureset));
        assertEquals(R.drawable.flowactual17, image(activity, R.id.lapinsflowactualled));
        assertEquals(R.drawable.pressureactual23, image(activity, R.id.lapinspressureactualled));
        assertEquals(R.drawable.tanklevel03, image(activity, R.id.lapinstanklevelactualled));
        // A type 1 packet also switches the display to flowing, shown by the lit power icon.
        assertEquals(R.drawable.powerbuttonicon60on, image(activity, R.id.StartFlowButton));
        TextView title = (TextView) activity.findViewById(R.id.toolbar_title);
        assertEquals(Color.CYAN, title.getCurrentTextColor());
        // The title turns cyan on receipt and returns to white within 1.5 s.
        idle(1500);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals("within the default limits", 0, tones());
    }

    @Test
    public void type0ReturnsToIdle() throws Exception {
        // A tank low limit of 5 puts READINGS' tank level 3 into alarm before the type 0 packet
        // arrives.
        writeSettings("<tanklevellowalarm>5</tanklevellowalarm>");
        hess_unit_main_activity activity = listening();
        UnitTransmitter.send(READINGS);
        // A type 0 packet with no body returns every readout and bar to idle and stops flow.
        UnitTransmitter.send(packet(0, 0));
        int tonesAtIdle = tones();

        assertEquals("00.0", text(activity, R.id.lapinsactualvolume));
        assertEquals("00.0", text(activity, R.id.lapinsflowrateset));
        assertEquals("00", text(activity, R.id.lapinspressureset));
        assertEquals(R.drawable.flowactual01, image(activity, R.id.lapinsflowactualled));
        assertEquals(R.drawable.pressureactual01, image(activity, R.id.lapinspressureactualled));
        assertEquals(R.drawable.tanklevel06, image(activity, R.id.lapinstanklevelactualled));
        assertEquals(R.drawable.powerbuttonicon60, image(activity, R.id.StartFlowButton));
        idle(3000);
        // No new tones in three seconds shows that type 0 also ends the alarm.
        assertEquals("alarm off", tonesAtIdle, tones());
    }

    @Test
    public void alarmFromALimitInTheFileBeepsEverySecond() throws Exception {
        writeSettings("<gaspressurehighalarm>40</gaspressurehighalarm>");
        listening();
        UnitTransmitter.send(READINGS);
        // Pressure 42 over the file's high limit 40 beeps once a second: three tones in three
        // seconds, each 500 ms long and of tone type 87.
        idle(3000);

        assertEquals(3, tones());
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(87, tone.type());
        assertEquals(Duration.ofMillis(500), tone.duration());
    }

    @Test
    public void limitsReadFromTheFileAreClamped() throws Exception {
        // Flow low 30.0 is cut to 25.0 and the high 3.0 raised to it; pressure low 120 is cut to
        // 99 and the unparsable high takes 99; tank low 9 is cut to 6, volume low 150.0 to 99.9.
        writeSettings("<gasflowlowalarm>30.0</gasflowlowalarm><gasflowhighalarm>3.0</gasflowhighalarm>"
                + "<gasvolumelowalarm>150.0</gasvolumelowalarm><tanklevellowalarm>9</tanklevellowalarm>"
                + "<gaspressurelowalarm>120</gaspressurelowalarm><gaspressurehighalarm>x</gaspressurehighalarm>");
        listening();
        // 0x03E7 is volume 999, shown as 99.9; flow 250 is 25.0; each value sits exactly on a
        // clamped limit and so does not sound.
        UnitTransmitter.send(packet(0, 1, 0x03, 0xE7, 250, 99, 6));
        idle(2000);
        assertEquals("all at their clamped limits", 0, tones());

        // Flow 249, which is 24.9, is below the clamped low of 25.0 and gives one tone per second
        // for two seconds.
        UnitTransmitter.send(packet(0, 1, 0x03, 0xE7, 249, 99, 6));
        idle(2000);
        assertEquals("flow below its clamped low limit", 2, tones());
    }

    @Test
    public void type2RampAdvancesOnceASecondWhileFlowIsStarted() {
        hess_unit_main_activity activity = listening();
        // The ramp advances only while flowing, so flow is started first.
        tap(activity, R.string.start_flow, 1);
        // Volume 10.0 to 10.0, flow 5.0 to 10.0 over 10 s, pressure 20 to 20, tank 4 to 4.
        UnitTransmitter.send(packet(0, 2, 0, 100, 0, 100, 1, 50, 100, 10, 20, 20, 1, 4, 4, 1));

        // Flow moves from 5.0 to 10.0 over 10 s, 0.5 per second, so it reads 05.5 after one second
        // and reaches 10.0 with flow bar 15 after ten; tank holds at bar 4.
        idle(1000);
        assertEquals("05.5", text(activity, R.id.lapinsflowrateset));
        assertEquals("10.0", text(activity, R.id.lapinsactualvolume));
        assertEquals("20", text(activity, R.id.lapinspressureset));
        idle(9000);
        assertEquals("10.0", text(activity, R.id.lapinsflowrateset));
        assertEquals(R.drawable.flowactual15, image(activity, R.id.lapinsflowactualled));
        assertEquals(R.drawable.tanklevel04, image(activity, R.id.lapinstanklevelactualled));
    }

    @Test
    public void rampStopsAtItsEndAndTheUseExistingFlagJoinsTheNext() {
        hess_unit_main_activity activity = listening();
        tap(activity, R.string.start_flow, 1);
        // Pressure 10 to 20 over 5 s; the others flat.
        UnitTransmitter.send(packet(0, 2, 0, 0, 0, 0, 1, 0, 0, 1, 10, 20, 5, 0, 0, 1));
        // Eight seconds is three past the five-second ramp, and pressure holds its end value 20
        // instead of running on.
        idle(8000);
        assertEquals("20", text(activity, R.id.lapinspressureset));

        // Pressure from 50 to 30 over 10 s, but with the flag (0x20) it starts from 20 instead.
        UnitTransmitter.send(packet(0, 2, 0, 0, 0, 0, 1, 0, 0, 1, 50, 30, 10, 0x20, 0, 1));
        idle(1000);
        // The 50-to-30 ramp starts at the current 20 and climbs to 30 over 10 s, one per second:
        // 21 after one second, 30 after sixteen.
        assertEquals("21", text(activity, R.id.lapinspressureset));
        idle(15000);
        assertEquals("30", text(activity, R.id.lapinspressureset));

        // Without the flag the value jumps to the packet's start.
        UnitTransmitter.send(packet(0, 2, 0, 0, 0, 0, 1, 0, 0, 1, 50, 40, 10, 0, 0, 1));
        idle(1000);
        // Without the flag, pressure starts at 50 and falls one per second toward 40, so it reads
        // 49 after one second.
        assertEquals("49", text(activity, R.id.lapinspressureset));
    }

    @Test
    public void trendIsFrozenAndSilentWhileFlowIsStopped() throws Exception {
        writeSettings("<gaspressurehighalarm>10</gaspressurehighalarm>");
        hess_unit_main_activity activity = listening();
        // READINGS starts flow and puts pressure 42 over the high limit 10, so the alarm beeps.
        UnitTransmitter.send(READINGS);
        // Flow 5.0 to 10.0 and pressure 20 to 30 over 10 s, tank 2 to 2; then flow is stopped.
        UnitTransmitter.send(packet(0, 2, 0, 0, 0, 0, 1, 50, 100, 10, 20, 30, 10, 2, 2, 1));
        // Flow is stopped before the ramp ticks; the first tick, at one second, silences the alarm
        // without advancing any value.
        tap(activity, R.string.start_flow, 1);
        idle(1000);
        int tonesWhenSilenced = tones();
        idle(4000);

        assertEquals("the trend tick silenced the alarm", tonesWhenSilenced, tones());
        assertEquals("00.0", text(activity, R.id.lapinsflowrateset));
        // While stopped, the flow readout shows the zero set point, and the tank bar still shows
        // the ramp's start value 2.
        assertEquals(R.drawable.tanklevel02, image(activity, R.id.lapinstanklevelactualled));
        tap(activity, R.string.start_flow, 1);
        // Restarting shows the ramp's start values 5.0 and 20, so no steps were taken during the
        // five stopped seconds.
        assertEquals("not advanced while stopped", "05.0", text(activity, R.id.lapinsflowrateset));
        assertEquals("20", text(activity, R.id.lapinspressureset));
    }

    @Test
    public void dropsBadChecksumOtherTypeOtherAddressAndExactRepeats() {
        hess_unit_main_activity activity = listening();
        // 23 bytes: the 22 of READINGS plus a trailing 0x55 that the test treats as a checksum
        // that does not match.
        int[] badChecksum = new int[23];
        System.arraycopy(READINGS, 0, badChecksum, 0, 22);
        badChecksum[22] = 0x55;
        UnitTransmitter.send(badChecksum);
        int[] otherType = READINGS.clone();
        // Byte 3 is the device type; 31 instead of 30 marks another kind of device.
        otherType[3] = 31;
        UnitTransmitter.send(otherType);
        // Address 0001 differs from 0000, the address in the default file written at first launch.
        UnitTransmitter.send(packet(0x0001, 1, 0x01, 0x2C, 123, 42, 3));
        // None of the three packets reached the display, so volume is still idle.
        assertEquals("00.0", text(activity, R.id.lapinsactualvolume));

        UnitTransmitter.send(READINGS);
        tap(activity, R.string.start_flow, 1);
        // After the user stops flow, an identical copy of the last accepted packet is dropped, so
        // flow stays off.
        UnitTransmitter.send(READINGS);
        assertEquals("the repeat did not restart flow", R.drawable.powerbuttonicon60,
                image(activity, R.id.StartFlowButton));
    }

    @Test
    public void acceptsTheConfiguredHexAddressAndTheAnyAddress() throws Exception {
        writeSettings("<deviceaddr>01A2</deviceaddr>");
        hess_unit_main_activity activity = listening();
        // With 01A2 configured, a packet from 0000 is not accepted.
        UnitTransmitter.send(packet(0x0000, 1, 0x00, 0x05, 0, 0, 0));
        assertEquals("00.0", text(activity, R.id.lapinsactualvolume));
        // Volume bytes 0x00 0x07 are 7 tenths, shown as 00.7.
        UnitTransmitter.send(packet(0x01A2, 1, 0x00, 0x07, 0, 0, 0));
        assertEquals("00.7", text(activity, R.id.lapinsactualvolume));
        // FFFF is accepted whatever address is configured, giving 00.9.
        UnitTransmitter.send(packet(0xFFFF, 1, 0x00, 0x09, 0, 0, 0));
        assertEquals("00.9", text(activity, R.id.lapinsactualvolume));
    }

    @Test
    public void scanFailureTurnsTheAdapterOffAndTheLoopBackOn() {
        listening();
        // Fails every registered callback with an internal error, as the scanner reports a failed
        // scan.
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        assertFalse(adapter().isEnabled());

        // The next loop pass turns the adapter back on, with the same toast as when it is found
        // off.
        idle(5000);
        assertTrue(adapter().isEnabled());
        assertEquals("Enabling Bluetooth", ShadowToast.getTextOfLatestToast());
    }
}
