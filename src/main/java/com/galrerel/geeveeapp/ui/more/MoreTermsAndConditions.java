/*
 * Shows the terms of service by reading an HTML file bundled in the app's assets and rendering it
 * as styled text in a text view. The action bar's up arrow closes the screen.
 */
package com.galrerel.geeveeapp.ui.more;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.BaseActivity;

import java.io.InputStream;

public class MoreTermsAndConditions extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.layout_more_terms_and_conditions);

		this.getSupportActionBar().setTitle(this.getString(R.string.registration_terms_and_conditions_title));
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView text = (TextView) this.findViewById(R.id.tvTerms_and_conditions_text);
		InputStream stream;
		try
		{
			stream = this.getResources().getAssets().open("termsofservice.html");
			// The buffer is sized from available() and filled by a single read. The bytes are
			// decoded with the platform's default charset, and Html.fromHtml turns the markup into
			// styled text.
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			String html = new String(buffer);
			text.setText(Html.fromHtml(html));

		}
		catch (Exception e)
		{

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The up arrow calls finish(), so control returns to whichever screen started this
			// one.
			case android.R.id.home:
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
