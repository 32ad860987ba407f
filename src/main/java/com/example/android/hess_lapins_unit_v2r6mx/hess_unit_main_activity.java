/*
 * Drives a landscape instrument display that listens for Bluetooth LE advertisements and shows
 * flow rate, gas volume, pressure and tank level taken from them. onCreate and onResume read alarm
 * limits, the expected device address and the orientation from a tagged settings file. onCreate
 * then starts three main-thread loops that repost themselves: one starts a timed scan every five
 * seconds, one beeps while alarmsOn is set, and one steps trend values once a second. Each scan
 * result is unpacked by constructPacket into a 23-byte packet. An accepted packet resets the
 * display, shows fixed readings, or loads a start, end and duration for each reading, which the
 * trend loop then ramps. Alarm state, the flow-started flag and the trend fields are shared by the
 * scan callback, the trend loop and the button handlers.
 */
package com.example.android.hess_lapins_unit_v2r6mx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class hess_unit_main_activity extends ActionBarActivity {
    private static final String TAG = "hess_unit_main_activity";
    /**
     * Service UUID in the standard 128-bit Bluetooth base form, used to build the ScanFilter in
     * scanLeAdvertisements.
     */
    private static final String ble_uuid = "00001802-0000-1000-8000-00805f9b34fb";

    private Toolbar toolbar;

    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();
    /**
     * Posts the delayed stop call that ends each scan mScanPeriod ms after
     * scanLeAdvertisements(true) has started it.
     */
    private Handler mBLEScanStopHandler = new Handler();
    /**
     * Handlers of the scan, alarm and trend loops that onCreate starts. onDestroy ends the loops.
     */
    private Handler BLEScanLoop = new Handler();
    private Handler AlarmLoop = new Handler();
    private Handler TrendLoop = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private boolean mScanning = false;
    /**
     * Length of one scan in ms. It is 250 ms shorter than mScanTimer, so each scan has been
     * stopped before the scan loop starts the next one.
     */
    private int mScanPeriod = 4750;
    /**
     * Period in ms of the scan loop in onCreate. It is also that loop's first delay, so the first
     * scan starts five seconds after the activity is created.
     */
    private int mScanTimer = 5000;
    /**
     * The scan callback acts only on packets whose byte 3, read as an unsigned value, equals this
     * number. Packets from any other device type are dropped before their address is read.
     */
    private byte deviceType = 30;
    /**
     * Address that packet bytes 4 and 5 must carry, parsed as hexadecimal from the deviceaddr
     * setting. For example, "01A2" gives 418. It is 0 when the setting falls back to "0000".
     */
    private int deviceAddress = 0;
    /**
     * Copy of the last packet the callback accepted. constructPacket reports a checksum-valid
     * packet that matches it byte for byte as status 2, and the callback ignores that status, so a
     * repeated advertisement is handled once. It is overwritten only after the type and address
     * checks pass.
     */
    private byte[] lastValidPacket = new byte[23];
    /**
     * Tick period in ms of the trend loop. Trend durations received in type 2 packets are counted
     * in these ticks, so a duration of 30 means about thirty seconds.
     */
    private int mTrendTimer = 1000;
    /**
     * Period in ms of the alarm loop. With a 500 ms tone each tick, the unit beeps for half of
     * every second while alarmsOn holds.
     */
    private int mAlarmTimer = 1000;
    /**
     * Alarm limits filled from the settings. Flow and volume are in tenths, because the point is
     * removed from the setting text, so "2.5" becomes 25. Tank level runs 0 to 6 and pressure is a
     * whole number up to 99. Each high limit is raised to its low limit when set below it, so low
     * never exceeds high.
     */
    private int LapInsActualFlowLowAlarm;
    private int LapInsActualFlowHighAlarm;
    private int LapInsActualVolumeLowAlarm;
    private int LapInsActualVolumeHighAlarm;
    private int LapInsTankLevelLowAlarm;
    private int LapInsTankLevelHighAlarm;
    private int LapInsActualPressureLowAlarm;
    private int LapInsActualPressureHighAlarm;
    /**
     * Flow trend state in tenths: the start, the end, the duration in trend ticks, and the current
     * value that the trend loop moves. A type 2 packet loads start, end and duration, and either
     * seeds the current value from the start or adopts the current value as the new start.
     */
    private int trendLapInsActualFlowStart;
    private int trendLapInsActualFlowEnd;
    private int trendLapInsActualFlowDuration;
    private int trendLapInsActualFlow;
    /**
     * Step applied on each update, and the number of ticks between updates. Both are computed from
     * the span and the duration when a trend is loaded. An interval of 0 still updates on every
     * tick, because the counter test uses >=.
     */
    private int LapInsActualFlowIncrement = 0;
    private int LapInsActualFlowIncrementInterval = 1;
    /**
     * Ticks since the last flow update. It is set back to 0 when an update happens and when a new
     * trend is loaded.
     */
    private int LapInsActualFlowTrendCounter = 0;
    /**
     * Volume trend state, laid out like the flow fields above, in tenths capped at 999.
     */
    private int trendLapInsActualVolumeStart;
    private int trendLapInsActualVolumeEnd;
    private int trendLapInsActualVolumeDuration;
    private int trendLapInsActualVolume;
    private int LapInsActualVolumeIncrement = 0;
    private int LapInsActualVolumeIncrementInterval = 1;
    private int LapInsActualVolumeTrendCounter = 0;
    /**
     * Tank-level trend state, in whole steps from 0 to 6.
     */
    private int trendLapInsTankLevelStart;
    private int trendLapInsTankLevelEnd;
    private int trendLapInsTankLevelDuration;
    private int trendLapInsTankLevel;
    private int LapInsTankLevelIncrement = 0;
    private int LapInsTankLevelIncrementInterval = 1;
    private int LapInsTankLevelTrendCounter = 0;
    /**
     * Pressure trend state, in whole units capped at 99.
     */
    private int trendLapInsActualPressureStart;
    private int trendLapInsActualPressureEnd;
    private int trendLapInsActualPressureDuration;
    private int trendLapInsActualPressure;
    private int LapInsActualPressureIncrement = 0;
    private int LapInsActualPressureIncrementInterval = 1;
    private int LapInsActualPressureTrendCounter = 0;
    /**
     * Read by the alarm loop on every tick. It is set by the limit checks in the scan callback and
     * the trend loop. It is cleared by type 0 and type 1 packets, and by trend ticks that run
     * while flow is stopped.
     */
    private boolean alarmsOn = false;
    /**
     * Latest fixed readings from a type 1 packet: flow and volume in tenths, tank 0 to 6, pressure
     * whole. When no trend is loaded, onStartFlowButtonClick shows flow and pressure from these
     * fields.
     */
    private int basicLapInsActualFlow;
    private int basicLapInsActualVolume;
    private int basicLapInsTankLevel;
    private int basicLapInsActualPressure;
    /**
     * True once a type 2 packet has loaded a full set of ramps; the trend loop does nothing while
     * it is false. Resets and type 0 and type 1 packets clear it.
     */
    private boolean mLapInsTrendMode = false;
    /**
     * Decides whether the flow and pressure readouts show actual readings (true) or the user's set
     * points (false). The start button toggles it, and a type 1 packet forces it on. The trend
     * loop advances values only while it is true.
     */
    private boolean mFlowStarted = false;
    private ImageButton mFlowStartButton;
    private TextView mPressureDisplayedValue;
    private TextView mVolumeDisplayedValue;
    private TextView mFlowRateDisplayedValue;
    /**
     * User set points changed by the arrow buttons. Flow is in tenths and kept within 0 to 200;
     * pressure is kept within 0 to 50.
     */
    private int setFlowRate;
    private int setPressure;
    /**
     * Tone source for the alarm loop, created on the music stream at full volume when the activity
     * object is constructed, before onCreate runs, and released in onDestroy.
     */
    private ToneGenerator mLapInsBeeper = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    /**
     * Builds the display, requires an enabled adapter, loads and clamps the settings, then starts
     * the scan, alarm and trend loops. The loops are created only on the branch where Bluetooth is
     * enabled. When it is not, the activity asks the system to enable Bluetooth and finishes
     * without starting any loop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_unit_main_display);

        // Find our View instances
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Change color of the main toolbar title.
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setTextColor(Color.WHITE);

        // locate and set the main displayed values to 00
        mFlowRateDisplayedValue = (TextView) findViewById(R.id.lapinsflowrateset);
        mVolumeDisplayedValue = (TextView) findViewById(R.id.lapinsactualvolume);
        mPressureDisplayedValue = (TextView) findViewById(R.id.lapinspressureset);
        // Update fonts to the unique digital readout font
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "DS-DIGIB-eT.TTF");
        mFlowRateDisplayedValue.setTypeface(myTypeface);
        mVolumeDisplayedValue.setTypeface(myTypeface);
        mPressureDisplayedValue.setTypeface(myTypeface);
        // These literals are exactly what the formatting code elsewhere produces for zero: tenths
        // with a leading zero below 10.0, and pressure as two whole digits.
        mFlowRateDisplayedValue.setText("00.0");
        mPressureDisplayedValue.setText("00");
        mVolumeDisplayedValue.setText("00.0");

        // reset the main power button.
        mFlowStartButton = (ImageButton) findViewById(R.id.StartFlowButton);
        mFlowStartButton.setImageResource(R.drawable.powerbuttonicon60);

        // Initializes Bluetooth adapter.
        final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled.
        // If not, displays a dialog requesting user permission to enable Bluetooth and end this activity.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        } else {
            // Functionality for the Reset BLE button/image: disables the adapter,
            // the scan loop then enables it again.
            ImageButton bleReset = (ImageButton) findViewById(R.id.toolbar_ble_reset_button);
            // The listener only turns the adapter off. Scanning resumes after the scan loop's next
            // pass calls enable(), so the gap can last up to mScanTimer ms plus the time the
            // adapter needs to come back on.
            bleReset.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.disable();
                    }
                }
            });

            // The scanner is taken from the default adapter rather than mBluetoothAdapter.
            // getBluetoothLeScanner returns null while the adapter is off, so this line relies on
            // the enabled check above.
            mBluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

            // determine if we are on a tablet model that needs location enabled for ble scanning
            Boolean requireLocation = false;
            // On one particular device model, scanning is made to depend on the network location
            // provider. If that provider is off, the location settings screen opens and the
            // process exits, so the app must be launched again after the setting is changed.
            String tabletModel = Build.MODEL;
            tabletModel = tabletModel.trim();
            if (tabletModel.equals("RCT6873W42M")) requireLocation = true;
            if (requireLocation == true) {
                LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (!locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    System.exit(0);
                    return;
                }
            }

            // Settings are stored as one modified-UTF string in writeUTF framing, made of tag
            // pairs such as <deviceaddr>0000</deviceaddr>. settingsdata starts as a single space,
            // so when nothing is read, every tag lookup below returns null and its fallback
            // applies.
            String filename = "hesslapinssettings.txt";
            String settingsdata = " ";
            try {
                DataInputStream dis = new DataInputStream(openFileInput(filename));
                settingsdata = dis.readUTF();
                dis.close();
            } catch (FileNotFoundException e) {
                // On first run a default file is written for later launches, but settingsdata
                // stays blank, so this launch uses the in-code fallbacks below. For the flow high
                // limit, the file holds 99.9 and the fallback is 25.0; both end at 250 after
                // clamping.
                try {
                    createnewsettingsfile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } catch (IOException ex) {
                // Any other read failure shows a toast and leaves settingsdata blank, so all
                // fallbacks apply.
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
            // Each missing tag falls back to a value written in display units: flow and volume
            // with one decimal, tank as 0 to 6, pressure as a whole number.
            String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
            if (deviceaddr == null) deviceaddr = "0000";
            String fliporientation = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
            if (fliporientation == null)
                fliporientation = getResources().getString(R.string.English_YesNoArray_No);
            String gasflowlowalarm = getXMLTagContents(settingsdata, "<gasflowlowalarm>", "</gasflowlowalarm>");
            if (gasflowlowalarm == null) gasflowlowalarm = "0.0";
            String gasflowhighalarm = getXMLTagContents(settingsdata, "<gasflowhighalarm>", "</gasflowhighalarm>");
            if (gasflowhighalarm == null) gasflowhighalarm = "25.0";
            String gasvolumelowalarm = getXMLTagContents(settingsdata, "<gasvolumelowalarm>", "</gasvolumelowalarm>");
            if (gasvolumelowalarm == null) gasvolumelowalarm = "0.0";
            String gasvolumehighalarm = getXMLTagContents(settingsdata, "<gasvolumehighalarm>", "</gasvolumehighalarm>");
            if (gasvolumehighalarm == null) gasvolumehighalarm = "99.9";
            String tanklevellowalarm = getXMLTagContents(settingsdata, "<tanklevellowalarm>", "</tanklevellowalarm>");
            if (tanklevellowalarm == null) tanklevellowalarm = "0";
            String tanklevelhighalarm = getXMLTagContents(settingsdata, "<tanklevelhighalarm>", "</tanklevelhighalarm>");
            if (tanklevelhighalarm == null) tanklevelhighalarm = "6";
            String gaspressurelowalarm = getXMLTagContents(settingsdata, "<gaspressurelowalarm>", "</gaspressurelowalarm>");
            if (gaspressurelowalarm == null) gaspressurelowalarm = "0";
            String gaspressurehighalarm = getXMLTagContents(settingsdata, "<gaspressurehighalarm>", "</gaspressurehighalarm>");
            if (gaspressurehighalarm == null) gaspressurehighalarm = "99";

            // The address setting must contain only hexadecimal digits. It is read as a 16-bit
            // value and compared with packet bytes 4 and 5: "01A2" gives 418, which matches the
            // bytes 0x01 and 0xA2.
            deviceAddress = Integer.valueOf(deviceaddr, 16);

            // Landscape is requested first. It is replaced by reverse landscape only when the flip
            // setting equals the localized Yes string exactly, so any other text leaves normal
            // landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (fliporientation.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }

            // Flow limits are entered with one decimal and stored as tenths by deleting the point.
            // "2.5" becomes 25, but "2" becomes 2 (0.2) and "2.50" becomes 250, so the setting
            // needs exactly one decimal digit. Text that does not parse falls back to 0 for a low
            // limit and to the maximum for a high limit.
            try {
                LapInsActualFlowLowAlarm = Integer.parseInt(gasflowlowalarm.replace(".", ""));
                // Each bound test parses the string again rather than reading the stored field.
                // The tests therefore compare the raw number, not a value that has already been
                // clamped.
                if (Integer.parseInt(gasflowlowalarm.replace(".", "")) > 250) {
                    LapInsActualFlowLowAlarm = 250;
                }
                if (Integer.parseInt(gasflowlowalarm.replace(".", "")) < 0) {
                    LapInsActualFlowLowAlarm = 0;
                }
            } catch (NumberFormatException e) {
                LapInsActualFlowLowAlarm = 0;
            }
            try {
                // The high limit is capped at 250, then compared with the low limit using its raw
                // parsed value. For example, a low of "5.0" (50) and a high of "3.0" (30) give a
                // high limit of 50.
                LapInsActualFlowHighAlarm = Integer.parseInt(gasflowhighalarm.replace(".", ""));
                if (Integer.parseInt(gasflowhighalarm.replace(".", "")) > 250) {
                    LapInsActualFlowHighAlarm = 250;
                }
                if (Integer.parseInt(gasflowhighalarm.replace(".", "")) < LapInsActualFlowLowAlarm) {
                    LapInsActualFlowHighAlarm = LapInsActualFlowLowAlarm;
                }
            } catch (NumberFormatException e) {
                LapInsActualFlowHighAlarm = 250;
            }
            try {
                // Volume limits follow the same tenths rule with a ceiling of 999, which displays
                // as 99.9.
                LapInsActualVolumeLowAlarm = Integer.parseInt(gasvolumelowalarm.replace(".", ""));
                if (Integer.parseInt(gasvolumelowalarm.replace(".", "")) > 999) {
                    LapInsActualVolumeLowAlarm = 999;
                }
                if (Integer.parseInt(gasvolumelowalarm.replace(".", "")) < 0) {
                    LapInsActualVolumeLowAlarm = 0;
                }
            } catch (NumberFormatException e) {
                LapInsActualVolumeLowAlarm = 0;
            }
            try {
                LapInsActualVolumeHighAlarm = Integer.parseInt(gasvolumehighalarm.replace(".", ""));
                if (Integer.parseInt(gasvolumehighalarm.replace(".", "")) > 999) {
                    LapInsActualVolumeHighAlarm = 999;
                }
                if (Integer.parseInt(gasvolumehighalarm.replace(".", "")) < LapInsActualVolumeLowAlarm) {
                    LapInsActualVolumeHighAlarm = LapInsActualVolumeLowAlarm;
                }
            } catch (NumberFormatException e) {
                LapInsActualVolumeHighAlarm = 999;
            }
            try {
                // Tank and pressure limits are whole numbers, parsed without removing a point.
                // "3.0" therefore fails to parse and takes that slot's default: 0 for a low limit,
                // the maximum for a high limit.
                LapInsTankLevelLowAlarm = Integer.parseInt(tanklevellowalarm);
                if (Integer.parseInt(tanklevellowalarm) > 6) {
                    LapInsTankLevelLowAlarm = 6;
                }
                if (Integer.parseInt(tanklevellowalarm) < 0) {
                    LapInsTankLevelLowAlarm = 0;
                }
            } catch (NumberFormatException e) {
                LapInsTankLevelLowAlarm = 0;
            }
            try {
                LapInsTankLevelHighAlarm = Integer.parseInt(tanklevelhighalarm);
                if (Integer.parseInt(tanklevelhighalarm) > 6) {
                    LapInsTankLevelHighAlarm = 6;
                }
                if (Integer.parseInt(tanklevelhighalarm) < LapInsTankLevelLowAlarm) {
                    LapInsTankLevelHighAlarm = LapInsTankLevelLowAlarm;
                }
            } catch (NumberFormatException e) {
                LapInsTankLevelHighAlarm = 6;
            }
            try {
                // Pressure limits are kept within 0 to 99. A low setting of 120 becomes 99, and
                // the high limit is then raised to at least that value.
                LapInsActualPressureLowAlarm = Integer.parseInt(gaspressurelowalarm);
                if (Integer.parseInt(gaspressurelowalarm) > 99) {
                    LapInsActualPressureLowAlarm = 99;
                }
                if (Integer.parseInt(gaspressurelowalarm) < 0) {
                    LapInsActualPressureLowAlarm = 0;
                }
            } catch (NumberFormatException e) {
                LapInsActualPressureLowAlarm = 0;
            }
            try {
                LapInsActualPressureHighAlarm = Integer.parseInt(gaspressurehighalarm);
                if (Integer.parseInt(gaspressurehighalarm) > 99) {
                    LapInsActualPressureHighAlarm = 99;
                }
                if (Integer.parseInt(gaspressurehighalarm) < LapInsActualPressureLowAlarm) {
                    LapInsActualPressureHighAlarm = LapInsActualPressureLowAlarm;
                }
            } catch (NumberFormatException e) {
                LapInsActualPressureHighAlarm = 99;
            }



            // The scan loop runs on the main thread every mScanTimer ms and reposts itself in both
            // branches. It keeps running after the adapter is switched off by the reset button or
            // by onScanFailed, which is what brings the adapter back.
            final Runnable scanLoopPass = new Runnable() {
                @Override
                public void run() {
                    // Each pass starts a fresh scan, which the stop handler ends mScanPeriod ms
                    // later, shortly before this loop's next pass.
                    if (mBluetoothAdapter.isEnabled()) {
                        scanLeAdvertisements(true);
                        BLEScanLoop.postDelayed(this, mScanTimer);
                    } else {
                        // A disabled adapter is switched back on here. Enabling is not instant, so
                        // the next pass, mScanTimer ms later, is the first one that can scan
                        // again.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.System_EnablingBT), Toast.LENGTH_SHORT).show();
                        mBluetoothAdapter.enable();
                        BLEScanLoop.postDelayed(this, mScanTimer);
                    }
                }
            };
            // The three loops start on their own first delays. Scanning begins five seconds after
            // creation, while alarm and trend ticks begin after one second.
            BLEScanLoop.postDelayed(scanLoopPass, mScanTimer);

            // The alarm loop sounds the auto-redial alert tone for 500 ms on each mAlarmTimer tick
            // while alarmsOn is true. It only reads the flag; the scan callback and the trend loop
            // decide its value.
            final Runnable alarmLoopTick = new Runnable() {
                @Override
                public void run() {
                    if (alarmsOn) {
                        mLapInsBeeper.startTone(ToneGenerator.TONE_CDMA_ALERT_AUTOREDIAL_LITE, 500);
                    }
                    AlarmLoop.postDelayed(this, mAlarmTimer);
                }
            };
            AlarmLoop.postDelayed(alarmLoopTick, mAlarmTimer);

            // The trend loop runs once per mTrendTimer ms. While a trend is loaded and flow is
            // started, it moves each of the four readings toward its end value, redraws them and
            // recomputes alarmsOn. Each reading has its own counter, so it can step less often
            // than every tick.
            final Runnable trendLoopTick = new Runnable() {
                @Override
                public void run() {
                    if (mLapInsTrendMode == true) {
                        // With flow stopped the ramps are frozen. Alarms are silenced, and only
                        // the tank image is refreshed from the current trend level, because the
                        // numeric flow and pressure readouts are showing set points.
                        if (mFlowStarted == false) {
                            alarmsOn = false;
                            ImageView tanklevel = (ImageView) findViewById(R.id.lapinstanklevelactualled);
                            if (trendLapInsTankLevel <= 0) {
                                tanklevel.setImageResource(R.drawable.tanklevel00);
                            } else if (trendLapInsTankLevel == 1) {
                                tanklevel.setImageResource(R.drawable.tanklevel01);
                            } else if (trendLapInsTankLevel == 2) {
                                tanklevel.setImageResource(R.drawable.tanklevel02);
                            } else if (trendLapInsTankLevel == 3) {
                                tanklevel.setImageResource(R.drawable.tanklevel03);
                            } else if (trendLapInsTankLevel == 4) {
                                tanklevel.setImageResource(R.drawable.tanklevel04);
                            } else if (trendLapInsTankLevel == 5) {
                                tanklevel.setImageResource(R.drawable.tanklevel05);
                            } else if (trendLapInsTankLevel >= 6) {
                                tanklevel.setImageResource(R.drawable.tanklevel06);
                            }
                        } else {
                            // The counter holds each flow step back for IncrementInterval ticks.
                            // With an interval of 4, the value changes on every fourth tick.
                            LapInsActualFlowTrendCounter = LapInsActualFlowTrendCounter + 1;
                            if (LapInsActualFlowTrendCounter >= LapInsActualFlowIncrementInterval) {
                                LapInsActualFlowTrendCounter = 0;
                                // The ramp direction comes from comparing start with end. The
                                // value moves only while it lies between them. Once it has been
                                // clamped to the end, later ticks push it past the end and the
                                // clamp returns it, so it stays there.
                                if (trendLapInsActualFlowStart > trendLapInsActualFlowEnd) {
                                    if (trendLapInsActualFlow >= trendLapInsActualFlowEnd && trendLapInsActualFlow <= trendLapInsActualFlowStart) {
                                        trendLapInsActualFlow = trendLapInsActualFlow - LapInsActualFlowIncrement;
                                        if (trendLapInsActualFlow < trendLapInsActualFlowEnd) {
                                            trendLapInsActualFlow = trendLapInsActualFlowEnd;
                                        }
                                        // A result at or below 0, or at or above 999, is replaced
                                        // by the end value, so a falling ramp that ends at 0 lands
                                        // exactly on 0.
                                        if (trendLapInsActualFlow <= 0 || trendLapInsActualFlow >= 999) {
                                            trendLapInsActualFlow = trendLapInsActualFlowEnd;
                                        }
                                    }
                                } else {
                                    // The rising ramp mirrors the falling one: add the step, then
                                    // clamp to the end. For example, a value of 195 with a step of
                                    // 10 and an end of 200 becomes 205 and is clamped to 200.
                                    if (trendLapInsActualFlow >= trendLapInsActualFlowStart && trendLapInsActualFlow <= trendLapInsActualFlowEnd) {
                                        trendLapInsActualFlow = trendLapInsActualFlow + LapInsActualFlowIncrement;
                                        if (trendLapInsActualFlow > trendLapInsActualFlowEnd) {
                                            trendLapInsActualFlow = trendLapInsActualFlowEnd;
                                        }
                                        if (trendLapInsActualFlow <= 0 || trendLapInsActualFlow >= 999) {
                                            trendLapInsActualFlow = trendLapInsActualFlowEnd;
                                        }
                                    }
                                }
                                // Flow is held in tenths. 57 is shown as "0" + "5.7" = "05.7" and
                                // 123 as "12.3", so the readout always has two digits before the
                                // point.
                                if (trendLapInsActualFlow < 100) {
                                    mFlowRateDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", (double) trendLapInsActualFlow / 10));
                                } else {
                                    mFlowRateDisplayedValue.setText(String.format(Locale.US, "%.1f", (double) trendLapInsActualFlow / 10));
                                }
                                ImageView flowrateactual = (ImageView) findViewById(R.id.lapinsflowactualled);
                                // The flow bar image is chosen by band. Bands are 3 or 4 tenths
                                // wide below 20, 10 tenths wide from 20 to 129, then 30 and 20
                                // wide. Negative values share the lowest image, and 200 or more
                                // takes the last.
                                if (trendLapInsActualFlow < 0) {
                                    flowrateactual.setImageResource(R.drawable.flowactual01);
                                } else if (trendLapInsActualFlow >= 0 && trendLapInsActualFlow < 4) {
                                    flowrateactual.setImageResource(R.drawable.flowactual01);
                                } else if (trendLapInsActualFlow >= 4 && trendLapInsActualFlow < 7) {
                                    flowrateactual.setImageResource(R.drawable.flowactual02);
                                } else if (trendLapInsActualFlow >= 7 && trendLapInsActualFlow < 10) {
                                    flowrateactual.setImageResource(R.drawable.flowactual03);
                                } else if (trendLapInsActualFlow >= 10 && trendLapInsActualFlow < 14) {
                                    flowrateactual.setImageResource(R.drawable.flowactual04);
                                } else if (trendLapInsActualFlow >= 14 && trendLapInsActualFlow < 17) {
                                    flowrateactual.setImageResource(R.drawable.flowactual05);
                                } else if (trendLapInsActualFlow >= 17 && trendLapInsActualFlow < 20) {
                                    flowrateactual.setImageResource(R.drawable.flowactual06);
                                } else if (trendLapInsActualFlow >= 20 && trendLapInsActualFlow < 30) {
                                    flowrateactual.setImageResource(R.drawable.flowactual07);
                                } else if (trendLapInsActualFlow >= 30 && trendLapInsActualFlow < 40) {
                                    flowrateactual.setImageResource(R.drawable.flowactual08);
                                } else if (trendLapInsActualFlow >= 40 && trendLapInsActualFlow < 50) {
                                    flowrateactual.setImageResource(R.drawable.flowactual09);
                                } else if (trendLapInsActualFlow >= 50 && trendLapInsActualFlow < 60) {
                                    flowrateactual.setImageResource(R.drawable.flowactual10);
                                } else if (trendLapInsActualFlow >= 60 && trendLapInsActualFlow < 70) {
                                    flowrateactual.setImageResource(R.drawable.flowactual11);
                                } else if (trendLapInsActualFlow >= 70 && trendLapInsActualFlow < 80) {
                                    flowrateactual.setImageResource(R.drawable.flowactual12);
                                } else if (trendLapInsActualFlow >= 80 && trendLapInsActualFlow < 90) {
                                    flowrateactual.setImageResource(R.drawable.flowactual13);
                                } else if (trendLapInsActualFlow >= 90 && trendLapInsActualFlow < 100) {
                                    flowrateactual.setImageResource(R.drawable.flowactual14);
                                } else if (trendLapInsActualFlow >= 100 && trendLapInsActualFlow < 110) {
                                    flowrateactual.setImageResource(R.drawable.flowactual15);
                                } else if (trendLapInsActualFlow >= 110 && trendLapInsActualFlow < 120) {
                                    flowrateactual.setImageResource(R.drawable.flowactual16);
                                } else if (trendLapInsActualFlow >= 120 && trendLapInsActualFlow < 130) {
                                    flowrateactual.setImageResource(R.drawable.flowactual17);
                                } else if (trendLapInsActualFlow >= 130 && trendLapInsActualFlow < 160) {
                                    flowrateactual.setImageResource(R.drawable.flowactual18);
                                } else if (trendLapInsActualFlow >= 160 && trendLapInsActualFlow < 180) {
                                    flowrateactual.setImageResource(R.drawable.flowactual19);
                                } else if (trendLapInsActualFlow >= 180 && trendLapInsActualFlow < 200) {
                                    flowrateactual.setImageResource(R.drawable.flowactual20);
                                } else if (trendLapInsActualFlow >= 200) {
                                    flowrateactual.setImageResource(R.drawable.flowactual21);
                                }
                            }
                            // Volume uses the same counter, step and clamp rule within 0 to 999.
                            // It redraws only the numeric readout, because volume has no bar
                            // image.
                            LapInsActualVolumeTrendCounter = LapInsActualVolumeTrendCounter + 1;
                            if (LapInsActualVolumeTrendCounter >= LapInsActualVolumeIncrementInterval) {
                                LapInsActualVolumeTrendCounter = 0;
                                if (trendLapInsActualVolumeStart > trendLapInsActualVolumeEnd) {
                                    if (trendLapInsActualVolume >= trendLapInsActualVolumeEnd && trendLapInsActualVolume <= trendLapInsActualVolumeStart) {
                                        trendLapInsActualVolume = trendLapInsActualVolume - LapInsActualVolumeIncrement;
                                        if (trendLapInsActualVolume < trendLapInsActualVolumeEnd) {
                                            trendLapInsActualVolume = trendLapInsActualVolumeEnd;
                                        }
                                        if (trendLapInsActualVolume <= 0 || trendLapInsActualVolume >= 999) {
                                            trendLapInsActualVolume = trendLapInsActualVolumeEnd;
                                        }
                                    }
                                } else {
                                    if (trendLapInsActualVolume >= trendLapInsActualVolumeStart && trendLapInsActualVolume <= trendLapInsActualVolumeEnd) {
                                        trendLapInsActualVolume = trendLapInsActualVolume + LapInsActualVolumeIncrement;
                                        if (trendLapInsActualVolume > trendLapInsActualVolumeEnd) {
                                            trendLapInsActualVolume = trendLapInsActualVolumeEnd;
                                        }
                                        if (trendLapInsActualVolume <= 0 || trendLapInsActualVolume >= 999) {
                                            trendLapInsActualVolume = trendLapInsActualVolumeEnd;
                                        }
                                    }
                                }
                                if (trendLapInsActualVolume < 100) {
                                    mVolumeDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", ((double) trendLapInsActualVolume / 10)));
                                } else {
                                    mVolumeDisplayedValue.setText(String.format(Locale.US, "%.1f", ((double) trendLapInsActualVolume / 10)));
                                }
                            }
                            // Tank level steps in whole units. Here the replacement bound is 6, so
                            // a result of 6 or more, or of 0 or less, is replaced by the end
                            // value.
                            LapInsTankLevelTrendCounter = LapInsTankLevelTrendCounter + 1;
                            if (LapInsTankLevelTrendCounter >= LapInsTankLevelIncrementInterval) {
                                LapInsTankLevelTrendCounter = 0;
                                if (trendLapInsTankLevelStart > trendLapInsTankLevelEnd) {
                                    if (trendLapInsTankLevel >= trendLapInsTankLevelEnd && trendLapInsTankLevel <= trendLapInsTankLevelStart) {
                                        trendLapInsTankLevel = trendLapInsTankLevel - LapInsTankLevelIncrement;
                                        if (trendLapInsTankLevel < trendLapInsTankLevelEnd) {
                                            trendLapInsTankLevel = trendLapInsTankLevelEnd;
                                        }
                                        if (trendLapInsTankLevel <= 0 || trendLapInsTankLevel >= 6) {
                                            trendLapInsTankLevel = trendLapInsTankLevelEnd;
                                        }
                                    }
                                } else {
                                    if (trendLapInsTankLevel >= trendLapInsTankLevelStart && trendLapInsTankLevel <= trendLapInsTankLevelEnd) {
                                        trendLapInsTankLevel = trendLapInsTankLevel + LapInsTankLevelIncrement;
                                        if (trendLapInsTankLevel > trendLapInsTankLevelEnd) {
                                            trendLapInsTankLevel = trendLapInsTankLevelEnd;
                                        }
                                        if (trendLapInsTankLevel <= 0 || trendLapInsTankLevel >= 6) {
                                            trendLapInsTankLevel = trendLapInsTankLevelEnd;
                                        }
                                    }
                                }
                                // The tank image is a direct lookup of the level 0 to 6. Values
                                // outside that range take the image at the nearest end.
                                ImageView tanklevel = (ImageView) findViewById(R.id.lapinstanklevelactualled);
                                if (trendLapInsTankLevel <= 0) {
                                    tanklevel.setImageResource(R.drawable.tanklevel00);
                                } else if (trendLapInsTankLevel == 1) {
                                    tanklevel.setImageResource(R.drawable.tanklevel01);
                                } else if (trendLapInsTankLevel == 2) {
                                    tanklevel.setImageResource(R.drawable.tanklevel02);
                                } else if (trendLapInsTankLevel == 3) {
                                    tanklevel.setImageResource(R.drawable.tanklevel03);
                                } else if (trendLapInsTankLevel == 4) {
                                    tanklevel.setImageResource(R.drawable.tanklevel04);
                                } else if (trendLapInsTankLevel == 5) {
                                    tanklevel.setImageResource(R.drawable.tanklevel05);
                                } else if (trendLapInsTankLevel >= 6) {
                                    tanklevel.setImageResource(R.drawable.tanklevel06);
                                }
                            }
                            // Pressure follows the same stepping rule in whole units, with 99 as
                            // the replacement bound.
                            LapInsActualPressureTrendCounter = LapInsActualPressureTrendCounter + 1;
                            if (LapInsActualPressureTrendCounter >= LapInsActualPressureIncrementInterval) {
                                LapInsActualPressureTrendCounter = 0;
                                if (trendLapInsActualPressureStart > trendLapInsActualPressureEnd) {
                                    if (trendLapInsActualPressure >= trendLapInsActualPressureEnd && trendLapInsActualPressure <= trendLapInsActualPressureStart) {
                                        trendLapInsActualPressure = trendLapInsActualPressure - LapInsActualPressureIncrement;
                                        if (trendLapInsActualPressure < trendLapInsActualPressureEnd) {
                                            trendLapInsActualPressure = trendLapInsActualPressureEnd;
                                        }
                                        if (trendLapInsActualPressure <= 0 || trendLapInsActualPressure >= 99) {
                                            trendLapInsActualPressure = trendLapInsActualPressureEnd;
                                        }
                                    }
                                } else {
                                    if (trendLapInsActualPressure >= trendLapInsActualPressureStart && trendLapInsActualPressure <= trendLapInsActualPressureEnd) {
                                        trendLapInsActualPressure = trendLapInsActualPressure + LapInsActualPressureIncrement;
                                        if (trendLapInsActualPressure > trendLapInsActualPressureEnd) {
                                            trendLapInsActualPressure = trendLapInsActualPressureEnd;
                                        }
                                        if (trendLapInsActualPressure <= 0 || trendLapInsActualPressure >= 99) {
                                            trendLapInsActualPressure = trendLapInsActualPressureEnd;
                                        }
                                    }
                                }
                                // Pressure is shown as two characters: 7 becomes "07" and 45 stays
                                // "45". %2s only pads, and values never exceed 99 here.
                                if (trendLapInsActualPressure < 10) {
                                    mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", "0" + String.valueOf(trendLapInsActualPressure)));
                                } else {
                                    mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", String.valueOf(trendLapInsActualPressure)));
                                }
                                ImageView pressureactual = (ImageView) findViewById(R.id.lapinspressureactualled);
                                // Pressure bar bands are 2 units wide below 10, 1 unit wide from
                                // 10 to 19, and 2 units wide from 20 to 29. Exactly 30 has its own
                                // image, 31 to 39 and 40 to 49 share one image each, and 50 or
                                // more takes the last.
                                if (trendLapInsActualPressure < 0) {
                                    pressureactual.setImageResource(R.drawable.pressureactual01);
                                } else if (trendLapInsActualPressure >= 0 && trendLapInsActualPressure < 2) {
                                    pressureactual.setImageResource(R.drawable.pressureactual01);
                                } else if (trendLapInsActualPressure >= 2 && trendLapInsActualPressure < 4) {
                                    pressureactual.setImageResource(R.drawable.pressureactual02);
                                } else if (trendLapInsActualPressure >= 4 && trendLapInsActualPressure < 6) {
                                    pressureactual.setImageResource(R.drawable.pressureactual03);
                                } else if (trendLapInsActualPressure >= 6 && trendLapInsActualPressure < 8) {
                                    pressureactual.setImageResource(R.drawable.pressureactual04);
                                } else if (trendLapInsActualPressure >= 8 && trendLapInsActualPressure < 10) {
                                    pressureactual.setImageResource(R.drawable.pressureactual05);
                                } else if (trendLapInsActualPressure >= 10 && trendLapInsActualPressure < 11) {
                                    pressureactual.setImageResource(R.drawable.pressureactual06);
                                } else if (trendLapInsActualPressure >= 11 && trendLapInsActualPressure < 12) {
                                    pressureactual.setImageResource(R.drawable.pressureactual07);
                                } else if (trendLapInsActualPressure >= 12 && trendLapInsActualPressure < 13) {
                                    pressureactual.setImageResource(R.drawable.pressureactual08);
                                } else if (trendLapInsActualPressure >= 13 && trendLapInsActualPressure < 14) {
                                    pressureactual.setImageResource(R.drawable.pressureactual09);
                                } else if (trendLapInsActualPressure >= 14 && trendLapInsActualPressure < 15) {
                                    pressureactual.setImageResource(R.drawable.pressureactual10);
                                } else if (trendLapInsActualPressure >= 15 && trendLapInsActualPressure < 16) {
                                    pressureactual.setImageResource(R.drawable.pressureactual11);
                                } else if (trendLapInsActualPressure >= 16 && trendLapInsActualPressure < 17) {
                                    pressureactual.setImageResource(R.drawable.pressureactual12);
                                } else if (trendLapInsActualPressure >= 17 && trendLapInsActualPressure < 18) {
                                    pressureactual.setImageResource(R.drawable.pressureactual13);
                                } else if (trendLapInsActualPressure >= 18 && trendLapInsActualPressure < 19) {
                                    pressureactual.setImageResource(R.drawable.pressureactual14);
                                } else if (trendLapInsActualPressure >= 19 && trendLapInsActualPressure < 20) {
                                    pressureactual.setImageResource(R.drawable.pressureactual15);
                                } else if (trendLapInsActualPressure >= 20 && trendLapInsActualPressure < 22) {
                                    pressureactual.setImageResource(R.drawable.pressureactual16);
                                } else if (trendLapInsActualPressure >= 22 && trendLapInsActualPressure < 24) {
                                    pressureactual.setImageResource(R.drawable.pressureactual17);
                                } else if (trendLapInsActualPressure >= 24 && trendLapInsActualPressure < 26) {
                                    pressureactual.setImageResource(R.drawable.pressureactual18);
                                } else if (trendLapInsActualPressure >= 26 && trendLapInsActualPressure < 28) {
                                    pressureactual.setImageResource(R.drawable.pressureactual19);
                                } else if (trendLapInsActualPressure >= 28 && trendLapInsActualPressure < 30) {
                                    pressureactual.setImageResource(R.drawable.pressureactual20);
                                } else if (trendLapInsActualPressure == 30) {
                                    pressureactual.setImageResource(R.drawable.pressureactual21);
                                } else if (trendLapInsActualPressure >= 30 && trendLapInsActualPressure < 40) {
                                    pressureactual.setImageResource(R.drawable.pressureactual22);
                                } else if (trendLapInsActualPressure >= 40 && trendLapInsActualPressure < 50) {
                                    pressureactual.setImageResource(R.drawable.pressureactual23);
                                } else if (trendLapInsActualPressure >= 50) {
                                    pressureactual.setImageResource(R.drawable.pressureactual24);
                                }
                            }
                            // alarmsOn is rebuilt from all four current trend values on every
                            // advancing tick. It turns on when any value is below its low limit or
                            // above its high limit; for example, flow 30 (3.0) against a low limit
                            // of 50.
                            alarmsOn = false;
                            if (trendLapInsActualFlow < LapInsActualFlowLowAlarm) {
                                alarmsOn = true;
                            }
                            if (trendLapInsActualFlow > LapInsActualFlowHighAlarm) {
                                alarmsOn = true;
                            }
                            if (trendLapInsActualVolume < LapInsActualVolumeLowAlarm) {
                                alarmsOn = true;
                            }
                            if (trendLapInsActualVolume > LapInsActualVolumeHighAlarm) {
                                alarmsOn = true;
                            }
                            if (trendLapInsTankLevel < LapInsTankLevelLowAlarm) {
                                alarmsOn = true;
                            }
                            if (trendLapInsTankLevel > LapInsTankLevelHighAlarm) {
                                alarmsOn = true;
                            }
                            if (trendLapInsActualPressure > LapInsActualPressureHighAlarm) {
                                alarmsOn = true;
                            }
                            if (trendLapInsActualPressure < LapInsActualPressureLowAlarm) {
                                alarmsOn = true;
                            }
                        }
                    }
                    // The loop is reposted whatever happened above, so it keeps ticking while no
                    // trend is loaded.
                    TrendLoop.postDelayed(this, mTrendTimer);
                }
            };
            TrendLoop.postDelayed(trendLoopTick, mTrendTimer);
        }
    }


    /**
     * Fills the toolbar with the about and settings actions handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hess_unit_main_toolbar_menu, menu);
        return true;
    }

    /**
     * Opens the about or settings screen for those two items. Any other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_about) {
            hessaboutpage();
            return true;
        } else if (id == R.id.action_settings) {
            hesssettingspage();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void hessaboutpage() {
        Intent intent = new Intent(this, hess_unit_about_activity.class);
        startActivity(intent);
    }

    /**
     * Starts the settings screen. onResume rereads the settings file when this activity returns to
     * the front.
     */
    public void hesssettingspage() {
        Intent intent = new Intent(this, hess_unit_settings_activity.class);
        startActivity(intent);
    }

    /**
     * Runs on every return to the foreground, including right after onCreate. It rereads and
     * clamps the settings so the alarm checks see values changed while away, then sets every
     * reading and set point back to zero. Unlike onCreate, a missing settings file only shows a
     * toast here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (clickWait+transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }
        // Restores the idle title colour. Each accepted packet turns the title cyan for 1500 ms.
        try {
            // Change color of the main toolbar title.
            TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
            toolbar_title.setTextColor(Color.WHITE);
        } catch (Exception e) {
        }

        // If Bluetooth was switched off while the activity was away, the same enable-and-finish
        // path as onCreate is taken, and the settings reload and display reset are skipped.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        } else {
            // The same parsing and clamping as onCreate, including the one-decimal tenths rule for
            // flow and volume. The two copies must agree, or limits would change between launch
            // and resume.
            String filename = "hesslapinssettings.txt";
            String settingsdata = " ";
            try {
                DataInputStream dis = new DataInputStream(openFileInput(filename));
                settingsdata = dis.readUTF();
                dis.close();
            } catch (FileNotFoundException e) {
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
            } catch (IOException ex) {
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
            String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
            if (deviceaddr == null) deviceaddr = "0000";
            String fliporientation = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
            if (fliporientation == null)
                fliporientation = getResources().getString(R.string.English_YesNoArray_No);
            String gasflowlowalarm = getXMLTagContents(settingsdata, "<gasflowlowalarm>", "</gasflowlowalarm>");
            if (gasflowlowalarm == null) gasflowlowalarm = "0.0";
            String gasflowhighalarm = getXMLTagContents(settingsdata, "<gasflowhighalarm>", "</gasflowhighalarm>");
            if (gasflowhighalarm == null) gasflowhighalarm = "25.0";
            String gasvolumelowalarm = getXMLTagContents(settingsdata, "<gasvolumelowalarm>", "</gasvolumelowalarm>");
            if (gasvolumelowalarm == null) gasvolumelowalarm = "0.0";
            String gasvolumehighalarm = getXMLTagContents(settingsdata, "<gasvolumehighalarm>", "</gasvolumehighalarm>");
            if (gasvolumehighalarm == null) gasvolumehighalarm = "99.9";
            String tanklevellowalarm = getXMLTagContents(settingsdata, "<tanklevellowalarm>", "</tanklevellowalarm>");
            if (tanklevellowalarm == null) tanklevellowalarm = "0";
            String tanklevelhighalarm = getXMLTagContents(settingsdata, "<tanklevelhighalarm>", "</tanklevelhighalarm>");
            if (tanklevelhighalarm == null) tanklevelhighalarm = "6";
            String gaspressurelowalarm = getXMLTagContents(settingsdata, "<gaspressurelowalarm>", "</gaspressurelowalarm>");
            if (gaspressurelowalarm == null) gaspressurelowalarm = "0";
            String gaspressurehighalarm = getXMLTagContents(settingsdata, "<gaspressurehighalarm>", "</gaspressurehighalarm>");
            if (gaspressurehighalarm == null) gaspressurehighalarm = "99";

            deviceAddress = Integer.valueOf(deviceaddr, 16);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (fliporientation.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }

            try {
                LapInsActualFlowLowAlarm = Integer.parseInt(gasflowlowalarm.replace(".", ""));
                if (Integer.parseInt(gasflowlowalarm.replace(".", "")) > 250) {
                    LapInsActualFlowLowAlarm = 250;
                }
                if (Integer.parseInt(gasflowlowalarm.replace(".", "")) < 0) {
                    LapInsActualFlowLowAlarm = 0;
                }
            } catch (NumberFormatException e) {
                LapInsActualFlowLowAlarm = 0;
            }
            try {
                LapInsActualFlowHighAlarm = Integer.parseInt(gasflowhighalarm.replace(".", ""));
                if (Integer.parseInt(gasflowhighalarm.replace(".", "")) > 250) {
                    LapInsActualFlowHighAlarm = 250;
                }
                if (Integer.parseInt(gasflowhighalarm.replace(".", "")) < LapInsActualFlowLowAlarm) {
                    LapInsActualFlowHighAlarm = LapInsActualFlowLowAlarm;
                }
            } catch (NumberFormatException e) {
                LapInsActualFlowHighAlarm = 250;
            }
            try {
                LapInsActualVolumeLowAlarm = Integer.parseInt(gasvolumelowalarm.replace(".", ""));
                if (Integer.parseInt(gasvolumelowalarm.replace(".", "")) > 999) {
                    LapInsActualVolumeLowAlarm = 999;
                }
                if (Integer.parseInt(gasvolumelowalarm.replace(".", "")) < 0) {
                    LapInsActualVolumeLowAlarm = 0;
                }
            } catch (NumberFormatException e) {
                LapInsActualVolumeLowAlarm = 0;
            }
            try {
                LapInsActualVolumeHighAlarm = Integer.parseInt(gasvolumehighalarm.replace(".", ""));
                if (Integer.parseInt(gasvolumehighalarm.replace(".", "")) > 999) {
                    LapInsActualVolumeHighAlarm = 999;
                }
                if (Integer.parseInt(gasvolumehighalarm.replace(".", "")) < LapInsActualVolumeLowAlarm) {
                    LapInsActualVolumeHighAlarm = LapInsActualVolumeLowAlarm;
                }
            } catch (NumberFormatException e) {
                LapInsActualVolumeHighAlarm = 999;
            }
            try {
                LapInsTankLevelLowAlarm = Integer.parseInt(tanklevellowalarm);
                if (Integer.parseInt(tanklevellowalarm) > 6) {
                    LapInsTankLevelLowAlarm = 6;
                }
                if (Integer.parseInt(tanklevellowalarm) < 0) {
                    LapInsTankLevelLowAlarm = 0;
                }
            } catch (NumberFormatException e) {
                LapInsTankLevelLowAlarm = 0;
            }
            try {
                LapInsTankLevelHighAlarm = Integer.parseInt(tanklevelhighalarm);
                if (Integer.parseInt(tanklevelhighalarm) > 6) {
                    LapInsTankLevelHighAlarm = 6;
                }
                if (Integer.parseInt(tanklevelhighalarm) < LapInsTankLevelLowAlarm) {
                    LapInsTankLevelHighAlarm = LapInsTankLevelLowAlarm;
                }
            } catch (NumberFormatException e) {
                LapInsTankLevelHighAlarm = 6;
            }
            try {
                LapInsActualPressureLowAlarm = Integer.parseInt(gaspressurelowalarm);
                if (Integer.parseInt(gaspressurelowalarm) > 99) {
                    LapInsActualPressureLowAlarm = 99;
                }
                if (Integer.parseInt(gaspressurelowalarm) < 0) {
                    LapInsActualPressureLowAlarm = 0;
                }
            } catch (NumberFormatException e) {
                LapInsActualPressureLowAlarm = 0;
            }
            try {
                LapInsActualPressureHighAlarm = Integer.parseInt(gaspressurehighalarm);
                if (Integer.parseInt(gaspressurehighalarm) > 99) {
                    LapInsActualPressureHighAlarm = 99;
                }
                if (Integer.parseInt(gaspressurehighalarm) < LapInsActualPressureLowAlarm) {
                    LapInsActualPressureHighAlarm = LapInsActualPressureLowAlarm;
                }
            } catch (NumberFormatException e) {
                LapInsActualPressureHighAlarm = 99;
            }

            // When resuming reset all to zeros
            mLapInsTrendMode = false;
            mFlowStarted = false;
            mFlowStartButton.setImageResource(R.drawable.powerbuttonicon60);
            // With the basic readings zeroed, pressing start shows "00.0" and "00" until a type 1
            // packet supplies real values.
            basicLapInsActualFlow = 0;
            ImageView flowrateactual = (ImageView) findViewById(R.id.lapinsflowactualled);
            flowrateactual.setImageResource(R.drawable.flowactual01);
            basicLapInsActualVolume = 0;
            if (basicLapInsActualVolume < 100) {
                mVolumeDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", (double) basicLapInsActualVolume / 10));
            } else {
                mVolumeDisplayedValue.setText(String.format(Locale.US, "%.1f", (double) basicLapInsActualVolume / 10));
            }
            basicLapInsTankLevel = 4;
            ImageView tanklevel = (ImageView) findViewById(R.id.lapinstanklevelactualled);
            tanklevel.setImageResource(R.drawable.tanklevel06);
            basicLapInsActualPressure = 0;
            ImageView pressureactual = (ImageView) findViewById(R.id.lapinspressureactualled);
            pressureactual.setImageResource(R.drawable.pressureactual01);
            setPressure = 0;
            setFlowRate = 0;
            // The set points are zeroed too, so the arrow buttons count again from 0.
            if (setFlowRate < 100) {
                mFlowRateDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", (double) setFlowRate / 10));
            } else {
                mFlowRateDisplayedValue.setText(String.format(Locale.US, "%.1f", (double) setFlowRate / 10));
            }
            ImageView flowratesetting = (ImageView) findViewById(R.id.lapinsflowsettingled);
            flowratesetting.setImageResource(R.drawable.flowsetting01);
            if (setPressure < 10) {
                mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", "0" + String.valueOf(setPressure)));
            } else {
                mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", String.valueOf(setPressure)));
            }
            ImageView pressuresetting = (ImageView) findViewById(R.id.lapinspressuresettingled);
            pressuresetting.setImageResource(R.drawable.pressuresetting01);
        }
    }

    /**
     * Mirrors the reset in onResume and also clears trend mode, the flow-started flag and the
     * alarm. The trend loop then does nothing, and the start button shows its off image.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // when leaving reset the displayed values to their start values
        mLapInsTrendMode = false;
        mFlowStarted = false;
        alarmsOn = false;
        mFlowStartButton.setImageResource(R.drawable.powerbuttonicon60);
        basicLapInsActualFlow = 0;
        ImageView flowrateactual = (ImageView) findViewById(R.id.lapinsflowactualled);
        flowrateactual.setImageResource(R.drawable.flowactual01);
        basicLapInsActualVolume = 0;
        if (basicLapInsActualVolume < 100) {
            mVolumeDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", (double) basicLapInsActualVolume / 10));
        } else {
            mVolumeDisplayedValue.setText(String.format(Locale.US, "%.1f", (double) basicLapInsActualVolume / 10));
        }
        basicLapInsTankLevel = 4;
        ImageView tanklevel = (ImageView) findViewById(R.id.lapinstanklevelactualled);
        tanklevel.setImageResource(R.drawable.tanklevel06);
        basicLapInsActualPressure = 0;
        ImageView pressureactual = (ImageView) findViewById(R.id.lapinspressureactualled);
        pressureactual.setImageResource(R.drawable.pressureactual01);
        setPressure = 0;
        setFlowRate = 0;
        if (setFlowRate < 100) {
            mFlowRateDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", (double) setFlowRate / 10));
        } else {
            mFlowRateDisplayedValue.setText(String.format(Locale.US, "%.1f", (double) setFlowRate / 10));
        }
        ImageView flowratesetting = (ImageView) findViewById(R.id.lapinsflowsettingled);
        flowratesetting.setImageResource(R.drawable.flowsetting01);
        if (setPressure < 10) {
            mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", "0" + String.valueOf(setPressure)));
        } else {
            mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", String.valueOf(setPressure)));
        }
        ImageView pressuresetting = (ImageView) findViewById(R.id.lapinspressuresettingled);
        pressuresetting.setImageResource(R.drawable.pressuresetting01);
    }

    /**
     * Ends the three loops that onCreate started and releases the alarm's tone generator.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BLEScanLoop.removeCallbacksAndMessages(null);
        AlarmLoop.removeCallbacksAndMessages(null);
        TrendLoop.removeCallbacksAndMessages(null);
        mLapInsBeeper.release();
    }
    /**
     * Receives scan results. Each record's text form is parsed into a 23-byte packet. Only a new,
     * checksum-valid packet with the expected device type, from the configured address or from
     * 65535, is acted on, according to its byte 6.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result != null) {
                if (result.getScanRecord() != null) {
                    // The packet is read from the record's toString text, not from its fields.
                    // constructPacket depends on that text containing mManufacturerSpecificData=
                    // followed by a bracketed, comma-separated list of decimal byte values.
                    String scanRecordText = result.getScanRecord().toString();
                    byte[] thePacket = new byte[23];
                    // Only status 0 is acted on. A checksum failure (1), a repeat of
                    // lastValidPacket (2) and missing data (3) are all ignored. thePacket keeps
                    // its zero bytes when no data was found.
                    int packetStatus = constructPacket(scanRecordText, thePacket, lastValidPacket);
                    // Java bytes are signed, so each field read from the packet has 256 added when
                    // it is negative, giving 0 to 255. For example, byte -30 becomes 226.
                    int transmitDeviceType = thePacket[3];
                    if (transmitDeviceType < 0) {
                        transmitDeviceType = transmitDeviceType + 256;
                    }
                    if (packetStatus == 0 && transmitDeviceType == deviceType) {
                        int transmitDeviceMSB = thePacket[4];
                        if (transmitDeviceMSB < 0) {
                            transmitDeviceMSB = transmitDeviceMSB + 256;
                        }
                        int transmitDeviceLSB = thePacket[5];
                        if (transmitDeviceLSB < 0) {
                            transmitDeviceLSB = transmitDeviceLSB + 256;
                        }
                        // Bytes 4 and 5 form a big-endian 16-bit address: 0x01 and 0xA2 give 1*256
                        // + 162 = 418.
                        int transmitDeviceAddress = transmitDeviceMSB * 256 + transmitDeviceLSB;
                        // A packet carrying 65535 (both bytes 255) is accepted whatever address is
                        // configured.
                        if (transmitDeviceAddress == deviceAddress || transmitDeviceAddress == 65535) {
                            try {
                                // Change color of the main toolbar title.
                                TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
                                // Each accepted packet flashes the title cyan, and the runnable
                                // below sets it back to white 1500 ms later. A new Handler is made
                                // for every packet, so overlapping flashes each revert on their
                                // own timer.
                                toolbar_title.setTextColor(Color.CYAN);
                            } catch (Exception e) {
                            }
                            Handler PacketIndicator = new Handler();
                            final Runnable titleColourReset = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Change color of the main toolbar title.
                                        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
                                        toolbar_title.setTextColor(Color.WHITE);
                                    } catch (Exception e) {
                                    }
                                }
                            };
                            PacketIndicator.postDelayed(titleColourReset, 1500);

                            // The packet is saved before it is acted on, so the next identical
                            // advertisement gets status 2 and is skipped.
                            for (int i = 0; i < 23; i++) {
                                lastValidPacket[i] = thePacket[i];
                            }
                            // Byte 6 selects the action. Any value other than 0, 1 or 2 only
                            // flashes the title and is stored as the last packet.
                            int transType = thePacket[6];
                            if (transType < 0) {
                                transType = transType + 256;
                            }
                            // Type 0 returns everything to the idle state: trend and flow stopped,
                            // alarms off, readings, set points and bar images at zero.
                            if (transType == 0) {
                                mLapInsTrendMode = false;
                                alarmsOn = false;
                                mFlowStarted = false;
                                mFlowStartButton.setImageResource(R.drawable.powerbuttonicon60);
                                basicLapInsActualFlow = 0;
                                ImageView flowrateactual = (ImageView) findViewById(R.id.lapinsflowactualled);
                                flowrateactual.setImageResource(R.drawable.flowactual01);
                                basicLapInsActualVolume = 0;
                                if (basicLapInsActualVolume < 100) {
                                    mVolumeDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", (double) basicLapInsActualVolume / 10));
                                } else {
                                    mVolumeDisplayedValue.setText(String.format(Locale.US, "%.1f", (double) basicLapInsActualVolume / 10));
                                }
                                basicLapInsTankLevel = 4;
                                ImageView tanklevel = (ImageView) findViewById(R.id.lapinstanklevelactualled);
                                tanklevel.setImageResource(R.drawable.tanklevel06);
                                basicLapInsActualPressure = 0;
                                ImageView pressureactual = (ImageView) findViewById(R.id.lapinspressureactualled);
                                pressureactual.setImageResource(R.drawable.pressureactual01);
                                setPressure = 0;
                                setFlowRate = 0;
                                if (setFlowRate < 100) {
                                    mFlowRateDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", (double) setFlowRate / 10));
                                } else {
                                    mFlowRateDisplayedValue.setText(String.format(Locale.US, "%.1f", (double) setFlowRate / 10));
                                }
                                ImageView flowratesetting = (ImageView) findViewById(R.id.lapinsflowsettingled);
                                flowratesetting.setImageResource(R.drawable.flowsetting01);
                                if (setPressure < 10) {
                                    mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", "0" + String.valueOf(setPressure)));
                                } else {
                                    mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", String.valueOf(setPressure)));
                                }
                                ImageView pressuresetting = (ImageView) findViewById(R.id.lapinspressuresettingled);
                                pressuresetting.setImageResource(R.drawable.pressuresetting01);
                            }
                            // Type 1 carries one set of readings: volume in bytes 7 and 8
                            // (big-endian tenths), flow in byte 9 (tenths), pressure in byte 10
                            // and tank level in byte 11. It ends any trend, clears alarms and
                            // marks flow as started, so these actual values are shown.
                            if (transType == 1) {
                                mLapInsTrendMode = false;
                                alarmsOn = false;
                                // Flow Started...set the display accordingly
                                mFlowStarted = true;
                                mFlowStartButton.setImageResource(R.drawable.powerbuttonicon60on);
                                int limVolumeMSB = thePacket[7];
                                if (limVolumeMSB < 0) {
                                    limVolumeMSB = limVolumeMSB + 256;
                                }
                                int limVolumeLSB = thePacket[8];
                                if (limVolumeLSB < 0) {
                                    limVolumeLSB = limVolumeLSB + 256;
                                }
                                int limActFlowRate = thePacket[9];
                                if (limActFlowRate < 0) {
                                    limActFlowRate = limActFlowRate + 256;
                                }
                                int limActPress = thePacket[10];
                                if (limActPress < 0) {
                                    limActPress = limActPress + 256;
                                }
                                int limTank = thePacket[11];
                                if (limTank < 0) {
                                    limTank = limTank + 256;
                                }
                                // Volume is kept within 0 to 999 tenths. For example, bytes 0x01
                                // and 0x2C give 300, shown as "30.0".
                                int limActVol = limVolumeMSB * 256 + limVolumeLSB;
                                if (limActVol > 999) {
                                    limActVol = 999;
                                }
                                if (limActVol < 1) {
                                    limActVol = 0;
                                }
                                if (limActVol < 100) {
                                    mVolumeDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", ((double) limActVol / 10)));
                                } else {
                                    mVolumeDisplayedValue.setText(String.format(Locale.US, "%.1f", ((double) limActVol / 10)));
                                }
                                // Flow comes from a single byte, so it is already 0 to 255 before
                                // this cap at 250 (25.0).
                                if (limActFlowRate > 250) {
                                    limActFlowRate = 250;
                                }
                                if (limActFlowRate < 1) {
                                    limActFlowRate = 0;
                                }
                                if (limActFlowRate < 100) {
                                    mFlowRateDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", ((double) limActFlowRate / 10)));
                                } else {
                                    mFlowRateDisplayedValue.setText(String.format(Locale.US, "%.1f", ((double) limActFlowRate / 10)));
                                }
                                ImageView flowrateactual = (ImageView) findViewById(R.id.lapinsflowactualled);
                                if (limActFlowRate < 0) {
                                    flowrateactual.setImageResource(R.drawable.flowactual01);
                                } else if (limActFlowRate >= 0 && limActFlowRate < 4) {
                                    flowrateactual.setImageResource(R.drawable.flowactual01);
                                } else if (limActFlowRate >= 4 && limActFlowRate < 7) {
                                    flowrateactual.setImageResource(R.drawable.flowactual02);
                                } else if (limActFlowRate >= 7 && limActFlowRate < 10) {
                                    flowrateactual.setImageResource(R.drawable.flowactual03);
                                } else if (limActFlowRate >= 10 && limActFlowRate < 14) {
                                    flowrateactual.setImageResource(R.drawable.flowactual04);
                                } else if (limActFlowRate >= 14 && limActFlowRate < 17) {
                                    flowrateactual.setImageResource(R.drawable.flowactual05);
                                } else if (limActFlowRate >= 17 && limActFlowRate < 20) {
                                    flowrateactual.setImageResource(R.drawable.flowactual06);
                                } else if (limActFlowRate >= 20 && limActFlowRate < 30) {
                                    flowrateactual.setImageResource(R.drawable.flowactual07);
                                } else if (limActFlowRate >= 30 && limActFlowRate < 40) {
                                    flowrateactual.setImageResource(R.drawable.flowactual08);
                                } else if (limActFlowRate >= 40 && limActFlowRate < 50) {
                                    flowrateactual.setImageResource(R.drawable.flowactual09);
                                } else if (limActFlowRate >= 50 && limActFlowRate < 60) {
                                    flowrateactual.setImageResource(R.drawable.flowactual10);
                                } else if (limActFlowRate >= 60 && limActFlowRate < 70) {
                                    flowrateactual.setImageResource(R.drawable.flowactual11);
                                } else if (limActFlowRate >= 70 && limActFlowRate < 80) {
                                    flowrateactual.setImageResource(R.drawable.flowactual12);
                                } else if (limActFlowRate >= 80 && limActFlowRate < 90) {
                                    flowrateactual.setImageResource(R.drawable.flowactual13);
                                } else if (limActFlowRate >= 90 && limActFlowRate < 100) {
                                    flowrateactual.setImageResource(R.drawable.flowactual14);
                                } else if (limActFlowRate >= 100 && limActFlowRate < 110) {
                                    flowrateactual.setImageResource(R.drawable.flowactual15);
                                } else if (limActFlowRate >= 110 && limActFlowRate < 120) {
                                    flowrateactual.setImageResource(R.drawable.flowactual16);
                                } else if (limActFlowRate >= 120 && limActFlowRate < 130) {
                                    flowrateactual.setImageResource(R.drawable.flowactual17);
                                } else if (limActFlowRate >= 130 && limActFlowRate < 160) {
                                    flowrateactual.setImageResource(R.drawable.flowactual18);
                                } else if (limActFlowRate >= 160 && limActFlowRate < 180) {
                                    flowrateactual.setImageResource(R.drawable.flowactual19);
                                } else if (limActFlowRate >= 180 && limActFlowRate < 200) {
                                    flowrateactual.setImageResource(R.drawable.flowactual20);
                                } else if (limActFlowRate >= 200) {
                                    flowrateactual.setImageResource(R.drawable.flowactual21);
                                }
                                // Pressure is capped at 99 so it fits the two-digit readout; tank
                                // level is capped at 6 further down.
                                if (limActPress > 99) {
                                    limActPress = 99;
                                }
                                if (limActPress < 1) {
                                    limActPress = 0;
                                }
                                if (limActPress < 10) {
                                    mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", "0" + String.valueOf(limActPress)));
                                } else {
                                    mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", String.valueOf(limActPress)));
                                }
                                ImageView pressureactual = (ImageView) findViewById(R.id.lapinspressureactualled);
                                if (limActPress < 0) {
                                    pressureactual.setImageResource(R.drawable.pressureactual01);
                                } else if (limActPress >= 0 && limActPress < 2) {
                                    pressureactual.setImageResource(R.drawable.pressureactual01);
                                } else if (limActPress >= 2 && limActPress < 4) {
                                    pressureactual.setImageResource(R.drawable.pressureactual02);
                                } else if (limActPress >= 4 && limActPress < 6) {
                                    pressureactual.setImageResource(R.drawable.pressureactual03);
                                } else if (limActPress >= 6 && limActPress < 8) {
                                    pressureactual.setImageResource(R.drawable.pressureactual04);
                                } else if (limActPress >= 8 && limActPress < 10) {
                                    pressureactual.setImageResource(R.drawable.pressureactual05);
                                } else if (limActPress >= 10 && limActPress < 11) {
                                    pressureactual.setImageResource(R.drawable.pressureactual06);
                                } else if (limActPress >= 11 && limActPress < 12) {
                                    pressureactual.setImageResource(R.drawable.pressureactual07);
                                } else if (limActPress >= 12 && limActPress < 13) {
                                    pressureactual.setImageResource(R.drawable.pressureactual08);
                                } else if (limActPress >= 13 && limActPress < 14) {
                                    pressureactual.setImageResource(R.drawable.pressureactual09);
                                } else if (limActPress >= 14 && limActPress < 15) {
                                    pressureactual.setImageResource(R.drawable.pressureactual10);
                                } else if (limActPress >= 15 && limActPress < 16) {
                                    pressureactual.setImageResource(R.drawable.pressureactual11);
                                } else if (limActPress >= 16 && limActPress < 17) {
                                    pressureactual.setImageResource(R.drawable.pressureactual12);
                                } else if (limActPress >= 17 && limActPress < 18) {
                                    pressureactual.setImageResource(R.drawable.pressureactual13);
                                } else if (limActPress >= 18 && limActPress < 19) {
                                    pressureactual.setImageResource(R.drawable.pressureactual14);
                                } else if (limActPress >= 19 && limActPress < 20) {
                                    pressureactual.setImageResource(R.drawable.pressureactual15);
                                } else if (limActPress >= 20 && limActPress < 22) {
                                    pressureactual.setImageResource(R.drawable.pressureactual16);
                                } else if (limActPress >= 22 && limActPress < 24) {
                                    pressureactual.setImageResource(R.drawable.pressureactual17);
                                } else if (limActPress >= 24 && limActPress < 26) {
                                    pressureactual.setImageResource(R.drawable.pressureactual18);
                                } else if (limActPress >= 26 && limActPress < 28) {
                                    pressureactual.setImageResource(R.drawable.pressureactual19);
                                } else if (limActPress >= 28 && limActPress < 30) {
                                    pressureactual.setImageResource(R.drawable.pressureactual20);
                                } else if (limActPress == 30) {
                                    pressureactual.setImageResource(R.drawable.pressureactual21);
                                } else if (limActPress >= 30 && limActPress < 40) {
                                    pressureactual.setImageResource(R.drawable.pressureactual22);
                                } else if (limActPress >= 40 && limActPress < 50) {
                                    pressureactual.setImageResource(R.drawable.pressureactual23);
                                } else if (limActPress >= 50) {
                                    pressureactual.setImageResource(R.drawable.pressureactual24);
                                }
                                if (limTank > 6) {
                                    limTank = 6;
                                }
                                if (limTank < 1) {
                                    limTank = 0;
                                }
                                ImageView tanklevel = (ImageView) findViewById(R.id.lapinstanklevelactualled);
                                if (limTank <= 0) {
                                    tanklevel.setImageResource(R.drawable.tanklevel00);
                                } else if (limTank == 1) {
                                    tanklevel.setImageResource(R.drawable.tanklevel01);
                                } else if (limTank == 2) {
                                    tanklevel.setImageResource(R.drawable.tanklevel02);
                                } else if (limTank == 3) {
                                    tanklevel.setImageResource(R.drawable.tanklevel03);
                                } else if (limTank == 4) {
                                    tanklevel.setImageResource(R.drawable.tanklevel04);
                                } else if (limTank == 5) {
                                    tanklevel.setImageResource(R.drawable.tanklevel05);
                                } else if (limTank >= 6) {
                                    tanklevel.setImageResource(R.drawable.tanklevel06);
                                }
                                // The clamped values are kept so the start button can show them
                                // again. alarmsOn, cleared above, is then set when any value is
                                // outside its limits; for example, tank level 1 against a low
                                // limit of 2.
                                basicLapInsActualFlow = limActFlowRate;
                                basicLapInsActualVolume = limActVol;
                                basicLapInsTankLevel = limTank;
                                basicLapInsActualPressure = limActPress;
                                if (basicLapInsActualFlow < LapInsActualFlowLowAlarm) {
                                    alarmsOn = true;
                                }
                                if (basicLapInsActualFlow > LapInsActualFlowHighAlarm) {
                                    alarmsOn = true;
                                }
                                if (basicLapInsActualVolume < LapInsActualVolumeLowAlarm) {
                                    alarmsOn = true;
                                }
                                if (basicLapInsActualVolume > LapInsActualVolumeHighAlarm) {
                                    alarmsOn = true;
                                }
                                if (basicLapInsTankLevel < LapInsTankLevelLowAlarm) {
                                    alarmsOn = true;
                                }
                                if (basicLapInsTankLevel > LapInsTankLevelHighAlarm) {
                                    alarmsOn = true;
                                }
                                if (basicLapInsActualPressure > LapInsActualPressureHighAlarm) {
                                    alarmsOn = true;
                                }
                                if (basicLapInsActualPressure < LapInsActualPressureLowAlarm) {
                                    alarmsOn = true;
                                }
                            }
                            // Type 2 loads a ramp for each reading. Bytes 7-8 and 9-10 are the
                            // start and end volume, and byte 11 its duration. Bytes 12-14 give
                            // start, end and duration for flow, and bytes 15-17 for pressure. Byte
                            // 18 packs the tank start with four flags, and bytes 19-20 give the
                            // tank end and duration. Durations count trend-loop ticks.
                            if (transType == 2) {
                                int startlimActVolMSB = thePacket[7];
                                if (startlimActVolMSB < 0) {
                                    startlimActVolMSB = startlimActVolMSB + 256;
                                }
                                int startlimActVolLSB = thePacket[8];
                                if (startlimActVolLSB < 0) {
                                    startlimActVolLSB = startlimActVolLSB + 256;
                                }
                                int endlimActVolMSB = thePacket[9];
                                if (endlimActVolMSB < 0) {
                                    endlimActVolMSB = endlimActVolMSB + 256;
                                }
                                int endlimActVolLSB = thePacket[10];
                                if (endlimActVolLSB < 0) {
                                    endlimActVolLSB = endlimActVolLSB + 256;
                                }
                                int limActVolDuration = thePacket[11];
                                if (limActVolDuration < 0) {
                                    limActVolDuration = limActVolDuration + 256;
                                }
                                int startlimActFlowRate = thePacket[12];
                                if (startlimActFlowRate < 0) {
                                    startlimActFlowRate = startlimActFlowRate + 256;
                                }
                                int endlimActFlowRate = thePacket[13];
                                if (endlimActFlowRate < 0) {
                                    endlimActFlowRate = endlimActFlowRate + 256;
                                }
                                int limActFlowRateDuration = thePacket[14];
                                if (limActFlowRateDuration < 0) {
                                    limActFlowRateDuration = limActFlowRateDuration + 256;
                                }
                                int startlimActPress = thePacket[15];
                                if (startlimActPress < 0) {
                                    startlimActPress = startlimActPress + 256;
                                }
                                int endlimActPress = thePacket[16];
                                if (endlimActPress < 0) {
                                    endlimActPress = endlimActPress + 256;
                                }
                                int limActPressDuration = thePacket[17];
                                if (limActPressDuration < 0) {
                                    limActPressDuration = limActPressDuration + 256;
                                }
                                int startlimTankExist = thePacket[18];
                                if (startlimTankExist < 0) {
                                    startlimTankExist = startlimTankExist + 256;
                                }
                                int endlimTank = thePacket[19];
                                if (endlimTank < 0) {
                                    endlimTank = endlimTank + 256;
                                }
                                int limTankDuration = thePacket[20];
                                if (limTankDuration < 0) {
                                    limTankDuration = limTankDuration + 256;
                                }
                                // Byte 18 is split. Its low three bits are the tank start (0 to 7,
                                // clamped to 6 below), and bits 3 to 6 are the per-reading flags.
                                // For example, 0x2B gives a tank start of 3 with the volume and
                                // pressure flags set.
                                int startlimTank = startlimTankExist & 0x07;
                                int limActVolUseExisting = (startlimTankExist & 0x08) >>> 3; //1 = Use the existing start value
                                int limActFlowRateUseExisting = (startlimTankExist & 0x10) >>> 4; //1 = Use the existing start value
                                int limActPressUseExisting = (startlimTankExist & 0x20) >>> 5; //1 = Use the existing start value
                                int limTankUseExisting = (startlimTankExist & 0x40) >>> 6; //1 = Use the existing start value
                                // Each start and end is clamped to its reading's range, and each
                                // duration is raised to at least 1, which keeps the step division
                                // below from dividing by zero.
                                trendLapInsActualVolumeStart = startlimActVolMSB * 256 + startlimActVolLSB;
                                if (trendLapInsActualVolumeStart < 1) trendLapInsActualVolumeStart = 0;
                                if (trendLapInsActualVolumeStart > 999) trendLapInsActualVolumeStart = 999;
                                trendLapInsActualVolumeEnd = endlimActVolMSB * 256 + endlimActVolLSB;
                                if (trendLapInsActualVolumeEnd < 1) trendLapInsActualVolumeEnd = 0;
                                if (trendLapInsActualVolumeEnd > 999) trendLapInsActualVolumeEnd = 999;
                                // A duration of 0 becomes 1, so the whole span is covered on the
                                // first step: the step equals the span and the interval is 1.
                                trendLapInsActualVolumeDuration = limActVolDuration;
                                if (trendLapInsActualVolumeDuration < 1) trendLapInsActualVolumeDuration = 1;
                                // With the flag set, the ramp starts from the current trend value,
                                // so consecutive ramps join without a jump. Without the flag, the
                                // current value jumps to the packet's start.
                                if (limActVolUseExisting > 0) {
                                    if (trendLapInsActualVolume >= 0 && trendLapInsActualVolume <= 999) {
                                        trendLapInsActualVolumeStart = trendLapInsActualVolume;
                                    }
                                } else if (trendLapInsActualVolume >= 0 && trendLapInsActualVolume <= 999) {
                                    trendLapInsActualVolume = trendLapInsActualVolumeStart;
                                }
                                trendLapInsActualFlowStart = startlimActFlowRate;
                                if (trendLapInsActualFlowStart < 1) trendLapInsActualFlowStart = 0;
                                if (trendLapInsActualFlowStart > 250) trendLapInsActualFlowStart = 250;
                                trendLapInsActualFlowEnd = endlimActFlowRate;
                                if (trendLapInsActualFlowEnd < 1) trendLapInsActualFlowEnd = 0;
                                if (trendLapInsActualFlowEnd > 250) trendLapInsActualFlowEnd = 250;
                                trendLapInsActualFlowDuration = limActFlowRateDuration;
                                if (trendLapInsActualFlowDuration < 1) trendLapInsActualFlowDuration = 1;
                                if (limActFlowRateUseExisting > 0) {
                                    if (trendLapInsActualFlow >= 0 && trendLapInsActualFlow <= 250) {
                                        trendLapInsActualFlowStart = trendLapInsActualFlow;
                                    }
                                } else if (trendLapInsActualFlow >= 0 && trendLapInsActualFlow <= 250) {
                                    trendLapInsActualFlow = trendLapInsActualFlowStart;
                                }
                                trendLapInsActualPressureStart = startlimActPress;
                                if (trendLapInsActualPressureStart < 1) trendLapInsActualPressureStart = 0;
                                if (trendLapInsActualPressureStart > 99) trendLapInsActualPressureStart = 99;
                                trendLapInsActualPressureEnd = endlimActPress;
                                if (trendLapInsActualPressureEnd < 1) trendLapInsActualPressureEnd = 0;
                                if (trendLapInsActualPressureEnd > 99) trendLapInsActualPressureEnd = 99;
                                trendLapInsActualPressureDuration = limActPressDuration;
                                if (trendLapInsActualPressureDuration < 1) trendLapInsActualPressureDuration = 1;
                                if (limActPressUseExisting > 0) {
                                    if (trendLapInsActualPressure >= 0 && trendLapInsActualPressure <= 99) {
                                        trendLapInsActualPressureStart = trendLapInsActualPressure;
                                    }
                                } else if (trendLapInsActualPressure >= 0 && trendLapInsActualPressure <= 99) {
                                    trendLapInsActualPressure = trendLapInsActualPressureStart;
                                }
                                trendLapInsTankLevelStart = startlimTank;
                                if (trendLapInsTankLevelStart < 1) trendLapInsTankLevelStart = 0;
                                if (trendLapInsTankLevelStart > 6) trendLapInsTankLevelStart = 6;
                                trendLapInsTankLevelEnd = endlimTank;
                                if (trendLapInsTankLevelEnd < 1) trendLapInsTankLevelEnd = 0;
                                if (trendLapInsTankLevelEnd > 6) trendLapInsTankLevelEnd = 6;
                                trendLapInsTankLevelDuration = limTankDuration;
                                if (trendLapInsTankLevelDuration < 1) trendLapInsTankLevelDuration = 1;
                                if (limTankUseExisting > 0) {
                                    if (trendLapInsTankLevel >= 0 && trendLapInsTankLevel <= 6) {
                                        trendLapInsTankLevelStart = trendLapInsTankLevel;
                                    }
                                } else if (trendLapInsTankLevel >= 0 && trendLapInsTankLevel <= 6) {
                                    trendLapInsTankLevel = trendLapInsTankLevelStart;
                                }
                                // Falling ramp: the step is the span divided by the duration,
                                // using integer division. For example, 400 to 100 over 70 ticks
                                // gives 300/70 = 4 per tick, so the end is reached after 75 ticks.
                                // When the span is shorter than the duration, the step is 1 and
                                // the interval stretches: 15 to 10 over 20 ticks changes the value
                                // every 20/5 = 4 ticks.
                                if (trendLapInsActualVolumeStart > trendLapInsActualVolumeEnd) {
                                    LapInsActualVolumeIncrement = ((trendLapInsActualVolumeStart - trendLapInsActualVolumeEnd) / trendLapInsActualVolumeDuration);
                                    LapInsActualVolumeIncrementInterval = 1;
                                    if (LapInsActualVolumeIncrement < 1) {
                                        LapInsActualVolumeIncrement = 1;
                                        LapInsActualVolumeIncrementInterval = trendLapInsActualVolumeDuration / (trendLapInsActualVolumeStart - trendLapInsActualVolumeEnd);
                                    }
                                } else {
                                    // Rising or flat ramp. For example, flow 50 to 200 over 30
                                    // ticks gives 150/30 = 5 per tick and reaches 200 after 30
                                    // ticks.
                                    LapInsActualVolumeIncrement = ((trendLapInsActualVolumeEnd - trendLapInsActualVolumeStart) / trendLapInsActualVolumeDuration);
                                    LapInsActualVolumeIncrementInterval = 1;
                                    if (LapInsActualVolumeIncrement < 1) {
                                        LapInsActualVolumeIncrement = 1;
                                        // Equal start and end give an interval of 0, which the
                                        // trend loop's >= test treats as every tick. The value
                                        // then stays at the end value through the clamp.
                                        if (trendLapInsActualVolumeStart == trendLapInsActualVolumeEnd) {
                                            LapInsActualVolumeIncrementInterval = 0; // no sweep needed
                                        } else {
                                            LapInsActualVolumeIncrementInterval = trendLapInsActualVolumeDuration / (trendLapInsActualVolumeEnd - trendLapInsActualVolumeStart);
                                        }
                                    }
                                }
                                // The counter restarts, so the first step of the new ramp comes
                                // one full interval after the trend is loaded.
                                LapInsActualVolumeTrendCounter = 0;
                                if (trendLapInsActualFlowStart > trendLapInsActualFlowEnd) {
                                    LapInsActualFlowIncrement = ((trendLapInsActualFlowStart - trendLapInsActualFlowEnd) / trendLapInsActualFlowDuration);
                                    LapInsActualFlowIncrementInterval = 1;
                                    if (LapInsActualFlowIncrement < 1) {
                                        LapInsActualFlowIncrement = 1;
                                        LapInsActualFlowIncrementInterval = trendLapInsActualFlowDuration / (trendLapInsActualFlowStart - trendLapInsActualFlowEnd);
                                    }
                                } else {
                                    LapInsActualFlowIncrement = ((trendLapInsActualFlowEnd - trendLapInsActualFlowStart) / trendLapInsActualFlowDuration);
                                    LapInsActualFlowIncrementInterval = 1;
                                    if (LapInsActualFlowIncrement < 1) {
                                        LapInsActualFlowIncrement = 1;
                                        if (trendLapInsActualFlowStart == trendLapInsActualFlowEnd) {
                                            LapInsActualFlowIncrementInterval = 0; // no sweep needed
                                        } else {
                                            LapInsActualFlowIncrementInterval = trendLapInsActualFlowDuration / (trendLapInsActualFlowEnd - trendLapInsActualFlowStart);
                                        }
                                    }
                                }
                                LapInsActualFlowTrendCounter = 0;
                                if (trendLapInsActualPressureStart > trendLapInsActualPressureEnd) {
                                    LapInsActualPressureIncrement = ((trendLapInsActualPressureStart - trendLapInsActualPressureEnd) / trendLapInsActualPressureDuration);
                                    LapInsActualPressureIncrementInterval = 1;
                                    if (LapInsActualPressureIncrement < 1) {
                                        LapInsActualPressureIncrement = 1;
                                        LapInsActualPressureIncrementInterval = trendLapInsActualPressureDuration / (trendLapInsActualPressureStart - trendLapInsActualPressureEnd);
                                    }
                                } else {
                                    LapInsActualPressureIncrement = ((trendLapInsActualPressureEnd - trendLapInsActualPressureStart) / trendLapInsActualPressureDuration);
                                    LapInsActualPressureIncrementInterval = 1;
                                    if (LapInsActualPressureIncrement < 1) {
                                        LapInsActualPressureIncrement = 1;
                                        if (trendLapInsActualPressureStart == trendLapInsActualPressureEnd) {
                                            LapInsActualPressureIncrementInterval = 0; // no sweep needed
                                        } else {
                                            LapInsActualPressureIncrementInterval = trendLapInsActualPressureDuration / (trendLapInsActualPressureEnd - trendLapInsActualPressureStart);
                                        }
                                    }
                                }
                                LapInsActualPressureTrendCounter = 0;
                                if (trendLapInsTankLevelStart > trendLapInsTankLevelEnd) {
                                    LapInsTankLevelIncrement = ((trendLapInsTankLevelStart - trendLapInsTankLevelEnd) / trendLapInsTankLevelDuration);
                                    LapInsTankLevelIncrementInterval = 1;
                                    if (LapInsTankLevelIncrement < 1) {
                                        LapInsTankLevelIncrement = 1;
                                        LapInsTankLevelIncrementInterval = trendLapInsTankLevelDuration / (trendLapInsTankLevelStart - trendLapInsTankLevelEnd);
                                    }
                                } else {
                                    LapInsTankLevelIncrement = ((trendLapInsTankLevelEnd - trendLapInsTankLevelStart) / trendLapInsTankLevelDuration);
                                    LapInsTankLevelIncrementInterval = 1;
                                    if (LapInsTankLevelIncrement < 1) {
                                        LapInsTankLevelIncrement = 1;
                                        if (trendLapInsTankLevelStart == trendLapInsTankLevelEnd) {
                                            LapInsTankLevelIncrementInterval = 0; // no sweep needed
                                        } else {
                                            LapInsTankLevelIncrementInterval = trendLapInsTankLevelDuration / (trendLapInsTankLevelEnd - trendLapInsTankLevelStart);
                                        }
                                    }
                                }
                                LapInsTankLevelTrendCounter = 0;
                                // Trend mode is switched on only after every step and interval has
                                // been computed. The ramps advance only while mFlowStarted is
                                // true, and this packet leaves that flag unchanged.
                                mLapInsTrendMode = true;
                            }
                        }
                    }
                }
            }
        }

        // Batch results are delivered only when a report delay is set. The scan settings used here
        // set none, so this only calls the base class.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        // Failures are reported only through the log with the platform error code, and every code
        // is handled the same way. Recovery is a full adapter restart rather than a direct scan
        // retry, and reading and trend state are left as they are.
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("BLE", "Discovery onScanFailed: " + errorCode);
            // turn Bluetooth off; the scan loop turns it back on
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Raises the pressure set point by one, up to 50. The number is shown only while flow is
     * stopped, because a started display shows actual pressure; the set-point bar image is always
     * updated.
     */
    public void onPressureUpButtonClick(View v) {
        setPressure++;
        if (setPressure > 50) setPressure = 50;
        if (!mFlowStarted) {
            if (setPressure < 10) {
                mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", "0" + String.valueOf(setPressure)));
            } else {
                mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", String.valueOf(setPressure)));
            }
        }
        // Set-point bar bands are the same as the actual-pressure bar bands, so the two bars line
        // up for equal values.
        ImageView pressuresetting = (ImageView) findViewById(R.id.lapinspressuresettingled);
        if (setPressure < 0) {
            pressuresetting.setImageResource(R.drawable.pressuresetting01);
        } else if (setPressure >= 0 && setPressure < 2) {
            pressuresetting.setImageResource(R.drawable.pressuresetting01);
        } else if (setPressure >= 2 && setPressure < 4) {
            pressuresetting.setImageResource(R.drawable.pressuresetting02);
        } else if (setPressure >= 4 && setPressure < 6) {
            pressuresetting.setImageResource(R.drawable.pressuresetting03);
        } else if (setPressure >= 6 && setPressure < 8) {
            pressuresetting.setImageResource(R.drawable.pressuresetting04);
        } else if (setPressure >= 8 && setPressure < 10) {
            pressuresetting.setImageResource(R.drawable.pressuresetting05);
        } else if (setPressure >= 10 && setPressure < 11) {
            pressuresetting.setImageResource(R.drawable.pressuresetting06);
        } else if (setPressure >= 11 && setPressure < 12) {
            pressuresetting.setImageResource(R.drawable.pressuresetting07);
        } else if (setPressure >= 12 && setPressure < 13) {
            pressuresetting.setImageResource(R.drawable.pressuresetting08);
        } else if (setPressure >= 13 && setPressure < 14) {
            pressuresetting.setImageResource(R.drawable.pressuresetting09);
        } else if (setPressure >= 14 && setPressure < 15) {
            pressuresetting.setImageResource(R.drawable.pressuresetting10);
        } else if (setPressure >= 15 && setPressure < 16) {
            pressuresetting.setImageResource(R.drawable.pressuresetting11);
        } else if (setPressure >= 16 && setPressure < 17) {
            pressuresetting.setImageResource(R.drawable.pressuresetting12);
        } else if (setPressure >= 17 && setPressure < 18) {
            pressuresetting.setImageResource(R.drawable.pressuresetting13);
        } else if (setPressure >= 18 && setPressure < 19) {
            pressuresetting.setImageResource(R.drawable.pressuresetting14);
        } else if (setPressure >= 19 && setPressure < 20) {
            pressuresetting.setImageResource(R.drawable.pressuresetting15);
        } else if (setPressure >= 20 && setPressure < 22) {
            pressuresetting.setImageResource(R.drawable.pressuresetting16);
        } else if (setPressure >= 22 && setPressure < 24) {
            pressuresetting.setImageResource(R.drawable.pressuresetting17);
        } else if (setPressure >= 24 && setPressure < 26) {
            pressuresetting.setImageResource(R.drawable.pressuresetting18);
        } else if (setPressure >= 26 && setPressure < 28) {
            pressuresetting.setImageResource(R.drawable.pressuresetting19);
        } else if (setPressure >= 28 && setPressure < 30) {
            pressuresetting.setImageResource(R.drawable.pressuresetting20);
        } else if (setPressure == 30) {
            pressuresetting.setImageResource(R.drawable.pressuresetting21);
        } else if (setPressure >= 30 && setPressure < 40) {
            pressuresetting.setImageResource(R.drawable.pressuresetting22);
        } else if (setPressure >= 40 && setPressure < 50) {
            pressuresetting.setImageResource(R.drawable.pressuresetting23);
        } else if (setPressure >= 50) {
            pressuresetting.setImageResource(R.drawable.pressuresetting24);
        }
    }

    /**
     * Lowers the pressure set point by one, not below 0, with the same display rule and bands as
     * the up button.
     */
    public void onPressureDownButtonClick(View v) {
        setPressure--;
        if (setPressure < 0) setPressure = 0;
        if (!mFlowStarted) {
            if (setPressure < 10) {
                mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", "0" + String.valueOf(setPressure)));
            } else {
                mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", String.valueOf(setPressure)));
            }
        }
        ImageView pressuresetting = (ImageView) findViewById(R.id.lapinspressuresettingled);
        if (setPressure < 0) {
            pressuresetting.setImageResource(R.drawable.pressuresetting01);
        } else if (setPressure >= 0 && setPressure < 2) {
            pressuresetting.setImageResource(R.drawable.pressuresetting01);
        } else if (setPressure >= 2 && setPressure < 4) {
            pressuresetting.setImageResource(R.drawable.pressuresetting02);
        } else if (setPressure >= 4 && setPressure < 6) {
            pressuresetting.setImageResource(R.drawable.pressuresetting03);
        } else if (setPressure >= 6 && setPressure < 8) {
            pressuresetting.setImageResource(R.drawable.pressuresetting04);
        } else if (setPressure >= 8 && setPressure < 10) {
            pressuresetting.setImageResource(R.drawable.pressuresetting05);
        } else if (setPressure >= 10 && setPressure < 11) {
            pressuresetting.setImageResource(R.drawable.pressuresetting06);
        } else if (setPressure >= 11 && setPressure < 12) {
            pressuresetting.setImageResource(R.drawable.pressuresetting07);
        } else if (setPressure >= 12 && setPressure < 13) {
            pressuresetting.setImageResource(R.drawable.pressuresetting08);
        } else if (setPressure >= 13 && setPressure < 14) {
            pressuresetting.setImageResource(R.drawable.pressuresetting09);
        } else if (setPressure >= 14 && setPressure < 15) {
            pressuresetting.setImageResource(R.drawable.pressuresetting10);
        } else if (setPressure >= 15 && setPressure < 16) {
            pressuresetting.setImageResource(R.drawable.pressuresetting11);
        } else if (setPressure >= 16 && setPressure < 17) {
            pressuresetting.setImageResource(R.drawable.pressuresetting12);
        } else if (setPressure >= 17 && setPressure < 18) {
            pressuresetting.setImageResource(R.drawable.pressuresetting13);
        } else if (setPressure >= 18 && setPressure < 19) {
            pressuresetting.setImageResource(R.drawable.pressuresetting14);
        } else if (setPressure >= 19 && setPressure < 20) {
            pressuresetting.setImageResource(R.drawable.pressuresetting15);
        } else if (setPressure >= 20 && setPressure < 22) {
            pressuresetting.setImageResource(R.drawable.pressuresetting16);
        } else if (setPressure >= 22 && setPressure < 24) {
            pressuresetting.setImageResource(R.drawable.pressuresetting17);
        } else if (setPressure >= 24 && setPressure < 26) {
            pressuresetting.setImageResource(R.drawable.pressuresetting18);
        } else if (setPressure >= 26 && setPressure < 28) {
            pressuresetting.setImageResource(R.drawable.pressuresetting19);
        } else if (setPressure >= 28 && setPressure < 30) {
            pressuresetting.setImageResource(R.drawable.pressuresetting20);
        } else if (setPressure == 30) {
            pressuresetting.setImageResource(R.drawable.pressuresetting21);
        } else if (setPressure >= 30 && setPressure < 40) {
            pressuresetting.setImageResource(R.drawable.pressuresetting22);
        } else if (setPressure >= 40 && setPressure < 50) {
            pressuresetting.setImageResource(R.drawable.pressuresetting23);
        } else if (setPressure >= 50) {
            pressuresetting.setImageResource(R.drawable.pressuresetting24);
        }
    }

    /**
     * Raises the flow set point by one tenth, up to 200 (20.0). For example, 99 becomes 100 and is
     * shown as "10.0" without the leading zero. The bar bands match the actual-flow bar.
     */
    public void onFlowUpButtonClick(View v) {
        setFlowRate++;
        if (setFlowRate > 200) setFlowRate = 200;
        if (!mFlowStarted) {
            if (setFlowRate < 100) {
                mFlowRateDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", (double) setFlowRate / 10));
            } else {
                mFlowRateDisplayedValue.setText(String.format(Locale.US, "%.1f", (double) setFlowRate / 10));
            }
        }
        ImageView flowratesetting = (ImageView) findViewById(R.id.lapinsflowsettingled);
        if (setFlowRate < 0) {
            flowratesetting.setImageResource(R.drawable.flowsetting01);
        } else if (setFlowRate >= 0 && setFlowRate < 4) {
            flowratesetting.setImageResource(R.drawable.flowsetting01);
        } else if (setFlowRate >= 4 && setFlowRate < 7) {
            flowratesetting.setImageResource(R.drawable.flowsetting02);
        } else if (setFlowRate >= 7 && setFlowRate < 10) {
            flowratesetting.setImageResource(R.drawable.flowsetting03);
        } else if (setFlowRate >= 10 && setFlowRate < 14) {
            flowratesetting.setImageResource(R.drawable.flowsetting04);
        } else if (setFlowRate >= 14 && setFlowRate < 17) {
            flowratesetting.setImageResource(R.drawable.flowsetting05);
        } else if (setFlowRate >= 17 && setFlowRate < 20) {
            flowratesetting.setImageResource(R.drawable.flowsetting06);
        } else if (setFlowRate >= 20 && setFlowRate < 30) {
            flowratesetting.setImageResource(R.drawable.flowsetting07);
        } else if (setFlowRate >= 30 && setFlowRate < 40) {
            flowratesetting.setImageResource(R.drawable.flowsetting08);
        } else if (setFlowRate >= 40 && setFlowRate < 50) {
            flowratesetting.setImageResource(R.drawable.flowsetting09);
        } else if (setFlowRate >= 50 && setFlowRate < 60) {
            flowratesetting.setImageResource(R.drawable.flowsetting10);
        } else if (setFlowRate >= 60 && setFlowRate < 70) {
            flowratesetting.setImageResource(R.drawable.flowsetting11);
        } else if (setFlowRate >= 70 && setFlowRate < 80) {
            flowratesetting.setImageResource(R.drawable.flowsetting12);
        } else if (setFlowRate >= 80 && setFlowRate < 90) {
            flowratesetting.setImageResource(R.drawable.flowsetting13);
        } else if (setFlowRate >= 90 && setFlowRate < 100) {
            flowratesetting.setImageResource(R.drawable.flowsetting14);
        } else if (setFlowRate >= 100 && setFlowRate < 110) {
            flowratesetting.setImageResource(R.drawable.flowsetting15);
        } else if (setFlowRate >= 110 && setFlowRate < 120) {
            flowratesetting.setImageResource(R.drawable.flowsetting16);
        } else if (setFlowRate >= 120 && setFlowRate < 130) {
            flowratesetting.setImageResource(R.drawable.flowsetting17);
        } else if (setFlowRate >= 130 && setFlowRate < 160) {
            flowratesetting.setImageResource(R.drawable.flowsetting18);
        } else if (setFlowRate >= 160 && setFlowRate < 180) {
            flowratesetting.setImageResource(R.drawable.flowsetting19);
        } else if (setFlowRate >= 180 && setFlowRate < 200) {
            flowratesetting.setImageResource(R.drawable.flowsetting20);
        } else if (setFlowRate >= 200) {
            flowratesetting.setImageResource(R.drawable.flowsetting21);
        }
    }

    /**
     * Lowers the flow set point by one tenth, not below 0. The readout changes only while flow is
     * stopped, but the bar image always follows.
     */
    public void onFlowDownButtonClick(View v) {
        setFlowRate--;
        if (setFlowRate < 0) setFlowRate = 0;
        if (!mFlowStarted) {
            if (setFlowRate < 100) {
                mFlowRateDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", (double) setFlowRate / 10));
            } else {
                mFlowRateDisplayedValue.setText(String.format(Locale.US, "%.1f", (double) setFlowRate / 10));
            }
        }
        ImageView flowratesetting = (ImageView) findViewById(R.id.lapinsflowsettingled);
        if (setFlowRate < 0) {
            flowratesetting.setImageResource(R.drawable.flowsetting01);
        } else if (setFlowRate >= 0 && setFlowRate < 4) {
            flowratesetting.setImageResource(R.drawable.flowsetting01);
        } else if (setFlowRate >= 4 && setFlowRate < 7) {
            flowratesetting.setImageResource(R.drawable.flowsetting02);
        } else if (setFlowRate >= 7 && setFlowRate < 10) {
            flowratesetting.setImageResource(R.drawable.flowsetting03);
        } else if (setFlowRate >= 10 && setFlowRate < 14) {
            flowratesetting.setImageResource(R.drawable.flowsetting04);
        } else if (setFlowRate >= 14 && setFlowRate < 17) {
            flowratesetting.setImageResource(R.drawable.flowsetting05);
        } else if (setFlowRate >= 17 && setFlowRate < 20) {
            flowratesetting.setImageResource(R.drawable.flowsetting06);
        } else if (setFlowRate >= 20 && setFlowRate < 30) {
            flowratesetting.setImageResource(R.drawable.flowsetting07);
        } else if (setFlowRate >= 30 && setFlowRate < 40) {
            flowratesetting.setImageResource(R.drawable.flowsetting08);
        } else if (setFlowRate >= 40 && setFlowRate < 50) {
            flowratesetting.setImageResource(R.drawable.flowsetting09);
        } else if (setFlowRate >= 50 && setFlowRate < 60) {
            flowratesetting.setImageResource(R.drawable.flowsetting10);
        } else if (setFlowRate >= 60 && setFlowRate < 70) {
            flowratesetting.setImageResource(R.drawable.flowsetting11);
        } else if (setFlowRate >= 70 && setFlowRate < 80) {
            flowratesetting.setImageResource(R.drawable.flowsetting12);
        } else if (setFlowRate >= 80 && setFlowRate < 90) {
            flowratesetting.setImageResource(R.drawable.flowsetting13);
        } else if (setFlowRate >= 90 && setFlowRate < 100) {
            flowratesetting.setImageResource(R.drawable.flowsetting14);
        } else if (setFlowRate >= 100 && setFlowRate < 110) {
            flowratesetting.setImageResource(R.drawable.flowsetting15);
        } else if (setFlowRate >= 110 && setFlowRate < 120) {
            flowratesetting.setImageResource(R.drawable.flowsetting16);
        } else if (setFlowRate >= 120 && setFlowRate < 130) {
            flowratesetting.setImageResource(R.drawable.flowsetting17);
        } else if (setFlowRate >= 130 && setFlowRate < 160) {
            flowratesetting.setImageResource(R.drawable.flowsetting18);
        } else if (setFlowRate >= 160 && setFlowRate < 180) {
            flowratesetting.setImageResource(R.drawable.flowsetting19);
        } else if (setFlowRate >= 180 && setFlowRate < 200) {
            flowratesetting.setImageResource(R.drawable.flowsetting20);
        } else if (setFlowRate >= 200) {
            flowratesetting.setImageResource(R.drawable.flowsetting21);
        }
    }

    /**
     * Toggles between showing set points and actual readings. Stopping shows setFlowRate and
     * setPressure. Starting shows trend values when a trend is loaded, otherwise the last type 1
     * readings. The volume readout is not changed either way.
     */
    public void onStartFlowButtonClick(View v) {
        if (mFlowStarted) {
           mFlowStarted = false;
            mFlowStartButton.setImageResource(R.drawable.powerbuttonicon60);
            if (setFlowRate < 100) {
                mFlowRateDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", (double) setFlowRate / 10));
            } else {
                mFlowRateDisplayedValue.setText(String.format(Locale.US, "%.1f", (double) setFlowRate / 10));
            }
            if (setPressure < 10) {
                mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", "0" + String.valueOf(setPressure)));
            } else {
                mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", String.valueOf(setPressure)));
            }
    } else {
            mFlowStarted = true;
            mFlowStartButton.setImageResource(R.drawable.powerbuttonicon60on);
            // The trend values shown here are a snapshot. The trend loop redraws them the next
            // time each reading steps.
            if (mLapInsTrendMode == true) {
                if (trendLapInsActualFlow < 100) {
                    mFlowRateDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", (double) trendLapInsActualFlow / 10));
                } else {
                    mFlowRateDisplayedValue.setText(String.format(Locale.US, "%.1f", (double) trendLapInsActualFlow / 10));
                }
                if (trendLapInsActualPressure < 10) {
                    mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", "0" + String.valueOf(trendLapInsActualPressure)));
                } else {
                    mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", String.valueOf(trendLapInsActualPressure)));
                }
            } else {
                if (basicLapInsActualFlow < 100) {
                    mFlowRateDisplayedValue.setText("0" + String.format(Locale.US, "%.1f", (double) basicLapInsActualFlow / 10));
                } else {
                    mFlowRateDisplayedValue.setText(String.format(Locale.US, "%.1f", (double) basicLapInsActualFlow / 10));
                }
                if (basicLapInsActualPressure < 10) {
                    mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", "0" + String.valueOf(basicLapInsActualPressure)));
                } else {
                    mPressureDisplayedValue.setText(String.format(Locale.US, "%2s", String.valueOf(basicLapInsActualPressure)));
                }
            }
        }
    }

    /**
     * Writes default settings in the same single-string tagged form that onCreate and onResume
     * read with readUTF. MODE_PRIVATE keeps the file private to the app and replaces any existing
     * content.
     */
    public void createnewsettingsfile() throws IOException {
        String filename = "hesslapinssettings.txt";
        String tofile = "<deviceaddr>0000</deviceaddr>";
        tofile += "<fliporientation>No</fliporientation>";
        tofile += "<gasflowlowalarm>0.0</gasflowlowalarm>";
        // This default of 99.9 is above the 25.0 flow ceiling and becomes 250 once parsed.
        tofile += "<gasflowhighalarm>99.9</gasflowhighalarm>";
        tofile += "<gasvolumelowalarm>0.0</gasvolumelowalarm>";
        tofile += "<gasvolumehighalarm>99.9</gasvolumehighalarm>";
        tofile += "<tanklevellowalarm>0</tanklevellowalarm>";
        tofile += "<tanklevelhighalarm>6</tanklevelhighalarm>";
        tofile += "<gaspressurelowalarm>0</gaspressurelowalarm>";
        tofile += "<gaspressurehighalarm>99</gaspressurehighalarm>";
        // writeUTF prefixes a two-byte length, so the whole text must stay under 65535 encoded
        // bytes, and readUTF expects exactly this framing.
        DataOutputStream dos = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
        dos.writeUTF(tofile);
        dos.close();
    }

    /**
     * Returns the text between the first occurrence of startTag and the first occurrence of
     * endTag, or null when either tag is absent. For example, "<a>12</a>" gives "12". The two tags
     * are searched for separately, so the end tag must come after the start tag or substring
     * throws.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        if (taStart >= 0 && taEnd >= 0) {
            tagContents = data.substring(taStart + startTag.length(), taEnd);
        }
        return tagContents;
    }
    /**
     * Starts or stops a low-latency scan that reports to mScanCallback. Starting also schedules
     * its own stop mScanPeriod ms later. Both the start and the stop check isEnabled first,
     * because the scan loop and the failure handler switch the adapter off and on.
     */
    private void scanLeAdvertisements(final boolean enable) {

        // The stop is posted before the scan starts. If the start is skipped because the adapter
        // is off, the later stop is also skipped by its own isEnabled check.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mBLEScanStopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothLeScanner.stopScan(mScanCallback);
                    }
                }
            }, mScanPeriod);
            mScanning = true;
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(ble_uuid))).build();
            filters.add(filter);
            // Low-latency mode keeps the radio listening continuously, so advertisements are
            // picked up quickly within each scan window.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
            }
        } else {
            mScanning = false;
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }
        }
    }
    /**
     * Parses the record text into thePacket and rates it. At least 23 values are needed; the first
     * 23 are stored, byte 22 is checked against a checksum of bytes 0 to 21, and a passing packet
     * is compared with lastValidPacket. thePacket is filled even when the checksum fails.
     */
    private int constructPacket(String data, byte[] thePacket, byte[] lastValidPacket) {
        int packetStatus = 3; // 0 = new valid packet that differs from the last valid one, 1 = checksum fail, not valid, 2 = valid but identical to the last valid packet, 3 = no manufacturer specific data packet
        String msdBytes;
        int convertToInt;
        int checksum=0;
        int byteToChecksum;
        int checksumByte;
        byte transmitChecksum;
        String[] theBytes;
        // 26 is the length of the marker text, so the substring starts right after the equals
        // sign.
        int msdStart = data.indexOf("mManufacturerSpecificData=");
        if (msdStart >= 0) {
            msdBytes = data.substring(msdStart + 26);
            // Takes what lies between the first [ and the first ] after the marker. An empty list
            // becomes a placeholder, which splits into one item and so fails the length test.
            msdBytes = msdBytes.substring(msdBytes.indexOf("[")+1, msdBytes.indexOf("]"));
            if (msdBytes.length() < 1) msdBytes = "No MS Data";
        } else msdBytes = "No MS Data";
        // Items are comma-separated decimal numbers, possibly with spaces, which trim removes.
        theBytes = msdBytes.split(",");
        // More than 22 items means at least 23, the packet size. With fewer, thePacket is left
        // unchanged and the status stays 3.
        if (theBytes.length > 22) {
            for (int i = 0; i < theBytes.length; i++) {
                // Each item is parsed as a decimal integer and its low eight bits are stored.
                // Items after the 23rd are parsed but not kept. An item that is not a decimal
                // integer makes parseInt throw NumberFormatException out of this method.
                convertToInt = Integer.parseInt(theBytes[i].trim());
                if (i < 23) {
                    thePacket[i] = (byte)convertToInt;
                }
            }
            // Sums bytes 0 to 21 as unsigned values.
            for (int i = 0; i < 22; i++) {
                byteToChecksum = thePacket[i];
                if (byteToChecksum < 0) byteToChecksum += 256;
                checksumByte = byteToChecksum & 0xFF;
                checksum += checksumByte;
            }
            transmitChecksum = thePacket[22];
            packetStatus = 1;
            // The packet is valid when byte 22 equals 255 minus the low byte of that sum, compared
            // as signed bytes. For example, a sum of 0x1234 has a low byte of 52, so byte 22 must
            // be 203, stored as -53.
            if (transmitChecksum == (byte)(255 - (checksum & 0xFF))) {
                packetStatus = 2;
                // Any differing byte marks the packet as new (0); a full match leaves 2.
                // lastValidPacket is not changed here; the caller updates it after its own type
                // and address checks.
                for(int i = 0; i < 23; i++){
                    if (thePacket[i] != lastValidPacket[i]){
                        packetStatus = 0; // if any single byte in the new packet has changed from the last packet, the new packet is valid and not identical to the last
                    }
                }
            }
        }

        return packetStatus;
    }
}
