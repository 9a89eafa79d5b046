/*
 * Shows a help screen whose list header holds a message box, a reply address field and a send
 * button, with FAQ questions listed below it. onCreate first fills the list from a locally stored
 * JSON file, then onAttachedToWindow fetches the FAQs through the customer-service REST consumer
 * and, on success, swaps in a new adapter built from the response. The shared progress dialog is
 * shown before each REST call and dismissed by both its success and error callbacks. Tapping a
 * question opens MoreHelpFaqAnswerActivity with the question and answer as extras, and sending a
 * message closes the screen once the post succeeds.
 */
package com.galrerel.geeveeapp.ui.more;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.CustomerServiceRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Faq;
import com.galrerel.geeveeapp.utils.RestUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreHelpFaqActivity extends BaseSettingsActivity {

	private ListView list;
	private EditText message;
	private EditText mail;
	private Button send;

	private ProgressDialog dialog;
	/**
	 * Replaced whenever a new FAQ list arrives; the item click listener reads this field, so it
	 * indexes the list currently shown.
	 */
	private FaqAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more_help_and_faq_activity);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because it becomes a list header, so its fields are looked up
		// on this view rather than through the activity.
		View view = inflater.inflate(R.layout.layout_more_help_and_faq_header, null);

		getSupportActionBar().setTitle(getString(R.string.more_help_faq));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		message = (EditText) view.findViewById(R.id.help_and_faq_message);
		mail = (EditText) view.findViewById(R.id.help_and_faq_mail);
		send = (Button) view.findViewById(R.id.help_and_faq_send_btn);
		list = (ListView) findViewById(R.id.help_and_faq_list);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.progress_proccessing));
		// Cancelable, so the user can dismiss it while a request is pending; hideDialog then finds
		// it hidden and does nothing.
		dialog.setCancelable(true);

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty message shows an error on the field instead of posting; the reply
				// address is optional.
				if (validate()) {
					sendMessage();
				} else {
					message.setError(getString(R.string.more_customer_suggest_a_feature_your_suggestion_error));
				}

			}
		});

		// Prefills the reply address with the stored account email when an account exists; the
		// user may still edit or clear it.
		Account account = AccountHelper.getHelper(this).getAccount();

		if (account != null) {
			mail.setText(account.getEmail());
		}

		// The header is added before setAdapter, the order older ListView implementations require.
		list.addHeaderView(view);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the header row reports a negative id
				if (adapter != null && id >= 0) {
					// Wrapped in a header list adapter, the ArrayAdapter's id equals its own
					// position, so with one header a tap at list position 3 gives id 2, the third
					// FAQ.
					Faq faq = adapter.getItem((int) id);
					Intent intent = new Intent(MoreHelpFaqActivity.this, MoreHelpFaqAnswerActivity.class);
					intent.putExtra(MoreHelpFaqAnswerActivity.TITLE, faq.getQuestion());
					intent.putExtra(MoreHelpFaqAnswerActivity.ANSWER, faq.getAnswer());
					startActivity(intent);
				}
			}
		});

		// An empty adapter is set first so the header shows even if no cached FAQs load.
		adapter = new FaqAdapter(this, R.layout.layout_more_help_adapter, R.id.help_and_faq_text_adapter, new ArrayList<Faq>());
		list.setAdapter(adapter);

		// readFile returns null on any failure, and only an ArrayList result replaces the empty
		// list.
		Object faqData = readFile();

		if (faqData != null && faqData instanceof ArrayList) {
			processFaqs(faqData);
		}

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Starts the fetch once the activity's window is attached, after the cached list from
		// onCreate is already shown, so a web result overwrites it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				getFaqFromWeb();
			}

		});

	}

	/**
	 * Posts the message text with an optional reply address; the dialog stays up until a callback
	 * hides it. On success the activity closes, on error it stays open with the text intact.
	 */
	private void sendMessage() {

		CustomerServiceRestConsumer rest = new CustomerServiceRestConsumer(MoreHelpFaqActivity.this, null);
		RestConsumerListener listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object response) {
				hideDialog();
				finish();
			}

			@Override
			public void responseError(RestUtils.RestError e) {
				hideDialog();
			}
		};

		String messageText = message.getText().toString();
		String reply_to = null;

		// An empty address field is sent as null rather than as an empty string.
		if (mail.getText().toString().length() > 0) {
			reply_to = mail.getText().toString();
		}

		dialog.show();
		rest.postQuestion(listener, messageText, reply_to);

	}

	/**
	 * Only checks for at least one character, so a message of spaces passes.
	 */
	private boolean validate() {
		return message.getText().toString().length() > 0;
	}

	private void getFaqFromWeb() {
		CustomerServiceRestConsumer rest = new CustomerServiceRestConsumer(MoreHelpFaqActivity.this, null);
		RestConsumerListener listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object response) {
				// Non-list responses are ignored and the FAQs already shown stay.
				if (response != null && response instanceof ArrayList) {
					processFaqs(response);
				}
				hideDialog();
			}

			@Override
			public void responseError(RestUtils.RestError e) {
				hideDialog();
			}
		};
		dialog.show();
		rest.getFaqs(listener);
	}

	/**
	 * Guarded so a callback arriving after the user cancelled the dialog does nothing.
	 */
	private void hideDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Callers only verify the object is an ArrayList; the Faq element type is not checked here.
	 */
	private void processFaqs(Object array) {
		ArrayList<Faq> faqs = (ArrayList<Faq>) array;
		adapter = new FaqAdapter(this, R.layout.layout_more_help_adapter, R.id.help_and_faq_text_adapter, faqs);
		list.setAdapter(adapter);
	}

	/**
	 * Renders each FAQ as its question text in the row layout, reusing recycled rows through a
	 * holder stored in the view's tag.
	 */
	private class FaqAdapter extends ArrayAdapter<Faq> {

		public FaqAdapter(Context context, int resource, int textViewResourceId, List<Faq> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			// Only new rows inflate and look up the TextView; recycled rows reuse the holder from
			// their tag.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.layout_more_help_adapter, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.text = (TextView) rowView.findViewById(R.id.help_and_faq_text_adapter);
				rowView.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) rowView.getTag();
			holder.text.setText(getItem(position).getQuestion());

			return rowView;
		}

		class ViewHolder {
			public TextView text;
		}
	}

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

	/**
	 * Reads the app-private file faqs_file, concatenates its lines without separators, and parses
	 * the array under the "data" key of the top-level JSON object into FAQs. A missing file,
	 * malformed JSON or absent key is caught, logged and turned into null.
	 */
	private Object readFile() {
		try {
			FileInputStream fis = this.openFileInput("faqs_file");
			InputStream is = new BufferedInputStream(fis);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			is.close();

			String json = sb.toString();

			if (json != null) {
				JSONObject data = new JSONObject(json);
				JSONArray faqs = data.getJSONArray("data");
				return Faq.parseFAQS(faqs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
