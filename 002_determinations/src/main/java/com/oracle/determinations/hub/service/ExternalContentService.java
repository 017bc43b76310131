package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubServiceException;

import javax.servlet.http.HttpServletRequest;

/**
 * Fetches external content for the Hub, namely the news feed.
 */
public interface ExternalContentService {

	/**
	 * Get the Hub news feed and return it.
	 * 
	 * @param request
	 * @param externalUrl the URL of the resource to be retrieved
	 * @return
	 * @throws HubServiceException
	 */
	public String getNews(HttpServletRequest request, StringBuffer externalUrl)
			throws HubServiceException;
	
	/**
	 * Get the Hub news feed and return it.
	 * 
	 * @param request
	 * @param forceRefresh if TRUE, the feed will be retrieved even if it is already cached.
	 * @param externalUrl the URL of the resource to be retrieved
	 * @return
	 * @throws HubServiceException
	 */
	public String getNews(HttpServletRequest request, boolean forceRefresh, StringBuffer externalUrl) 
			throws HubServiceException;
}
