/*
 * Sends GET, POST, PUT and DELETE requests to BASE_URL plus a path, each on a new background
 * thread, and reports back through an HttpCallBack. Each request picks HTTPS or plain HTTP by the
 * URL scheme and installs the platform default TLS socket factory before an HTTPS connection is
 * opened. It then sends JSON headers, an optional bearer token and, for POST and PUT, a body. Any
 * 2xx status goes to onSuccess with the raw text, and other statuses are parsed into an
 * HttpErrorBean for onFailure. Server code 10002 instead clears stored account data and posts a
 * sticky LoginOutEvent, while timeouts post a TimeOutEvent. onAllFinish always runs last, whatever
 * happened.
 */
package com.cyritro.haascloudfingerprintlock.http;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.eventbus.LoginOutEvent;
import com.cyritro.haascloudfingerprintlock.eventbus.TimeOutEvent;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class AndroidHttpURL {

    private static final boolean DEBUG = false;
    private static final String TAG = "zhf";
    /**
     * Milliseconds allowed to establish the TCP/TLS connection; READ_TIMEOUT allows 15 s for each
     * wait on response data. Exceeding either throws SocketTimeoutException, which ends in a
     * TimeOutEvent rather than onFailure.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;
    /**
     * Taken from the haas.base_url system property when it is set, otherwise from the built-in
     * default. Request URLs are this prefix with the path appended directly, so paths must begin
     * with a slash.
     */
    public static final String BASE_URL = System.getProperty("haas.base_url", "https://api.example");
    public static final String API = "/api";
    public static final String LOGIN_URL = API.concat("/oauth");
    public static final String OTHER_LOGIN_URL = API.concat("/sauth");
    public static final String USER = API.concat("/user");
    /**
     * Paths are built by plain concatenation: LOCKS = "/api" + "/user" + "/locks" =
     * "/api/user/locks", which the request methods then append to BASE_URL.
     */
    public static final String LOCKS = USER.concat("/locks");


    /**
     * get方式操作网络 异步
     * @param path 路径
     * @param callback 调用回调
     */
    public synchronized static void get(final String path, final String httptoken, final HttpCallBack callback) {
        // The static synchronized lock covers only building the URL and starting the thread. The
        // request itself runs unlocked, so several calls can be in flight at the same time.
        final String new_path = BASE_URL + path;
        BaseApplication.LogI(new_path);
        // All network work and every callback run on this new thread, not the caller's. Callback
        // implementations that update views need to post back to the main thread.
        new Thread() {
            @Override
            public void run() {
                // Declared outside the try so that finally can disconnect it. It stays null if URL
                // parsing or openConnection fails.
                HttpURLConnection conn = null;
                try {
                    /** 创建URL对象，封装服务器路径 **/
                    URL url = new URL(new_path);
                    // The scheme test ignores case through toUpperCase. Any scheme other than
                    // https, such as http, takes the plain branch without TLS setup.
                    String protocol = url.getProtocol();
                    if (protocol.toUpperCase().equals("HTTPS")) {
                        //https 连接使用系统默认的证书与主机名校验
                        useDefaultTrustManagers();
                        // useDefaultTrustManagers has to run before openConnection, because a new
                        // HttpsURLConnection takes the process-wide default socket factory when it
                        // is created. A later change would not reach this connection.
                        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                        // Sets a per-connection verifier that defers to the platform default, so
                        // host checks behave like those on an unconfigured connection.
                        https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                        conn = https;
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                    }
                    /** 设置请求方式，默认是GET**/
                    conn.setRequestMethod("GET");
                    //设置读取超时
                    conn.setReadTimeout(READ_TIMEOUT);
                    //设置连接超时
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    //请求头参数，告诉服务器我给你发送的数据是什么类型的
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    // TextUtils.isEmpty is true for both null and "", so a missing token sends no
                    // Authorization header instead of a bare "Bearer ".
                    if (!TextUtils.isEmpty(httptoken)) {
                        conn.setRequestProperty("Authorization", "Bearer ".concat(httptoken));
                    }
                    //真正连接tcp
                    conn.connect();
                    //读取服务器返回数据
                    //判断是否成功
                    int code = conn.getResponseCode();
                    // Integer division groups statuses by class: 200 and 204 give 2 and count as
                    // success, while 404 gives 4 and 500 gives 5, which take the error branch.
                    if (code / 100 == 2) {
                        /** 如果执行成功 **/
                        //读取服务器返回的数据
                        /** 获得服务器传递回来的流对象**/
                        String result = StreamToString.readStream(conn.getInputStream());
                        BaseApplication.LogI(result);
                        // The body text is passed unparsed; turning it into objects is left to the
                        // callback.
                        callback.onSuccess(code, result);
                    } else {
                        /** 读取errorStream ***/
                        String error = StreamToString.readStream(conn.getErrorStream());
                        if (!TextUtils.isEmpty(error)) {
                            // If the parser returns null, the else branch below still calls
                            // onFailure, so implementations must accept a null HttpErrorBean.
                            HttpErrorBean httpErrorBean = HttpUtil.parseJsonGetHttpErrorBean(error);
                            //10002: 登录失效
                            if (httpErrorBean != null && httpErrorBean.getCode() == 10002L) {
                                doLoginOut();
                            } else {
                                callback.onFailure(code, httpErrorBean);
                            }
                        } else {
                            // An empty error body still reports failure: a blank HttpErrorBean is
                            // passed together with the real HTTP status.
                            callback.onFailure(code, new HttpErrorBean());
                        }
                        BaseApplication.LogE(error);
                    }
                    // Returning inside try still runs finally, so disconnect and onAllFinish
                    // happen on the success and error paths as well.
                    return;
                } catch (SocketTimeoutException e) {
                    // Both connect and read timeouts land here. This catch must come before
                    // IOException, because SocketTimeoutException is a subclass and a later catch
                    // for it would be unreachable.
                    e.printStackTrace();
                    BaseApplication.LogE("http连接超时");
                    EventBus.getDefault().post(new TimeOutEvent());
                    return;
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    // Code 0 marks failures that produced no HTTP status; ProtocolException comes
                    // from rejected request setup, such as the method name.
                    callback.onFailure(0, new HttpErrorBean());
                    return;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    callback.onFailure(0, new HttpErrorBean());
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                    // Any other I/O failure, for example an unknown host or a failed TLS
                    // handshake, is also reported with code 0 and an empty error bean.
                    callback.onFailure(0, new HttpErrorBean());
                    return;
                } catch (JsonSyntaxException e) {
                    // A JsonSyntaxException thrown in the try, such as while parsing the error
                    // body, ends the request with neither onSuccess nor onFailure. Only the log
                    // entry and onAllFinish follow.
                    BaseApplication.LogE("onDataParsedException -> tag=["
                            .concat("] & exception = [").concat(e.getMessage()).concat("]"));
                    return;
                } finally {
                    // conn is null when the failure happened before openConnection, for example
                    // with a malformed URL.
                    if (conn != null) {
                        //断开连接，释放资源
                        conn.disconnect();
                    }
                    // Runs once per request after every outcome, including the timeout, logout and
                    // parse-error paths that never call onFailure. It also runs if a callback
                    // threw.
                    callback.onAllFinish();
                }
            }
        }.start();
    }

    /**
     * 通过post方式提交数据到网络 异步
     * @param path 路径
     * @param body 数据
     * @param callback 调用回调
     */
    public synchronized static void post(final String path, final String httptoken, final String body, final HttpCallBack callback) {
        // Same launch pattern as get(): only the thread start is under the static lock.
        final String new_path = BASE_URL + path;
        BaseApplication.LogI(new_path);
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(new_path);
                    String protocol = url.getProtocol();
                    if (protocol.toUpperCase().equals("HTTPS")) {
                        //https 连接使用系统默认的证书与主机名校验
                        useDefaultTrustManagers();
                        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                        https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                        conn = https;
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                    }
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    // doOutput must be true before getOutputStream is called, otherwise that call
                    // throws ProtocolException and the request ends through onFailure(0, …).
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    //请求头参数，告诉服务器我给你发送的数据是什么类型的
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    if (!TextUtils.isEmpty(httptoken)) {
                        conn.setRequestProperty("Authorization", "Bearer ".concat(httptoken));
                    }
                    // A null or empty body writes nothing, and the request is sent with headers
                    // only.
                    if (!TextUtils.isEmpty(body)) {
                        // getOutputStream opens the connection itself, so every header has to be
                        // set above this point. When a body is written, the later connect() is
                        // ignored because the connection is already open.
                        OutputStream os = conn.getOutputStream();
                        os.write(body.getBytes());
                        os.flush();
                    }

                    //真正连接tcp
                    conn.connect();
                    //读取服务器返回数据
                    //判断是否成功

                    int code = conn.getResponseCode();
                    // The status is logged here before the branch; get() does not log it.
                    BaseApplication.LogI("code: ".concat(String.valueOf(code)));

                    // Same status-class split as get(): every 2xx code reaches onSuccess, and
                    // anything else is read from the error stream.
                    if (code / 100 == 2) {
                        /** 如果执行成功 **/
                        //读取服务器返回的数据
                        /** 获得服务器传递回来的流对象**/
                        String result = StreamToString.readStream(conn.getInputStream());
                        BaseApplication.LogI(result);
                        callback.onSuccess(code, result);
                    } else {
                        /** 读取errorStream ***/
                        String error = StreamToString.readStream(conn.getErrorStream());
                        if (!TextUtils.isEmpty(error)) {
                            HttpErrorBean httpErrorBean = HttpUtil.parseJsonGetHttpErrorBean(error);
                            //10002: 登录失效
                            if (httpErrorBean != null && httpErrorBean.getCode() == 10002L) {
                                // A 10002 answer to a POST logs the user out just as in get(),
                                // without calling onFailure.
                                doLoginOut();
                            } else {
                                callback.onFailure(code, httpErrorBean);
                            }
                        } else {
                            callback.onFailure(code, new HttpErrorBean());
                        }
                        BaseApplication.LogE(error);
                    }
                    return;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    BaseApplication.LogE("http连接超时");
                    EventBus.getDefault().post(new TimeOutEvent());
                    return;
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    callback.onFailure(0, new HttpErrorBean());
                    return;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    callback.onFailure(0, new HttpErrorBean());
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                    callback.onFailure(0, new HttpErrorBean());
                    return;
                } catch (JsonSyntaxException e) {
                    BaseApplication.LogE("onDataParsedException -> tag=["
                            .concat("] & exception = [").concat(e.getMessage()).concat("]"));
                    return;
                } finally {
                    if (conn != null) {
                        //断开连接，释放资源
                        conn.disconnect();
                    }
                    // POST requests also end here exactly once, after success, failure, timeout or
                    // logout.
                    callback.onAllFinish();
                }
            }
        }.start();
    }

    /**
     * 通过put方式提交数据到网络 异步
     * @param path 路径
     * @param body 数据
     * @param callback 调用回调
     */
    public synchronized static void put(final String path, final String httptoken, final String body, final HttpCallBack callback) {
        final String new_path = BASE_URL + path;
        BaseApplication.LogI(new_path);
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(new_path);
                    String protocol = url.getProtocol();
                    if (protocol.toUpperCase().equals("HTTPS")) {
                        //https 连接使用系统默认的证书与主机名校验
                        useDefaultTrustManagers();
                        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                        https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                        conn = https;
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                    }
                    // Everything after the verb matches post(): doOutput is enabled, the timeouts
                    // are the same, and the body is written before connect.
                    conn.setRequestMethod("PUT");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    //请求头参数，告诉服务器我给你发送的数据是什么类型的
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    if (!TextUtils.isEmpty(httptoken)) {
                        conn.setRequestProperty("Authorization", "Bearer ".concat(httptoken));
                    }
                    // PUT bodies follow the same rule as POST: they are written only when
                    // non-empty, and writing them opens the connection.
                    if (!TextUtils.isEmpty(body)) {
                        OutputStream os = conn.getOutputStream();
                        os.write(body.getBytes());
                        os.flush();
                    }

                    //真正连接tcp
                    conn.connect();
                    //读取服务器返回数据
                    //判断是否成功
                    int code = conn.getResponseCode();
                    BaseApplication.LogI("code: ".concat(String.valueOf(code)));
                    if (code / 100 == 2) {
                        /** 如果执行成功 **/
                        //读取服务器返回的数据
                        /** 获得服务器传递回来的流对象**/
                        String result = StreamToString.readStream(conn.getInputStream());
                        BaseApplication.LogI(result);
                        callback.onSuccess(code, result);
                    } else {
                        /** 读取errorStream ***/
                        String error = StreamToString.readStream(conn.getErrorStream());
                        if (!TextUtils.isEmpty(error)) {
                            HttpErrorBean httpErrorBean = HttpUtil.parseJsonGetHttpErrorBean(error);
                            //10002: 登录失效
                            if (httpErrorBean != null && httpErrorBean.getCode() == 10002L) {
                                // A 10002 answer to a PUT also clears the account and posts the
                                // sticky logout event.
                                doLoginOut();
                            } else {
                                callback.onFailure(code, httpErrorBean);
                            }
                        } else {
                            callback.onFailure(code, new HttpErrorBean());
                        }
                        BaseApplication.LogE(error);
                    }
                    return;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    BaseApplication.LogE("http连接超时");
                    EventBus.getDefault().post(new TimeOutEvent());
                    return;
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    callback.onFailure(0, new HttpErrorBean());
                    return;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    callback.onFailure(0, new HttpErrorBean());
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                    callback.onFailure(0, new HttpErrorBean());
                    return;
                } catch (JsonSyntaxException e) {
                    BaseApplication.LogE("onDataParsedException -> tag=["
                            .concat("] & exception = [").concat(e.getMessage()).concat("]"));
                    return;
                } finally {
                    if (conn != null) {
                        //断开连接，释放资源
                        conn.disconnect();
                    }
                    callback.onAllFinish();
                }
            }
        }.start();
    }

    /**
     * delete方式操作网络 异步
     * @param path 路径
     * @param callback 调用回调
     */
    public synchronized static void delete(final String path, final String httptoken, final String body, final HttpCallBack callback) {
        final String new_path = BASE_URL + path;
        BaseApplication.LogI(new_path);
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    /** 创建URL对象，封装服务器路径 **/
                    URL url = new URL(new_path);
                    String protocol = url.getProtocol();
                    if (protocol.toUpperCase().equals("HTTPS")) {
                        //https 连接使用系统默认的证书与主机名校验
                        useDefaultTrustManagers();
                        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                        https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                        conn = https;
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                    }
                    /** 设置请求方式，默认是GET**/
                    conn.setRequestMethod("DELETE");
                    //设置连接超时
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    //设置读取超时
                    conn.setReadTimeout(READ_TIMEOUT);
                    //请求头参数，告诉服务器我给你发送的数据是什么类型的
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    // Like get(), this method never enables output, so a DELETE carries only
                    // headers and the optional bearer token.
                    if (!TextUtils.isEmpty(httptoken)) {
                        conn.setRequestProperty("Authorization", "Bearer ".concat(httptoken));
                    }
                    //真正连接tcp
                    conn.connect();
                    //读取服务器返回数据
                    //判断是否成功
                    int code = conn.getResponseCode();
                    BaseApplication.LogI("code: ".concat(String.valueOf(code)));
                    // DELETE responses such as 200 or 204 both divide to 2 and are passed to
                    // onSuccess.
                    if (code / 100 == 2) {
                        /** 如果执行成功 **/
                        //读取服务器返回的数据
                        /** 获得服务器传递回来的流对象**/
                        String result = StreamToString.readStream(conn.getInputStream());
                        BaseApplication.LogI(result);
                        callback.onSuccess(code, result);
                    } else {
                        /** 读取errorStream ***/
                        String error = StreamToString.readStream(conn.getErrorStream());
                        if (!TextUtils.isEmpty(error)) {
                            HttpErrorBean httpErrorBean = HttpUtil.parseJsonGetHttpErrorBean(error);
                            //10002: 登录失效
                            if (httpErrorBean != null && httpErrorBean.getCode() == 10002L) {
                                // A 10002 answer to a DELETE logs out the same way as the other
                                // verbs.
                                doLoginOut();
                            } else {
                                callback.onFailure(code, httpErrorBean);
                            }
                        } else {
                            callback.onFailure(code, new HttpErrorBean());
                        }
                        BaseApplication.LogE(error);
                    }
                    return;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    BaseApplication.LogE("http连接超时");
                    EventBus.getDefault().post(new TimeOutEvent());
                    return;
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    callback.onFailure(0, new HttpErrorBean());
                    return;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    callback.onFailure(0, new HttpErrorBean());
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                    callback.onFailure(0, new HttpErrorBean());
                    return;
                } catch (JsonSyntaxException e) {
                    BaseApplication.LogE("onDataParsedException -> tag=["
                            .concat("] & exception = [").concat(e.getMessage()).concat("]"));
                    return;
                } finally {
                    if (conn != null) {
                        //断开连接，释放资源
                        conn.disconnect();
                    }
                    callback.onAllFinish();
                }
            }
        }.start();
    }

    /**
     * Clears stored account data first, then posts a sticky LoginOutEvent, so a subscriber that
     * registers after this background call still receives it. Runs on the request thread.
     */
    private static void doLoginOut() {
        MySharedPreferences.clearAccountInfo();
        EventBus.getDefault().postSticky(new LoginOutEvent());
    }

    // Delegates to the platform's default hostname verification
    public final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The default verifier is looked up on every call, so a later change to
            // HttpsURLConnection's default verifier also affects connections that already hold
            // this wrapper.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }


    };

    /**
     * Builds a new TLS context on every HTTPS request. Null key and trust managers make init use
     * the installed provider defaults, and the result replaces the process-wide default socket
     * factory for all later HttpsURLConnections, not only this class's.
     */
    public static void useDefaultTrustManagers() {
        // Install the platform's default trust managers
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // Failures are only printed; the previously installed default factory stays in place
            // and the request continues with it.
            e.printStackTrace();
        }
    }

}
