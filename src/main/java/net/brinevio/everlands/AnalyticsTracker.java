/*
 * Keeps a persistent visitor record and sends page-view hits as GET requests to an analytics pixel
 * URL, one request at a time. The visitor id is a Crc32 checksum of the device id. save and load
 * carry the session count, visit times and campaign data through the BackupManager hooks.
 * recordVisit must run before trackPageView, which ignores calls while currentVisit is zero. The
 * query prefix holding the cookie values is built once and cached in requestBuffer; each page view
 * cuts back to it and appends a cache buster and the path, and notify clears the in-flight flag
 * when the request ends.
 */
package net.brinevio.everlands;

import mojo.BackupManager;
import mojo.NumberUtils;
import mojo.Platform;
import mojo.SceneManager;
import mojo.Utf8StringBuilder;

public final class AnalyticsTracker extends BackupManager
{
	/**
	 * Set by the constructor; trackPageView registers it as the listener of each HTTP task.
	 */
	public static AnalyticsTracker instance;
	private static Crc32 hasher;
	
	private String accountId;
	private String hostName;
	private String userAgent;
	
	private int visitorId;
	private int sessionCount;
	private long firstVisit;
	private long previousVisit;
	private long currentVisit;
	
	private long campaignTimestamp;
	private int campaignSession;
	private int campaignCount;
	private String campaignParams;
	private String campaignCookie;
	
	/**
	 * Created on the first page view; its first prefixLength characters are the shared query
	 * prefix, and everything after them belongs to one request.
	 */
	private Utf8StringBuilder requestBuffer;
	private int prefixLength;
	private String lastPath;
	/**
	 * True from the moment a request starts until notify runs, so trackPageView drops page views
	 * in between.
	 */
	private boolean sending;
	
	/**
	 * Set by trackPageView; save writes nothing until at least one page view has been attempted.
	 */
	private boolean dirty;

	public AnalyticsTracker(final String accountId, final String hostName)
	{
		instance = this;
		this.accountId = accountId;
		this.hostName = emptyToNull(hostName);
	}

	private static String emptyToNull(final String text)
	{
		return text == null ? null : text.length() == 0 ? null : text;
	}

	/**
	 * Writes only when dirty and returns whether it did. currentVisit goes into the slot that load
	 * reads into previousVisit, so the visit stored now becomes the previous visit of the next
	 * launch.
	 */
	public final boolean save(final ByteStream stream)
	{
		final boolean rc;
		if (dirty)
		{
			stream.writeByte(0);
			stream.writeInt(visitorId);
			stream.writeInt(sessionCount);
			stream.writeLong(firstVisit);
			stream.writeLong(currentVisit);
			stream.writeLong(campaignTimestamp);
			stream.writeInt(campaignSession);
			stream.writeInt(campaignCount);
			stream.writeString(campaignCookie);
			rc = true;
		}
		else
		{
			rc = false;
		}
		return rc;
	}

	public final void load(final ByteStream stream)
	{
		if (stream == null)
		{
			// With no stored data the visitor id comes from the device id; the mask clears the
			// sign bit so the id prints as a non-negative decimal.
			visitorId = hashString(Platform.getUdid()) & 0x7FFFFFFF;
		}
		else
		{
			try
			{
				stream.readByte(); // version
				
				visitorId = stream.readInt();
				sessionCount = stream.readInt();
				firstVisit = stream.readLong();
				previousVisit = stream.readLong();
				
				campaignTimestamp = stream.readLong();
				campaignSession = stream.readInt();
				campaignCount = stream.readInt();
				campaignCookie = emptyToNull(stream.readString());
			}
			catch (final Exception ex)
			{
				try
				{
					// reset fields when the stored data cannot be read
					reset();
				}
				catch (final Exception exx)
				{
					reset();
				}
			}
		}
	}
	
	/**
	 * Restores fresh-install values; currentVisit is left as it is.
	 */
	private void reset()
	{
		visitorId = hashString(Platform.getUdid()) & 0x7FFFFFFF;
		sessionCount = 0;
		firstVisit = 0;
		previousVisit = 0;
		campaignTimestamp = 0;
		campaignSession = 0;
		campaignCount = 0;
		campaignCookie = null;
	}

	/**
	 * Builds the campaign string as pipe-separated key=value pairs, such as
	 * "utmcsr=S|utmccn=N|utmcmd=M", adding term and content only when non-null. If a visit is
	 * already recorded, the campaign applies at once, and a cached prefix is rebuilt so the next
	 * page view carries the new cookie.
	 */
	public final void setCampaign(final String name, final String source,
			final String medium, final String content, final String term)
	{
		final Utf8StringBuilder builder = new Utf8StringBuilder();
		builder.appendObject("utmcsr=").appendObject(source);
		builder.appendObject("|utmccn=").appendObject(name);
		builder.appendObject("|utmcmd=").appendObject(medium);
		if (term != null)
		{
			builder.appendObject("|utmctr=").appendObject(term);
		}
		if (content != null)
		{
			builder.appendObject("|utmcct=").appendObject(content);
		}
		campaignParams = builder.toString();
		if (currentVisit != 0)
		{
			final long now = Platform.getTimeMillis() / 1000;
			updateCampaign(now);
		}
		if (requestBuffer != null)
		{
			prefixLength = buildRequest(requestBuffer);
		}
	}

	public final void recordVisit()
	{
		// sessionCount grows on every call. The first call also sets firstVisit and previousVisit
		// to now, so a first session reports equal first, previous and current times, all in
		// seconds.
		sessionCount++;
		final long now = Platform.getTimeMillis() / 1000;
		if (firstVisit == 0)
		{
			firstVisit = now;
			previousVisit = now;
		}
		currentVisit = now;
		updateCampaign(now);
	}

	private void updateCampaign(final long now)
	{
		// Only a changed campaign string counts as a new campaign: it stamps the time and session
		// number and bumps campaignCount. For example, a first visit with a campaign set gives
		// campaignSession 1 and campaignCount 1, and later visits with the same string change
		// nothing.
		if (!Platform.equalsSafe(campaignCookie, campaignParams))
		{
			campaignTimestamp = now;
			campaignSession = sessionCount;
			campaignCount++;
			campaignCookie = campaignParams;
		}
	}

	public final void trackPageView(final String path)
	{
		// Skipped when path is null, no visit is recorded, a request is in flight, the path
		// repeats the previous one, or there is no network.
		if ((path != null) && (currentVisit != 0) && !sending && !Platform.equalsSafe(lastPath, path) && Platform.isNetworkConnected())
		{
			lastPath = path;
			dirty = true;
			
			if (requestBuffer == null)
			{
				requestBuffer = new Utf8StringBuilder(512);
				prefixLength = buildRequest(requestBuffer);
			}
			// Cutting back to prefixLength discards the previous request's cache buster and path.
			requestBuffer.setLength(prefixLength);
			// The low 32 bits of the millisecond clock, masked non-negative, make each URL differ.
			final int cacheBuster = (int)Platform.getTimeMillis() & 0x7FFFFFFF;
			NumberUtils.appendInt(requestBuffer.appendObject("&utmn="), cacheBuster);
			requestBuffer.appendObject("&utmp=").appendObject(UrlUtil.urlEncode(path));
			final String request = requestBuffer.toString();
			
			// Computed once: the agent's first space-separated token is replaced by
			// appName/appVersion, keeping the rest from the space on. An agent with no space is
			// used unchanged.
			if (userAgent == null)
			{
				String agent = Platform.getUserAgent();
				final int spacePos = agent.indexOf(' ');
				if (spacePos != -1)
				{
					Utf8StringBuilder builder = new Utf8StringBuilder();
					builder.appendObject(SceneManager.appName).appendObject("/").appendObject(SceneManager.appVersion);
					builder.appendRange(agent, spacePos, agent.length());
					agent = builder.toString();
				}
				userAgent = agent;
			}
			
			sending = true;

			final CacheRequest req = CacheRequest.create(request, null, 0);
			req.setUserAgent(userAgent);
			
			final PurchaseListener response = new PurchaseListener();
			final ApiRequest task = Platform.createHttpTask(req, response);
			task.addListener(instance);
			task.execute();
		}
	}

	/**
	 * Writes the query prefix into buffer and returns its length. The cookie is
	 * "__utma=1.visitor.first.previous.current.sessions;", followed, when a campaign exists, by
	 * "+__utmz=1.time.session.count.params;", and it is URL-encoded into utmcc. Values are
	 * captured at call time, so the cached prefix keeps them until setCampaign rebuilds it.
	 */
	private int buildRequest(final Utf8StringBuilder buffer)
	{
		final String campaignCookie = this.campaignCookie;
		final Utf8StringBuilder builder = new Utf8StringBuilder();
		builder.appendObject("__utma=");
		builder.appendChar('1').appendChar('.');
		NumberUtils.appendLong(builder, visitorId);
		builder.appendChar('.');
		NumberUtils.appendLong(builder, firstVisit);
		builder.appendChar('.');
		NumberUtils.appendLong(builder, previousVisit);
		builder.appendChar('.');
		NumberUtils.appendLong(builder, currentVisit);
		builder.appendChar('.');
		NumberUtils.appendInt(builder, sessionCount);
		builder.appendChar(';');
		if (campaignCookie != null)
		{
			builder.appendObject("+__utmz=");
			builder.appendChar('1').appendChar('.');
			NumberUtils.appendLong(builder, campaignTimestamp);
			builder.appendChar('.');
			NumberUtils.appendInt(builder, campaignSession);
			builder.appendChar('.');
			NumberUtils.appendInt(builder, campaignCount);
			builder.appendChar('.');
			builder.appendObject(campaignCookie).appendChar(';');
		}
		final String cookieStr = builder.toString();
		final int screenWidth = Platform.getScreenWidth();
		final int screenHeight = Platform.getScreenHeight();
		buffer.clear();
		{
			// System property everlands.analytics points the pixel elsewhere (the tests' local server).
			buffer.appendObject(System.getProperty("everlands.analytics", "http://www.google-analytics.com/__utm.gif"));
			buffer.appendObject("?utmwv=4.8.1ma");
			buffer.appendObject("&utmcs=UTF-8");
			// appendObject returns the builder, so the size goes out as WIDTHxHEIGHT, e.g.
			// "&utmsr=320x480".
			final Utf8StringBuilder sizeBuilder = buffer.appendObject("&utmsr=");
			NumberUtils.appendInt(sizeBuilder, screenWidth);
			NumberUtils.appendInt(sizeBuilder.appendChar('x'), screenHeight);
			buffer.appendObject("&utmul=").appendObject(SceneManager.getLanguage());
			buffer.appendObject("&utmac=").appendObject(accountId);
			if (hostName != null)
			{
				buffer.appendObject("&utmhn=").appendObject(hostName);
			}
			buffer.appendObject("&utmcc=").appendObject(UrlUtil.urlEncode(cookieStr));
		}
		return buffer.getLength();
	}

	/**
	 * Runs when a task started by trackPageView ends; disposing it and clearing sending lets the
	 * next page view go out.
	 */
	public final void notify(final int eventId, final Object source, final Object args)
	{
		((ApiRequest)source).dispose();
		sending = false;
	}
	
	/**
	 * Returns Crc32.compute over the text's UTF-8 bytes.
	 */
	private static int hashString(final String text)
	{
		if (hasher == null)
		{
			hasher = new Crc32();
		}
		final byte[] utf8 = UrlUtil.encodeUtf8(text);
		return Crc32.compute(utf8, 0, utf8.length);
	}
}
