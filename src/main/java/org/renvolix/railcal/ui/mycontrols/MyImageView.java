/*
 * Shows one image that a background service loads for a URL, with a spinner until it arrives. Each
 * request gets a number from the shared counter sSeq and is filed in sHashMap, so the static
 * setBmp can pass reply data to the right view. The data may arrive in chunks that are joined and
 * decoded when the last one comes. The Handler then shows the bitmap or a no-image message. The
 * first click after that loads the same URL without "_thumbnail".
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.renvolix.railcal.R;
import org.renvolix.railcal.services.ImgService;
import org.renvolix.railcal.services.ImgService2;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class MyImageView extends LinearLayout {
	static int sSeq = 0;
	static HashMap<Integer, MyImageView> sHashMap = new HashMap<Integer, MyImageView>();
	
	/**
	 * Made with the no-argument Handler constructor, so handleMessage runs on the Looper of the
	 * thread that ran init.
	 */
	Handler mHandler;
	
	Context mCtx;
	Bitmap mBmp;
	
	String mUrlString;
	
	boolean mInitialized = false;
	
	/**
	 * Chunk buffer and its total byte count; each new request resets both, so a later load never
	 * mixes with bytes from an earlier one.
	 */
	List<byte []> mBmpList = new ArrayList<byte []>(); 
	int mBmpLength = 0;

	/**
	 * This constructor keeps only the context; there is no URL, layout or request.
	 */
	public MyImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		
		mCtx = ctx;
	}
	
	public MyImageView(Context ctx, String url) {
		super(ctx);
		
		mUrlString = url;
		
		if (mUrlString.startsWith("//"))
			mUrlString = "http:" + mUrlString;
		
		mCtx = ctx;
		
		init();
	}
		
	/**
	 * Chunks pile up while append is true. A call with append false joins them in arrival order
	 * and decodes the result. For example, chunks of 3 and 5 bytes give 8 bytes, with the second
	 * chunk at offset 3. Null data only triggers the UI update. The last reply of a request
	 * drops the view from sHashMap.
	 */
	public static void setBmp(int seq, byte[] data, boolean append) {
		// The view stays in the map while more chunks are expected and is removed on a final or
		// null reply.
		MyImageView view = data != null && append ? sHashMap.get(seq) : sHashMap.remove(seq);
		if (data == null) {
			view.mHandler.sendEmptyMessage(0);
			return;
		}
		
		view.mBmpList.add(data);
		view.mBmpLength += data.length; 
		if (!append) {
			byte[] joined = new byte[view.mBmpLength];
			int length = 0;
			for (byte[] chunk: view.mBmpList) {
				System.arraycopy(chunk, 0, joined, length, chunk.length);
				length += chunk.length;
			}
			// decodeByteArray returns null for bytes that are not an image, so that case shows the
			// no-image message.
			view.mBmp = BitmapFactory.decodeByteArray(joined, 0, joined.length);
			view.mHandler.sendEmptyMessage(0);
		}
	}

	private void init() {
		inflate(getContext(), R.layout.view_image, this);
	
		startService(mUrlString);
					
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				hideWait();
				if (mBmp != null) {
					ImageView im = (ImageView) findViewById(R.id.imageView);
					im.setScaleType(ImageView.ScaleType.FIT_XY);
					im.setAdjustViewBounds(true);
					im.setImageBitmap(mBmp);
					findViewById(R.id.noImage).setVisibility(View.GONE);
				} else {
					findViewById(R.id.noImage).setVisibility(View.VISIBLE);
				}
				
				// The listener is set again on every message, but mInitialized limits the
				// full-size reload to one click.
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mInitialized)
							return;
						mInitialized = true;
						// For example "a_thumbnail.jpg" becomes "a.jpg"; when that reply arrives,
						// it replaces mBmp.
						startService(mUrlString.replaceAll("_thumbnail", ""));
					}
				});
			}
		};			
	}
	
	void startService(String url) {
		// Any URL starting with http, https included, goes to ImgService2; every other one goes to
		// ImgService.
		if (url.startsWith("http")) {
			startService2(url);
			return;
		}
		
		mBmpList = new ArrayList<byte[]>();
		mBmpLength = 0;
		
		int seq = sSeq++;
		sHashMap.put(seq, this);
		showWait();
		Bundle bundle = new Bundle();
		bundle.putInt("seq", seq);
		bundle.putString("url", url);
		// The screen width goes with the request in the Bundle under "width", alongside the
		// sequence number and URL.
		bundle.putInt("width", MyOtherUtils.sScreenWidth);
		
		Intent intent = new Intent(this.getContext(), 
				ImgService.class);
		intent.putExtra("args", bundle);
		mCtx.startService(intent);
	}
	
	void startService2(String url) {
		mBmpList = new ArrayList<byte[]>();
		mBmpLength = 0;
		
		int seq = sSeq++;
		sHashMap.put(seq, this);
		showWait();
		Bundle bundle = new Bundle();
		bundle.putInt("seq", seq);
		bundle.putString("url", url);
		bundle.putInt("width", MyOtherUtils.sScreenWidth);
		
		Intent intent = new Intent(this.getContext(), 
				ImgService2.class);
		intent.putExtra("args", bundle);
		mCtx.startService(intent);
	}

	private void showWait() {
		// The null check lets these methods work with a layout that has no progressBar.
		View pb = this.findViewById(R.id.progressBar);
		if (pb != null)
			pb.setVisibility(VISIBLE);
	}
	
	private void hideWait() {
		View pb = this.findViewById(R.id.progressBar);
		if (pb != null)
			pb.setVisibility(GONE);
	}
}
