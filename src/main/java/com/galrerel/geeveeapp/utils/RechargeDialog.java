/*
 * Shows a non-cancelable dialog holding a WebView that loads the recharge page, with a progress
 * dialog until the first page finishes. Once a URL containing thanks.html finishes loading, the
 * WebViewClient changes the button label from Cancel to Close. A load error closes the dialog. UI
 * work is posted to mHandler, which belongs to the thread that built the dialog.
 */
package com.galrerel.geeveeapp.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;

public class RechargeDialog extends AlertDialog {

	ProgressDialog prgDlg;
	private LinearLayout layout;
	Button cmdClosePay = null;
	private WebView wb;
	private String finalLink;
	/**
	 * Bound to the Looper of the constructing thread, so the dialog must be built on a thread that
	 * has one.
	 */
	private Handler mHandler = new Handler();
	private Context context;
	private Handler activityHandler = null;

	public RechargeDialog(Context context, Handler handler) {
		super(context);
		this.context = context;
		prgDlg = new ProgressDialog(context);
		prgDlg.setMessage("Loading...");
		// Not cancelable, so it goes away only when a page finishes or an error arrives.
		prgDlg.setCancelable(false);
		this.activityHandler = handler;
	}

	@SuppressLint("NewApi")
	public void showDialog() {
		finalLink = "";
		LayoutInflater lInflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout pay = (LinearLayout) lInflate.inflate(
				R.layout.layout_pay, null);
		setCancelable(false);		
		// Zero spacing lets the inflated layout fill the dialog edge to edge.
		setView(pay, 0, 0, 0, 0);
		layout = pay;
		String code= "";
		finalLink = "https://www.portal.example/devices/?action=recharge&k="
				+ code;
		
		cmdClosePay = (Button) pay.findViewById(R.id.cmdClosePay);
		cmdClosePay.setText("Cancel");
		cmdClosePay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		wb = (WebView) pay.findViewById(R.id.wbClient);
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, final String url) {
				super.onPageFinished(view, url);
				// Only the label changes; a click on the button always just dismisses the dialog.
				if (url.contains("thanks.html")) {
					cmdClosePay.setText("Close");
				}
				mHandler.post(new Runnable() {
					public void run() {
						if (prgDlg.isShowing()) {
							prgDlg.dismiss();
						}
						Toast.makeText(context, "Page Finished: " + url,	Toast.LENGTH_LONG).show();	
					}
				});		
				
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, final String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				mHandler.post(new Runnable() {
					public void run() {
						if (prgDlg.isShowing()) {
							prgDlg.dismiss();
						}
						Toast.makeText(context, "RECEIVED ERROR: " + failingUrl,	Toast.LENGTH_LONG).show();	
					}
				});		
				
				// Runs at once, while the progress cleanup and the toast are only posted, so the
				// dialog closes before they run.
				dismiss();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}			
		});
		wb.getSettings().setJavaScriptEnabled(true);
		
		int version = Build.VERSION.SDK_INT;

		// The thread only posts back to mHandler, so the page load runs on the handler's thread
		// after show() below.
		Thread thread = new Thread() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						prgDlg.show();
						String url = finalLink;
						wb.loadUrl(finalLink);
						Toast.makeText(context, finalLink, Toast.LENGTH_LONG).show();
					}
				});
			}
		};
		thread.start();
		show();
	}
}
