package net.brinevio.everlands;

import java.io.UnsupportedEncodingException;

/**
 * The response of an HTTP request: status code, body, content type and character encoding.
 */
public final class PurchaseListener {

	private int status;
	private byte[] data;
	private String contentType;
	private String encoding;

	public PurchaseListener() {
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 0 until setStatus is called.
	 */
	public final int getStatus() {
		return status;
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

	public final byte[] getBody() {
		return data;
	}

	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public final String getContentType() {
		return contentType;
	}

	public final void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public final String getEncoding() {
		return encoding;
	}

	/**
	 * The body decoded with the response encoding (UTF-8 when none is known), or null without
	 * a body or with an unknown encoding.
	 */
	public final String getText() {
		if (data == null) return null;
		try {
			// An empty encoding string counts as none and falls back to UTF-8.
			return new String(data, encoding != null && encoding.length() > 0 ? encoding : "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// An encoding name Java does not support gives null rather than a wrongly decoded
			// string.
			return null;
		}
	}
}
