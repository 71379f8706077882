/*
 * Shows a play/pause control for one audio URI, with a spinner while the audio is fetched by a
 * background service. Building the view with a Uri inflates its layout and starts a request. Each
 * request gets a number from the shared counter sSeq and is filed in the shared sHashMap under
 * that number, so the static setAud can find the view when the reply arrives. setAud stores the
 * MediaPlayer in mp and posts to the view's Handler. The Handler then hides the spinner and either
 * wires the buttons to mp or shows the no-audio message.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;

import org.renvolix.railcal.R;
import org.renvolix.railcal.services.AudService;
import org.renvolix.railcal.services.AudService2;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class MyAudView extends LinearLayout {
	
	/**
	 * Null until setAud fills it, also null when there is no audio or the player could not be
	 * built, and reset to null after release on detach.
	 */
	MediaPlayer mp;
	
	Context mCtx;
	Uri mUri;
	
	/**
	 * Made with the no-argument Handler constructor, so handleMessage runs on the Looper of the
	 * thread that ran init.
	 */
	Handler mHandler;
	
	/**
	 * Shared by all instances: sSeq numbers requests and sHashMap holds each waiting view under
	 * its number until its reply comes.
	 */
	static int sSeq = 0;
	static HashMap<Integer, MyAudView> sHashMap = new HashMap<Integer, MyAudView>();

	/**
	 * This constructor leaves mUri and mCtx null and neither inflates the layout nor sends a
	 * request.
	 */
	public MyAudView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
	
	public MyAudView(Context ctx, Uri url) {
		super(ctx);
		
		// Both fields must be set before init, because init sends the request with them.
		mUri = url;
		mCtx = ctx;
		
		init();
	}
		
	/**
	 * seq is the sequence number given to the service. An empty aud means there is no audio: mp is
	 * cleared and the view shows its no-audio state. Any exception, including one from an unknown
	 * seq, is only logged. The one reply of a request drops the view from sHashMap.
	 */
	public static void setAud(int seq, String aud) {
		try {
			MyAudView view = sHashMap.remove(seq);
			if (aud.isEmpty()) {
				view.mp = null;
				view.mHandler.sendEmptyMessage(0);
				return;
			}
			
			// MediaPlayer.create returns null when the player cannot be prepared, so that case
			// also ends in the no-audio state.
			view.mp = MediaPlayer.create(view.mCtx, Uri.parse(aud));
			view.mHandler.sendEmptyMessage(0);
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
		}
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
	}

	/** A row taken off the screen is never shown again (its list is built anew), so it frees its player. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	private void init() {
		try {
			// Inflating into this puts progressBar, btnPlay, btnPause and noAudio among the
			// children, so every findViewById call in this class relies on it.
			inflate(getContext(), R.layout.view_aud, this);
		
			startService(mUri);
						
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// hideWait makes btnPlay visible; the else branch below hides it again when
					// there is no player.
					hideWait();
					final View btnPlay = findViewById(R.id.btnPlay);
					final View btnPause = findViewById(R.id.btnPause);
			
					if (mp != null) {
						findViewById(R.id.noAudio).setVisibility(View.GONE);
						// Each listener shows the other button, so only one of play and pause is
						// visible at a time.
						btnPlay.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								btnPlay.setVisibility(View.GONE);
								btnPause.setVisibility(View.VISIBLE);
								mp.start();
							}
						});
						
						btnPause.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								btnPlay.setVisibility(View.VISIBLE);
								btnPause.setVisibility(View.GONE);
								mp.pause();
							}
						});
					} else {
						findViewById(R.id.noAudio).setVisibility(View.VISIBLE);
						btnPlay.setVisibility(View.GONE);
						btnPause.setVisibility(View.GONE);
					}
				}
			};			
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
		}
	}
	
	void startService(Uri uri) {
		// Any URI whose text starts with http, https included, goes to AudService2; every other
		// URI goes to AudService.
		if (uri.toString().startsWith("http")) {
			startService2(uri);
			return;
		}
		
		// Post-increment, so the first request is 0, the next 1, and so on; the number goes in the
		// Bundle so the reply can be matched in sHashMap.
		int seq = sSeq++;
		sHashMap.put(seq, this);
		showWait();
		Bundle bundle = new Bundle();
		bundle.putInt("seq", seq);
		bundle.putString("url", uri.toString());
		
		Intent intent = new Intent(this.getContext(), 
				AudService.class);
		// The service reads seq and url from the Bundle stored under the "args" extra.
		intent.putExtra("args", bundle);
		mCtx.startService(intent);
	}
	
	void startService2(Uri uri) {
		int seq = sSeq++;
		sHashMap.put(seq, this);
		showWait();
		Bundle bundle = new Bundle();
		bundle.putInt("seq", seq);
		bundle.putString("url", uri.toString());
		
		Intent intent = new Intent(this.getContext(), 
				AudService2.class);
		intent.putExtra("args", bundle);
		mCtx.startService(intent);
	}


	private void showWait() {
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		findViewById(R.id.btnPlay).setVisibility(View.GONE);
		findViewById(R.id.btnPause).setVisibility(View.GONE);
	}
	
	private void hideWait() {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		findViewById(R.id.btnPlay).setVisibility(View.VISIBLE);
		findViewById(R.id.btnPause).setVisibility(View.GONE);
	}
}
