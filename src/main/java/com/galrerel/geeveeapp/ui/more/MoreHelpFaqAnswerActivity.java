/*
 * Displays one FAQ entry passed in by intent: the question under the TITLE extra as plain text and
 * the answer under ANSWER rendered from HTML, with the Up button closing the screen.
 */
package com.galrerel.geeveeapp.ui.more;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

public class MoreHelpFaqAnswerActivity extends BaseSettingsActivity {

	private TextView answer;
	private TextView title;
	/**
	 * Extra keys shared with the FAQ list screen, which puts the question and answer under them.
	 */
	public static final String TITLE = "title";
	public static final String ANSWER = "answer";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more_help_and_faq_answer_activity);

		getSupportActionBar().setTitle(getString(R.string.more_help_faq));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		title = (TextView) findViewById(R.id.help_and_faq_answer_title);
		answer = (TextView) findViewById(R.id.help_and_faq_answer_answer);

		String titleString = getIntent().getStringExtra(TITLE);
		String answerString = getIntent().getStringExtra(ANSWER);

		title.setText(titleString);
		// Html.fromHtml turns tags in the answer into styled text rather than showing them
		// literally.
		answer.setText(Html.fromHtml(answerString));

	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

}
