/*
 * Collects free-text feedback and sends it through PostIRIService. The toolbar send action packs a
 * target URL, the encoded text, func "feedback" and the action name "abcd" into an args bundle.
 * Results are expected as broadcasts on "abcd", which the receiver handles between onResume and
 * onPause on an AsyncTask thread. A "feedback" result calls sentFeedback, which uses the static
 * Handler to thank the user and then, three seconds later, close the activity. A "netcheck" result
 * goes to GetNet.updateStatus.
 */
package org.renvolix.railcal.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.renvolix.railcal.Manifest;
import org.renvolix.railcal.R;
import org.renvolix.railcal.services.PostIRIService;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.renvolix.railcal.utilities.MyUrlEncDec;

public class FeedbackActivity extends Activity
{
	MyBroadcastReceiver mReceiver;
	public static FeedbackActivity sFeedbackActivity;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);		
		finish();
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sFeedbackActivity = this;
		setContentView(R.layout.activity_feedback);
		// Created on the main thread in onCreate, so handleMessage runs on the UI thread. Message
		// 0 shows the thanks, and any other message finishes the activity.
		sFeedbackHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			    if (msg.what == 0) {
					findViewById(R.id.myFeedbackProgressBar).setVisibility(View.INVISIBLE);					
					findViewById(R.id.feedbackText).setVisibility(View.INVISIBLE);
				    Toast toast = Toast.makeText(FeedbackActivity.this, "Thank you.", Toast.LENGTH_SHORT);
				    toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0); 
				    toast.show();
			    }
			    else {
					finish();
				}
			}
		};

		GetNet.setupToolbar(this, R.menu.main, getIntent(), null, true);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		View view = toolbar.findViewById(R.id.action_send);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String ft = ((EditText)findViewById(R.id.feedbackText)).getText().toString();
				// Blank feedback is not sent.
				if (ft.equals("")) {
					return;
				}
				Intent intent = new Intent(FeedbackActivity.this, PostIRIService.class);
				Bundle args = new Bundle();
				args.putString("intentfilter", "abcd");
				args.putString("url", "http://feedback-host.example/feedback/SaveFeedback");
				// The text is URL-encoded as a form parameter value.
				args.putString("params", "Feedback=" + MyUrlEncDec.encode(ft));
				args.putString("func", "feedback");
				intent.putExtra("args", args);
				startService(intent);
				// The spinner stays visible until message 0 hides it.
				findViewById(R.id.myFeedbackProgressBar).setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mReceiver == null) {
			mReceiver = new MyBroadcastReceiver();
		}
		// Passing a permission limits delivery to senders that hold it. Every registration here is
		// matched by the unregister in onPause.
		registerReceiver(mReceiver, new IntentFilter("abcd"), Manifest.permission.iriperm, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		// Cleared so that the next onResume builds and registers a new receiver.
		mReceiver = null;
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		class ReceiveTask extends AsyncTask<Void, Void, Void> {
			Bundle mArgs = null;

			ReceiveTask(Bundle args) {
				mArgs = args;
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String func = mArgs.getString("func");
					String result = mArgs.getString("result");
					// A broadcast with no "result" is ignored, whatever its func.
					if (result != null) {
						if (func.equals("netcheck")) {
							int net = mArgs.getInt("net");
							int valid = mArgs.getInt("valid");
							String msg = mArgs.getString("message");
							GetNet.updateStatus(FeedbackActivity.this, net, valid, msg);
						}
						else if (func.equals("feedback")) {
							sentFeedback(result);
						}
					}
				} catch (Exception e) {
					MyOtherUtils.myLogE(e);
				}
				return null;
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bResult = intent.getExtras();
			if (bResult != null) {
				new ReceiveTask(bResult).execute();
			}
		}
	}

	private static Handler sFeedbackHandler;

	/**
	 * Called from ReceiveTask's background thread, so the 3000 ms sleep does not block the UI.
	 * Both messages are handled in order on the main thread. The handler must already have been
	 * set by onCreate.
	 */
	public static void sentFeedback(String result) {
		sFeedbackHandler.sendEmptyMessage(0);
		MyOtherUtils.mySleep(3000);
		sFeedbackHandler.sendEmptyMessage(1);
	}
}
