package net.brinevio.everlands;

/**
 * An HTTP request: method, URL, optional form body and user agent. Method 0 is GET, whose
 * key/value pairs go into the URL query; method 2 is POST, whose pairs form the body.
 */
public final class CacheRequest {

	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 2;

	private int method;
	private String url;
	private byte[] body;
	private String userAgent;

	private CacheRequest(int method, String url, byte[] body) {
		this.method = method;
		this.url = url;
		this.body = body;
	}

	/**
	 * A GET request.
	 */
	public static CacheRequest create(String url, String[] keyValues, int pairs) {
		return create(METHOD_GET, url, keyValues, pairs);
	}

	/**
	 * keyValues holds pairs key, value, ...; pairs is how many of them are used.
	 */
	public static CacheRequest create(int method, String url, String[] keyValues, int pairs) {
		String form = encodeForm(keyValues, pairs);
		// A POST sends the pairs as a UTF-8 body and leaves the URL exactly as given.
		if (method == METHOD_POST) {
			return new CacheRequest(method, url, UrlUtil.encodeUtf8(form));
		}
		// With no pairs the URL is left untouched, with no trailing '?'.
		if (form.length() > 0) {
			// Uses '&' when the URL already has a query, so its existing parameters stay.
			url = url + (url.indexOf('?') == -1 ? '?' : '&') + form;
		}
		return new CacheRequest(method, url, null);
	}

	public static CacheRequest createGet(String url, String[] keyValues, int pairs) {
		return create(METHOD_GET, url, keyValues, pairs);
	}

	public static CacheRequest createPost(String url, String[] keyValues, int pairs) {
		return create(METHOD_POST, url, keyValues, pairs);
	}

	private static String encodeForm(String[] keyValues, int pairs) {
		StringBuilder form = new StringBuilder();
		// keyValues needs at least 2 * pairs entries; with pairs 0 it is never read, so it may be
		// null.
		for (int i = 0; i < pairs; i++) {
			if (i > 0) form.append('&');
			form.append(UrlUtil.urlEncode(keyValues[i * 2]));
			form.append('=');
			form.append(UrlUtil.urlEncode(keyValues[i * 2 + 1]));
		}
		return form.toString();
	}

	public final String getUrl() {
		return url;
	}

	/**
	 * The form body, or null for a GET.
	 */
	public final byte[] getBody() {
		return body;
	}

	public final String getContentType() {
		// The form type is reported even for a GET, which has no body.
		return "application/x-www-form-urlencoded";
	}

	public final int getMethod() {
		return method;
	}

	/**
	 * The method as HttpURLConnection names it.
	 */
	public final String getMethodName() {
		// Any method other than 2 is named GET.
		return method == METHOD_POST ? "POST" : "GET";
	}

	/**
	 * Sets the User-Agent sent with the request.
	 */
	public final void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public final String getUserAgent() {
		return userAgent;
	}
}
