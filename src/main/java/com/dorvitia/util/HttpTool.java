/*
 * Sends one HTTP request on a background thread and delivers the response body, or an error
 * description, to a RequestCallback on the UI thread together with a numeric status. request does
 * the work inside doInBackground and records the outcome in errorCode. onPostExecute reads that
 * code together with the returned string once the background step has finished.
 */
package com.dorvitia.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpTool extends AsyncTask<String, Void, String> {

    /**
     * Shared by every instance: 8 s to connect and 60 s between reads.
     */
    private static int CONNECT_TIME_OUT = 8 * 1000;
    private static int READ_TIME_OUT = 60 * 1000;

    private String url = "";
    private String method = "GET";
    private HttpParams params = null;
    private RequestCallback callback;

    //0代表成功
    private int errorCode = 0;

    public HttpTool(String url, String method, HttpParams params, RequestCallback callback) {
        this.url = url;
        this.method = method;
        this.params = params;
        this.callback = callback;
    }

    public HttpTool(String url, String method, RequestCallback callback) {
        this(url, method, null, callback);
    }

    // 发送请求
    private String request() {

        HttpURLConnection conn = null;

        // Returns the body on 200 with errorCode 0; otherwise it returns a message with errorCode
        // 1 for another response code, 2 for a malformed URL and 3 for any other I/O error.
        try {

            URL mURL = new URL(url);
            conn = (HttpURLConnection) mURL.openConnection();

            //设置请求属性
            // 请求时间
            conn.setReadTimeout(READ_TIME_OUT);
            conn.setConnectTimeout(CONNECT_TIME_OUT);
            // 请求方式
            conn.setRequestMethod(method);
            // 默认值为：true，当前向远程服务读取数据时，设置为true，该属性可以不设置；
            conn.setDoInput(true);

            // 设置请求参数
            if (method.equals("GET")) conn.connect();
            else if (method.equals("POST")) {
                // 通过连接对象获取一个输出流，向服务器发出请求参数
                // Without params (none given, or not a JSON array) an empty body is sent.
                String param = params == null ? "" : params.toQueryString(true);

                // The body is the URL-encoded query string, so the value "a b" is sent as
                // name=a+b; methods other than GET and POST send no body, and getResponseCode
                // below then opens the connection itself.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(param.getBytes());

                os.flush();
            }

            // 向服务器发出请求，并将请求返回为HttpUrlConnection对象形式
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {

                InputStream is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                // len表示每次读取到字节个数，如果读取完为-1。
                int len = 0;
                // 判断是否读取完，没有读取完，将读取后的字节数组放到outputStream中
                while ((len = is.read(b)) != -1) {
                    baos.write(b, 0, len);
                }

                is.close();
                baos.close();

                // Decodes with the platform default charset, whatever charset the server declares.
                return new String(baos.toByteArray());
            } else {
                errorCode = 1;
                return "Error, response code is " + conn.getResponseCode();
            }
        } catch (MalformedURLException e) {
            errorCode = 2;
            return e.toString();
        } catch (IOException e) {
            errorCode = 3;
            return e.toString();
        } finally {
            // Runs for every outcome, including the returns inside the try.
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // The execute arguments are ignored; all request data comes from the constructor.
        return request();
    }

    @Override
    protected void onPostExecute(String results) {
        // Runs on the UI thread after request has set errorCode, so the code and text passed on
        // belong to the same request.
        if (callback != null) callback.onResponse(errorCode, results);
    }

    public interface RequestCallback {
        void onResponse(int errorCode, String response);
    }
}
