/*
 * Checks the toolbar menu, the about screen and the settings screen against the settings file,
 * using the menu and the Navigate up button as a user would. save types values into FIELDS in
 * order and presses the update button; shown then reads all nine fields back, so each check sees
 * the values the screen corrected on save. Tests that need the main display launch it first, which
 * writes the default file. blankSettings instead writes a file that holds no tags.
 */
package com.example.android.hess_lapins_unit_v2r6mx;

import static com.example.android.hess_lapins_unit_v2r6mx.HessUnitRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** The toolbar menu and the two screens it opens, reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class HessUnitSettingsTest {

    /**
     * Field ids in the order of the values save takes, which is also the tag order in the file
     * with the flip tag left out.
     */
    private static final int[] FIELDS = {R.id.deviceaddr, R.id.gasflowlowalarm, R.id.gasflowhighalarm,
            R.id.gasvolumelowalarm, R.id.gasvolumehighalarm, R.id.tanklevellowalarm,
            R.id.tanklevelhighalarm, R.id.gaspressurelowalarm, R.id.gaspressurehighalarm};

    /** Opens the settings screen from the main display's toolbar menu. */
    private static hess_unit_settings_activity openSettings(Activity main) {
        // Clicking the menu only records the intent; the settings activity is then built from that
        // intent, as the system would start it.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(hess_unit_settings_activity.class, intent).setup().get();
    }

    /** The settings screen over a file that holds no tags. */
    private static hess_unit_settings_activity blankSettings() throws Exception {
        // The file exists but holds no tags, so the screen opens without the main display having
        // written its defaults.
        writeSettings("");
        return Robolectric.buildActivity(hess_unit_settings_activity.class).setup().get();
    }

    /** Types the values into the nine fields in their order, saves, and returns the fields' texts. */
    private static String[] save(hess_unit_settings_activity settings, String... values) {
        // Only the first values.length fields are typed; later fields keep what the screen already
        // shows.
        for (int i = 0; i < values.length; i++) {
            ((EditText) settings.findViewById(FIELDS[i])).setText(values[i]);
        }
        // The update button is found by its label text, as a user sees it.
        tap(settings, R.string.settings_update, 1);
        return shown(settings);
    }

    private static String[] shown(hess_unit_settings_activity settings) {
        String[] texts = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            texts[i] = text(settings, FIELDS[i]);
        }
        return texts;
    }

    private static void assertShown(hess_unit_settings_activity settings, String... expected) {
        assertArrayEquals(expected, shown(settings));
    }

    @Test
    public void menuOpensAboutAndSettings() {
        hess_unit_main_activity main = launch(true).get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        // Each menu item starts its own activity, identified by the class name in the started
        // intent.
        assertEquals(hess_unit_about_activity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(hess_unit_settings_activity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsNameAndVersionAndUpClosesIt() {
        hess_unit_main_activity main = launch(true).get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        Activity about = Robolectric.buildActivity(hess_unit_about_activity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // find fails with an index error when no view shows this exact two-line text.
        find(about, "Hess LapIns Unit\nVersion 1.0");
        // Navigate up is the content description of the toolbar's Up arrow.
        tap(about, "Navigate up", 1);
        assertTrue(about.isFinishing());
    }

    @Test
    public void showsTheSettingsFile() throws Exception {
        hess_unit_main_activity main = launch(true).get();
        // Written after the main display's launch, so it replaces the defaults that launch wrote.
        writeSettings("<deviceaddr>01A2</deviceaddr><fliporientation>Yes</fliporientation>"
                + "<gasflowlowalarm>1.5</gasflowlowalarm><gasflowhighalarm>20.0</gasflowhighalarm>"
                + "<gasvolumelowalarm>2.0</gasvolumelowalarm><gasvolumehighalarm>80.0</gasvolumehighalarm>"
                + "<tanklevellowalarm>1</tanklevellowalarm><tanklevelhighalarm>5</tanklevelhighalarm>"
                + "<gaspressurelowalarm>3</gaspressurelowalarm><gaspressurehighalarm>45</gaspressurehighalarm>");
        hess_unit_settings_activity settings = openSettings(main);

        assertShown(settings, "01A2", "1.5", "20.0", "2.0", "80.0", "1", "5", "3", "45");
        assertEquals("Yes", ((Spinner) settings.findViewById(R.id.fliporientation)).getSelectedItem().toString());
    }

    @Test
    public void missingFileShowsTheFileNotFoundToast() {
        // No file was written and the main display was never launched, so none exists.
        Robolectric.buildActivity(hess_unit_settings_activity.class).setup();
        assertEquals("Settings file not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveCorrectsWritesAndTheMainDisplayUsesItOnResume() throws Exception {
        ActivityController<hess_unit_main_activity> main = launch(true);
        idle(5100);
        hess_unit_settings_activity settings = openSettings(main.get());
        // Pausing main here makes its next resume reread the file that save writes.
        main.pause();
        ((Spinner) settings.findViewById(R.id.fliporientation)).setSelection(0);
        // Spinner item 0 is the choice saved as Yes, as the readSettings check below shows.
        String[] shown = save(settings, "01A2", "1.0", "30.0", "0.0", "99.9", "0", "6", "0", "20");

        // Save cuts the flow high limit to its 25.0 maximum on screen as well as in the file.
        assertEquals("flow high 30.0 is cut to 25.0", "25.0", shown[2]);
        assertEquals("Settings updated", ShadowToast.getTextOfLatestToast());
        assertTrue(readSettings().contains("<fliporientation>Yes</fliporientation>"));
        settings.finish();
        main.resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.get().getRequestedOrientation());
        // Pressure 42 from the configured address is over the saved high limit 20, so one tone
        // sounds in the first second.
        UnitTransmitter.send(packet(0x01A2, 1, 0x01, 0x2C, 123, 42, 3));
        idle(1000);
        assertEquals("pressure 42 is over the new high limit 20", 1,
                ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void upClosesTheSettingsScreen() {
        hess_unit_settings_activity settings = openSettings(launch(true).get());
        tap(settings, "Navigate up", 1);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void addressOfOtherThanFourHexDigitsBecomes0000() throws Exception {
        hess_unit_settings_activity settings = blankSettings();
        // Three digits, or a digit that is not hex, are both replaced by 0000; four hex digits are
        // kept.
        assertEquals("0000", save(settings, "1A2")[0]);
        assertEquals("0000", save(settings, "01AG")[0]);
        assertEquals("01A2", save(settings, "01A2")[0]);
    }

    @Test
    public void limitsAreClampedByValueAndEachHighIsAtLeastItsLow() throws Exception {
        hess_unit_settings_activity settings = blankSettings();
        save(settings, "0000", "26.5", "3.0", "120.0", "50.0", "9", "2", "-5", "150");
        // Flow low 26.5 is cut to 25.0, volume low 120.0 to 99.9, tank low 9 to 6 and pressure 150
        // to 99, while -5 is raised to 0; each high below its low, such as flow 3.0, volume 50.0
        // and tank 2, is raised to that low.
        assertShown(settings, "0000", "25.0", "25.0", "99.9", "99.9", "6", "6", "0", "99");

        save(settings, "0000", "5.0", "3.0", "50.0", "10.0", "3", "1", "40", "30");
        // All values are in range, but each high is below its low, so all four highs take their
        // lows.
        assertShown(settings, "0000", "5.0", "5.0", "50.0", "50.0", "3", "3", "40", "40");

        save(settings, "0000", "26", "4.0", "150", "99", "0", "6", "0", "99");
        // Clamped values are shown in the limit's own format, 25.0 and 99.9, although they were
        // typed as 26 and 150.
        assertShown(settings, "0000", "25.0", "25.0", "99.9", "99.9", "0", "6", "0", "99");

        save(settings, "0000", "5", "12.34", "5", "3.0", "0", "6", "0", "99");
        // Values in range keep their typed text, 12.34 included; volume high 3.0, under its low of
        // 5, takes the low's text, 5.
        assertShown(settings, "0000", "5", "12.34", "5", "5", "0", "6", "0", "99");
    }

    @Test
    public void flowAndVolumeAreSavedWithOneDecimal() throws Exception {
        hess_unit_main_activity main = launch(true).get();
        // A second settings screen reads the file back, so it shows what save wrote rather than
        // what was typed.
        save(openSettings(main), "0000", ".5", "5.", "5", "5.67", "0", "6", "0", "99");

        // Flow and volume are stored with one decimal by cutting, not rounding: .5 becomes 0.5,
        // both 5. and 5 become 5.0, and 5.67 becomes 5.6.
        assertShown(openSettings(main), "0000", "0.5", "5.0", "5.0", "5.6", "0", "6", "0", "99");
    }

    @Test
    public void textThatDoesNotParseTakesTheDefault() throws Exception {
        hess_unit_settings_activity settings = blankSettings();
        save(settings, "0000", "a", "b", "", "c", "d", "", "e", "f");
        // Text that does not parse, or is empty, takes each field's default: 0.0 and 25.0 for
        // flow, 0.0 and 99.9 for volume, 0 and 6 for tank, and 0 and 99 for pressure.
        assertShown(settings, "0000", "0.0", "25.0", "0.0", "99.9", "0", "6", "0", "99");
    }
}
