/*
 * Sends HTTP or HTTPS GET and POST requests with java.net URL connections and returns the server's
 * reply as text, or hands back a connection whose body is already written. The get and post
 * overloads each open a connection, set caching, direction, method and timeouts, optionally stream
 * a fixed-length body, then read the reply line by line into a string. Secure versus plain
 * transport is chosen from getSSL() on a Server or Session, or from an explicit useSSL flag, and
 * Session.getLoginMethod() values 5 and 6 get longer timeouts. Failures in the string-returning
 * methods are printed and turned into an empty or partial string, while postAndGetConnection lets
 * IOException reach the caller.
 */
package com.zendavel.login.common.util;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.vo.Server;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The controller class of HTTP / HTTPS connection, including GET and Post methods.
 */
public class HttpRequestHelper {

    public static final int GET = 0;
    public static final int POST = 1;

    /**
     * Performs a GET and returns the reply body, or an empty string if the connection cannot be
     * opened. Timeouts are fixed at 30000 ms here because a Server carries no login method, unlike
     * the Session overloads below.
     */
    public static String get(String url_get, Server server) {
        StringBuilder response = null;
        HttpURLConnection urlConnection = null;
        HttpsURLConnection httpsUrlConnection = null;

        BufferedReader bufferReader = null;
        try {
            URL url;


            // Begin connect to server
            if (server.getSSL().equals("https://")) {

                url = new URL(url_get);
                httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                httpsUrlConnection.setUseCaches(false);
                httpsUrlConnection.setDoInput(true);
                httpsUrlConnection.setDoOutput(false);
                httpsUrlConnection.setRequestMethod("GET");
                // Both timeouts are in milliseconds, so 30000 is 30 seconds to connect and 30
                // seconds for each blocking read; when one expires a SocketTimeoutException is
                // caught below.
                httpsUrlConnection.setConnectTimeout(30000);
                httpsUrlConnection.setReadTimeout(30000);
                httpsUrlConnection.connect();

                // For a status of 400 or above, getInputStream throws an IOException, so error
                // replies end in the catch and yield an empty string rather than the error body.
                bufferReader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
            } else {
                url = new URL(url_get);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.connect();

                bufferReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            }

            // The builder is created only after a stream has been opened, which is what lets the
            // return statement tell "nothing received" (null, giving "") from a reply that is
            // empty or cut short.
            response = new StringBuilder();
            String line;

            // readLine strips each line terminator and a "\n" is put back, so a body of "a\r\nb"
            // becomes "a\nb\n": line endings are normalized and the last line always ends with
            // "\n".
            while ((line = bufferReader.readLine()) != null) {
                response.append(line + "\n");
            }

            // The finally block closes the reader again through closeReader; closing an already
            // closed BufferedReader has no effect.
            bufferReader.close();


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeReader(bufferReader);
        }

        // If reading fails partway, the lines read before the failure are returned, since response
        // is already non-null.
        return (response != null) ? response.toString() : "";
    }


    /**
     * Get url and return server reply text
     *
     * @param url_get target URL
     * @param session  session information
     * @return server reply text
     */
    public static String get(String url_get, Session session) {
        // Same flow as the Server overload, but the transport comes from session.getSSL() and the
        // timeouts depend on session.getLoginMethod().
        StringBuilder response = null;
        HttpURLConnection urlConnection = null;
        HttpsURLConnection httpsUrlConnection = null;
        String line;

        BufferedReader bufferReader = null;
        try {
            URL url;
            // Begin connect to server
            if (session.getSSL().equals("https://")) {

                url = new URL(url_get);
                httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                httpsUrlConnection.setUseCaches(false);
                httpsUrlConnection.setDoInput(true);
                httpsUrlConnection.setDoOutput(false);
                httpsUrlConnection.setRequestMethod("GET");
                // The nested checks amount to the single condition used in the plain branch: login
                // method 5 or 6 gets 120000 ms (two minutes), every other value gets 30000 ms.
                if (session.getLoginMethod() != 5) {
                    if (session.getLoginMethod() != 6) {
                        httpsUrlConnection.setConnectTimeout(30000);
                        httpsUrlConnection.setReadTimeout(30000);
                    } else {
                        httpsUrlConnection.setConnectTimeout(120000);
                        httpsUrlConnection.setReadTimeout(120000);
                    }
                } else {
                    httpsUrlConnection.setConnectTimeout(120000);
                    httpsUrlConnection.setReadTimeout(120000);
                }
                httpsUrlConnection.connect();

                bufferReader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
            } else {
                url = new URL(url_get);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");
                // For example a login method of 6 fails the second test, so the else branch sets
                // both timeouts to 120000 ms.
                if (session.getLoginMethod() != 5 && session.getLoginMethod() != 6) {
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                } else {
                    urlConnection.setConnectTimeout(120000);
                    urlConnection.setReadTimeout(120000);
                }
                urlConnection.connect();

                bufferReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            }

            response = new StringBuilder();


            while ((line = bufferReader.readLine()) != null) {
                response.append(line + "\n");
            }

            bufferReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeReader(bufferReader);
        }

        return (response != null) ? response.toString() : "";
    }

    /**
     * Get url and return server reply text
     *
     * @param url_get target URL
     * @param session  session information
     * @param useSSL  the flag about using SSL or not
     * @return server reply text
     */

    public static String get(String url_get, Session session, boolean useSSL) {
        // Here the caller's useSSL flag alone picks the connection class, ignoring
        // session.getSSL(); the session is read only for its login method, so it still must not be
        // null.
        StringBuilder response = null;
        String line;

        BufferedReader bufferReader = null;
        try {
            URL url;
            // Begin connect to server
            if (useSSL) {
                url = new URL(url_get);
                HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                httpsUrlConnection.setUseCaches(false);
                httpsUrlConnection.setDoInput(true);
                httpsUrlConnection.setDoOutput(false);
                httpsUrlConnection.setRequestMethod("GET");
                // Login method 5 or 6 gives 120000 ms, any other value 30000 ms, matching the
                // plain branch below.
                if (session.getLoginMethod() != 5) {
                    if (session.getLoginMethod() != 6) {
                        httpsUrlConnection.setConnectTimeout(30000);
                        httpsUrlConnection.setReadTimeout(30000);
                    } else {
                        httpsUrlConnection.setConnectTimeout(120000);
                        httpsUrlConnection.setReadTimeout(120000);
                    }
                } else {
                    httpsUrlConnection.setConnectTimeout(120000);
                    httpsUrlConnection.setReadTimeout(120000);
                }
                httpsUrlConnection.connect();

                bufferReader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
            } else {
                url = new URL(url_get);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");
                if (session.getLoginMethod() != 5 && session.getLoginMethod() != 6) {
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                } else {
                    urlConnection.setConnectTimeout(120000);
                    urlConnection.setReadTimeout(120000);
                }
                urlConnection.connect();

                bufferReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            }

            response = new StringBuilder();


            while ((line = bufferReader.readLine()) != null) {
                response.append(line + "\n");
            }

            bufferReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeReader(bufferReader);
        }

        return (response != null) ? response.toString() : "";
    }

    /**
     * connect and send data to server
     *
     * @param url_get  url_get target URL
     * @param session  session information
     * @param postDate the post data
     * @return server reply text
     */
    public static String post(String url_get, Session session, String postDate) {
        // Posts postDate, encoded as UTF-8, and returns the reply text; unlike the overloads
        // below, a null postDate still sends a request, with an empty body.
        StringBuilder response = null;
        HttpURLConnection urlConnection = null;
        HttpsURLConnection httpsUrlConnection = null;
        String line;

        // The logged length counts chars, not the UTF-8 bytes actually sent.
        if (postDate != null) {
            DebugLog.log("postData.length(): " + postDate.length());
        }


        BufferedReader bufferReader = null;
        try {
            URL url;

            if (session.getSSL().equals("https://")) {
                url = new URL(url_get);
                httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                httpsUrlConnection.setUseCaches(false);
                httpsUrlConnection.setDoInput(true);
                // setDoOutput(true) is required before getOutputStream can be called; without it
                // that call throws.
                httpsUrlConnection.setDoOutput(true);
                httpsUrlConnection.setRequestMethod("POST");
                if (session.getLoginMethod() != 5 && session.getLoginMethod() != 6) {
                    httpsUrlConnection.setConnectTimeout(30000);
                    httpsUrlConnection.setReadTimeout(30000);
                } else {
                    httpsUrlConnection.setConnectTimeout(120000);
                    httpsUrlConnection.setReadTimeout(120000);
                }


                if (postDate != null) {
                    // The body is sent as UTF-8, so the length here is its byte count, which can
                    // exceed the char count.
                    httpsUrlConnection.setFixedLengthStreamingMode(postDate.getBytes("UTF-8").length);
                }


                // getOutputStream opens the connection and sends the headers, so the method,
                // timeouts and streaming mode above must all be set before this call.
                DataOutputStream dos = new DataOutputStream(httpsUrlConnection.getOutputStream());
                if (dos != null) {
                    if (postDate != null) {
                        dos.write(postDate.getBytes("UTF-8"));
                    }
                }

                // Asking for the input stream finishes sending the body and waits for the status
                // line and reply, within the read timeout.
                bufferReader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
            } else {
                url = new URL(url_get);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                if (session.getLoginMethod() != 5 && session.getLoginMethod() != 6) {
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                } else {
                    urlConnection.setConnectTimeout(120000);
                    urlConnection.setReadTimeout(120000);
                }

                // For example "é" is one char but two UTF-8 bytes, so the declared length is 2; it
                // has to match the bytes written below or the request fails.
                if (postDate != null) {
                    urlConnection.setFixedLengthStreamingMode(postDate.getBytes("UTF-8").length);
                }

                // When postDate is null no fixed length was declared, so the body is empty and the
                // reply is still read.
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                if (dos != null) {
                    if (postDate != null) {
                        dos.write(postDate.getBytes("UTF-8"));
                    }
                }

                bufferReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            }

            response = new StringBuilder();


            while ((line = bufferReader.readLine()) != null) {
                response.append(line + "\n");
            }

            bufferReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeReader(bufferReader);
        }

        return (response != null) ? response.toString() : "";
    }

    /**
     * connect and send data to server
     *
     * @param url_get             url_get target URL
     * @param session             session information
     * @param postDate            the post data
     * @param doUtf8EncodePostData the flag about encoding
     * @return server reply text
     */
    public static String post(String url_get, Session session, String postDate, boolean doUtf8EncodePostData) {
        // Returns "" without any network call when postDate is null; otherwise encodes it once and
        // sends exactly those bytes, so the declared length and the body always come from the same
        // array.
        StringBuilder response = null;
        HttpURLConnection urlConnection = null;
        HttpsURLConnection httpsUrlConnection = null;
        String line;

        if (postDate != null) {
            BufferedReader bufferReader = null;
            try {
                byte[] postDateByteArray = null;
                if (doUtf8EncodePostData) {
                    // With the flag set the body is UTF-8; without it getBytes() uses the platform
                    // default charset, so non-ASCII text may be sent with different bytes and a
                    // different length.
                    postDateByteArray = postDate.getBytes("UTF-8");
                } else {
                    postDateByteArray = postDate.getBytes();
                }

                if (postDateByteArray != null) {
                    URL url;

                    // The length is taken from the encoded array, not the string, because
                    // setFixedLengthStreamingMode counts bytes.
                    int postDataLength = postDateByteArray.length;


                    if (session.getSSL().equals("https://")) {
                        url = new URL(url_get);
                        httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                        httpsUrlConnection.setUseCaches(false);
                        httpsUrlConnection.setDoInput(true);
                        httpsUrlConnection.setDoOutput(true);
                        httpsUrlConnection.setRequestMethod("POST");
                        if (session.getLoginMethod() != 5 && session.getLoginMethod() != 6) {
                            httpsUrlConnection.setConnectTimeout(30000);
                            httpsUrlConnection.setReadTimeout(30000);
                        } else {
                            httpsUrlConnection.setConnectTimeout(120000);
                            httpsUrlConnection.setReadTimeout(120000);
                        }


                        // Fixed-length mode must be set before the connection opens; it sends a
                        // Content-Length header and streams the body instead of buffering it.
                        httpsUrlConnection.setFixedLengthStreamingMode(postDataLength);


                        DataOutputStream dos = new DataOutputStream(httpsUrlConnection.getOutputStream());
                        if (dos != null) {
                            dos.write(postDateByteArray);
                        }

                        bufferReader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
                    } else {
                        url = new URL(url_get);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setUseCaches(false);
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("POST");
                        if (session.getLoginMethod() != 5 && session.getLoginMethod() != 6) {
                            urlConnection.setConnectTimeout(30000);
                            urlConnection.setReadTimeout(30000);
                        } else {
                            urlConnection.setConnectTimeout(120000);
                            urlConnection.setReadTimeout(120000);
                        }

                        urlConnection.setFixedLengthStreamingMode(postDataLength);
                        DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                        if (dos != null) {
                            dos.write(postDateByteArray);
                        }

                        bufferReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    }

                    response = new StringBuilder();


                    while ((line = bufferReader.readLine()) != null) {
                        response.append(line + "\n");
                    }

                    bufferReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeReader(bufferReader);
            }
        } else {
            // A null body means no request is made at all.
            return "";
        }

        return (response != null) ? response.toString() : "";
    }

    /**
     * Post and get the response
     *
     * @param url_get the target URL
     * @param session the session information
     * @param useSSL  the flag about using SSL or not
     * @param postDate  post data
     * @return server response
     */

    public static String post(String url_get, Session session, boolean useSSL, String postDate) {
        // Combines the explicit useSSL choice of the three-argument get with the UTF-8
        // fixed-length body of the posts above; a null postDate skips the request and returns "".
        StringBuilder response = null;
        String line;

        if (postDate != null) {

            BufferedReader bufferReader = null;
            try {
                // UTF-8 is always used here, with no flag to fall back to the default charset.
                byte[] postDateByteArray = postDate.getBytes("UTF-8");
                if (postDateByteArray != null) {
                    URL url;

                    int postDataLength = postDateByteArray.length;


                    // useSSL must agree with the scheme of url_get, since the cast below fails for
                    // an http URL and the exception is caught, giving "".
                    if (useSSL) {
                        url = new URL(url_get);
                        HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                        httpsUrlConnection.setUseCaches(false);
                        httpsUrlConnection.setDoInput(true);
                        httpsUrlConnection.setDoOutput(true);
                        httpsUrlConnection.setRequestMethod("POST");
                        if (session.getLoginMethod() != 5 && session.getLoginMethod() != 6) {
                            httpsUrlConnection.setConnectTimeout(30000);
                            httpsUrlConnection.setReadTimeout(30000);
                        } else {
                            httpsUrlConnection.setConnectTimeout(120000);
                            httpsUrlConnection.setReadTimeout(120000);
                        }

                        httpsUrlConnection.setFixedLengthStreamingMode(postDataLength);
                        DataOutputStream dos = new DataOutputStream(httpsUrlConnection.getOutputStream());
                        if (dos != null) {
                            dos.write(postDateByteArray);
                        }

                        bufferReader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
                    } else {
                        url = new URL(url_get);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setUseCaches(false);
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("POST");
                        if (session.getLoginMethod() != 5 && session.getLoginMethod() != 6) {
                            urlConnection.setConnectTimeout(30000);
                            urlConnection.setReadTimeout(30000);
                        } else {
                            urlConnection.setConnectTimeout(120000);
                            urlConnection.setReadTimeout(120000);
                        }

                        urlConnection.setFixedLengthStreamingMode(postDataLength);
                        DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                        if (dos != null) {
                            dos.write(postDateByteArray);
                        }

                        bufferReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    }

                    response = new StringBuilder();


                    while ((line = bufferReader.readLine()) != null) {
                        response.append(line + "\n");
                    }

                    bufferReader.close();

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeReader(bufferReader);
            }

        }

        return (response != null) ? response.toString() : "";
    }


    /**
     * Post the data and return the connection
     *
     * @param url_get the target URL
     * @param session the session information
     * @param postDate  post data
     * @return the connection, or null when there is no post data
     */
    public static HttpURLConnection postAndGetConnection(String url_get, Session session, String postDate) throws IOException {
        // Unlike the other posts, this one writes the body and returns the open connection so the
        // caller can read the status, headers and body itself; IOException is not caught here and
        // reaches the caller.
        HttpURLConnection urlConnection = null;

        // A null postDate returns null, so callers must check the result before using it.
        if (postDate != null) {
            // getBytes() here uses the platform default charset, not UTF-8, even though a
            // "Charset" header of UTF-8 is sent below.
            byte[] postDateByteArray = postDate.getBytes();
            if (postDateByteArray != null) {
                if (session.getSSL().equals("http://")) {
                    urlConnection = (HttpURLConnection) (new URL(url_get).openConnection());
                } else {
                    urlConnection = (HttpsURLConnection) (new URL(url_get).openConnection());
                }

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                // Login method 5 or 6 gets 120000 ms; every other value gets 60000 ms, twice the
                // limit used by the string-returning methods.
                if (session.getLoginMethod() != 5 && session.getLoginMethod() != 6) {
                        urlConnection.setReadTimeout(60000);
                        urlConnection.setConnectTimeout(60000);
                } else {
                        urlConnection.setReadTimeout(120000);
                        urlConnection.setConnectTimeout(120000);
                }
                // The declared length is the byte count of the array written below, so both stay
                // in step whatever the charset.
                urlConnection.setFixedLengthStreamingMode(postDateByteArray.length);
                // Request properties must be set before getOutputStream connects; setting them
                // afterwards throws IllegalStateException.
                urlConnection.setRequestProperty("Charset", "UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Connection","Keep-Alive");

                // Only the body is written; nothing is read or closed here, so the caller owns the
                // connection and its streams and must read the reply and then release them.
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                if (dos != null) {
                    dos.write(postDateByteArray);
                }
            }
        }

        return urlConnection;
    }


    /**
     * Post the data and return the connection
     *
     * @param url_get the target URL
     * @param session the session information
     * @param postDate  post data
     * @param headerMap the connection headers
     * @return the connection, or null when there is no post data
     */
    public static HttpURLConnection postAndGetConnection(String url_get, Session session, String postDate, HashMap<String, String> headerMap) throws IOException {
        // Same as the three-argument version, except that a caller-supplied header map can replace
        // the default headers.
        HttpURLConnection urlConnection = null;

        if (postDate != null) {
            byte[] postDateByteArray = postDate.getBytes();
            if (postDateByteArray != null) {
                if (session.getSSL().equals("http://")) {
                    urlConnection = (HttpURLConnection) (new URL(url_get).openConnection());
                } else {
                    urlConnection = (HttpsURLConnection) (new URL(url_get).openConnection());
                }

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                if (session.getLoginMethod() != 5 && session.getLoginMethod() != 6) {
                        urlConnection.setReadTimeout(60000);
                        urlConnection.setConnectTimeout(60000);
                } else {
                        urlConnection.setReadTimeout(120000);
                        urlConnection.setConnectTimeout(120000);
                }
                urlConnection.setFixedLengthStreamingMode(postDateByteArray.length);

                // A non-null map replaces the three default headers entirely, so an empty map
                // sends none of them; a repeated key overwrites the earlier value because
                // setRequestProperty replaces.
                if (headerMap!=null) {
                    for(Map.Entry<String, String> entry : headerMap.entrySet()) {
                        urlConnection.setRequestProperty(entry.getKey(),entry.getValue());
                    }
                } else {
                    urlConnection.setRequestProperty("Charset", "UTF-8");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlConnection.setRequestProperty("Connection","Keep-Alive");
                }

                // Headers from the map are already set at this point, which is required because
                // getOutputStream connects.
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                if (dos != null) {
                    dos.write(postDateByteArray);
                }
            }
        }

        return urlConnection;
    }

    /**
     * Closes the reader if one was opened and only prints an IOException, so a failed close inside
     * a finally block does not throw and override the value the caller is about to return.
     */
    private static void closeReader(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces every "+" with "%20".
     * @param str  the string with "+" character
     * @return the string with each "+" changed to "%20"
     */
    public static String replaceBlank(String str) {
        // A null str throws NullPointerException. Every plus sign is replaced, including one that
        // stood for itself: "a+b+c" becomes "a%20b%20c".
        if (str.contains("+")) {
            str = str.replace("+", "%20");
        }
        return str;
    }

}
