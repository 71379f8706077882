/*
 * Static helpers shared across the app: logging under one tag, list-to-array conversion, lenient
 * number parsing that falls back to zero, and formatting of delays and clock times given in
 * minutes. Debug text is appended to a static buffer until stopDebug is called, and sendDebug
 * hands the whole buffer to PostIRIService. setScreenMetrics fills static screen fields that other
 * code reads afterwards. addImgUrl reads an audio file or image fully into memory, records it in a
 * JSON attachment list as 25 KB chunks, and returns a view for it.
 */
package org.renvolix.railcal.utilities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.renvolix.railcal.services.PostIRIService;
import org.renvolix.railcal.ui.mycontrols.MyAudView;
import org.renvolix.railcal.ui.mycontrols.MyImageView;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyOtherUtils
{
	public static final String Rs = "<img src=\"https://static.appsite.example/images/6pxRs.svg.png\" width=\"6\" height=\"9\" />";
	
	public static void myLog(String aStr)
	{
	    Log.d(TAG, aStr);
	}
	
	public static void myLog(int aInt)
	{
	    Log.d(TAG, String.valueOf(aInt));
	}
	
	public static void myLog(long aLong)
	{
	    Log.d(TAG, String.valueOf(aLong));
	}
	
	public static void myLogD(Exception e)
	{
	    Log.d("MyExc DEBUG", e.toString(), e);
	}
	
	public static void myLogE(Exception e)
	{
	    Log.e("MyExc ERROR", e.toString(), e);
	}
	
	/**
	 * Unboxes each element, so a null entry throws NullPointerException.
	 */
	public static int[] myToArrayInt(List<Integer> aList)
	{
		int[] iArray = new int[aList.size()];
		int i = 0;
		for (int ii: aList)
			iArray[i++] = ii;
		return iArray;
	}
	
	//==== DEBUGGING
	public static boolean debugEnd = false;
	/**
	 * Shared by every caller; grows until stopDebug sets debugEnd.
	 */
	static StringBuilder debugs = new StringBuilder();
	/**
	 * Builds a Bundle with the target url, the url-encoded "DEBUG:"-prefixed buffer and a func
	 * name, then passes it under "args" to PostIRIService, which does the actual posting.
	 */
	public static void sendDebug(Context ac)
	{
		Bundle b = new Bundle();
		b.putString( "url", "http://feedback.appsite.example/feedback/SaveFeedback" );
		b.putString( "params", "Feedback=" + MyUrlEncDec.encode("DEBUG:" + getDebug()) );
		b.putString( "func", "feedback" );
		
		Intent i = new Intent( ac, PostIRIService.class );
		i.putExtra( "args", b );
		ac.startService( i );
	}
	public static void stopDebug()
	{
		debugEnd = true;
	}
	public static String getDebug()
	{
		return debugs.toString();
	}
	public static void addDebug( String aStr )
	{
		if (debugEnd) return;
		debugs.append( aStr ).append("\n");
	}
	
	
	//{{{ ************ UTILITY
	public static String[] myToArrayString(List<String> aList)
	{
		String[] sArray = new String[aList.size()];
		int i = 0;
		for (String s: aList)
			sArray[i++] = s;
		return sArray;
	}
	
	/**
	 * Both bounds are inclusive, e.g. aStart 2 and aEnd 4 copy list[2..4] into 3 elements.
	 */
	public static float[] myToArray(List<Float> aList, int aStart, int aEnd)
	{
		float[] iArray = new float[aEnd - aStart + 1];
		for (int i = aStart; i <= aEnd; i++)
			iArray[i-aStart] = aList.get(i);
		return iArray;
	}
	
	public static float[] myToArray(List<Float> aList)
	{
		float[] iArray = new float[aList.size()];
		int i = 0;
		for (float f: aList)
			iArray[i++] = f;
		return iArray;
	}
	
	/**
	 * Null input, or a toString that throws, yields "".
	 */
	public static String myTrim(Object o)
	{
		if (o == null) return "";

		try
		{
			return o.toString().trim();
		} catch (Exception e)
		{
			return "";
		}
	}
	
	//get piece of string partially
	public static String truncate(String s, int start, int len)
	{
		if (start >= s.length()) return "";
		else if (s.length() < (start + len)) return s.substring(start);
		else return s.substring(start, start + len);
	}
	
	/**
	 * The "..." is added after cutting, so "abcdef" with len 3 becomes "abcdef".substring(0,3) +
	 * "..." = 6 chars.
	 */
	public static String truncateByCharLength(String s, int len)
	{
		if (s.length() <= len) return s;
		else return s.substring(0, len) + "...";
	}
	
	/**
	 * A Long, Integer or Short is returned directly; anything else is cast to String, so a Float,
	 * other type, blank or unparsable string all end at 0.
	 */
	public static long myTrimLong(Object o)
	{
		if (o == null) return 0;
		
		try
		{
			if (Long.class.isInstance(o))
				return (Long) o;
			else if (Integer.class.isInstance(o))
				return (Integer) o;
			else if (Short.class.isInstance(o))
				return (Short) o;

			String s = ((String) o).trim();
			if (!s.equals(""))
				return Long.parseLong(s);

		} catch (Exception e)
		{
		}
		return 0;
	}
	
	public static float myTrimFloat(Object o)
	{
		if (o == null) return 0.0f;
		
		try
		{
			if (Float.class.isInstance(o))
				return (Float) o;

			String s = ((String) o).trim();
			if (!s.equals(""))
				return Float.parseFloat(s);

		} catch (Exception e)
		{
		}
		return 0.0f;
	}
	
	/**
	 * A Float is truncated toward zero (3.9f gives 3); a Long hits the String cast and gives 0.
	 */
	public static int myTrimInt(Object o)
	{
		if (o == null) return 0;
		
		try
		{
			if (Float.class.isInstance(o))
				return (int) ((Float) o).floatValue();
			else if (Integer.class.isInstance(o))
				return (Integer) o;
			else if (Short.class.isInstance(o))
				return (Short) o;

			String s = ((String) o).trim();
			if (!s.equals(""))
				return Integer.parseInt(s);

		} catch (Exception e)
		{
		}
		return 0;
	}
	
	/**
	 * Interruption is swallowed, so the sleep can end early without notice.
	 */
	public static void mySleep(int aMs)
	{
		try { Thread.sleep(aMs); } catch (InterruptedException ie) {}
	}
	
	public static void storePref(SharedPreferences preferences, String key, String value)
	{
		SharedPreferences.Editor e = preferences.edit();
		e.putString(key, value);
		// commit writes synchronously; its success flag is ignored.
		e.commit();
	}
	
	public static String getPref(SharedPreferences preferences, String key)
	{
		return preferences.getString(key, "");
	}
	
	/**
	 * Negative minutes mean early: -75 gives "1h 15m early".
	 */
	public static String fmtDelayDetail(int d)
	{
	    if (d < 0)
	    	return fmtDelay(-d) + " early";
	    else if (d == 0)
	    	return "on time";
	    	
	    return fmtDelay(d) + " late";
	}
	
	/**
	 * Splits minutes into hours and minutes: 125 gives "2h 5m"; 0 gives "".
	 */
	public static String fmtDelay(int d)
	{
        StringBuilder sb = new StringBuilder();
        if (d == 0)
        	return "";
        if (d >= 60)
        {
            int h = d / 60;
            sb.append(h).append("h ");
            d = d % 60;
        }
        return sb.append(d).append("m").toString();
    }
    
    /**
     * Zero is treated as "no time", so midnight prints ""; -30 becomes 1410 and prints "23:30",
     * 1500 wraps to 60 and prints "01:00".
     */
    public static String fmtArrDepTime(int d)	//input is minutes past midnight
    {
        if (d == 0) return "";
        if (d < 0) d += 24 * 60;
        else if (d >= 24*60) d = d % (24*60);
        return String.format("%02d:%02d", (d/60) % 24, d%60) ;
    }
    
	//#################################################################################
    //#                                 HTML HELPER                                   #
    //#################################################################################
    
	public static int sScreenWidth = 0;
	public static int sScreenHeight = 0;
	public static float sScaledDensity = 1.0f;
	public static float sDensityDpi = 0.0f;
	public static float sSinglePx = 0.0f;
	public static boolean sLargeScreen = false;
	/**
	 * Until this runs, the fields keep their defaults (0, 1.0f).
	 */
	public static void setScreenMetrics(Context aActivity)
	{
		//** STATIC VALUES
		DisplayMetrics dm = aActivity.getResources().getDisplayMetrics();
		sScreenWidth = dm.widthPixels;
		sScreenHeight = dm.heightPixels;
		sScaledDensity = dm.scaledDensity;
		sDensityDpi = dm.densityDpi;
		// Pixels per dp, e.g. 2.0 on a 320 dpi screen.
		sSinglePx = dm.density * 1;	//density is 1 at 160dpi
	}
	public static final Pattern sPtnAud = Pattern.compile("\\.mp4$");
	public static final Pattern sPtnPic = Pattern.compile("\\.(jpg|png|jpeg)$");
	/**
	 * A path ending in ".mp4" is opened as a local file; anything else as a content Uri. On any
	 * exception the error is logged and null returned, and aAttachments is only extended once
	 * reading has succeeded.
	 */
	public static View addImgUrl(String aUrl, JSONArray aAttachments, Activity ac)
	{
		final int CHUNK_SIZE = 25*1024;
	
		try
		{
			//** decide mime type
			InputStream iStream; String fn; String ext;
			boolean isAud = sPtnAud.matcher(aUrl).find();	//capture audio
			
			if (isAud)
			{
				iStream = new FileInputStream(new File(aUrl));
				ext = "mp4";
				String[] tmps = aUrl.split("/");
				fn = tmps[tmps.length-1];
				// File name without its ".mp4" suffix.
				fn = sPtnAud.matcher(fn).replaceAll("");
			} else	//image
			{
				ContentResolver cr = ac.getContentResolver();
				String mt = String.valueOf(cr.getType(Uri.parse(aUrl)));
				// Any MIME type other than jpeg, jpg or png, or none, still gets the "jpg" extension.
				if (mt.matches(".*/jpeg|.*/jpg"))
					ext = "jpg";
				else if (mt.matches(".*/png"))
					ext = "png";
				else ext = "jpg";
				iStream = cr.openInputStream(Uri.parse(aUrl));
				
				String[] tmps = aUrl.split("/");
				fn = tmps[tmps.length-1];
				fn = MyUrlEncDec.decode(fn);
				// e.g. "my%20pic.jpg" decodes to "my pic.jpg" and strips to "mypicjpg".
				fn = fn.replaceAll("\\P{Alnum}","");	//remove non-alphanumeric chars
			}
			
			//READ ALL BYTES OF THE SELECTED FILE
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte [] buf = new byte[16*1024];
			try
			{
				while (true)
				{
					int rSize = iStream.read(buf,0,buf.length);
					if (rSize == -1)
						break;
					bos.write(buf, 0, rSize);
				}
			} finally { iStream.close(); }
			bos.flush();
			
			byte[] fByteArr = bos.toByteArray();
			
			//CALCULATE NUMBER OF CHUNKS
			int numAttach = 0;
			// Ceiling division: 61440 bytes gives 2 full chunks plus 1 partial = 3; an empty file
			// gives 0.
			numAttach += fByteArr.length/CHUNK_SIZE;
			numAttach += fByteArr.length % CHUNK_SIZE > 0 ? 1 : 0;
			// Holds chunk indices 0 to numAttach-1.
			JSONArray chunks = new JSONArray();
			for (int i = 0; i < numAttach; i++)
				chunks.put(i);
			
			JSONObject attach = new JSONObject();
			attach.put("Uri", aUrl);
			attach.put("Chunks", chunks);
			attach.put("NumChunks", numAttach);
			attach.put("FileName", fn);
			attach.put("Ext", ext);
			
			aAttachments.put(attach);
			// ext is always mp4, jpg or png here, so null comes back only from the catch path.
			if (ext.matches("mp4"))
				return new MyAudView(ac.getApplicationContext(), Uri.parse(aUrl));
			else if (ext.matches("png|jpg"))
				return new MyImageView(ac.getApplicationContext(), aUrl);
		} catch (Exception e) {myLogE(e);}
		return null;
	}	
    
	//#################################################################################
    //#                                 DB                                            #
    //#################################################################################
	public static String getVal(Cursor cs, String col)
	{
		try
		{
			int index = cs.getColumnIndex(col);
			if (index != -1)
				return cs.getString(index);
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * A missing column gives index -1, whose read throws and is caught, so the result is 0.
	 */
	public static int getValInt(Cursor cs, String col)
	{
		try
		{
			return Integer.parseInt(cs.getString(cs.getColumnIndex(col)));
		} catch (Exception e) {}	//column not found or not a number
		return 0;
	}
	
	/**
	 * digit 2 builds "#0.00", so 3.14159 formats as "3.14".
	 */
	public static String myRound(double val, int digit)
	{
		StringBuilder fmt = new StringBuilder();
		fmt.append("#0.");
		for (int i = 0; i < digit; i++)
			fmt.append("0");
		DecimalFormat df = new DecimalFormat(fmt.toString());
		return df.format(val);
	}
	   
	/**
	 * Public and mutable; changing it retags every later myLog call.
	 */
	public static String TAG = "MyLog";
}
