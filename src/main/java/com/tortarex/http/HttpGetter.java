package com.tortarex.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs one request on a background thread, then sends the handler a Message: what is successWhat
 * and the data Bundle holds the response body under key, or what is failWhat when it fails.
 */
public class HttpGetter {
	static final String TAG = "HttpGetter";
	Handler mHandler;
	String mKey;
	int mSuccessWhat;
	int mFailWhat;
	String mUrl;

	public HttpGetter(Handler handler, String key, int successWhat, int failWhat, String url) {
		mHandler = handler;
		mKey = key;
		mSuccessWhat = successWhat;
		mFailWhat = failWhat;
		mUrl = url;
	}

	public void get() {
		request(null);
	}

	/** Sends form (UTF-8, form-encoded) as a POST body, or GETs when it is null. */
	void request(final String form) {
		new Thread(new Runnable() {
			public void run() {
				Message msg = mHandler.obtainMessage(mFailWhat);
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
					if (form != null) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = conn.getOutputStream();
						out.write(form.getBytes(StandardCharsets.UTF_8));
						out.close();
					}
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						Bundle data = new Bundle();
						data.putString(mKey, new String(in.readAllBytes(), StandardCharsets.UTF_8));
						in.close();
						msg.what = mSuccessWhat;
						msg.setData(data);
					}
					conn.disconnect();
				} catch (IOException e) {
					Log.d(TAG, mUrl + " failed: " + e);
				}
				mHandler.sendMessage(msg);
			}
		}).start();
	}
}
