/*
 * Customer support screen with two call options and a message form. Support numbers for US and
 * non-US callers are first read from a cached file in onCreate, then requested from the
 * customer-service REST endpoint in onStart, so each call button uses whichever values arrived
 * last. The US button places a direct phone call, while the international button asks the
 * telephony service for a callback between the non-US support number and the account's ANI. The
 * send button posts the message with an optional email and closes the screen on success. One
 * progress dialog serves the send and callback requests, separate from the inherited showProgress
 * used while numbers load.
 */
package com.galrerel.geeveeapp.ui.more;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.CustomerServiceRestConsumer;
import com.galrerel.geeveeapp.data.TelephonyServicesRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.utils.DialPadUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class MoreCustomerSupportActivity extends BaseSettingsActivity implements View.OnClickListener
{
	private EditText message;
	private EditText mail;
	private Button usabtn;
	private Button internationalbtn;
	private Button sendbtn;
	/**
	 * Filled by readFile and again by the response in onStart; both read the same two JSON keys.
	 */
	private String numberUsa = "";
	private String numberNonUsa = "";
	/**
	 * Shared by sendMessage and doCallCallBack, whose listeners dismiss it through hideDialog; it
	 * is cancelable, so the user may close it before a response.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_more_customer_support_activity);

		getSupportActionBar().setTitle(getString(R.string.more_customer_support));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		message = (EditText) findViewById(R.id.customer_support_message);
		mail = (EditText) findViewById(R.id.customer_support_email);
		usabtn = (Button) findViewById(R.id.customer_support_usa_btn);
		internationalbtn = (Button) findViewById(R.id.customer_support_international_btn);
		sendbtn = (Button) findViewById(R.id.customer_support_send_btn);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.progress_proccessing));
		dialog.setCancelable(true);

		usabtn.setOnClickListener(this);
		internationalbtn.setOnClickListener(this);
		sendbtn.setOnClickListener(this);

		// The email field is prefilled from the account when one exists; the user can clear it to
		// send without an email.
		Account account = AccountHelper.getHelper(this).getAccount();
		if (account != null)
		{
			mail.setText(account.getEmail());
		}
		
		// Cached numbers are loaded first so the call buttons have values even if the request in
		// onStart fails.
		readFile();
	}
	
	/**
	 * Runs each time the screen becomes visible, so the numbers are fetched again on every return.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		showProgress();
		CustomerServiceRestConsumer rest = new CustomerServiceRestConsumer(this, null);
		RestConsumerListener listener = new RestConsumerListener()
		{

			@Override
			public void responseSuccess(Object o)
			{
				// A success that is not a JSONObject keeps the earlier numbers but still hides the
				// progress indicator.
				if (o instanceof JSONObject)
				{
					JSONObject obj = (JSONObject) o;
					numberUsa = obj.optString("customer_service_number_usa");
					numberNonUsa = obj.optString("customer_service_number_non_usa");
				}
				hideProgress();
			}

			@Override
			public void responseError(RestUtils.RestError e)
			{
				hideProgress();
			}
		};
		rest.getNumbers(listener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				this.finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.customer_support_usa_btn:
				callUsa();
				break;
			case R.id.customer_support_international_btn:
				callInternational();
				break;
			case R.id.customer_support_send_btn:
				send();
				break;
		}

	}

	private void callUsa()
	{
		// ACTION_CALL dials at once instead of opening the dialer, which needs the CALL_PHONE
		// permission.
		startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:".concat(numberUsa))), 1);
	}

	private void callInternational()
	{
		// The callback target is the non-US support number and the other leg is the account's ANI.
		doCallCallBack(numberNonUsa, AccountHelper.getHelper(this).getAccount().getAni());
	}

	private void send()
	{
		// Only the message is required; the email may be empty.
		if (validate())
		{
			sendMessage();
		}
		else
		{
			message.setError(getString(R.string.more_customer_suggest_a_feature_your_suggestion_error));
		}
	}

	private void sendMessage()
	{
		CustomerServiceRestConsumer consumer = new CustomerServiceRestConsumer(this, null);
		RestConsumerListener listener = new RestConsumerListener()
		{

			@Override
			public void responseSuccess(Object o)
			{
				// The screen closes only on success; on error the form keeps its text so the user
				// can send again.
				hideDialog();
				MoreCustomerSupportActivity.this.finish();
			}

			@Override
			public void responseError(RestUtils.RestError e)
			{
				hideDialog();
			}
		};
		String description = message.getText().toString();
		String email = null;
		// An empty email field becomes null, not an empty string, when passed to postSupport.
		if (mail.getText().toString().length() > 0)
		{
			email = mail.getText().toString();
		}

		// Shown before the request so that either listener can dismiss it.
		dialog.show();

		consumer.postSupport(listener, description, email);
	}

	private boolean validate()
	{
		return message.getText().toString().length() > 0;
	}

	private void hideDialog()
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	private void doCallCallBack(String number_to, String number_at)
	{
		TelephonyServicesRestConsumer service = new TelephonyServicesRestConsumer(this, null);

		RestConsumerListener listener = new RestConsumerListener()
		{

			@Override
			public void responseSuccess(Object o)
			{
				hideDialog();
				// The success dialog appears only for a String response; other success types just
				// dismiss the progress dialog.
				if (o instanceof String)
				{
					DialogFactory.getInstance().showInformationDialog(
					MoreCustomerSupportActivity.this,
					getString(R.string.tab_call_back),
					getString(R.string.dialpad_text_info_callback_success));
				}
			}

			@Override
			public void responseError(RestUtils.RestError e)
			{
				hideDialog();
				DialogFactory.getInstance().showInformationDialog(
				MoreCustomerSupportActivity.this,
				getString(R.string.tab_call_back),
				getString(R.string.dialpad_text_info_callback_error));
			}
		};

		dialog.show();
		// Both numbers pass through deleteInvalidChars, and the account's number is passed before
		// the support number.
		service.getCallBack(listener, DialPadUtils.deleteInvalidChars(number_at),
		DialPadUtils.deleteInvalidChars(number_to));
	}

	/**
	 * Reads the app-private file "support_number" as JSON, joining its lines with no separator,
	 * which leaves a JSON object intact. Any exception, such as a missing file or invalid JSON, is
	 * printed and leaves the numbers as they were.
	 */
	private void readFile()
	{
		try
		{
			
			FileInputStream fIn = openFileInput("support_number");
			
			InputStream instream = new BufferedInputStream(fIn);

			// prepare the file for reading
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader);

			String line = "";
			StringBuilder builder = new StringBuilder();

			// read every line of the file into the line-variable, one
			// line at the time
			while ((line = buffreader.readLine()) != null)
			{
				builder.append(line);
			}

			buffreader.close();
			instream.close();
			String json = builder.toString();
			if (json != null)
			{
				JSONObject obj = new JSONObject(json);
				numberUsa = obj.optString("customer_service_number_usa");
				numberNonUsa = obj.optString("customer_service_number_non_usa");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
