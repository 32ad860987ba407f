package com.example.android.hess_lapins_unit_v2r6mx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the launcher's start, the clock, the settings file and the screen. */
final class HessUnitRig {
    static final String SETTINGS = "hesslapinssettings.txt";

    private HessUnitRig() {
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Starts the main display as the launcher does, with the adapter on or off. */
    static ActivityController<hess_unit_main_activity> launch(boolean bluetoothOn) {
        shadowOf(adapter()).setEnabled(bluetoothOn);
        return Robolectric.buildActivity(hess_unit_main_activity.class).setup();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void writeSettings(String tags) throws IOException {
        DataOutputStream out = new DataOutputStream(
                RuntimeEnvironment.getApplication().openFileOutput(SETTINGS, Context.MODE_PRIVATE));
        out.writeUTF(tags);
        out.close();
    }

    static String readSettings() throws IOException {
        DataInputStream in = new DataInputStream(RuntimeEnvironment.getApplication().openFileInput(SETTINGS));
        String tags = in.readUTF();
        in.close();
        return tags;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource that the image view shows. */
    static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The view that shows this text or content description; fails when the screen has none. */
    static View find(Activity activity, CharSequence label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Clicks the view that shows this text or content description, as a user taps it. */
    static void tap(Activity activity, CharSequence label, int times) {
        View view = find(activity, label);
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }

    static void tap(Activity activity, int labelId, int times) {
        tap(activity, activity.getString(labelId), times);
    }

    /** A unit packet of 22 bytes: device type 30, the address, the packet type, then the body. */
    static int[] packet(int address, int type, int... body) {
        int[] bytes = new int[22];
        bytes[3] = 30;
        bytes[4] = address >> 8;
        bytes[5] = address & 0xFF;
        bytes[6] = type;
        System.arraycopy(body, 0, bytes, 7, body.length);
        return bytes;
    }
}
