/*
 * Sends HTTP POST requests to one URL and returns the response body as a single string of joined
 * lines. There are three kinds of body: a caller-set form string, multipart form data built from a
 * JSON description of a post, and a multipart upload of one 25600-byte slice of a byte array;
 * getIRCTC posts a fixed JSON body instead. Each internal* method makes one attempt, reports an
 * int code (0 success, -1 timeout, -2 any other failure, -3 page not found in internalSubmitIR)
 * and fills the caller's StringBuilder only on success. The public wrappers retry such attempts up
 * to numTries times. Every request stores its connection in conn, which getCookie and
 * getFullCookie later read, so those must follow a request on the same instance.
 */
package org.renvolix.railcal.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyUrlFormSubmit
{
    private String urlString;
    /**
     * Upper bound on attempts in every retry wrapper; with 60 s connect and read timeouts plus 5 s
     * pauses, five failed tries can take over ten minutes.
     */
    private int numTries = 5;
    /**
     * Request body for submitIR and submitIRI, posted verbatim as form-encoded data, so it must
     * already be URL-encoded, e.g. "a=1&b=2". It starts empty, so a submit without setContent
     * posts an empty body.
     */
    private String mStringContent;
    /**
     * The patterns are compiled once per class and shared by all instances; sPtnNewLine strips any
     * CR/LF left in a line before lines are joined.
     */
    private static Pattern sPtnNewLine = Pattern.compile("\r?\n");
    /**
     * Marks the point in the page from which internalSubmitIR keeps text: a quoted table_border
     * followed by exactly one character at the end of the line.
     */
    private static Pattern sPtnTableBorder = Pattern.compile("\"table_border\".$");
    private static Pattern sPtnNoService = Pattern.compile("This particular service is unavailable|Facility Not Avbl|Network Connectivity Failure", Pattern.CASE_INSENSITIVE);
    private static Pattern sPtnPNRInvalid = Pattern.compile("FLUSHED PNR|INVALID PNR");
    private static Pattern sPtnPNRTicketType = Pattern.compile("E - TICKET|I - TICKET");
    /**
     * Overwritten by every request method; the cookie readers inspect whichever connection was
     * opened last, and it stays null until the first request.
     */
    HttpURLConnection conn;
    /**
     * Sent only by internalSubmitIR; the other request methods send no Referer, except getIRCTC,
     * which sets its own.
     */
    private String referer = "http://www.indianrail.gov.in/seat_Avail.html";
    /**
     * When null, no Cookie header is added; getFullCookie output is in the form this expects.
     */
    private String cookie;

    public MyUrlFormSubmit(String urlString) {
        // If urlString is malformed nothing fails here; the error appears as a caught exception
        // inside each request attempt.
        try
        {
            this.urlString = urlString;
            this.mStringContent = "";
        }
        catch(Exception e)
        {
            MyOtherUtils.myLogD(e);
        }
    }

    public void setReferer(String referer){
        this.referer = referer;
    }

    public void setCookie(String cookie){
        this.cookie = cookie;
    }

    /**
     * Replaces the body for later submitIR and submitIRI calls; the blog and file methods ignore
     * it.
     */
    public void setContent(String contents)
    {
        this.mStringContent = contents;
    }

    static
    {
        // Runs once at class load and turns off HTTP connection reuse for every HttpURLConnection
        // in the process, not only for this class; each request here also sends Connection: close.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Returns the trimmed page extract on success, "-3" as soon as an attempt times out or hits a
     * missing page, and "" if all numTries attempts end in general errors. Example: ret sequence
     * -2, -2, 0 sleeps 5 s twice and returns the third attempt's text.
     */
    public String submitIR()
    {
        StringBuilder outBuilder = new StringBuilder();
        for (int numTry = 0; numTry < this.numTries; numTry++)
        {
            // A fresh builder per attempt keeps output from an earlier try out of the result,
            // since failed attempts append nothing.
            outBuilder = new StringBuilder();
            int ret = internalSubmitIR(60000, 60000, outBuilder);
            if (ret == 0) {
                break;
            }
            // only general errors are retried; timeouts and missing pages give up at once
            if (ret != -2) {
                return "-3";
            }
            MyOtherUtils.mySleep(5000);
        }
        return outBuilder.toString().trim();
    }
    /**
     * Unlike submitIR, timeouts (-1) are retried at once without sleeping and never end the loop
     * early; after numTries failures the result is "".
     */
    public String postBlogIRI(JSONObject jBlog)
    {
        StringBuilder outBuilder = new StringBuilder();
        for (int numTry = 0; numTry < this.numTries; numTry++)
        {
            outBuilder = new StringBuilder();
            int ret = internalPostBlogIRI(60000, 60000, jBlog, outBuilder);
            if (ret == 0) {
                break;
            }
            if (ret == -2) {
                MyOtherUtils.mySleep(5000);
            }
        }
        return outBuilder.toString().trim();
    }

    /**
     * Sends chunk curChunk of baImage; the caller loops over chunks itself, and the server is told
     * the total through the file name. Retry rules match postBlogIRI.
     */
    public String postFileIRI(String rawFileDir, String fileName, String fileExt, byte[] baImage, int curChunk, int totals)
    {
        StringBuilder outBuilder = new StringBuilder();
        for (int numTry = 0; numTry < this.numTries; numTry++)
        {
            outBuilder = new StringBuilder();
            int ret = internalPostFileIRI(60000, 60000, rawFileDir, fileName, fileExt, baImage, curChunk, totals, outBuilder);
            if (ret == 0) {
                break;
            }
            if (ret == -2) {
                MyOtherUtils.mySleep(5000);
            }
        }
        return outBuilder.toString().trim();
    }
    /**
     * Same retry rules as postBlogIRI, posting mStringContent and returning the whole response
     * body rather than an extract.
     */
    public String submitIRI()
    {
        StringBuilder outBuilder = new StringBuilder();
        for (int numTry = 0; numTry < this.numTries; numTry++)
        {
            outBuilder = new StringBuilder();
            int ret = internalSubmitIRI(60000, 60000, outBuilder);
            if (ret == 0) {
                break;
            }
            if (ret == -2) {
                MyOtherUtils.mySleep(5000);
            }
        }
        return outBuilder.toString().trim();
    }
    /**
     * Posts mStringContent as a form, then scans the response line by line to build a compact
     * extract. Unlike internalSubmitIRI it does not check the response code; HttpURLConnection
     * throws FileNotFoundException from getInputStream for a 404, which maps to -3.
     */
    public int internalSubmitIR(int connectTimeout, int readTimeout, StringBuilder outBuilder)
    {
        BufferedReader rd = null;
        try
        {
            URL myurl = new URL(this.urlString);
            this.conn = ((HttpURLConnection)myurl.openConnection());
            this.conn.setRequestMethod("POST");
            this.conn.setConnectTimeout(connectTimeout);
            this.conn.setReadTimeout(readTimeout);
            this.conn.setRequestProperty("Connection", "close");
            this.conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            this.conn.setRequestProperty("Referer", this.referer);
            if(this.cookie != null) {
                this.conn.setRequestProperty("Cookie", this.cookie);
            }
            this.conn.setRequestProperty("Cache-Control", "max-age=0");
            this.conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36");
            this.conn.setDoInput(true);
            this.conn.setDoOutput(true);

            // Writing the body through getOutputStream opens the connection; the stream must be
            // closed before the response is read.
            OutputStream osw = new BufferedOutputStream(this.conn.getOutputStream());
            PrintWriter pw = new PrintWriter(osw);
            pw.print(mStringContent);
            pw.flush();
            osw.close();
            this.conn.connect();
            BufferedInputStream bufferStream = new BufferedInputStream(conn.getInputStream());
            // A 32768-character buffer lets the reader pull large pages in fewer reads.
            rd = new BufferedReader(new InputStreamReader(bufferStream), 32768);
            Matcher m;
            StringBuilder sb2 = new StringBuilder();
            // output starts only once the table border line has been seen
            boolean beforeBorder = true;
            for (String line; (line = rd.readLine()) != null; ) {
                // A service-unavailable phrase ends the scan: only the matched words are appended,
                // e.g. "Facility Not Avbl", so the caller gets a short status string instead of
                // page text.
                if ((m = sPtnNoService.matcher(line)).find())
                {
                    sb2.append(m.group());
                    break;
                }
                // An invalid or flushed PNR also stops reading, with the phrase appended to
                // whatever was already collected.
                if ((m = sPtnPNRInvalid.matcher(line)).find())
                {
                    sb2.append(m.group());
                    break;
                }
                // The ticket type is appended wherever it appears, even before the table border,
                // and reading continues.
                if ((m = sPtnPNRTicketType.matcher(line)).find())
                {
                    sb2.append(m.group());
                }
                // The border line itself switches on collection, so it is the first line kept;
                // from then on every line is appended without separators.
                if (beforeBorder && sPtnTableBorder.matcher(line).find()) {
                    beforeBorder = false;
                }
                if (beforeBorder == false) {
                    sb2.append(sPtnNewLine.matcher(line).replaceAll(""));
                }
            }
            // outBuilder is touched only here, on success, so failed attempts leave it empty for
            // the retry wrapper.
            outBuilder.append(sb2.toString());
            return 0;
        }
        catch (SocketTimeoutException e)
        {
            MyOtherUtils.myLogD(e);
            return -1;
        }
        catch (FileNotFoundException e)
        {
            MyOtherUtils.myLogD(e);
            return -3;
        }
        catch (Exception e)
        {
            MyOtherUtils.myLogD(e);
            return -2;
        }
        finally
        {
            // Cleanup errors are ignored so that the return code set above is what the caller
            // sees.
            try {
                if (rd != null) {
                    rd.close();
                }
            } catch (Exception e) {}
            try {
                if (this.conn != null) {
                    this.conn.disconnect();
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Shared by the multipart writers: each part opens with hyphens + boundary + crlf and the body
     * ends with hyphens + boundary + hyphens + crlf; the Content-Type header carries the boundary
     * without the leading hyphens.
     */
    String crlf = "\r\n";
    String hyphens = "--";
    String boundary = "-----------735323031399963166993862150";

    /**
     * Builds a multipart post from jBlog. TrainBlogID, ReplyNum, GroupID, RawFileDir, TrainBlog,
     * UpdatedOnNum and ImgUrls are required; a missing one throws a JSONException, which becomes
     * -2. The TripDiary, TripID and PvtUserIDs groups are sent only when their key is present.
     */
    public int internalPostBlogIRI(int connectTimeout, int readTimeout, JSONObject jBlog,
                                  StringBuilder outBuilder)
    {
        BufferedReader rd = null;
        try {
            URL myurl = new URL(this.urlString);
            this.conn = ((HttpURLConnection)myurl.openConnection());
            this.conn.setRequestMethod("POST");
            this.conn.setConnectTimeout(connectTimeout);
            this.conn.setReadTimeout(readTimeout);
            this.conn.setRequestProperty("Connection", "close");
            this.conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            this.conn.setRequestProperty("Cache-Control", "max-age=0");
            if(this.cookie != null) {
                this.conn.setRequestProperty("Cookie", this.cookie);
            }
            this.conn.setDoOutput(true);
            this.conn.setDoInput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            // The fixed fields j, submittype and Srv go first; submittype 0 here and 2 in
            // internalPostFileIRI tell the server which kind of post this is.
            addFormData(wr, "j", "1");
            addFormData(wr, "submittype", "0");
            addFormData(wr, "Srv", String.valueOf(GetNet.SRVNUM));

            addFormData(wr, "TrainBlogID", String.valueOf(jBlog.getInt("TrainBlogID")));
            addFormData(wr, "ReplyNum", String.valueOf(jBlog.getInt("ReplyNum")));
            // Presence of TripDiary brings along the train and station IDs, which must then also
            // be present or the attempt fails.
            if(jBlog.has("TripDiary")) {
                addFormData(wr, "TripDiary", String.valueOf(jBlog.getInt("TripDiary")));
                addFormData(wr, "TrainIDBlog", String.valueOf(jBlog.getInt("TrainIDBlog")));
                addFormData(wr, "FromStationIDBlog", String.valueOf(jBlog.getInt("FromStationIDBlog")));
                addFormData(wr, "ToStationIDBlog", String.valueOf(jBlog.getInt("ToStationIDBlog")));
            }
            if(jBlog.has("TripID")) {
                addFormData(wr, "TripID", String.valueOf(jBlog.getInt("TripID")));
                addFormData(wr, "TripLat", String.valueOf(jBlog.getDouble("TripLat")));
                addFormData(wr, "TripLng", String.valueOf(jBlog.getDouble("TripLng")));
            }
            if(jBlog.has("PvtUserIDs")) {
                addFormData(wr, "PvtUserIDs", String.valueOf(jBlog.getString("PvtUserIDs")));
            }
            addFormData(wr, "GroupID", String.valueOf(jBlog.getInt("GroupID")));
            addFormData(wr, "RawFileDir", String.valueOf(jBlog.getString("RawFileDir")));
            addFormData(wr, "TrainBlog", String.valueOf(jBlog.getString("TrainBlog")));
            addFormData(wr, "UpdatedOnNum", String.valueOf(jBlog.getInt("UpdatedOnNum")));

            // One RawImageFile part is added per image, repeating the field name, e.g.
            // {"FileName":"a","Ext":"jpg"} sends "a.jpg"; only names go here, the bytes are
            // uploaded by internalPostFileIRI.
            JSONArray imgUrls = jBlog.getJSONArray("ImgUrls");
            JSONObject jImg;
            for(int i = 0; i < imgUrls.length(); i++) {
                jImg = imgUrls.getJSONObject(i);
                addFormData(wr, "RawImageFile", jImg.getString("FileName") + "." + jImg.getString("Ext"));
            }

            // The closing delimiter is needed for the server to find the end of the last part.
            wr.writeBytes(hyphens + boundary + hyphens + crlf);

            wr.flush();
            wr.close();
            conn.connect();

            // A non-200 status is thrown on purpose so the generic handler returns -2 and the
            // wrapper retries.
            if(conn.getResponseCode() != 200) {
                throw new Exception("Bad response.");
            }
            BufferedInputStream bufferStream = new BufferedInputStream(conn.getInputStream());
            rd = new BufferedReader(new InputStreamReader(bufferStream));
            StringBuilder sb2 = new StringBuilder();
            // The whole response body is returned, lines joined with no separator.
            for (String line; (line = rd.readLine()) != null; ) {
                sb2.append(sPtnNewLine.matcher(line).replaceAll(""));
            }
            outBuilder.append(sb2.toString());
            return 0;
        }
        catch (SocketTimeoutException e)
        {
            MyOtherUtils.myLogD(e);
            return -1;
        }
        catch (Exception e) {
            MyOtherUtils.myLogD(e);
            return -2;
        }
        finally
        {
            try {
                if (rd != null) {
                    rd.close();
                }
            } catch (Exception e) {}
            try {
                if (this.conn != null) {
                    this.conn.disconnect();
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Uploads one slice of baImage as a file part named fileName.curChunk.totals.fileExt, e.g.
     * "pic.2.3.jpg" for chunk 2 of 3; the form field RawFileName carries the same name.
     */
    public int internalPostFileIRI(int connectTimeout, int readTimeout, String rawFileDir, String fileName, String fileExt, byte[] baImage, int curChunk, int totals,
                                  StringBuilder outBuilder)
    {
        BufferedReader rd = null;
        try {
            URL myurl = new URL(this.urlString);
            this.conn = ((HttpURLConnection)myurl.openConnection());
            this.conn.setRequestMethod("POST");
            this.conn.setConnectTimeout(connectTimeout);
            this.conn.setReadTimeout(readTimeout);
            this.conn.setRequestProperty("Connection", "close");
            this.conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            this.conn.setRequestProperty("Cache-Control", "max-age=0");
            if(this.cookie != null) {
                this.conn.setRequestProperty("Cookie", this.cookie);
            }

            this.conn.setDoOutput(true);
            this.conn.setDoInput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            addFormData(wr, "j", "1");
            addFormData(wr, "submittype", "2");
            addFormData(wr, "Srv", String.valueOf(GetNet.SRVNUM));
            addFormData(wr, "RawFileName", fileName + "." + curChunk + "." + totals + "." + fileExt);
            addFormData(wr, "RawFileDir", rawFileDir);
            // This part adds a filename attribute and an octet-stream type, so the server treats
            // it as a file upload rather than a text field.
            wr.writeBytes(hyphens + boundary + crlf);
            wr.writeBytes("Content-Disposition: form-data; name=\"RawFileName\"; filename=\"" + fileName + "." + curChunk + "." + totals + "." + fileExt + "\"" + crlf);
            wr.writeBytes("Content-Type: application/octet-stream" + crlf);
            wr.writeBytes(crlf);

            // the file is sent in 25 KB chunks
            int curIdx = curChunk * 25 * 1024;
            // Example: baImage of 60000 bytes and curChunk 2 give curIdx 51200 and curLen
            // min(25600, 8800) = 8800. curChunk must satisfy curChunk * 25600 < baImage.length,
            // otherwise write throws and the attempt returns -2.
            int curLen = Math.min(25600, baImage.length - curIdx);
            wr.write(baImage, curIdx, curLen);
            // The CRLF after the raw bytes separates the data from the closing delimiter.
            wr.writeBytes(crlf);

            wr.writeBytes(hyphens + boundary + hyphens + crlf);

            wr.flush();
            wr.close();
            conn.connect();

            if(conn.getResponseCode() != 200) {
                throw new Exception("Bad response.");
            }
            BufferedInputStream bufferStream = new BufferedInputStream(conn.getInputStream());
            rd = new BufferedReader(new InputStreamReader(bufferStream));
            StringBuilder sb2 = new StringBuilder();
            for (String line; (line = rd.readLine()) != null; ) {
                sb2.append(sPtnNewLine.matcher(line).replaceAll(""));
            }
            outBuilder.append(sb2.toString());
            return 0;
        }
        catch (SocketTimeoutException e)
        {
            MyOtherUtils.myLogD(e);
            return -1;
        }
        catch (Exception e) {
            MyOtherUtils.myLogD(e);
            return -2;
        }
        finally
        {
            try {
                if (rd != null) {
                    rd.close();
                }
            } catch (Exception e) {}
            try {
                if (this.conn != null) {
                    this.conn.disconnect();
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Makes a single attempt with no retry and returns the joined response body, or null on
     * timeout, a non-200 status or any other error. The cookie comes from the argument, not from
     * the cookie field.
     */
    public String getIRCTC(String cookie, String region)
    {
        BufferedReader rd = null;
        try
        {
            URL myurl = new URL(this.urlString);
            this.conn = ((HttpURLConnection)myurl.openConnection());
            this.conn.setRequestMethod("POST");
            // Short 2 s connect and 20 s read limits, unlike the 60 s used by the retried methods.
            this.conn.setConnectTimeout(2000);
            this.conn.setReadTimeout(20000);
            this.conn.setRequestProperty("Connection", "close");
            this.conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            this.conn.setRequestProperty("Cache-Control", "max-age=0");
            // Setting Content-Type here replaces the form-encoded value set just above, so the
            // body goes out labelled as UTF-8 JSON.
            this.conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            this.conn.setRequestProperty("greq", "YOUR_GREQ_TOKEN");
            this.conn.setRequestProperty("referer", "https://www.irctc.co.in/nget/train-search");
            this.conn.setRequestProperty("Cookie", cookie);
            String postStr = "{\"AVLBLTY_ONLY\":\"1\",\"FARE_ONLY\":\"2\",\"FARE_AVLBLTY\":\"3\",\"enquiryType\":\"3\",\"clusterFlag\":\"N\",\"onwardFlag\":\"N\",\"cod\":false,\"reservationMode\":\"N_MOBILE_ANDROID\",\"autoUpgradationSelected\":false,\"gnToCkOpted\":false,\"ticketChoiceSameCoach\":false,\"reservationChoice\":99,\"ignoreChoiceIfWl\":true,\"concessionBooking\":false,\"generalistChildConfirm\":false,\"ftBooking\":false,\"loyaltyRedemptionBooking\":false,\"moreThanOneDay\":true,\"ticketType\":\"E\"}";
            // The literal is parsed into a JSONObject and its toString form is what gets posted.
            JSONObject jObject = new JSONObject(postStr);
            this.conn.setDoOutput(true);
            this.conn.setDoInput(true);

            OutputStream osw = new BufferedOutputStream(this.conn.getOutputStream());
            PrintWriter pw = new PrintWriter(osw);
            pw.print(jObject);
            pw.flush();
            osw.close();
            this.conn.connect();
            if(this.conn.getResponseCode() != 200) {
                throw new Exception("Bad response.");
            }
            BufferedInputStream bufferStream = new BufferedInputStream(conn.getInputStream());
            rd = new BufferedReader(new InputStreamReader(bufferStream));
            StringBuilder sb2 = new StringBuilder();
            for (String line; (line = rd.readLine()) != null; ) {
                sb2.append(sPtnNewLine.matcher(line).replaceAll(""));
            }
            return sb2.toString();
        }
        catch (SocketTimeoutException e)
        {
            MyOtherUtils.myLogD(e);
            return null;
        }
        catch (Exception e)
        {
            MyOtherUtils.myLogD(e);
            return null;
        }
        finally
        {
            try {
                if (rd != null) {
                    rd.close();
                }
            } catch (Exception e) {}
            try {
                if (this.conn != null) {
                    this.conn.disconnect();
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * The retried counterpart of getIRCTC's plain read: posts mStringContent as a form, treats any
     * status other than 200 as -2 and returns the full response text.
     */
    public int internalSubmitIRI(int connectTimeout, int readTimeout, StringBuilder outBuilder)
    {
        BufferedReader rd = null;
        try
        {
            URL myurl = new URL(this.urlString);
            this.conn = ((HttpURLConnection)myurl.openConnection());
            this.conn.setRequestMethod("POST");
            this.conn.setConnectTimeout(connectTimeout);
            this.conn.setReadTimeout(readTimeout);
            this.conn.setRequestProperty("Connection", "close");
            this.conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            this.conn.setRequestProperty("Cache-Control", "max-age=0");
            if(this.cookie != null) {
                this.conn.setRequestProperty("Cookie", this.cookie);
            }
            this.conn.setDoOutput(true);
            this.conn.setDoInput(true);

            OutputStream osw = new BufferedOutputStream(this.conn.getOutputStream());
            PrintWriter pw = new PrintWriter(osw);
            pw.print(this.mStringContent);
            pw.flush();
            osw.close();
            this.conn.connect();
            if(this.conn.getResponseCode() != 200) {
                throw new Exception("Bad response.");
            }
            BufferedInputStream bufferStream = new BufferedInputStream(conn.getInputStream());
            rd = new BufferedReader(new InputStreamReader(bufferStream));
            StringBuilder sb2 = new StringBuilder();
            for (String line; (line = rd.readLine()) != null; ) {
                sb2.append(sPtnNewLine.matcher(line).replaceAll(""));
            }
            outBuilder.append(sb2.toString());
            return 0;
        }
        catch (SocketTimeoutException e)
        {
            MyOtherUtils.myLogD(e);
            return -1;
        }
        catch (Exception e)
        {
            MyOtherUtils.myLogD(e);
            return -2;
        }
        finally
        {
            try {
                if (rd != null) {
                    rd.close();
                }
            } catch (Exception e) {}
            try {
                if (this.conn != null) {
                    this.conn.disconnect();
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Scans header indices 0 to 9 for the first Set-Cookie header and returns the value of cooKey
     * from it, or "" if there is none. Example: "sid=abc123; Path=/" with cooKey "sid" gives
     * "abc123". Only that first header is checked, and a cookie with no trailing semicolon yields
     * "".
     */
    public String getCookie(String cooKey)
    {
        String cooVal = "";

        for (int j = 0; j < 10; j++) {
            // Reads from the connection kept by the last request; calling this before any request
            // makes conn null and throws.
            String key = this.conn.getHeaderFieldKey(j);
            String val = this.conn.getHeaderField(j);
            if ((key != null) && (key.equalsIgnoreCase("set-cookie"))) {
                Pattern ptn = Pattern.compile(cooKey + "=(.+?);");
                Matcher m = ptn.matcher(val);
                if (m.find()) {
                    cooVal = m.group(1);
                }
                break;
            }
        }
        return cooVal;
    }
    /**
     * Walks every header until getHeaderField returns null and, for each Set-Cookie, keeps the
     * text up to its first semicolon. Example: "sid=abc; Path=/" and "lang=en; Path=/" give
     * "sid=abc; lang=en; ", with a trailing space, ready for setCookie.
     */
    public String getFullCookie()
    {
        StringBuilder cooValSB = new StringBuilder();

        for (int j = 0; this.conn.getHeaderField(j) != null; j++) {
            String key = this.conn.getHeaderFieldKey(j);
            String val = this.conn.getHeaderField(j);
            if ((key != null) && (key.equalsIgnoreCase("set-cookie"))) {
                Pattern ptn = Pattern.compile("(.+?=.+?;)");
                Matcher m = ptn.matcher(val);
                if (m.find()) {
                    cooValSB.append(m.group(1)+" ");
                }
            }
        }
        return cooValSB.toString();
    }
    /**
     * Writes one text part: delimiter, headers, a blank line, the value in UTF-8, then CRLF.
     * Write errors are logged and swallowed, so the request continues with a partial body.
     */
    void addFormData(final DataOutputStream wr, final String pName, final String pVal) {
        try {
            wr.writeBytes(this.hyphens + this.boundary + this.crlf);
            wr.writeBytes("Content-Disposition: form-data; name=\"" + pName + "\"" + this.crlf);
            wr.writeBytes("Content-Type: text/plain; charset=UTF-8" + this.crlf);
            wr.writeBytes(this.crlf);
            // Only the value is encoded as UTF-8; writeBytes keeps just the low byte of each char,
            // so names and header text must stay ASCII.
            wr.write(pVal.getBytes("UTF-8"));
            wr.writeBytes(this.crlf);
        } catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }
    }
}
