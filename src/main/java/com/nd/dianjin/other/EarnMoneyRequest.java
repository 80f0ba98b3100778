/*
 * Requests a path on the ad server on the calling thread and posts the reply code and value to the
 * listener on the main thread; run uses the earn path with 3001 as the failure code.
 */
package com.nd.dianjin.other;

import android.os.Handler;
import android.os.Looper;

import com.nd.dianjin.webservice.WebServiceListener;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * 请求服务器为安装付奖励
 */
public class EarnMoneyRequest implements Runnable {

	private WebServiceListener listener;

	public EarnMoneyRequest(WebServiceListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		call("earn", 3001, listener);
	}

	/*
	 * 请求服务器的path，在主线程中把应答码和数值交给listener；连不上服务器时应答码为networkError
	 */
	static void call(String path, int networkError, final WebServiceListener listener) {
		// code starts as the failure code and value as null; an exception keeps whichever was not
		// yet read.
		int code = networkError;
		Integer value = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(AppConstants.SERVER_URL + path).openConnection();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				// Only the first line of the reply is parsed, as one JSON object with integer code
				// and value.
				JSONObject answer = new JSONObject(reader.readLine());
				code = answer.getInt("code");
				value = answer.getInt("value");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			Logger.error("EarnMoneyRequest", path + " request failed: " + e);
		}
		final int responseCode = code;
		final Integer responseValue = value;
		// Posting to the main looper runs the listener on the UI thread, while call itself blocks
		// on the network.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onResponse(responseCode, responseValue);
			}
		});
	}
}
