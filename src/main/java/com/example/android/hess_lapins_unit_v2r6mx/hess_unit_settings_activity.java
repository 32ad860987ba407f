/*
 * Shows and saves a device's settings: a four-digit hex address, a yes/no orientation flag, and
 * low and high alarm limits for gas flow, gas volume, tank level and gas pressure. onCreate reads
 * one string from the app-private file hesslapinssettings.txt, pulls each value out of its tag
 * pair with getXMLTagContents, and fills the spinner and text fields. onSettingsUpdateClick calls
 * hesssettingsupdate, which reads the fields back, clamps and normalizes each value, and puts
 * corrected values back into the fields. It then rewrites the whole file as one tagged string.
 * Both directions use the same file name and tag names, so a tag renamed on one side must be
 * renamed on the other.
 */
package com.example.android.hess_lapins_unit_v2r6mx;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;

public class hess_unit_settings_activity extends ActionBarActivity
{
	/**
	 * Yes/no spinner for the orientation flag. It is set up in onCreate and read in
	 * hesssettingsupdate, so onCreate must have run before any save.
	 */
	private Spinner mFlipOrientation;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Same file name as in hesssettingsupdate; the two must match for saved settings to
		// reload.
		String filename = "hesslapinssettings.txt";

		setContentView(R.layout.hess_unit_settings_page);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The spinner's entries come from the yesno_array resource. The load code below treats
        // position 0 as yes and position 1 as no, so the array must keep that order.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

	    mFlipOrientation = (Spinner) findViewById(R.id.fliporientation);
	    mFlipOrientation.setAdapter(yesnoAdapter);

	    try {
			// The whole file is one readUTF string, matching the single writeUTF in
			// hesssettingsupdate. If the file does not exist yet, FileNotFoundException skips
			// everything below and the fields keep whatever the layout gives them.
			DataInputStream dis = new DataInputStream(openFileInput(filename));
			String settingsdata = dis.readUTF();
			dis.close();

			// Each default below applies only when the file was read but its tag is missing. The
			// defaults for the high alarms equal the upper clamp limits used on save: 25.0, 99.9,
			// 6 and 99.
			String deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>","</deviceaddr>");
			if(deviceaddr == null) {
				deviceaddr = "0000";
			}

			String fliporientation = getXMLTagContents(settingsdata, "<fliporientation>","</fliporientation>");
			if(fliporientation == null) {
				// A missing flag counts as no.
				fliporientation = getResources().getString(R.string.English_YesNoArray_No);
			}

			String gasflowlowalarm = getXMLTagContents(settingsdata, "<gasflowlowalarm>","</gasflowlowalarm>");
			if(gasflowlowalarm == null) {
				gasflowlowalarm = "0";
			}

			String gasflowhighalarm = getXMLTagContents(settingsdata, "<gasflowhighalarm>","</gasflowhighalarm>");
			if(gasflowhighalarm == null) {
				gasflowhighalarm = "25.0";
			}

			String gasvolumelowalarm = getXMLTagContents(settingsdata, "<gasvolumelowalarm>","</gasvolumelowalarm>");
			if(gasvolumelowalarm == null) {
				gasvolumelowalarm = "0.0";
			}

			String gasvolumehighalarm = getXMLTagContents(settingsdata, "<gasvolumehighalarm>","</gasvolumehighalarm>");
			if(gasvolumehighalarm == null) {
				gasvolumehighalarm = "99.9";
			}

			String tanklevellowalarm = getXMLTagContents(settingsdata, "<tanklevellowalarm>","</tanklevellowalarm>");
			if(tanklevellowalarm == null) {
				tanklevellowalarm = "0";
			}

			String tanklevelhighalarm = getXMLTagContents(settingsdata, "<tanklevelhighalarm>","</tanklevelhighalarm>");
			if(tanklevelhighalarm == null) {
				tanklevelhighalarm = "6";
			}

			String gaspressurelowalarm = getXMLTagContents(settingsdata, "<gaspressurelowalarm>","</gaspressurelowalarm>");
			if(gaspressurelowalarm == null) {
				gaspressurelowalarm = "0";
			}

			String gaspressurehighalarm = getXMLTagContents(settingsdata, "<gaspressurehighalarm>","</gaspressurehighalarm>");
			if(gaspressurehighalarm == null) {
				gaspressurehighalarm = "99";
			}

			EditText editDeviceAddr = (EditText) findViewById(R.id.deviceaddr);
			editDeviceAddr.setText(deviceaddr);

			// The stored flag is compared with the English yes string because save always writes
			// one of the two English_YesNoArray strings. Any other stored text selects position 1.
			if(fliporientation.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
				mFlipOrientation.setSelection(0);
			}
			else {
				mFlipOrientation.setSelection(1);
			}

			EditText editgasflowLowAlarm = (EditText) findViewById(R.id.gasflowlowalarm);
			editgasflowLowAlarm.setText(gasflowlowalarm);

			EditText editgasflowHighAlarm = (EditText) findViewById(R.id.gasflowhighalarm);
			editgasflowHighAlarm.setText(gasflowhighalarm);

			EditText editgasvolumeLowAlarm = (EditText) findViewById(R.id.gasvolumelowalarm);
			editgasvolumeLowAlarm.setText(gasvolumelowalarm);

			EditText editgasvolumeHighAlarm = (EditText) findViewById(R.id.gasvolumehighalarm);
			editgasvolumeHighAlarm.setText(gasvolumehighalarm);

			EditText edittanklevelLowAlarm = (EditText) findViewById(R.id.tanklevellowalarm);
			edittanklevelLowAlarm.setText(tanklevellowalarm);

			EditText edittanklevelHighAlarm = (EditText) findViewById(R.id.tanklevelhighalarm);
			edittanklevelHighAlarm.setText(tanklevelhighalarm);

			EditText editgaspressureLowAlarm = (EditText) findViewById(R.id.gaspressurelowalarm);
			editgaspressureLowAlarm.setText(gaspressurelowalarm);

			EditText editgaspressureHighAlarm = (EditText) findViewById(R.id.gaspressurehighalarm);
			editgaspressureHighAlarm.setText(gaspressurehighalarm);

		} catch (FileNotFoundException e) {
			// When the file is missing, only a toast is shown and the screen stays usable. A later
			// save creates the file through openFileOutput.
			Toast.makeText(hess_unit_settings_activity.this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(hess_unit_settings_activity.this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
    public boolean onSupportNavigateUp() {
        // The up arrow closes this screen without saving, so edits not yet written by
        // hesssettingsupdate are lost.
        finish();

        return true;
	}

	/**
	 * Reads every field, forces each value into range, and puts corrected values back in the
	 * fields so the user sees what was stored; then it overwrites the settings file. Each low
	 * limit is checked before its high limit because the high limit is raised to at least the
	 * corrected low one.
	 */
	public void hesssettingsupdate() throws IOException
	{
		EditText editDeviceAddr = (EditText) findViewById(R.id.deviceaddr);
		EditText editgasflowLowAlarm = (EditText) findViewById(R.id.gasflowlowalarm);
		EditText editgasflowHighAlarm = (EditText) findViewById(R.id.gasflowhighalarm);
		EditText editgasvolumeLowAlarm = (EditText) findViewById(R.id.gasvolumelowalarm);
		EditText editgasvolumeHighAlarm = (EditText) findViewById(R.id.gasvolumehighalarm);
		EditText edittanklevelLowAlarm = (EditText) findViewById(R.id.tanklevellowalarm);
		EditText edittanklevelHighAlarm = (EditText) findViewById(R.id.tanklevelhighalarm);
		EditText editgaspressureLowAlarm = (EditText) findViewById(R.id.gaspressurelowalarm);
		EditText editgaspressureHighAlarm = (EditText) findViewById(R.id.gaspressurehighalarm);

		String updatedDeviceAddr = editDeviceAddr.getText().toString();
		// Any address that is not exactly four hexadecimal digits is replaced by "0000", and that
		// value is shown in the field so the user can see what was saved.
		if(!updatedDeviceAddr.matches("[0-9A-Fa-f]{4}")) {
			updatedDeviceAddr = "0000";
		}
		editDeviceAddr.setText(updatedDeviceAddr);

		// Starts as the English no and switches to the English yes only when the selected text
		// equals the YesNoArray_Yes string. This way the file holds one of the two strings that
		// onCreate compares against.
		String updatedFlipOrientation = getResources().getString(R.string.English_YesNoArray_No);
		if(mFlipOrientation.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
			updatedFlipOrientation = getResources().getString(R.string.English_YesNoArray_Yes);
		}

		String updatedgasflowLowAlarm = editgasflowLowAlarm.getText().toString();
		String updatedgasflowHighAlarm = editgasflowHighAlarm.getText().toString();
		String updatedgasvolumeLowAlarm = editgasvolumeLowAlarm.getText().toString();
		String updatedgasvolumeHighAlarm = editgasvolumeHighAlarm.getText().toString();
		String updatedtanklevelLowAlarm = edittanklevelLowAlarm.getText().toString();
		String updatedtanklevelHighAlarm = edittanklevelHighAlarm.getText().toString();
		String updatedgaspressureLowAlarm = editgaspressureLowAlarm.getText().toString();
		String updatedgaspressureHighAlarm = editgaspressureHighAlarm.getText().toString();

		try
		{
	    	// Flow limits are compared by their decimal value, so "30" is over 25.0 and "12.34" is
	    	// not. The low limit is clamped first because the high limit below is compared
	    	// against it.
	    	if(new BigDecimal(updatedgasflowLowAlarm).compareTo(new BigDecimal("25.0")) > 0) {
	    		updatedgasflowLowAlarm = "25.0";
				editgasflowLowAlarm.setText(updatedgasflowLowAlarm);	    		
	    	}
			if(new BigDecimal(updatedgasflowLowAlarm).signum() < 0) {
				updatedgasflowLowAlarm = "0.0";
	    		editgasflowLowAlarm.setText(updatedgasflowLowAlarm);
			}
		}
		catch (NumberFormatException nfe)
		{
			// Text that BigDecimal cannot parse, such as an empty field or "1,5", becomes 0.0.
			// This happens before the high limit is checked, so that check always has a number to
			// compare with.
			updatedgasflowLowAlarm = "0.0";
    		editgasflowLowAlarm.setText(updatedgasflowLowAlarm);
		}
		try
		{
	    	// The high flow value is capped at 25.0 first and then raised to the low value if
	    	// needed. Unparsable text falls back to 25.0.
	    	if(new BigDecimal(updatedgasflowHighAlarm).compareTo(new BigDecimal("25.0")) > 0) {
	    		updatedgasflowHighAlarm = "25.0";
				editgasflowHighAlarm.setText(updatedgasflowHighAlarm);	    		
	    	}
	    	// The high limit may not drop below the low limit. For example, low "5" and high "3.0"
	    	// makes high "5". This needs the low value already clamped, so this order must stay.
	    	if(new BigDecimal(updatedgasflowHighAlarm).compareTo(new BigDecimal(updatedgasflowLowAlarm)) < 0) {
	    		updatedgasflowHighAlarm = updatedgasflowLowAlarm;
				editgasflowHighAlarm.setText(updatedgasflowHighAlarm);	    		
	    	}
		}
		catch (NumberFormatException nfe)
	    {
			updatedgasflowHighAlarm = "25.0";
    		editgasflowHighAlarm.setText(updatedgasflowHighAlarm);			
	    }
		try
		{
			updatedgasflowLowAlarm.replace(" ", "");
			// Rewrites the low flow value to one digit after the point: "5" becomes "5.0", ".5"
			// becomes "0.5", "5." becomes "5.0", and "12.34" is cut, not rounded, to "12.3". A
			// clamped value such as "25.0" passes through unchanged. Only the saved string changes
			// here; the field keeps the typed text unless a clamp above replaced it.
			if(updatedgasflowLowAlarm.indexOf(".") < 0) {
				updatedgasflowLowAlarm = updatedgasflowLowAlarm + ".0";
			}
			if(updatedgasflowLowAlarm.indexOf(".") < 1) {
				updatedgasflowLowAlarm = "0" + updatedgasflowLowAlarm;
			}
			if(updatedgasflowLowAlarm.indexOf(".") == updatedgasflowLowAlarm.length()-1) {
				updatedgasflowLowAlarm = updatedgasflowLowAlarm + "0";
			}
			if(updatedgasflowLowAlarm.indexOf(".") != updatedgasflowLowAlarm.length()-2) {
				updatedgasflowLowAlarm = updatedgasflowLowAlarm.substring(0, updatedgasflowLowAlarm.indexOf(".")+2);
				updatedgasflowLowAlarm.replace(" ", "");
			}
		}
		catch (NumberFormatException nfe)
		{
			updatedgasflowLowAlarm = "0.0";
    		editgasflowLowAlarm.setText(updatedgasflowLowAlarm);
		}
		try
		{
			updatedgasflowHighAlarm.replace(" ", "");
			// Same one-decimal formatting for the high flow value; for example "7" is saved as
			// "7.0" and "24.99" as "24.9".
			if(updatedgasflowHighAlarm.indexOf(".") < 0) {
				updatedgasflowHighAlarm = updatedgasflowHighAlarm + ".0";
			}
			if(updatedgasflowHighAlarm.indexOf(".") < 1) {
				updatedgasflowHighAlarm = "0" + updatedgasflowHighAlarm;
			}
			if(updatedgasflowHighAlarm.indexOf(".") == updatedgasflowHighAlarm.length()-1) {
				updatedgasflowHighAlarm = updatedgasflowHighAlarm + "0";
			}
			if(updatedgasflowHighAlarm.indexOf(".") != updatedgasflowHighAlarm.length()-2) {
				updatedgasflowHighAlarm = updatedgasflowHighAlarm.substring(0, updatedgasflowHighAlarm.indexOf(".")+2);
				updatedgasflowHighAlarm.replace(" ", "");
			}
		}
		catch (NumberFormatException nfe)
		{
			updatedgasflowHighAlarm = "25.0";
    		editgasflowHighAlarm.setText(updatedgasflowHighAlarm);			
		}

		try
		{
	    	// Volume limits are also compared by their decimal value, up to 99.9. The low limit is
	    	// clamped before the high limit uses it.
	    	if(new BigDecimal(updatedgasvolumeLowAlarm).compareTo(new BigDecimal("99.9")) > 0) {
	    		updatedgasvolumeLowAlarm = "99.9";
				editgasvolumeLowAlarm.setText(updatedgasvolumeLowAlarm);	    		
	    	}
			// After both checks, the low volume is a number from 0 to 99.9, or "0.0" if it could
			// not be parsed.
			if(new BigDecimal(updatedgasvolumeLowAlarm).signum() < 0) {
				updatedgasvolumeLowAlarm = "0.0";
	    		editgasvolumeLowAlarm.setText(updatedgasvolumeLowAlarm);
			}
		}
		catch (NumberFormatException nfe)
		{
			updatedgasvolumeLowAlarm = "0.0";
    		editgasvolumeLowAlarm.setText(updatedgasvolumeLowAlarm);
		}
		try
		{
	    	// The high volume is capped at 99.9 and then raised to the low value when below it.
	    	// For example, low "40" and high "12.5" copies the unformatted "40" into high, and
	    	// formatting later saves both as "40.0".
	    	if(new BigDecimal(updatedgasvolumeHighAlarm).compareTo(new BigDecimal("99.9")) > 0) {
	    		updatedgasvolumeHighAlarm = "99.9";
				editgasvolumeHighAlarm.setText(updatedgasvolumeHighAlarm);    		
	    	}
	    	if(new BigDecimal(updatedgasvolumeHighAlarm).compareTo(new BigDecimal(updatedgasvolumeLowAlarm)) < 0) {
	    		updatedgasvolumeHighAlarm = updatedgasvolumeLowAlarm;
    			editgasvolumeHighAlarm.setText(updatedgasvolumeHighAlarm);	    		
	    	}
		}
		catch (NumberFormatException nfe)
	    {
			updatedgasvolumeHighAlarm = "99.9";
    		editgasvolumeHighAlarm.setText(updatedgasvolumeHighAlarm);			
	    }
		try
		{
			updatedgasvolumeLowAlarm.replace(" ", "");
			// Same one-decimal formatting as for flow, so "3.75" is saved as "3.7" and "8" as
			// "8.0".
			if(updatedgasvolumeLowAlarm.indexOf(".") < 0) {
				updatedgasvolumeLowAlarm = updatedgasvolumeLowAlarm + ".0";
			}
			if(updatedgasvolumeLowAlarm.indexOf(".") < 1) {
				updatedgasvolumeLowAlarm = "0" + updatedgasvolumeLowAlarm;
			}
			if(updatedgasvolumeLowAlarm.indexOf(".") == updatedgasvolumeLowAlarm.length()-1) {
				updatedgasvolumeLowAlarm = updatedgasvolumeLowAlarm + "0";
			}
			if(updatedgasvolumeLowAlarm.indexOf(".") != updatedgasvolumeLowAlarm.length()-2) {
				updatedgasvolumeLowAlarm = updatedgasvolumeLowAlarm.substring(0, updatedgasvolumeLowAlarm.indexOf(".")+2);
				updatedgasvolumeLowAlarm.replace(" ", "");
			}
		}
		catch (NumberFormatException nfe)
		{
			updatedgasvolumeLowAlarm = "0.0";
    		editgasvolumeLowAlarm.setText(updatedgasvolumeLowAlarm);
		}
		try
		{
			updatedgasvolumeHighAlarm.replace(" ", "");
			if(updatedgasvolumeHighAlarm.indexOf(".") < 0) {
				updatedgasvolumeHighAlarm = updatedgasvolumeHighAlarm + ".0";
			}
			if(updatedgasvolumeHighAlarm.indexOf(".") < 1) {
				updatedgasvolumeHighAlarm = "0" + updatedgasvolumeHighAlarm;
			}
			if(updatedgasvolumeHighAlarm.indexOf(".") == updatedgasvolumeHighAlarm.length()-1) {
				updatedgasvolumeHighAlarm = updatedgasvolumeHighAlarm + "0";
			}
			if(updatedgasvolumeHighAlarm.indexOf(".") != updatedgasvolumeHighAlarm.length()-2) {
				updatedgasvolumeHighAlarm = updatedgasvolumeHighAlarm.substring(0, updatedgasvolumeHighAlarm.indexOf(".")+2);
				updatedgasvolumeHighAlarm.replace(" ", "");
			}
		}
		catch (NumberFormatException nfe)
		{
			updatedgasvolumeHighAlarm = "99.0";
    		editgasvolumeHighAlarm.setText(updatedgasvolumeHighAlarm);			
		}

		try
		{
	    	// Tank levels are whole numbers from 0 to 6 parsed with Integer.parseInt. Decimal text
	    	// such as "2.5", an empty field, text with spaces, or a number too large for an int
	    	// all make the low level 0.
	    	if(Integer.parseInt(updatedtanklevelLowAlarm) > 6) {
	    		updatedtanklevelLowAlarm = "6";
				edittanklevelLowAlarm.setText(updatedtanklevelLowAlarm);	    		
	    	}
			if(Integer.parseInt(updatedtanklevelLowAlarm) < 0) {
				updatedtanklevelLowAlarm = "0";
				edittanklevelLowAlarm.setText(updatedtanklevelLowAlarm);
			}
		}
		catch (NumberFormatException nfe)
		{
			updatedtanklevelLowAlarm = "0";
    		edittanklevelLowAlarm.setText(updatedtanklevelLowAlarm);
		}
		try
		{
	    	// Capped at 6 and then raised to the low level when below it; for example, low "4" and
	    	// high "2" saves 4 and 4. The low string is already a valid integer at this point, so
	    	// parsing it here succeeds.
	    	if(Integer.parseInt(updatedtanklevelHighAlarm) > 6) {
	    		updatedtanklevelHighAlarm = "6";
				edittanklevelHighAlarm.setText(updatedtanklevelHighAlarm);	    		
	    	}
	    	if(Integer.parseInt(updatedtanklevelHighAlarm) < Integer.parseInt(updatedtanklevelLowAlarm)) {
	    		updatedtanklevelHighAlarm = updatedtanklevelLowAlarm;
    			edittanklevelHighAlarm.setText(updatedtanklevelHighAlarm);	    		
	    	}
		}
		catch (NumberFormatException nfe)
	    {
			// An unparsable high level falls back to the top value 6, not to the low level.
			updatedtanklevelHighAlarm = "6";
    		edittanklevelHighAlarm.setText(updatedtanklevelHighAlarm);			
	    }

		try
		{
	    	// Gas pressure follows the tank-level rules with a range of 0 to 99: "150" becomes 99,
	    	// "-3" becomes 0, and non-integer text becomes 0.
	    	if(Integer.parseInt(updatedgaspressureLowAlarm) > 99) {
	    		updatedgaspressureLowAlarm = "99";
				editgaspressureLowAlarm.setText(updatedgaspressureLowAlarm);	    		
	    	}
			if(Integer.parseInt(updatedgaspressureLowAlarm) < 0) {
				updatedgaspressureLowAlarm = "0";
	    		editgaspressureLowAlarm.setText(updatedgaspressureLowAlarm);
			}
		}
		catch (NumberFormatException nfe)
		{
			updatedgaspressureLowAlarm = "0";
    		editgaspressureLowAlarm.setText(updatedgaspressureLowAlarm);
		}
		try
		{
	    	if(Integer.parseInt(updatedgaspressureHighAlarm) > 99) {
	    		updatedgaspressureHighAlarm = "99";
				editgaspressureHighAlarm.setText(updatedgaspressureHighAlarm);  		
	    	}
	    	// For example, low "30" and high "20" saves both as 30. Like the other high limits,
	    	// this relies on the low value having been corrected just above.
	    	if(Integer.parseInt(updatedgaspressureHighAlarm) < Integer.parseInt(updatedgaspressureLowAlarm)) {
	    		updatedgaspressureHighAlarm = updatedgaspressureLowAlarm;
    			editgaspressureHighAlarm.setText(updatedgaspressureHighAlarm);	    		
	    	}
		}
		catch (NumberFormatException nfe)
	    {
			updatedgaspressureHighAlarm = "99";
    		editgaspressureHighAlarm.setText(updatedgaspressureHighAlarm);			
	    }

		String filename = "hesslapinssettings.txt";

		// The order of the tag pairs does not matter to onCreate, which finds each one by
		// searching the whole string.
		String tofile = "";
		tofile = tofile + "<deviceaddr>" + updatedDeviceAddr + "</deviceaddr>";
		tofile = tofile + "<fliporientation>" + updatedFlipOrientation + "</fliporientation>";
		tofile = tofile + "<gasflowlowalarm>" + updatedgasflowLowAlarm + "</gasflowlowalarm>";
		tofile = tofile + "<gasflowhighalarm>" + updatedgasflowHighAlarm + "</gasflowhighalarm>";
		tofile = tofile + "<gasvolumelowalarm>" + updatedgasvolumeLowAlarm + "</gasvolumelowalarm>";
		tofile = tofile + "<gasvolumehighalarm>" + updatedgasvolumeHighAlarm + "</gasvolumehighalarm>";
		tofile = tofile + "<tanklevellowalarm>" + updatedtanklevelLowAlarm + "</tanklevellowalarm>";
		tofile = tofile + "<tanklevelhighalarm>" + updatedtanklevelHighAlarm + "</tanklevelhighalarm>";
		tofile = tofile + "<gaspressurelowalarm>" + updatedgaspressureLowAlarm + "</gaspressurelowalarm>";
		tofile = tofile + "<gaspressurehighalarm>" + updatedgaspressureHighAlarm + "</gaspressurehighalarm>";

		try {
			// MODE_PRIVATE without append replaces any earlier file, so each save stores the full
			// set of settings and nothing from the old file survives.
			DataOutputStream dos = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
			dos.writeUTF(tofile);
			dos.close();

			// Shown only after writeUTF and close have both returned without an exception.
			Toast.makeText(hess_unit_settings_activity.this, getResources().getString(R.string.System_SettingsUpdated), Toast.LENGTH_SHORT).show();

		} catch (FileNotFoundException e) {
			Toast.makeText(hess_unit_settings_activity.this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(hess_unit_settings_activity.this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Public with a single View argument, the signature Android requires for a handler named in a
	 * layout's onClick attribute.
	 */
	public void onSettingsUpdateClick(View v)
	{
		try {
			hesssettingsupdate();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text between the first occurrence of startTag and the first occurrence of
	 * endTag, or null when either tag is absent. For example, "<deviceaddr>1A2F</deviceaddr>"
	 * gives start 0 and end 16, so substring(12, 16) is "1A2F". An empty pair yields an empty
	 * string rather than null, so the caller's default is not used and the field shows empty.
	 */
	public String getXMLTagContents(String data, String startTag, String endTag)
	{
		String tagContents = null;
		
		int taStart = data.indexOf(startTag);
		int taEnd = data.indexOf(endTag);

		if((taStart >= 0) && (taEnd >= 0)) {
			tagContents = data.substring(taStart + startTag.length(), taEnd);
		}

		return(tagContents);
	}
}
