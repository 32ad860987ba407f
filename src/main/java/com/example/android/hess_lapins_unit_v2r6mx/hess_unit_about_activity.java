package com.example.android.hess_lapins_unit_v2r6mx;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

/**
 * Shows the app's name and version under its toolbar. The Up arrow closes the screen.
 */
public class hess_unit_about_activity extends ActionBarActivity
{
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hess_unit_about_page);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Shows the Up arrow, which onSupportNavigateUp handles.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();

		return true;
	}
}
