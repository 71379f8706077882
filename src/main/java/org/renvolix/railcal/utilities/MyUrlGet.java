/*
 * Fetches one fixed URL over HTTP GET and returns the body as a single string, as raw bytes, or
 * written to a file, with optional retry loops around the request. Each public getter wraps an
 * internal request method that returns 0 on success, -1 on a socket timeout and -2 on any other
 * failure, including a status other than 200. The most recent connection stays in the conn field,
 * so getCookie and getFullCookie read the Set-Cookie headers of whichever request ran last. A
 * cookie stored with setCookie is sent on every later text or file request.
 */
package org.renvolix.railcal.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyUrlGet {
    /**
     * Replaced by every request method; the cookie readers dereference it directly, so at least
     * one request must run before either of them is called.
     */
    HttpURLConnection conn;
    private URL url;
    private String urlString;
    private String cookie;

    public MyUrlGet(String urlString) {
        this.urlString = urlString;
    }

    public String getIRIQuick() throws Exception {
        StringBuilder sb = new StringBuilder();

        // The bound of 1 means exactly one attempt is made, so the break condition never changes
        // the outcome.
        for(int trycount=0; trycount<1; trycount++) {
            int res = internalGetIRI(10000, 10000, sb);
            if(res == 0 || res == -2)
                break;
            // A failed attempt appends nothing, so a failure ends with an empty result and the
            // method returns "".
            sb = new StringBuilder();
        }

        return sb.toString().trim();
    }

    public String getIR() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Up to three attempts with no pause between them, whatever the failure code.
        for(int trycount=0; trycount<3; trycount++) {
            int res = internalGetIR(10000, 10000, sb);
            if(res == 0)
                break;
            sb = new StringBuilder();
        }
        return sb.toString().trim();
    }

    public void getIRIFile(File f) throws Exception {
        // Up to five attempts; only a general failure (-2) waits 5 seconds, while a timeout (-1)
        // retries at once. Nothing is returned, so the caller sees no result if every attempt
        // fails.
        for(int trycount=0; trycount<5; trycount++) {
            int res = internalGetIRIFile(10000, 10000, f);
            if(res == 0)
                break;
            if(res == -2)
                MyOtherUtils.mySleep(5000);
        }
    }

    public String getIRI() throws Exception {
        StringBuilder sb = new StringBuilder();

        // Same policy as the file variant: five attempts, with a 5-second sleep only after -2
        // failures.
        for(int trycount=0; trycount<5; trycount++) {
            int res = internalGetIRI(10000, 10000, sb);
            if(res == 0)
                break;
            if(res == -2)
                MyOtherUtils.mySleep(5000);
            sb = new StringBuilder();
        }

        return sb.toString().trim();
    }

    /**
     * Sends a browser User-Agent and no Referer; internalGetIRI sends a Referer instead and no
     * User-Agent.
     */
    public int internalGetIR(int connectTimeout, int readTimeout, StringBuilder sb) throws Exception {
        BufferedReader br = null;
        try {
            url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Cache-Control", "max-age=0");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36");
            MyOtherUtils.myLog("SETTING COOKIE: " + (cookie != null));
            if(cookie != null)
                conn.setRequestProperty("Cookie", cookie);

            conn.setDoInput(true);
            conn.connect();

            // Any status other than 200, redirects included, goes to the general catch below and
            // yields -2 rather than -1.
            if (conn.getResponseCode() != 200) {
                throw new Exception("Bad response.");
            }

            InputStream is = new BufferedInputStream(conn.getInputStream());
            // The reader decodes with the platform default charset, since none is given.
            br = new BufferedReader(new InputStreamReader(is));
            StringBuilder htmlsb = new StringBuilder();
            String line;
            // readLine drops line terminators, so lines are joined with nothing between them; for
            // example, "a\nb" becomes "ab".
            while ((line = br.readLine()) != null) {
                htmlsb.append(line);
            }
            // The caller's builder is touched only after the whole body has been read, so a failed
            // read leaves it unchanged.
            sb.append(htmlsb.toString());
            return 0;
        }catch (SocketTimeoutException e) {
            MyOtherUtils.myLogD(e);
            return -1;
        }
        catch (Exception e) {
            MyOtherUtils.myLogD(e);
        }
        finally {
            try {
                if(br != null)
                    br.close();
            }catch (Exception e) {}
            try {
                if(conn != null)
                    conn.disconnect();
            }catch (Exception e) {}
        }

        return -2;
    }

    public int internalGetIRIFile(int connectTimeout, int readTimeout, File f) throws Exception {
        InputStream in;
        OutputStream output = null;
        try {
            url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            conn.setRequestProperty("Referer", "http://timetable-portal.example");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Cache-Control", "max-age=0");
            if(cookie != null)
                conn.setRequestProperty("Cookie", cookie);

            conn.setDoInput(true);
            conn.connect();

            if (conn.getResponseCode() != 200) {
                throw new Exception("Bad response.");
            }

            in = conn.getInputStream();
            byte[] buffer = new byte[4096];
            int n = - 1;

            // FileOutputStream truncates an existing file, so each retry rewrites it from the
            // start.
            output = new FileOutputStream( f );
            while ((n = in.read(buffer)) != -1)
            {
                if (n > 0)
                {
                    output.write(buffer, 0, n);
                }
            }
            // The finally block closes the stream again; a second close is absorbed by the empty
            // catch.
            output.close();
            return 0;
        } catch (SocketTimeoutException e) {
            MyOtherUtils.myLogD(e);
            return -1;
        }catch (Exception e) {
            MyOtherUtils.myLogD(e);
        }finally {
            try {
                if(output != null)
                    output.close();
            }catch (Exception e) {}
            try {
                if(conn != null)
                    conn.disconnect();
            }catch (Exception e) {}
        }
        return -2;
    }

    public int internalGetIRI(int connectTimeout, int readTimeout, StringBuilder sb) throws Exception {
        BufferedReader br = null;
        try {
            url = new URL(urlString);
            MyOtherUtils.myLog("URLSTRING: " + urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            conn.setRequestProperty("Referer", "http://timetable-portal.example");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Cache-Control", "max-age=0");
            if(cookie != null)
                conn.setRequestProperty("Cookie", cookie);

            conn.setDoInput(true);
            conn.connect();

            if (conn.getResponseCode() != 200) {
                throw new Exception("Bad response.");
            }

            InputStream is = new BufferedInputStream(conn.getInputStream());
            br = new BufferedReader(new InputStreamReader(is));
            StringBuilder htmlsb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                htmlsb.append(line);
            }
            sb.append(htmlsb.toString());

            return 0;
        } catch (SocketTimeoutException e) {
            MyOtherUtils.myLogD(e);
            return -1;
        } catch (Exception e) {
            // The general catch falls through to the -2 return after finally has run.
            MyOtherUtils.myLogD(e);
        }finally {
            try {
                if(br != null)
                    br.close();
            }catch (Exception e) {}
            try {
                if(conn != null)
                    conn.disconnect();
            }catch (Exception e) {}
        }
        return -2;
    }

    public String getCookie(String name)
    {
        // Only header indexes 0 to 9 are examined. The first Set-Cookie header found decides the
        // result: if it lacks the name, "" is returned even when a later Set-Cookie header holds
        // it.
        for (int i=0; i<10; i++) {
            String headerName = conn.getHeaderFieldKey(i);
            String headerValue = conn.getHeaderField(i);
            if ((headerName != null) && (headerName.equalsIgnoreCase("set-cookie"))) {
                Pattern pattern;
                Matcher matcher;
                // The name is inserted into the regex unquoted, and the value must end with ';'.
                // For example, name "SID" against "SID=abc; Path=/" yields "abc", but against
                // "SID=abc" with no semicolon it yields "".
                pattern = Pattern.compile(name + "=(.+?);");
                matcher = pattern.matcher(headerValue);
                if (matcher.find()) {
                    return matcher.group(1);
                } else
                    return "";
            }
        }
        return "";
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getFullCookie()
    {
        StringBuilder s = new StringBuilder();
        // Walks every header until getHeaderField returns null; index 0 is usually the status
        // line, whose key is null, so it is skipped by the name check.
        for(int i=0; conn.getHeaderField(i) != null; i++) {
            String headerName = conn.getHeaderFieldKey(i);
            String headerValue = conn.getHeaderField(i);
            if ((headerName != null) && (headerName.equalsIgnoreCase("set-cookie"))) {
                Pattern pattern;
                Matcher matcher;
                // The lazy groups capture only the first name=value; pair of each header, which
                // drops attributes such as Path.
                pattern = Pattern.compile("(.+?=.+?;)");
                matcher = pattern.matcher(headerValue);
                if (matcher.find()) {
                    // For headers "SID=abc; Path=/" and "lang=en; Path=/", the result is "SID=abc;
                    // lang=en; ", ready to pass back through setCookie.
                    s.append (matcher.group(1)+" ");
                }
            }
        }
        return s.toString();
    }

    public byte[] getIRBin() {
        ByteArrayOutputStream bos = internalGetIRBin(10000, 10000);
        // A single attempt; a null from the internal call marks any failure, so callers must check
        // for null.
        return bos == null ? null : bos.toByteArray();
    }

    /**
     * Unlike the text and file requests, this one never sends the stored cookie.
     */
    public ByteArrayOutputStream internalGetIRBin(int connectTimeout, int readTimeout) {
        InputStream in = null;
        try {
            url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Cache-Control", "max-age=0");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36");

            conn.setDoInput(true);
            conn.connect();

            if (conn.getResponseCode() != 200) {
                throw new Exception("Bad response.");
            }

            in = new BufferedInputStream(conn.getInputStream());

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // For a 4096-byte buffer, read returns 0 or less only at end of stream, so the loop
            // stops at end of data.
            while (true) {
                final int nb = in.read(buffer);
                if (nb > 0) {
                    bos.write(buffer, 0, nb);
                } else {
                    break;
                }
            }

            return bos;
        } catch (SocketTimeoutException e) {
            MyOtherUtils.myLogD(e);
        } catch (Exception e) {
            MyOtherUtils.myLogD(e);
        } finally {
            try {
                if(in != null)
                    in.close();
            }catch (Exception e) {}
            try {
                if(conn != null)
                    conn.disconnect();
            }catch (Exception e) {}
        }
        return null;
    }
}
