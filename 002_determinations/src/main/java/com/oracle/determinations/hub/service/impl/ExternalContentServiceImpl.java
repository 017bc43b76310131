/*
 * Reads a news feed URL from a stored config property, downloads the body over HTTP and keeps it
 * in memory for an hour, so repeated page loads do not refetch it. The full getNews resolves the
 * URL through getNewsUrl and copies it into the caller's buffer. It then either returns the cached
 * text or calls fetch and replaces the three cache fields together. Those fields are only touched
 * inside that synchronized method, and the shorter overload delegates to it with forceRefresh
 * false.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ExternalContentService;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Fetches the hub news feed from the URL in the config property {@link ConfigPropertyService#HUB_NEWS_URL}.
 * The feed is kept for {@link #CACHE_MILLIS}; a changed URL or a forced refresh fetches it again.
 * With no URL configured there is no news (an empty string).
 */
public class ExternalContentServiceImpl implements ExternalContentService {

	private static final Logger log = Logger.getLogger(ExternalContentServiceImpl.class);

	/** How long a fetched feed is reused. */
	static final long CACHE_MILLIS = 60L * 60L * 1000L;

	/**
	 * Applied to both connecting and reading. Because getNews is synchronized, other callers wait
	 * behind a slow feed for up to these limits.
	 */
	private static final int TIMEOUT_MILLIS = 10000;

	private final ConfigPropertyDAO configPropertyDAO;

	/**
	 * These three fields describe one fetch and are always written together; cachedNews null means
	 * nothing has been fetched yet.
	 */
	private String cachedUrl;
	private String cachedNews;
	private long cachedAt;

	public ExternalContentServiceImpl(ConfigPropertyDAO configPropertyDAO) {
		this.configPropertyDAO = configPropertyDAO;
	}

	@Override
	public String getNews(HttpServletRequest request, StringBuffer externalUrl) throws HubServiceException {
		return getNews(request, false, externalUrl);
	}

	/**
	 * The URL the feed is read from is appended to externalUrl when one is given.
	 */
	@Override
	public synchronized String getNews(HttpServletRequest request, boolean forceRefresh, StringBuffer externalUrl)
			throws HubServiceException {
		final String url = getNewsUrl();
		if (url == null) {
			return "";
		}
		if (externalUrl != null) {
			externalUrl.append(url);
		}
		// The timestamp is taken before fetching, so a feed's age counts from the start of the
		// request that loaded it.
		final long now = System.currentTimeMillis();
		// For example, a feed loaded at time t is returned for the same URL until t plus 3,600,000
		// ms; the first call at or after that time fetches again, as does any call whose URL
		// differs.
		if (!forceRefresh && cachedNews != null && url.equals(cachedUrl) && now - cachedAt < CACHE_MILLIS) {
			return cachedNews;
		}
		// If fetch throws, the fields keep their old values, so the next call tries again.
		final String news = fetch(url);
		cachedUrl = url;
		cachedNews = news;
		cachedAt = now;
		return news;
	}

	private String getNewsUrl() throws HubServiceException {
		try {
			final Property property = configPropertyDAO.getProperty(ConfigPropertyService.HUB_NEWS_URL, true);
			// A missing property or one with a null value both mean no feed.
			if (property == null || property.isValueNull()) {
				return null;
			}
			final String url = property.getStringValue().trim();
			// A value of only whitespace trims to empty and is treated as not configured.
			return url.length() == 0 ? null : url;
		} catch (HubStorageException e) {
			throw new HubServiceException("Could not read the news feed URL", e);
		}
	}

	private static String fetch(final String url) throws HubServiceException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// The request is sent here; only HTTP 200 is accepted as a feed.
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new HubServiceException("News feed '" + url + "' answered HTTP " + code);
			}
			try (InputStream in = connection.getInputStream()) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				// The bytes are always decoded as UTF-8, whatever charset the response names.
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			log.warn("Could not read news feed " + url + ": " + e.getMessage());
			throw new HubServiceException("Could not read news feed '" + url + "'", e);
		} finally {
			// Runs on success and on every failure path, so the connection is released either way.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
