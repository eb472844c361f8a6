/*
 * POSTs name/value pairs as a UTF-8 form body through HttpGetter's background request, so results
 * reach the handler the same way as a GET.
 */
package com.tortarex.http;

import android.os.Handler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;

/** Like HttpGetter, but POSTs the given pairs form-encoded. */
public class HttpPoster extends HttpGetter {
	public HttpPoster(Handler handler, String key, int successWhat, int failWhat, String url) {
		super(handler, key, successWhat, failWhat, url);
	}

	public void post(List<NameValuePair> params) {
		StringBuilder form = new StringBuilder();
		for (NameValuePair p : params) {
			// Separators go only between pairs: [a=1, b="x y"] gives a=1&b=x+y, and an empty list
			// still POSTs, with an empty body.
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(p.getName(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
		}
		request(form.toString());
	}
}
