/*
 * Lets the user send a feature suggestion with an optional reply address, which is prefilled from
 * the stored account when there is one. The send button checks that the message is non-empty,
 * shows a cancelable progress dialog and posts the suggestion through CustomerServiceRestConsumer.
 * On success the dialog is dismissed and the screen closes. On error only the dialog goes away, so
 * the text stays for another try.
 */
package com.galrerel.geeveeapp.ui.more;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.CustomerServiceRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.utils.RestUtils;

public class MoreSuggestAFeatureActivity extends BaseSettingsActivity {

	private EditText message, mail;
	private Button send;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more_suggest_a_feature_activity);
		getSupportActionBar().setTitle(getString(R.string.more_suggest_a_feature));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		message = (EditText) findViewById(R.id.suggestions_message);
		mail = (EditText) findViewById(R.id.suggestions_email);
		send = (Button) findViewById(R.id.suggestions_send_btn);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.progress_proccessing));
		dialog.setCancelable(true);

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty message gets an error mark on the message field and nothing is sent.
				if (validate()) {
					sendMessage();
				} else {
					message.setError(getString(R.string.more_customer_suggest_a_feature_your_suggestion_error));
				}
			}
		});

		Account account = AccountHelper.getHelper(this).getAccount();

		if (account != null) {
			mail.setText(account.getEmail());
		}
	}

	private void sendMessage() {
		CustomerServiceRestConsumer rest = new CustomerServiceRestConsumer(this, null);
		RestConsumerListener _listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object response) {
				hideDialog();
				finish();
			}

			@Override
			public void responseError(RestUtils.RestError error) {
				hideDialog();
			}
		};

		String m = message.getText().toString();
		// An empty email field becomes null rather than an empty string, so a missing reply
		// address is sent as no address at all.
		String reply_to = null;
		if (mail.getText().toString().length() > 0) {
			reply_to = mail.getText().toString();
		}

		// The dialog is shown before posting, and both callbacks dismiss it again.
		dialog.show();
		rest.postSuggestion(_listener, m, reply_to);
	}

	/**
	 * Only the length is checked, so a message of spaces alone still passes.
	 */
	private boolean validate() {
		boolean valid = true;

		if (message.getText().toString().length() <= 0)
			valid = false;

		return valid;
	}

	private void hideDialog() {
		// Both callbacks call this, and the user can cancel the dialog, so dismiss runs only while
		// the dialog is still showing.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
