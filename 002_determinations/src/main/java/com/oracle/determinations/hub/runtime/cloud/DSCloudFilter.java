/*
 * A servlet filter that answers 403 when the hub runtime has been switched off for the kind of
 * access a request makes. Two volatile flags hold the state. init seeds them from the
 * HubRuntimeMonitor and registers two listeners that keep them current, and destroy unregisters
 * those listeners. Each request is wrapped in OPACloudRequestWrapper, so its servlet path has any
 * x-path-prepend prefix removed. The request is then routed to one flag: the batch servlet,
 * interview paths, or everything else.
 */
package com.oracle.determinations.hub.runtime.cloud;

import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeListener;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DSCloudFilter implements Filter
{
	// Constants

	private static final Logger LOGGER = Logger.getLogger(DSCloudFilter.class);

	/**
	 * Init parameter holding the servlet path of the batch servlet; when absent, batchServletPath
	 * stays null and the batch branch in doFilter never matches.
	 */
	private static final String BATCH_SERVLET_PATH_INIT_PARAM = "batch_servlet_path";

	// Instance variables

	private String batchServletPath = null;

	private HubRuntimeMonitor monitor = null;

	private HubRuntimePropertyChangeListener propertyListener = null;

	private HubRuntimeFeatureSetChangeListener featureSetListener = null;

	/**
	 * Volatile because listener callbacks write these flags while request threads read them
	 * without locking.
	 */
	private volatile boolean runtimeDisabledForSessions = false;

	private volatile boolean runtimeDisabledForAssessAPI = false;

	// Instance methods

	@Override
	public void init(FilterConfig config)
		throws ServletException
	{
		batchServletPath = config.getInitParameter(BATCH_SERVLET_PATH_INIT_PARAM);

		LOGGER.warn("Initialising filter: batchServletPath=" + batchServletPath);

		monitor = HubRuntimeMonitor.getInstance();

		propertyListener = new DSCloudFilterPropertyChangeListener();

		// The returned map seeds the flag with the current setting rather than waiting for the
		// first change event; a null map or missing property leaves the default false.
		Map<String, Property> properties = monitor.addDisablePropertiesListener(propertyListener);

		if (properties != null) {
			Property disableForSessions = properties.get("runtime_disabled_for_sessions");

			if (disableForSessions != null) {
				runtimeDisabledForSessions = disableForSessions.getBooleanValue();
			}
		}

		featureSetListener = new DSCloudFilterFeatureSetChangeListener();

		HubFeatureSet featureSet = monitor.addHubFeatureSetChangeListener(featureSetListener);

		if (featureSet != null) {
			// The flag is stored inverted: a feature set with the assess API enabled gives false.
			runtimeDisabledForAssessAPI = !featureSet.isEnabledAssessAPI();
		}
	}

	/**
	 * Unregistering stops the monitor from calling into a destroyed filter; nulling each reference
	 * makes a repeated destroy a no-op.
	 */
	@Override
	public void destroy()
	{
		if (monitor != null) {
			if (propertyListener != null) {
				monitor.removeDisabledProperties(propertyListener);
				propertyListener = null;
			}

			if (featureSetListener != null) {
				monitor.removeHubFeatureSetChangeListener(featureSetListener);
				featureSetListener = null;
			}

			monitor = null;
		}
	}

	/**
	 * Only the sessions property matters here; other property names are ignored. The flag is
	 * written and logged only when the value actually changes.
	 */
	private void notify(HubRuntimePropertyChangeEvent event)
	{
		Property p = event.getProperty(); // assumed to be a boolean

		if ("runtime_disabled_for_sessions".equals(p.getName())) {
			if (p.getBooleanValue().booleanValue() != runtimeDisabledForSessions) {
				runtimeDisabledForSessions = p.getBooleanValue();

				LOGGER.warn("runtimeDisabledForSessions set to " + runtimeDisabledForSessions);
			}
		}
	}

	private void notify(HubRuntimeFeatureSetChangeEvent event)
	{
		HubFeatureSet featureSet = event.getFeatureSet();

		// Because the flag is the inverse of isEnabledAssessAPI, equality means the state changed:
		// with the flag false and the API now disabled, false == false, so the flag becomes true.
		// A null feature set is ignored.
		if ((featureSet != null) && (featureSet.isEnabledAssessAPI() == runtimeDisabledForAssessAPI)) {
			runtimeDisabledForAssessAPI = !featureSet.isEnabledAssessAPI();

			LOGGER.warn("runtimeDisabledForAssessAPI set to " + runtimeDisabledForAssessAPI);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
		throws IOException, ServletException
	{
		// Wrapping first means getServletPath below has the path prefix removed before it is
		// compared with batchServletPath.
		HttpServletRequest httpRequest = new OPACloudRequestWrapper((HttpServletRequest)request);
		HttpServletResponse httpResponse = (HttpServletResponse)response;

		String servletPath = httpRequest.getServletPath();
		String pathInfo = httpRequest.getPathInfo();

		LOGGER.debug("Filtering request: servletPath=" + servletPath + ", pathInfo=" + pathInfo);

		boolean forbidden = false;

		// The batch servlet is checked first, so a batch request is judged only by the assess API
		// flag even if its path info starts with /interview.
		if ((batchServletPath != null) && (servletPath != null) && (batchServletPath.equals(servletPath))) {
			forbidden = runtimeDisabledForAssessAPI;
		}
		else if ((pathInfo != null) && (pathInfo.startsWith("/interview"))) {
			forbidden = runtimeDisabledForSessions;
		}
		else {
			// Any other path is blocked only when both kinds of access are disabled; with just one
			// disabled it passes.
			forbidden = runtimeDisabledForAssessAPI && runtimeDisabledForSessions;
		}

		if (forbidden) {
			LOGGER.info("URI '" + pathInfo + "' forbidden because the runtime has been disabled for this type of access");

			// Returning right after sendError keeps the chain from running, so the forbidden
			// request never reaches the servlet.
			httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);

			return;
		}

		filterChain.doFilter(httpRequest, httpResponse);
	}

	// Inner classes

	private final class DSCloudFilterPropertyChangeListener
					extends Object
					implements HubRuntimePropertyChangeListener
	{
		/**
		 * Forwards monitor callbacks to the outer filter's private overload, which updates the
		 * shared flag.
		 */
		@Override
		public void notify(HubRuntimePropertyChangeEvent event)
		{
			DSCloudFilter.this.notify(event);
		}
	}

	private final class DSCloudFilterFeatureSetChangeListener
					extends Object
					implements HubRuntimeFeatureSetChangeListener
	{
		@Override
		public void notify(HubRuntimeFeatureSetChangeEvent event)
		{
			DSCloudFilter.this.notify(event);
		}
	}
}
