/*
 * Builds one forum or trip-diary post as a LinearLayout. The constructor inflates the layout, and
 * initInternal reads the current cursor row once, parses its Content column as JSON and fills in
 * the header, trip position, body, attachments, rating summaries and date. The same view also
 * hosts a reply panel: listeners set up in initPostBtns open it, attach images through the host
 * activity's picker result and audio through initAudio, then post the reply as JSON to a content
 * provider and schedule UrlQService. mImgUrls collects attachments between addImgUrl calls and a
 * post, and is cleared after posting. A rating spinner sends a chosen rating to a second provider
 * URI.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.regex.Pattern;

import org.renvolix.railcal.R;
import org.renvolix.railcal.services.UrlQService;
import org.renvolix.railcal.ui.ForumActivity;
import org.renvolix.railcal.ui.ForumFragment;
import org.renvolix.railcal.ui.ForumMainFragment;
import org.renvolix.railcal.ui.TripActivity;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyBlogView extends LinearLayout {
    /**
     * Guards initInternal so it runs at most once. It is set before the cursor checks, so a view
     * built with a null or closed cursor stays empty even if initInternal is called again.
     */
    boolean mInitialized = false;
	/**
	 * Activity used for the image picker, the permission request, the content resolver and the
	 * files directory; the AttributeSet constructor leaves it null.
	 */
	Activity mAct;
    /**
     * Row to display, read only by initInternal, which runs from the constructor, so the cursor
     * must already be on the wanted row when the view is built.
     */
    Cursor mCursor;
    LoaderManager mLoader;
    /**
     * When true, the reply panel and the posted reply also carry the current trip location taken
     * from TripActivity.
     */
    boolean mTripDiary;
    /**
     * Attachment URLs for the pending reply, sent as ImgUrls on post. It is created in
     * initInternal, so it stays null when the cursor was null or closed.
     */
    JSONArray mImgUrls;
    /**
     * Detects an anchor tag; only bodies containing one are rendered as HTML with clickable links.
     */
    static final Pattern sPtnHtml = Pattern.compile("<a.*?>");
    /**
     * Recorder for an audio reply; it is non-null only between a successful start in initAudio and
     * a press of the stop button.
     */
    MediaRecorder mRecorder;
    /**
     * Path of the file the current recorder writes, inside the activity's files directory.
     */
    String mRecFileName;
    
    /**
     * Inflation constructor: with no cursor, init inflates the layout and leaves it unpopulated.
     */
    public MyBlogView(Activity act, AttributeSet attrs) {
    	super(act, attrs);
        init();
    }

    /**
     * The fields must be assigned before init, because initInternal reads them immediately.
     */
    public MyBlogView(Activity act, Cursor c, LoaderManager loader, boolean tripDiary) {
       	super(act);
    	mAct = act;
        mCursor = c;
        mLoader = loader;
        mTripDiary = tripDiary;
        init();
    }
    
    private void init() {
    	this.setBackgroundColor(Color.parseColor("#FFD5B8")); // LinearLayout bcolor
    	// Inflates view_blog with this view as the root, so its children belong to this
    	// LinearLayout and findViewById on this view reaches them; initInternal relies on that.
    	inflate(this.getContext(), R.layout.view_blog, this);
    	initInternal();
    }

    /**
     * Passes the URL and mImgUrls to MyOtherUtils, which returns a preview view or null; only a
     * non-null view is added to the reImages strip. Any exception is logged and nothing is added.
     * The recorded audio path also arrives here.
     */
    public void addImgUrl(String url) {
		try {
	    	View v = MyOtherUtils.addImgUrl(url, mImgUrls, mAct);
			if (v != null) {
		    	((ViewGroup)this.findViewById(R.id.reImages)).addView(v);  			
			}
		} catch (Exception e) {
	    	MyOtherUtils.myLogE(e);
		}    	
    }
    
    /**
     * Any failure, such as a missing required JSON key or a bad color string, is caught and
     * logged. The view then stays filled only up to the step that failed.
     */
    public void initInternal() {
	    if (mInitialized) return;
	    mInitialized = true;
	    if (mCursor == null) return;
	    if (mCursor.isClosed()) return;
		try {
			mImgUrls = new JSONArray();
			// getValInt yields 0 for a missing or non-numeric column, so a replyNum of 0 marks the
			// top post.
			int trainBlogID = getValInt(mCursor, "TrainBlogID"); 
			int replyNum = getValInt(mCursor, "ReplyNum"); 
			int read = getValInt(mCursor, "Read"); 
			// Only the last two decimal digits select the group type, e.g. 102 gives 2. That value
			// indexes ForumFragment.groupTypes, and a value of 2 also shows the private recipients
			// line.
			int grpType = getValInt(mCursor, "GroupTypeID")%100;

			// getVal returns an empty string when the column is absent, and parsing that throws,
			// which ends initInternal in the catch.
			JSONObject contentObj = new JSONObject(getVal(mCursor, "Content"));
			String trainBlog = contentObj.getString("TrainBlog");
			String trainName = "";
			StringBuilder tripLoc = new StringBuilder();
			// TripLog is optional; without it tripLoc stays empty, which later keeps the trip line
			// hidden.
			if (contentObj.has("TripLog")) {
				JSONObject jsonTripLog = contentObj.getJSONObject("TripLog");
				String station = jsonTripLog.getString("Station");
				int stationDist = jsonTripLog.getInt("StationDistance");
				String station2 = jsonTripLog.getString("Station2");
				int stationDist2 = jsonTripLog.getInt("StationDistance2");
				int delay = jsonTripLog.getInt("Delay");
				String delayDesc = MyOtherUtils.fmtDelay(delay);
				// With a second station, the position lies between two stations. A distance of 0
				// to either station means at that station, shown with the delay text; otherwise
				// both distances are shown, e.g. A 3 km<-->5 km B.
				if (!station2.isEmpty()) {
					if (stationDist == 0) {
			    		tripLoc.append("@ "+station+": "+delayDesc);
					} else if (stationDist2 == 0) {
			    		tripLoc.append("@ "+station2+": "+delayDesc);
					} else {
			    		tripLoc.append(station+" "+stationDist+" km<-->"+
			    			stationDist2+" km "+station2);					
					}
				} else {
					// With one station, the sign of the distance chooses the wording: -4 gives 4
					// km before X, 4 gives 4 km after X, and 0 gives @ X.
					if (stationDist < 0)
			    		tripLoc.append(-stationDist+" km before "+jsonTripLog.getString("Station"));
					else if (stationDist > 0)
			    		tripLoc.append(stationDist+" km after "+jsonTripLog.getString("Station"));
					else
			    		tripLoc.append("@ "+jsonTripLog.getString("Station"));
				}
			}
			if (contentObj.has("Train")) {
				trainName = contentObj.getString("Train");
				// Line breaks become newlines first and then every remaining tag is stripped, so
				// the header shows plain text; the station, news and history titles go through the
				// same two steps.
				trainName = trainName.replaceAll("<br />", "\n");
				trainName = trainName.replaceAll("<.+?>", "");
			}
			String trainStation = "";
			if (contentObj.has("Station")) {
				trainStation = contentObj.getString("Station");
				trainStation = trainStation.replaceAll("<br />", "\n");
				trainStation = trainStation.replaceAll("<.+?>", "");
			}
			String newsTitle = "";
			if (contentObj.has("NewsTitle")) {
				newsTitle = contentObj.getString("NewsTitle");
				newsTitle = newsTitle.replaceAll("<br />", "\n");
				newsTitle = newsTitle.replaceAll("<.+?>", "");
			}
			String historyTitle = "";
			if (contentObj.has("HistoryTitle")) {
				historyTitle = contentObj.getString("HistoryTitle");
				historyTitle = historyTitle.replaceAll("<br />", "\n");
				historyTitle = historyTitle.replaceAll("<.+?>", "");
			}
			String videoLink = "";
			if (contentObj.has("VideoLink")) {
				videoLink = contentObj.getString("VideoLink");
			}
			// These keys are read with getString and getInt, so any missing one throws and stops
			// the rest of the setup. Empty colors fall back to a fixed default so that parseColor
			// does not fail.
			String gridColor = contentObj.getString("GridColor");
			if (gridColor.isEmpty()) gridColor = "#444444";
			int toReplyNum = contentObj.getInt("ToReplyNum");
			int toUserID = contentObj.getInt("ToUserID");
			String toUser = contentObj.getString("ToUser");
			String toUserColor = contentObj.getString("ToUserColor");
			if (toUserColor.isEmpty()) toUserColor = "#444444";
			int userID = contentObj.getInt("UserID");
			int thisUserID = contentObj.getInt("thisUserID");
			String user = contentObj.getString("User");
			String color = contentObj.getString("UserColor");
			if (color.isEmpty()) color = "#444444";
			
			String pvtRecipients = contentObj.getString("PvtRecipients");
			int updatedOnNum = contentObj.getInt("UpdatedOnNum");	
	        
	        // Top posts show their blog ID, while replies show their reply number instead.
	        if (replyNum == 0) { 
	        	setText(this, R.id.trainBlogID, String.valueOf(trainBlogID));
	        } else {
	        	setText(this, R.id.trainBlogID, "Re# "+replyNum);
	        }
	        // Replies name their target: a toReplyNum of 0 means the reply answers the top post,
	        // otherwise it answers that reply number. Only the second case applies the target
	        // user's color.
	        if (replyNum != 0) {
	        	if (toReplyNum == 0) {
		        	setText(this, R.id.toReplyNum, "@top @"+toUserID+"/"+toUser);	        		
	        	} else {
		        	setText(this, R.id.toReplyNum, "@Re# "+toReplyNum+" @"+toUserID+"/"+toUser);	        		
		        	((TextView) findViewById(R.id.toReplyNum)).setTextColor(Color.parseColor(toUserColor));
	        	}
	        } else {
				findViewById(R.id.toReplyNum).setVisibility(View.GONE);
	        }
			boolean showMine = false;
	        setText(this, R.id.groupType, ForumFragment.groupTypes[grpType]);
	        ((TextView) findViewById(R.id.user)).setTextColor(Color.parseColor(color));
	        setText(this, R.id.user, userID+"/"+user);
	        // showMine marks a post written by the viewer; further down it hides the rating
	        // spinner.
	        if (thisUserID == userID)
	        	showMine = true;
			if (grpType == 2) {
				((TextView) findViewById(R.id.pvtRecipients)).setTextColor(Color.parseColor(color));
				findViewById(R.id.pvtRecipients).setVisibility(View.VISIBLE);
				setText(this, R.id.pvtRecipients, pvtRecipients);
			}
			// The body takes the grid color and, when unread, a highlight background;
			// setTrainBlogView also turns video IDs into links.
			setTrainBlogView(
	        		(TextView) findViewById(R.id.trainBlog), gridColor, read, videoLink, trainBlog);
	        // TripLog is read again for the delay because the earlier local only lives inside its
	        // block. A delay of 30 or less takes the first color; 45, for example, takes the
	        // second.
	        if (!tripLoc.toString().isEmpty()) {
				TextView tripLogTv = (TextView) findViewById(R.id.tripLog);
    			JSONObject jsonTripLog = contentObj.getJSONObject("TripLog");
    			int delay = jsonTripLog.getInt("Delay");
    	    	if (delay <= 30) {
    	    		tripLogTv.setTextColor(Color.parseColor("#007F0E"));
    	    	} else {
    				tripLogTv.setTextColor(Color.parseColor("#D3294F"));	
    	    	}
    	    	tripLogTv.setText(tripLoc.toString());
				tripLogTv.setVisibility(View.VISIBLE);
	        }
	        // The header is the train name, then the station on a new line. A news title replaces
	        // both, and a history title replaces everything, so with all four present only the
	        // history title shows.
	        if (!trainName.isEmpty() || !trainStation.isEmpty() ||
		        	!newsTitle.isEmpty() || !historyTitle.isEmpty()) {
				TextView trainAndStn = (TextView) findViewById(R.id.trainBlogHeader);
				String s = "";
				if (!trainName.isEmpty())
					s += trainName;
				if (!trainStation.isEmpty()) {
					if (!trainName.isEmpty()) s += "\n";
					s += trainStation; 
				}
				if (!newsTitle.isEmpty())
						s = newsTitle;
				if (!historyTitle.isEmpty())
					s = historyTitle;
				setText(this, R.id.trainBlogHeader, s);
				trainAndStn.setTextColor(Color.parseColor(gridColor));
				trainAndStn.setVisibility(View.VISIBLE);
	        }
			// The posting code writes UpdatedOnNum as whole seconds, and that value is what
			// MyISTTime.fmt formats here.
			setText(this, R.id.date, MyISTTime.fmt(updatedOnNum));
			// Attachments and ratings catch their own exceptions, so a failure there does not stop
			// the spinner and buttons from being set up.
			populateImages(this, contentObj);
			populateRatings(this, contentObj);
			initRatingSpinner(this, trainBlogID, replyNum, showMine != true);
	        initPostBtns(this, trainBlogID, replyNum);
	    } catch(Exception e) {
	       	MyOtherUtils.myLogE(e);
	    }
    }
    
    /**
     * Binds the rating choices to the spinner and resets it to item 0 before attaching the
     * listener. When enable is false the spinner is hidden, but its listener is still attached.
     */
    private void initRatingSpinner(MyBlogView v, int trainBlogID, int replyNum, boolean enable) {
        Spinner spinner = (Spinner) v.findViewById(R.id.rating_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        		mAct.getApplicationContext(), R.array.rating_array,
                R.layout.rating_item_dropdown);
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new RatingChangeListener(trainBlogID, replyNum));
        if (enable == true) {
        }  else {
            spinner.setVisibility(View.GONE);
        }
    }
    
    /**
     * Each listener captures trainBlogID and replyNum, so a reply or rating always targets this
     * post.
     */
    private void initPostBtns(MyBlogView v, int trainBlogID, int replyNum) {
        ImageButton btnReBlog = (ImageButton) v.findViewById(R.id.btnReBlog);
        ImageButton btnReBlogImage = (ImageButton) v.findViewById(R.id.btnReBlogImage);
        ImageButton btnReBlogAudio = (ImageButton) v.findViewById(R.id.btnReBlogAudio);
        Button btnRecBlogAudio = (Button) findViewById(R.id.btnRecBlogAudio);
        Button btnRePost = (Button) v.findViewById(R.id.btnRePost);
        View layoutReBlog = v.findViewById(R.id.reBlogLayout);
        EditText reBlog = (EditText) v.findViewById(R.id.reBlog);
        TextView reBlogTitle = (TextView) v.findViewById(R.id.reBlogTitle);
        TextView reBlogTrip = (TextView) v.findViewById(R.id.reBlogTrip);
        
        // Toggles the reply panel. The title and, for trip diaries, the current location text are
        // refreshed on every press, including the press that closes the panel.
        btnReBlog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vbtn) {
        	    try {
            		if (mTripDiary == true) {
            			JSONObject jsonLoc = TripActivity.getJSONLoc();
            			if (jsonLoc != null) {
	        	    		reBlogTrip.setText(jsonLoc.getString("content"));
	        	    		reBlogTrip.setVisibility(View.VISIBLE);
            			}
            		}
	        		reBlogTitle.setText("Re# "+trainBlogID+"-"+replyNum);
            		if (layoutReBlog.getVisibility() == View.GONE) {
            			layoutReBlog.setVisibility(View.VISIBLE);
            			reBlog.requestFocus();
            		} else {
            			layoutReBlog.setVisibility(View.GONE);
            		}
                } catch(Exception e) {
                   	MyOtherUtils.myLogE(e);
                }
            }
        });
        // Before the picker launches, this view is stored as mCurBlogView on any live
        // ForumActivity or TripActivity instance. The picker result is delivered to that activity
        // under request code 1, not to this view.
        btnReBlogImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vbtn) {
                if (ForumActivity.sForumActivity != null) {
                	ForumActivity.sForumActivity.mCurBlogView = MyBlogView.this;
                }
                if (TripActivity.sTripActivity != null) {
                	TripActivity.sTripActivity.mCurBlogView = MyBlogView.this;
                }
            	try {
            		if (mTripDiary == true) {
            			JSONObject jsonLoc = TripActivity.getJSONLoc();
            			if (jsonLoc != null) {
	                		reBlogTrip.setText(jsonLoc.getString("content"));
	                		reBlogTrip.setVisibility(View.VISIBLE);
            			}
            		}
	        		reBlogTitle.setText("Re# "+trainBlogID+"-"+replyNum);
	    			layoutReBlog.setVisibility(View.VISIBLE);
	    			reBlog.requestFocus();
	            	Intent intent = new Intent();
	                intent.setType("image/*");
	                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
	                intent.addCategory(Intent.CATEGORY_OPENABLE);
	                mAct.startActivityForResult(intent, 1);
                } catch(Exception e) {
                   	MyOtherUtils.myLogE(e);
                }
            }
        });
        // Opens the panel, starts recording through initAudio and shows the stop button. When
        // permission is missing, initAudio only requests it and no recorder runs, yet the button
        // still appears.
        btnReBlogAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vbtn) {
            	reBlogTitle.setText("Re# "+trainBlogID+"-"+replyNum);
    			layoutReBlog.setVisibility(View.VISIBLE);
    			reBlog.requestFocus();
    			initAudio(mAct);
            	btnRecBlogAudio.setVisibility(View.VISIBLE);
            }
        });
        btnRecBlogAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vbtn) {
            	btnRecBlogAudio.setVisibility(View.GONE);
            	// recorder is absent when permission was not yet granted
            	if (mRecorder != null) {
		            // Releasing and clearing the recorder makes the next initAudio build a new
		            // one, and the recorded file path is attached like an image URL; a recorder
		            // that stops with nothing recorded attaches nothing.
		            try {
		                mRecorder.stop();
		                addImgUrl(mRecFileName);
		            } catch (RuntimeException e) {
		                MyOtherUtils.myLogE(e);
		            }
		            mRecorder.release();
		            mRecorder = null;
            	}
	            reBlog.requestFocus();
            }
        });
        // Posts only when the reply text is not empty; the panel closes before the request is
        // sent.
        btnRePost.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try {
	    			if (reBlog.getText().toString().isEmpty() == false) {
		    			layoutReBlog.setVisibility(View.GONE);
		    			
	    				JSONObject contentObj = new JSONObject();
	    				// The payload holds the target post, the text, a millisecond timestamp
	    				// under RawFileDir, the pending attachments and UpdatedOnNum in seconds;
	    				// for example, 5000 ms gives 5.
	    				contentObj.put("TrainBlogID", trainBlogID);
	    				contentObj.put("ReplyNum", replyNum);
	    				contentObj.put("TrainBlog", reBlog.getText());
	    				contentObj.put("RawFileDir", new Date().getTime());
	    				contentObj.put("ImgUrls", mImgUrls);
	    				contentObj.put("UpdatedOnNum",
	    						(int)(new Date().getTime()/1000));
	    				contentObj.put("GroupID", 0);
	    				
	    				// For trip diaries, the trip ID and current coordinates are added only
	    				// when a location is available. The trip ID is read from
	    				// TripActivity.sTripActivity.
	    				if (mTripDiary == true) {
	    					JSONObject jsonLoc = TripActivity.getJSONLoc();
	    					JSONObject jsonMine = TripActivity.sTripActivity.mJSONContent;
	    					if (jsonLoc != null) {
	    						contentObj.put("TripID", jsonMine.getInt("TripID"));
	    						contentObj.put("TripLat", jsonLoc.getDouble("lat"));
	    						contentObj.put("TripLng", jsonLoc.getDouble("lng"));
	    					}
	    				}
		
	    				// The whole payload travels as the single selection argument of an update
	    				// on the blogpost URI, with empty values and an empty selection.
	    				String param = contentObj.toString();
	    				mAct.getContentResolver().update(Uri.parse(
	    					"content://org.renvolix.railcal.datasrc/blogpost"), 
	    					new ContentValues(), "", new String[] {param});
	    				// Once the post is handed off, the text, the attachment list and the
	    				// previews are cleared, so the next reply starts empty.
	    				reBlog.setText("");
	    				mImgUrls = new JSONArray();
	    				((ViewGroup)findViewById(R.id.reImages)).removeAllViews();
	    				Toast toast= Toast.makeText(MyBlogView.this.getContext(),
	    		    			"Your blog will be posted soon. Thanks. (You do NOT need to post it again)",
	    		    			Toast.LENGTH_LONG);
	    		    	toast.setGravity(Gravity.CENTER, 0, 0);
	    		    	toast.show();
	    	    		// Starts UrlQService now and repeats it every 300000 ms by wall clock.
	    	    		// With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is
	    	    		// reused, so later posts replace this alarm instead of adding another.
	    	    		Intent intent = new Intent(MyBlogView.this.getContext(), UrlQService.class);
	    	    		AlarmManager manager =
	    	    			(AlarmManager) MyBlogView.this.getContext().getSystemService(Context.ALARM_SERVICE);
	    	    		manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
	    	    				300000,
	    	    				PendingIntent.getService(MyBlogView.this.getContext(),
	    	    					  0, intent, PendingIntent.FLAG_UPDATE_CURRENT));						    	    		
	    			} else {
	    				Toast toast= Toast.makeText(MyBlogView.this.getContext(), "Please type something.", Toast.LENGTH_LONG);
	    		    	toast.setGravity(Gravity.CENTER, 0, 0);
	    		    	toast.show();
	    			}
            	} catch (Exception e) {
                   	MyOtherUtils.myLogE(e);
            	}
            }});
    }
	/**
	 * Adds one child per Attachments entry: entries matching MyOtherUtils.sPtnPic become image
	 * views, and all others are treated as audio URIs. A missing Attachments key adds nothing, and
	 * an error partway through keeps the views already added.
	 */
	private void populateImages(MyBlogView v, JSONObject contentObj) {
		try {
	    	JSONArray imgAry = contentObj.getJSONArray("Attachments");
	    	for (int i = 0; i < imgAry.length(); ++i) {
	        	if (MyOtherUtils.sPtnPic.matcher(imgAry.getString(i)).find()) {
            		MyImageView imgView = new MyImageView(mAct.getApplicationContext(),
	    	        		imgAry.getString(i));
	            	((ViewGroup)v.findViewById(R.id.images)).addView(imgView);
	        	} else {
            		MyAudView audView = new MyAudView(mAct.getApplicationContext(),
	    	        		Uri.parse(imgAry.getString(i)));
	            	((ViewGroup)v.findViewById(R.id.images)).addView(audView);
	        	}
	    	}
		} catch(Exception e) {
	       	MyOtherUtils.myLogE(e);
	    }
	}    
	/**
	 * Handles six rating kinds in a fixed order. Each kind with a positive count gets a
	 * MyRatingView showing the count and a list of raters with their times. One catch covers the
	 * whole method, so a missing count key stops every later kind.
	 */
	private void populateRatings(MyBlogView v, JSONObject contentObj) {
		try {
	    	int numThanks = contentObj.getInt("NumThanks");
	    	if (numThanks > 0) {
	    		MyRatingView tv = new MyRatingView(mAct.getApplicationContext());    		
	    		setText(tv, R.id.summaryText, "Thanks: "+numThanks);
	    		((ViewGroup)v.findViewById(R.id.ratings)).addView(tv);
	    		StringBuilder sb = new StringBuilder();
	    		JSONArray ary = contentObj.getJSONArray("DetThanks");
	    		for (int i = 0; i < ary.length(); ++i) {
	    			JSONObject obj = ary.getJSONObject(i);
	    			String user = obj.getInt("UserID")+"/"+obj.getString("User");
					sb.append(user+" | "+MyISTTime.fmt(obj.getInt("UpdatedOnNum")));
					sb.append("\n\n");
			    	// The detail text is rewritten on each pass with the growing list, so the last
			    	// pass leaves the full list; an empty detail array leaves only the summary.
			    	setText(tv, R.id.detText, sb.toString());	    			
	    		}
	    	}
	    	int numGreat = contentObj.getInt("NumGreat");
	    	if (numGreat > 0) {
	    		MyRatingView tv = new MyRatingView(mAct.getApplicationContext());    		
	    		setText(tv, R.id.summaryText, "Great: "+numGreat);
	    		((ViewGroup)v.findViewById(R.id.ratings)).addView(tv);
	    		StringBuilder sb = new StringBuilder();
	    		JSONArray ary = contentObj.getJSONArray("DetGreat");
	    		for (int i = 0; i < ary.length(); ++i) {
	    			JSONObject obj = ary.getJSONObject(i);
	    			String user = obj.getInt("UserID")+"/"+obj.getString("User");
					sb.append(user+" | "+MyISTTime.fmt(obj.getInt("UpdatedOnNum")));
					sb.append("\n\n");
			    	setText(tv, R.id.detText, sb.toString());	    			
	    		}
	    	}
	    	int numUseful = contentObj.getInt("NumUseful");
	    	if (numUseful > 0) {
	    		MyRatingView tv = new MyRatingView(mAct.getApplicationContext());    		
	    		setText(tv, R.id.summaryText, "Useful: "+numUseful);
	    		((ViewGroup)v.findViewById(R.id.ratings)).addView(tv);
	    		StringBuilder sb = new StringBuilder();
	    		JSONArray ary = contentObj.getJSONArray("DetUseful");
	    		for (int i = 0; i < ary.length(); ++i) {
	    			JSONObject obj = ary.getJSONObject(i);
	    			String user = obj.getInt("UserID")+"/"+obj.getString("User");
					sb.append(user+" | "+MyISTTime.fmt(obj.getInt("UpdatedOnNum")));
					sb.append("\n\n");
			    	setText(tv, R.id.detText, sb.toString());	    			
	    		}
	    	}
	    	int numNamaste = contentObj.getInt("NumNamaste");
	    	if (numNamaste > 0) {
	    		MyRatingView tv = new MyRatingView(mAct.getApplicationContext());    		
	    		setText(tv, R.id.summaryText, "_/\\_: "+numNamaste);
	    		((ViewGroup)v.findViewById(R.id.ratings)).addView(tv);
	    		StringBuilder sb = new StringBuilder();
	    		JSONArray ary = contentObj.getJSONArray("DetNamaste");
	    		for (int i = 0; i < ary.length(); ++i) {
	    			JSONObject obj = ary.getJSONObject(i);
	    			String user = obj.getInt("UserID")+"/"+obj.getString("User");
					sb.append(user+" | "+MyISTTime.fmt(obj.getInt("UpdatedOnNum")));
					sb.append("\n\n");
			    	setText(tv, R.id.detText, sb.toString());	    			
	    		}
	    	}
	    	int numAgree = contentObj.getInt("NumAgree");
	    	if (numAgree > 0) {
	    		MyRatingView tv = new MyRatingView(mAct.getApplicationContext());    		
	    		setText(tv, R.id.summaryText, "Agree: "+numAgree);
	    		((ViewGroup)v.findViewById(R.id.ratings)).addView(tv);
	    		StringBuilder sb = new StringBuilder();
	    		JSONArray ary = contentObj.getJSONArray("DetAgree");
	    		for (int i = 0; i < ary.length(); ++i) {
	    			JSONObject obj = ary.getJSONObject(i);
	    			String user = obj.getInt("UserID")+"/"+obj.getString("User");
					sb.append(user+" | "+MyISTTime.fmt(obj.getInt("UpdatedOnNum")));
					sb.append("\n\n");
			    	setText(tv, R.id.detText, sb.toString());	    			
	    		}
	    	}
	    	int numHappyJourney = contentObj.getInt("NumHappyJourney");
	    	if (numHappyJourney > 0) {
	    		MyRatingView tv = new MyRatingView(mAct.getApplicationContext());    		
	    		setText(tv, R.id.summaryText, "HappyJourney: "+numHappyJourney);
	    		((ViewGroup)v.findViewById(R.id.ratings)).addView(tv);
	    		StringBuilder sb = new StringBuilder();
	    		JSONArray ary = contentObj.getJSONArray("DetHappyJourney");
	    		for (int i = 0; i < ary.length(); ++i) {
	    			JSONObject obj = ary.getJSONObject(i);
	    			String user = obj.getInt("UserID")+"/"+obj.getString("User");
					sb.append(user+" | "+MyISTTime.fmt(obj.getInt("UpdatedOnNum")));
					sb.append("\n\n");
			    	setText(tv, R.id.detText, sb.toString());	    			
	    		}
	    	}
		} catch(Exception e) {
	       	MyOtherUtils.myLogE(e);
	    }
	}
    
    /**
     * Returns an empty string for an absent column or a failed read, so callers treat empty as
     * missing.
     */
    private String getVal(Cursor c, String col) {
        try {
        	int idx = c.getColumnIndex(col);
        	if (idx == -1) return "";
            return c.getString(idx);
        } catch (Exception e) {
        }
        return "";
    }
    /**
     * Any failure, including an absent column (index -1), a null value or non-numeric text, yields
     * 0.
     */
    private int getValInt(Cursor c, String col) {
        try {
            return Integer.parseInt(c.getString(c.getColumnIndex(col)));
        } catch (Exception e) {
        }
        return 0;    	
    }
	/**
	 * Ids that are not in the given view's layout are skipped without error.
	 */
	private void setText(View view, int resId, String s) {
		TextView tv = (TextView) view.findViewById(resId);
		if (tv != null) tv.setText(s);
	}
    
    /**
     * Holds the post identity for the rating request; each spinner gets its own instance.
     */
    class RatingChangeListener implements AdapterView.OnItemSelectedListener {
    	int mTrainBlogID;
    	int mReplyNum;
    	
    	public RatingChangeListener(int trainBlogID, int replyNum) {
    		mTrainBlogID = trainBlogID;
    		mReplyNum = replyNum;
    	}
        public void onItemSelected(AdapterView<?> parent,
                View view, int pos, long id) {
        	// Resets the spinner to item 0 right away so it shows the first entry again. A
        	// position whose mapped rating is 0 sends nothing.
        	parent.setSelection(0);
        	int rating = ForumMainFragment.ratings[pos];
        	if (rating == 0) return;
        	Bundle bundle = new Bundle();
        	bundle.putInt("TrainBlogID", mTrainBlogID);
        	bundle.putInt("ReplyNum", mReplyNum);
        	bundle.putInt("Rating", rating);
        	// The rating goes out as three string selection arguments, in order: blog ID, reply
        	// number, rating.
        	mAct.getContentResolver().update(Uri.parse(
        		"content://org.renvolix.railcal.datasrc/blograte"),
        		new ContentValues(), "", new String[] {
        			String.valueOf(mTrainBlogID),
        			String.valueOf(mReplyNum),
        			String.valueOf(rating)
        	});
			Toast toast= Toast.makeText(MyBlogView.this.getContext(),
	    			"Your rating will be updated soon. Thanks.",
	    			Toast.LENGTH_LONG);
	    	toast.setGravity(Gravity.CENTER, 0, 0);
	    	toast.show();
            // Hiding the spinner after one rating means each view accepts a single rating.
            Spinner spinner = (Spinner) MyBlogView.this.findViewById(R.id.rating_spinner);
            spinner.setVisibility(View.GONE);
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }    

    /**
     * Shows the progress bar only if the inflated layout contains one.
     */
    private void showWait() {
    	View v = findViewById(R.id.actionProgressBar);
    	if (v == null) return;
    	v.setVisibility(View.VISIBLE);
    }    

    /**
     * Draws nothing of its own; the framework still draws the child views.
     */
    @Override protected void onDraw(Canvas canvas) {
    }
	/**
	 * Each ID in a comma-separated video list becomes a Play Video link placed before the body,
	 * e.g. abc,def gives two links. A body with an anchor tag, these links included, is rendered
	 * as HTML with clickable links; otherwise only br tags become newlines and any other markup
	 * shows as text.
	 */
	protected void setTrainBlogView(TextView tv, String color, int read, 
			String videoLink, String blog) {
		tv.setTextColor(Color.parseColor(color));
		// A read value of 0 marks an unread post and adds the highlight.
		if (read == 0)
			tv.setBackgroundColor(Color.parseColor("#FFEF94"));
		if (!videoLink.isEmpty()) {
			StringBuilder sb = new StringBuilder(); 
			String[] vids = videoLink.split(",");
			for (int i = 0; i < vids.length; ++i) {
				sb.append("<a href=\"https://www.youtube.com/watch?v="+vids[i]+"&yt:cc=on\">Play Video</a><br />");
			}
	    	blog = sb.toString() + blog;
		}
        if (!(sPtnHtml.matcher(blog).find())) {
        	tv.setText(blog.replaceAll("<br />", "\n"));
        } else {
        	CharSequence sp = Html.fromHtml(blog);
        	tv.setText(sp);
       		tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
	}

	/**
	 * Starts recording an AAC file named after the current millisecond time. From API 23 on,
	 * without record permission, it requests permission with code 3 and returns with no recorder.
	 * An existing recorder is left running, and a failure during setup releases and clears it so
	 * the next call starts fresh.
	 */
	public void initAudio(Context context) {
        // The host activities learn about this view before the permission check, so the reference
        // is already in place on the request path as well.
        if (ForumActivity.sForumActivity != null) {
        	ForumActivity.sForumActivity.mCurBlogView = MyBlogView.this;
        }
        if (TripActivity.sTripActivity != null) {
        	TripActivity.sTripActivity.mCurBlogView = MyBlogView.this;
        }
		if (Build.VERSION.SDK_INT >= 23 &&
		ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
			!= PackageManager.PERMISSION_GRANTED) {
			mAct.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 3);
			return;
		}
		if (mRecorder == null) {
			try {
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				// The stop handler later passes this path to addImgUrl, where it is attached like
				// an image URL.
				mRecFileName = mAct.getFilesDir().getAbsolutePath()+"/"+(new Date().getTime())+".mp4";
				mRecorder.setOutputFile(mRecFileName);
				mRecorder.prepare();
				mRecorder.start();
	        } catch (Exception e) {
				MyOtherUtils.myLogE(e);
				mRecorder.release();
				mRecorder = null;
			}
        }
	}
}
