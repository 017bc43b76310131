package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.exception.HubRuntimeException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class LocalizationFactory {

	private static final Logger log = Logger.getLogger(LocalizationFactory.class);

	// static cache of Properties objects by Locale:
	private static final HashMap<Locale, Properties> cache = new HashMap<Locale, Properties>();

	private LocalizationFactory() {
	}

	private synchronized static Properties getLocaleStrings(Locale locale) throws HubRuntimeException {

		// The method is synchronized on the class, so the inner lock on cache adds nothing; a
		// missing resource caches null, so later calls skip the lookup and localization for that
		// locale stays off.
		if (cache.containsKey(locale)) {

			return cache.get(locale);
		}

		log.debug("strings for locale '" + locale + "' not found in cache. loading...");

		Properties p = null;

		// lock the cache while loading
		synchronized (cache) {

			String lang = locale.getLanguage();
			String country = locale.getCountry();

			InputStream resource = null;

			String resourceLocation = "hub/lang/strings-" + lang;

			try {
				// attempt to load resource with country, as in "strings-fr-CA.xml"
				if (!"".equals(country)) {
					// Tries the language-country file first, e.g. "hub/lang/strings-fr-CA.xml",
					// then falls back to "hub/lang/strings-fr.xml".
					resource = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceLocation + "-" + country + ".xml");
				}
				// if it doesn't exist, fall back to just language level, as in "strings-fr.xml"
				if (resource == null) {
					resource = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceLocation + ".xml");
				}

				if (resource != null) {
					p = new Properties();
					p.loadFromXML(resource);
                }

				cache.put(locale, p);

			} catch (Exception e) {
				throw new HubRuntimeException("Could not load properties file ", e);
			}
		}

		return p;
	}

	/**
	 * Return a localizer for the requested Locale.
	 * @param locale - The Locale for which a Localizer will be returned. May be null
	 * @return a Localizer, will never be null.
	 */
	public static Localizer getLocalizer(Locale locale) {

		Properties strings = null;

		// only do this for non-default locale:
		if (locale != null && !WebUtil.DEFAULT_LOCALE.equals(locale)) {

			try {

				strings = getLocaleStrings(locale);

				return new Localizer(locale, strings);

			} catch (HubRuntimeException e) {

				log.error("could not load strings for Locale " + locale, e);
			}
		}
		
		// Reached for a null or default locale, or when loading failed, so a non-null Localizer is
		// always returned.
		return new Localizer(WebUtil.DEFAULT_LOCALE, null);
	}
}
