/*
 * The start of the app here, not part of the app: under Robolectric, which stands in for the
 * tablet, it does the launcher's part and no more. It turns the Bluetooth adapter on (Robolectric's
 * shadow stands in for the radio), builds the launcher activity as the launcher starts it, lets the
 * main looper run six seconds of clock time so that the scan loop starts its first scan, then
 * prints the three readouts, whether a scan is active and whether the activity finished, and writes
 * a PNG of the screen to target/hess_unit_main.png. Optional: -Dpackets= (comma-separated hex
 * packets, sent one after another through UnitTransmitter once the first scan has started) and
 * -Dseconds= (clock time to run on afterwards); the alarm's tone count is printed too (Robolectric's
 * tone shadow stands in for the speaker). Run: see README.md.
 */
package com.example.android.hess_lapins_unit_v2r6mx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class HessUnitStart {

    @Test
    public void start() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Activity activity = Robolectric.buildActivity(hess_unit_main_activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        for (String hex : System.getProperty("packets", "").split(",")) {
            if (hex.trim().isEmpty()) continue;
            int[] bytes = new int[hex.trim().length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = Integer.parseInt(hex.trim().substring(2 * i, 2 * i + 2), 16);
            }
            UnitTransmitter.send(bytes);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(System.getProperty("seconds", "0"))));

        System.out.println("flow:     " + text(activity, R.id.lapinsflowrateset));
        System.out.println("pressure: " + text(activity, R.id.lapinspressureset));
        System.out.println("volume:   " + text(activity, R.id.lapinsactualvolume));
        System.out.println("alarm tones: " + ShadowToneGenerator.getPlayedTones().size());
        System.out.println("scan active: " + !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        System.out.println("finished: " + activity.isFinishing());

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/hess_unit_main.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/hess_unit_main.png");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
