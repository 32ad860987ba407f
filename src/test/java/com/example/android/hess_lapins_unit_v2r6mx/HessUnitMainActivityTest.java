/*
 * Drives the main display through Robolectric's activity controller and main-looper clock. It
 * checks the idle screen, the settings file the display writes and rereads, its timed Bluetooth
 * scan loop and its set-point buttons. Each test starts from launch, which turns the shadow
 * adapter on or off before building the activity. Tests then move the clock with idle so that
 * timed work runs. Scan checks read the shadow scanner's active scans, so a scan counts only
 * between its start and its stop.
 */
package com.example.android.hess_lapins_unit_v2r6mx;

import static com.example.android.hess_lapins_unit_v2r6mx.HessUnitRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.ParcelUuid;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HessUnitMainActivityTest {

    /**
     * Reads the default adapter's shadow scanner, which lists every scan the activity has started
     * and not yet stopped; an empty list means no scan is running at that clock time.
     */
    private static List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
        return shadowOf(adapter().getBluetoothLeScanner()).getActiveScans();
    }

    @Test
    public void startBuildsTheIdleDisplayInLandscape() {
        // With the adapter on, setup runs create, start and resume before any clock time passes,
        // so every readout checked here is the idle state shown before any packet arrives.
        hess_unit_main_activity activity = launch(true).get();

        assertFalse(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.toolbar_title)).getCurrentTextColor());
        assertEquals("00.0", text(activity, R.id.lapinsflowrateset));
        assertEquals("00", text(activity, R.id.lapinspressureset));
        assertEquals("00.0", text(activity, R.id.lapinsactualvolume));
        Typeface readoutFont = ((TextView) activity.findViewById(R.id.lapinsactualvolume)).getTypeface();
        assertNotNull(readoutFont);
        // The volume readout must carry a font the activity set, not the platform default.
        assertNotEquals(Typeface.DEFAULT, readoutFont);
        assertEquals(R.drawable.powerbuttonicon60, image(activity, R.id.StartFlowButton));
        assertEquals(R.drawable.flowactual01, image(activity, R.id.lapinsflowactualled));
        assertEquals(R.drawable.flowsetting01, image(activity, R.id.lapinsflowsettingled));
        assertEquals(R.drawable.pressureactual01, image(activity, R.id.lapinspressureactualled));
        assertEquals(R.drawable.pressuresetting01, image(activity, R.id.lapinspressuresettingled));
        assertEquals(R.drawable.tanklevel06, image(activity, R.id.lapinstanklevelactualled));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndFinishes() {
        hess_unit_main_activity activity = launch(false).get();

        // With the adapter off, the display sends the system enable request instead of running,
        // and finishes itself.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        idle(6000);
        // Six seconds passes the five-second mark where the scan loop would first act; the adapter
        // staying off shows no loop started, unlike in adapterFoundOffIsEnabledWithAToast.
        assertFalse("no loop runs", adapter().isEnabled());
    }

    @Test
    public void firstLaunchWritesDefaultsAndResumeRereadsAndResets() throws Exception {
        ActivityController<hess_unit_main_activity> controller = launch(true);
        hess_unit_main_activity activity = controller.get();
        // A first launch finds no settings file and writes these ten default tags as one UTF
        // string, which readSettings reads back.
        assertEquals("<deviceaddr>0000</deviceaddr><fliporientation>No</fliporientation>"
                + "<gasflowlowalarm>0.0</gasflowlowalarm><gasflowhighalarm>99.9</gasflowhighalarm>"
                + "<gasvolumelowalarm>0.0</gasvolumelowalarm><gasvolumehighalarm>99.9</gasvolumehighalarm>"
                + "<tanklevellowalarm>0</tanklevellowalarm><tanklevelhighalarm>6</tanklevelhighalarm>"
                + "<gaspressurelowalarm>0</gaspressurelowalarm><gaspressurehighalarm>99</gaspressurehighalarm>",
                readSettings());

        tap(activity, R.string.flow_up, 3);
        tap(activity, R.string.pressure_up, 12);
        assertEquals("00.3", text(activity, R.id.lapinsflowrateset));
        // Changing the file while the activity runs must take effect only at the next resume.
        writeSettings(readSettings().replace("<fliporientation>No", "<fliporientation>Yes"));
        // Resume rereads the file, so the flip to Yes turns the screen to reverse landscape; it
        // also resets both set points, so 0.3 and 12 go back to 00.0 and 00 with the first
        // pressure bar.
        controller.pause().resume();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("00.0", text(activity, R.id.lapinsflowrateset));
        assertEquals("00", text(activity, R.id.lapinspressureset));
        assertEquals(R.drawable.pressuresetting01, image(activity, R.id.lapinspressuresettingled));
    }

    @Test
    public void flipNeedsExactlyYesAtLaunchAndResume() throws Exception {
        // A file holding only the flip tag is enough to launch; the other values are not needed.
        writeSettings("<fliporientation>Yes</fliporientation>");
        ActivityController<hess_unit_main_activity> controller = launch(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, controller.get().getRequestedOrientation());

        // Lower-case yes does not equal Yes, so the resume turns the screen back to plain
        // landscape.
        writeSettings("<fliporientation>yes</fliporientation>");
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
    }

    @Test
    public void lowLatencyScanOnTheServiceEveryFiveSecondsFor4750ms() {
        launch(true);
        // At 4.9 s the first pass has not come due and at 5.1 s it has, giving a first delay of
        // five seconds.
        idle(4900);
        assertTrue(activeScans().isEmpty());

        idle(200);
        assertEquals(1, activeScans().size());
        ShadowBluetoothLeScanner.ScanParams scan = activeScans().get(0);
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
        // Exactly one filter, on the service UUID below, so only advertisements for that service
        // reach the callback.
        assertEquals(1, scan.scanFilters().size());
        assertEquals(ParcelUuid.fromString("00001802-0000-1000-8000-00805f9b34fb"),
                scan.scanFilters().get(0).getServiceUuid());

        // 4.9 + 0.2 + 4.7 = 9.8 s, past the 9.75 s stop of a 4750 ms scan begun at 5 s; another
        // 0.3 s reaches 10.1 s, past the next pass at 10 s.
        idle(4700);
        assertTrue("stopped at 9.75 s", activeScans().isEmpty());
        idle(300);
        assertEquals("started again at 10 s", 1, activeScans().size());
    }

    @Test
    public void leavingTheDisplayEndsTheScanLoop() {
        // Destroy must cancel the pending loop, so no scan starts when the clock later passes the
        // five-second mark.
        launch(true).pause().stop().destroy();
        idle(6000);
        assertTrue(activeScans().isEmpty());
    }

    @Test
    public void adapterFoundOffIsEnabledWithAToast() {
        launch(true);
        // Turning the adapter off after launch makes the next loop pass find the radio off.
        adapter().disable();
        idle(5100);

        assertTrue(adapter().isEnabled());
        assertEquals("Enabling Bluetooth", ShadowToast.getTextOfLatestToast());
        // The pass that turns the adapter on starts no scan of its own; the following pass at 10 s
        // does.
        assertTrue("this pass does not scan", activeScans().isEmpty());
        idle(5000);
        assertEquals(1, activeScans().size());
    }

    @Test
    public void bleResetTurnsTheAdapterOffAndTheScanLoopBackOn() {
        hess_unit_main_activity activity = launch(true).get();
        // The toolbar reset button turns the adapter off at once; the next loop pass, at 5 s,
        // turns it back on.
        activity.findViewById(R.id.toolbar_ble_reset_button).performClick();
        assertFalse(adapter().isEnabled());

        idle(5100);
        assertTrue(adapter().isEnabled());
    }

    @Test
    public void setPointsStepByOneWithTheirBars() {
        hess_unit_main_activity activity = launch(true).get();
        // Each tap moves flow by 0.1 and pressure by 1: five up and one down give 0.4, and twelve
        // up and one down give 11, each with its matching bar drawable.
        tap(activity, R.string.flow_up, 5);
        tap(activity, R.string.flow_down, 1);
        tap(activity, R.string.pressure_up, 12);
        tap(activity, R.string.pressure_down, 1);

        assertEquals("00.4", text(activity, R.id.lapinsflowrateset));
        assertEquals(R.drawable.flowsetting02, image(activity, R.id.lapinsflowsettingled));
        assertEquals("11", text(activity, R.id.lapinspressureset));
        assertEquals(R.drawable.pressuresetting07, image(activity, R.id.lapinspressuresettingled));
    }

    @Test
    public void setPointsStayWithinTheirBounds() {
        hess_unit_main_activity activity = launch(true).get();
        // Down at zero leaves both set points at zero rather than going below it.
        tap(activity, R.string.flow_down, 1);
        tap(activity, R.string.pressure_down, 1);
        assertEquals("00.0", text(activity, R.id.lapinsflowrateset));
        assertEquals("00", text(activity, R.id.lapinspressureset));

        // 205 flow taps would reach 20.5 and 55 pressure taps would reach 55; the caps hold them
        // at 20.0 and 50, with the top bars 21 and 24.
        tap(activity, R.string.flow_up, 205);
        tap(activity, R.string.pressure_up, 55);
        assertEquals("20.0", text(activity, R.id.lapinsflowrateset));
        assertEquals(R.drawable.flowsetting21, image(activity, R.id.lapinsflowsettingled));
        assertEquals("50", text(activity, R.id.lapinspressureset));
        assertEquals(R.drawable.pressuresetting24, image(activity, R.id.lapinspressuresettingled));
    }

    @Test
    public void startStopTogglesBetweenActualAndSetPoints() {
        hess_unit_main_activity activity = launch(true).get();
        tap(activity, R.string.flow_up, 5);
        tap(activity, R.string.pressure_up, 2);

        // Starting flow lights the power icon and swaps the set-point readouts for actual values,
        // which are zero before any packet.
        tap(activity, R.string.start_flow, 1);
        assertEquals(R.drawable.powerbuttonicon60on, image(activity, R.id.StartFlowButton));
        assertEquals("00.0", text(activity, R.id.lapinsflowrateset));
        assertEquals("00", text(activity, R.id.lapinspressureset));
        // Taps while flowing still change the stored set point, from 0.5 to 0.6, but it shows only
        // after stopping.
        tap(activity, R.string.flow_up, 1);
        assertEquals("the number shows only while stopped", "00.0", text(activity, R.id.lapinsflowrateset));

        tap(activity, R.string.start_flow, 1);
        assertEquals(R.drawable.powerbuttonicon60, image(activity, R.id.StartFlowButton));
        // Stopping brings back the set points: 0.6 from five taps plus the one taken while
        // running, and pressure 2.
        assertEquals("00.6", text(activity, R.id.lapinsflowrateset));
        assertEquals("02", text(activity, R.id.lapinspressureset));
    }
}
