/*
 * A tappable summary row that expands once into child views built from the rows of a shared
 * Cursor. A tap shows the progress bar, then an AsyncTask posts to a Handler made in init. That
 * handler fills summaryCapsule through initInternal, hides the spinner, shows the capsule and
 * hides the card. In month mode the rows are grouped by date into nested MySummaryBlogView
 * instances, each expanding from its own start index; otherwise each row becomes a MyBlogView.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.app.Activity;
import android.app.LoaderManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONObject;

public class MySummaryBlogView extends LinearLayout
{
	Cursor mCursor = null;
	int mNumPosts = 0;
	int mStartIndex = 0; 
	int mCurDate = 0;
	int mCurMonth = 0;
	int mRead = 0;
	boolean mInitialized = false;
	
	Activity mAct;
	LoaderManager mLoader;
	
	boolean mTripDiary;
	
	public MySummaryBlogView(Activity act, Cursor cursor, int startIndex, int curDate, int curMonth, int read, LoaderManager loader, boolean tripDiary) 
	{
		super(act);
		
		mAct = act;
		mCursor = cursor;
		mStartIndex = startIndex;
		mCurDate = curDate;
		mCurMonth = curMonth;
		mRead = read;
		mLoader = loader;
		mTripDiary = tripDiary;
		
		init();
	}
	
	public MySummaryBlogView(Activity act, AttributeSet attrs) 
	{
		super(act, attrs);
		init();
	}
	
	/**
	 * Sets both the label and how many rows initInternal will take. mNumPosts starts at 0, so an
	 * instance expanded without this call adds no children.
	 */
	public void setNumPosts(int n)
	{
		mNumPosts = n;
		if(mRead == 1)
		{
			setText(this, R.id.summaryText, mNumPosts + " old posts");
		}
		else 
		{
			if(mCurDate != 0)
				setText(this, R.id.summaryText, mNumPosts + " posts - " + MyISTTime.fmtDateDescriptive(mCurDate));
			else 
				setText(this, R.id.summaryText, mNumPosts + " posts - " + MyISTTime.fmtMonthDescriptive(mCurMonth));
		}
	}

	private void init()
	{		
		// This Handler is created on the constructing thread, so handleMessage and all its view
		// changes run on that thread's looper, even though the message is sent from the
		// AsyncTask's background thread.
		final Handler initHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{	
				initInternal();
				
				hideWait();
				
				findViewById(R.id.summaryCapsule).setVisibility(View.VISIBLE);
				findViewById(R.id.card).setVisibility(View.GONE);
			}                
		};
		
		
		setBackgroundColor(Color.parseColor("#FFD5B8"));

		inflate(getContext(), R.layout.view_blog_summary, this);
		

		findViewById(R.id.summaryText).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
                showWait();
                
				class ExpandTask extends AsyncTask<Void,Void,Void>
				{
					@Override
					protected Void doInBackground(Void... params) 
					{
						try
						{
							initHandler.sendEmptyMessage(0);
						}
						catch(Exception e)
						{
							MyOtherUtils.myLogE(e);
						}

						return null;
					}

				}
				
				new ExpandTask().execute(); 
			}
		});					
	}
	
	
	public void initInternal()
	{
		// The flag is set before the cursor checks, so a null or closed cursor also counts as
		// expanded; later taps only show and hide the spinner.
		if(mInitialized) return;
		
		mInitialized = true;
		
		if(mCursor == null) return;
				
		if(mCursor.isClosed()) return;
		
		try
		{
			int curDate = 0; int count = 0;
			int index = 0;
			int curDatePosts = 0;

			MySummaryBlogView mbv = null;
			
			// Nested views share this Cursor and each one restarts from the first row, so no
			// position is kept between expansions.
			mCursor.moveToFirst();

			while (!mCursor.isAfterLast()) 
			{
				int updatedOn;
				JSONObject cont;

				cont = new JSONObject(getVal(mCursor,"Content"));

				updatedOn = cont.getInt("UpdatedOnNum");

				int date = MyISTTime.getDateComponent(updatedOn);
				
				// Rows before mStartIndex are skipped, then at most mNumPosts rows are taken: with
				// mStartIndex 3 and mNumPosts 2, rows 3 and 4 are used and row 5 ends the walk.
				if(index < mStartIndex) 
				{
					mCursor.moveToNext(); 
					index++; 
					continue; 
				}
				
				if(count++ >= mNumPosts) break;
				
				// Consecutive rows with the same date share one child summary. It is created with
				// that date, its first row index and month 0, and is added with its row count when
				// the date changes or after the loop.
				if(mCurMonth != 0)
				{
					if(date != curDate)
					{
						if(mbv != null)
						{
							mbv.setNumPosts(curDatePosts);
							((ViewGroup)findViewById(R.id.summaryCapsule)).addView(mbv);
							curDatePosts = 0;
						}
						
						mbv = new MySummaryBlogView(mAct, mCursor, index, date, 0, 0, mLoader, mTripDiary);
	
						curDate = date;
					}
					
					curDatePosts++;
				}
				else
				{
					MyBlogView b = new MyBlogView(mAct, mCursor, mLoader, mTripDiary); 

					((ViewGroup)findViewById(R.id.summaryCapsule)).addView(b);
				}
				
				mCursor.moveToNext(); 
				index++;
			}

			if(mbv != null)
			{
				mbv.setNumPosts(curDatePosts);
				((ViewGroup)findViewById(R.id.summaryCapsule)).addView(mbv);
			}

		}
		catch (Exception e)
		{
			// A row whose Content is missing or not valid JSON throws, which ends the walk;
			// children added so far stay, and a pending date group is not added.
			MyOtherUtils.myLogE(e);
		}
		
	}
	
	private void setText(View view, int id, String text)
	{
		TextView tv = (TextView)view.findViewById(id);
		
		if(tv != null) tv.setText(text);
	}
	
	/**
	 * Returns "" when the column is absent or reading fails, so this method never throws to its
	 * caller.
	 */
	private String getVal(Cursor cursor, String field)
	{	
		try
		{
			int colIndex = cursor.getColumnIndex(field);
			if(colIndex != -1) return cursor.getString(colIndex);
			else return "";
		}
		catch(Exception e)
		{
			return "";
		}
	}
	
	/**
	 * Returns 0 when the column is missing, the value is not an integer, or reading fails.
	 */
	private int getValInt(Cursor cursor, String field)
	{	
		try
		{
			return Integer.parseInt(cursor.getString(cursor.getColumnIndex(field)));
		}
		catch(Exception e)
		{
			return 0;
		}
	}	
	
	@Override
	protected void onDraw(Canvas canvas) 
	{

	}
	
	private void showWait()
	{
		View view = findViewById(R.id.progressBar);

		if(view != null)  
		{
			view.setVisibility(View.VISIBLE);
		}
	}	
	

	private void hideWait()
	{
		View view = findViewById(R.id.progressBar);

		if(view != null) view.setVisibility(View.GONE);
	}
}
