package com.oracle.determinations.util;

import com.w3c.encoding.URLUTF8Encoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that encapsulates the types of URIs that the various Web Determinations servlets handle.
 */
public class URI {
	
	/**
	 * OPA uses the œ character in URIs to substitute for /.
	 */
	public static final String FORWARD_SLASH_SUBSTITUTE = "œ";
	
	public static final String SECURE_URL_PARAM = "secure";

	protected String action = null;
	protected String apiVersion = null;
	protected String rulebase = null;
	protected String locale = null;
	private String[] additionalParams = new String[0];
	private String uriPath;
	private String queryString;
	private Map<String, String> queryParams = new HashMap<>();
	private boolean secure;
	private String sessionContextId = null; // implicit session; e.g. for flat session API methods
	private String deploymentNamespace = "";

	
	private URI() {
	}
	
	public String getUriPath() {
		return uriPath;
	}
	
	public String getQueryString() {
		return queryString;
	}
	
	private static boolean isWebDeterminationsAction(String action) {
		return "JSONDeploymentInfo".equals(action) ||
				"investigate".equals(action) ||
				"document".equals(action) ||
				"startsession".equals(action) ||
				"JSONStartOrResumeSession".equals(action) ||
				"JSONChatStart".equals(action) ||
				"JSONChatInvestigate".equals(action) ||
				"resumesession".equals(action) ||
				"resource".equals(action) ||
				"remote.action".equals(action) ||
				"captcha".equals(action) ||
				"ping".equals(action) ||
				"JSONInvestigate".equals(action) ||
				"attachment".equals(action) ||
				"staticresource".equals(action) ||
				"checkCookie".equals(action) ||
				"authorizeEmbed".equals(action) ||
				"redirectQuery".equals(action) ;
	}
	
	private static boolean isDeterminationsServerAction(String action) {
		return "server".equals(action) ||
				"interview".equals(action) ||
				"answer".equals(action) ||
				"assess".equals(action) ||
				"display".equals(action) ||
				"v2".equals(action);
	}
	
	/**
	 * Construct a URI object from a URL for one of the Web Determinations servlets
	 *   (most of which end in .wgx).
	 * In most cases, {@code namespaces} will be an empty set of Strings, indicating
	 * that there are are no application namespaces available in the Deployment Library.
	 * 
	 * This method performs very little validation of the path string - if the path does 
	 * not actually represent a valid URL for one of the Web Determinations serlvets, 
	 * then this object will be constructed, but its components may be garbled.
	 * 
	 *  Note that there is still some ambiguity in parsing a URL with a 
	 *   single namespace specified but no session ID (when the servlet is 
	 *   a session servlet.)  The single namespace will be interpreted as 
	 *   a deployment namespace, unless it is "secure".
	 * 
	 * @param path the path component of the request url, The base servlet
	 * 		path (e.g. '/wd/' or '/web-determinations/' should *not* be included.
	 * @param queryString the query string
	 * @param namespaces the known deployment namespaces
	 * @return a URI object representing the request url.
	 */
	public static URI fromWebDeterminationsURL(String path, String queryString, Set<String> namespaces) {
		// Fields not set below keep their defaults: an empty namespace, a null session ID and an
		// empty additional-parameter array.
		URI uri = new URI();
		
		uri.uriPath = path;
		uri.queryString = queryString;
		uri.queryParams = parseQueryParams(queryString);
		
		// An empty path still splits into one empty part, so parts[0] exists and the final else
		// branch never reads past the end of the array.
		String[] parts = parseURLPath(path);
		int pos = 0;
		if (pos < parts.length && parts[pos].equals(SECURE_URL_PARAM)) {
			uri.secure = true;
			++pos;
		}
		
		// The URL starts out:
		// <whatever wd.wgx comes after the host and supplied path> /namespace|sessionid action
		// ... but at the moment it is somewhat ambiguous
		if (pos+2 < parts.length && namespaces.contains(parts[pos]) && isWebDeterminationsAction(parts[pos+2])) {
			uri.deploymentNamespace = parts[pos++];
			uri.sessionContextId = parts[pos++];
			uri.action = parts[pos++];
		} else if (pos+1 < parts.length && namespaces.contains(parts[pos]) && isWebDeterminationsAction(parts[pos+1])) {
			uri.deploymentNamespace = parts[pos++];
			uri.action = parts[pos++];
		} else if (pos+1 < parts.length && isWebDeterminationsAction(parts[pos+1])) {
			uri.sessionContextId = parts[pos++];
			uri.action = parts[pos++];
		} else {
			uri.action= parts[pos++];
		}
		
		// Only JSONChatStart carries a version segment before the rulebase, for example
		// "JSONChatStart/12.2.17/rb/en-US".
		if (pos < parts.length && actionRequiresVersion(uri.action)) {
			uri.apiVersion = parts[pos++];
		}

		// Static resources have no rulebase or locale, so every remaining part becomes an
		// additional parameter used by getResourcePath.
		if (! "staticresource".equals(uri.getAction())) {
			if (pos < parts.length)
				uri.rulebase = parts[pos++];
			if (pos < parts.length) 
				uri.locale = parts[pos++];
		}
		if (pos < parts.length)  {
			uri.additionalParams = Arrays.copyOfRange(parts, pos, parts.length);
		}
		return uri;
	}
	
	
	
	/**
	 * Construct a URI object from a URL for one of the Determinations Server servlets.
	 * In most cases, {@code namespaces} will be an empty set of Strings, indicating
	 * that there are are no application namespaces available in the Deployment Library.
	 * 
	 * This method performs very little validation of the path string - if the path does 
	 * not actually represent a valid URL for one of the servlets, 
	 * then this object will be constructed, but its components may be garbled.
	 * An empty path, "/" or "/index" yields the "index" action.
	 *  
	 * @param path the path component of the request url, The base servlet
	 * 		path (e.g. '/wd/' or '/web-determinations/' should *not* be included.
	 * @param queryString the query string
	 * @param namespaces the known deployment namespaces
	 * @return a URI object representing the request url.
	 */
	public static URI fromDeterminationsServerURL(String path, String queryString, Set<String> namespaces) {
		URI uri = new URI();
		uri.uriPath = path;
		uri.queryString = queryString;
		uri.queryParams = parseQueryParams(queryString);

		// This check comes before splitting because "/" and "" would otherwise produce an empty
		// action.
		if (path.equals("") || path.equals("/") || path.equals("/index")) {
			uri.action = "index";
			return uri;
		}
		
		String[] parts = parseURLPath(path);
		int pos = 0;
		if (pos < parts.length && parts[pos].equals("batch")) {
			// batch URLs may carry a deployment namespace and/or a version,
			// optionally followed by policy-models/<rb>

			uri.action = parts[pos++];
			// The namespace here is only consumed when a version or "auth" follows it. "auth"
			// itself is left in place, so it ends up among the additional parameters.
			if (pos+1 < parts.length && namespaces.contains(parts[pos]) && (validVersion(parts[pos+1]) || parts[pos+1].equals("auth"))) {
				uri.deploymentNamespace = parts[pos++];
				if (!parts[pos].equals("auth")) {  // this check handles the version
					uri.apiVersion = parts[pos++];
				}
			} else if (pos < parts.length && namespaces.contains(parts[pos])) {
				uri.deploymentNamespace = parts[pos++];			
			} else if (pos < parts.length && validVersion(parts[pos])) {
				uri.apiVersion = parts[pos++];
			}
			// "policy-models" is only consumed when a rulebase part follows it. A trailing
			// "policy-models" is left as an additional parameter.
			if (pos+1 < parts.length && parts[pos].equals("policy-models")) {
				uri.rulebase = parts[pos + 1];
				pos = pos + 2;
			}			
		} else {
			
			if (pos+1 < parts.length && namespaces.contains(parts[pos]) && isDeterminationsServerAction(parts[pos+1])) {
				uri.deploymentNamespace = parts[pos++];
				uri.action = parts[pos++];
			} else if (pos < parts.length && namespaces.contains(parts[pos])) {
				uri.deploymentNamespace = parts[pos++];	
				// A bare namespace yields an empty action, so the switch below matches no case.
				uri.action = "";
			} else {
				uri.action= parts[pos++];	
			}
			// OPA supports a number of default actions that need special handling:
			//      display|v2/<rb>
			//      interview|answer/soap/<version>/<rb>
			//      assess/soap/generic/<version>/<rb>
			//      server/soap/<version>
			switch (uri.action) {
				case "display":
				case "v2":
					if (pos < parts.length) 
						uri.rulebase = parts[pos++];			
					break;
				case "interview":
				case "answer":
					// The bounds checks require the version and rulebase parts to exist before pos
					// moves past "soap". For example, "answer/soap/12.2.7/rb" needs pos+2 to be in
					// range.
					if (pos+2 < parts.length && parts[pos].equals("soap")) {
						++pos;
						uri.apiVersion = parts[pos++];
						uri.rulebase  = parts[pos++];
					}
					break;
				case "assess":
					if (pos+3 < parts.length && parts[pos].equals("soap") && parts[pos+1].equals("generic")) {
						pos = pos + 2;
						uri.apiVersion = parts[pos++];
						uri.rulebase  = parts[pos++];
					}
					break;
				case "server":
					if (pos+1 < parts.length && parts[pos].equals("soap")) {
						++pos;
						uri.apiVersion = parts[pos++];
					}
					break;
			}
		}
		
		if (pos < parts.length)  {
			uri.additionalParams = Arrays.copyOfRange(parts, pos, parts.length);
		}
		return uri;
	}
	
	/**
	 * validVersion matches these exact strings only. It does no numeric comparison.
	 */
	private static final List<String> VERSIONS = Arrays.asList("12.2.7", "12.2.17", "latest");
	public static boolean validVersion(String part) {
		return VERSIONS.indexOf(part) >= 0;
	}
	
	private static String[] parseURLPath(String uri) {
		if (uri.startsWith("/"))
			uri = uri.substring(1);
		// The substitute is restored after decoding, so a '/' inside a segment survives the split.
		// Empty segments from "//" are kept, but trailing empty segments are dropped by
		// String.split.
		String[] pathPieces = uri.split("/");
		for (int idx=0; idx<pathPieces.length; ++idx) {
			pathPieces[idx] = URLUTF8Encoder.decode(pathPieces[idx]).replace(FORWARD_SLASH_SUBSTITUTE, "/");
		}
		return pathPieces;
	}
	
	private static Map<String, String> parseQueryParams(String queryString) {
		if (queryString == null || queryString.length() == 0)
			 return Collections.emptyMap();
		final HashMap<String, String> queryParams = new HashMap<>();
		String[] paramPairs = queryString.split("&");
		for (String currPair: paramPairs) {
			// A pair with more than one '=', such as "a=b=c", is rejected with an exception. A
			// value that itself contains '=' has to be percent-encoded.
			String[] pair = currPair.split("=", -1);
			if (pair.length == 1) {
				// might legitimately be a query param without an associated value
				// (indicating that it can be set to a default value)
				queryParams.put(URLUTF8Encoder.decode(currPair), "");
			} else if (pair.length == 2) {
				queryParams.put(URLUTF8Encoder.decode(pair[0]), URLUTF8Encoder.decode(pair[1]));
			} else {
				throw new IllegalArgumentException("Invalid query parameter pair '"+currPair+"'." +
						" Expected <param name>=<param value> pair.");
			}
		}
		return queryParams;
	}
	
	/**
	 * Get a URI path encoded so that is suitable for including in a URI
	 * 
	 * @param pathParams the non-encoded params of the path (possibly containing '/')
	 * @return URI path with encoded parameters
	 */
	public static String getEncodedURIPath(String... pathParams) {
		return getEncodedURIPath(null, pathParams);
	}

	/**
	 * Get a URI path encoded so that is suitable for including in a URI, with query parameters
	 * 
	 * @param queryParams the query params to append after the URI path. Parameters encoded by this method.
	 * @param pathParams the non-encoded params of the path (possibly containing '/')
	 * @return URI path with encoded parameters
	 */
	public static String getEncodedURIPath(Map<String, String> queryParams, String... pathParams) {
		StringBuilder path = new StringBuilder("/");
		
		if (pathParams != null) {
			for (String param : pathParams) {
				if (path.length() > 1) {
					path.append("/");
				}
				String rawparam = param;
				// '/' is replaced before encoding so parseURLPath can restore it after splitting
				// on '/'. A null element throws a NullPointerException here.
				if (rawparam.contains("/")) {
					rawparam = rawparam.replace("/", FORWARD_SLASH_SUBSTITUTE);
				}
				path.append(URLUTF8Encoder.encode(rawparam));
			}

		}
		if (queryParams != null && queryParams.size() > 0) {
			path.append('?').append(getEncodedQueryString(queryParams));
		}
		return path.toString();
	}
	
	public static String getEncodedQueryString(Map<String, String> queryParams) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : queryParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			// Entries follow the map's iteration order, which for a HashMap is unspecified.
			sb.append(URLUTF8Encoder.encode(entry.getKey())).append('=').append(URLUTF8Encoder.encode(entry.getValue()));
		}
		return sb.toString();
	}
	
	
	private static boolean actionRequiresVersion(String action) {
		return action.equals("JSONChatStart");
	}


	public String getAction() {
		if (action == null)
			return "";
		return action;
	}


	public String getRulebase() {
		if (rulebase == null) {
			return "";
		}
		return rulebase;
	}


	public String getApiVersion() {
		if (apiVersion == null)
			return "latest";
		return apiVersion;
	}


	public String getLocale() {
		if (locale == null)
			return "";
		return locale;
	}


	public Map<String, String> getQueryParams() {
		return queryParams;
	}
	
	public String getQueryParam(String paramName) {
		if (queryParams.containsKey(paramName)) {
			return queryParams.get(paramName);
		}
		// This throws rather than returning null, so callers should check hasQueryParam first.
		throw new IllegalArgumentException("No query parameter named '"+paramName+"' exists.");
	}
	
	public boolean hasQueryParam(String paramName) {
		return queryParams.containsKey(paramName);
	}


	public String[] getAdditionalParams() {
		return additionalParams;
	}
	
	public boolean hasAdditionalParameter(int index) {
		return additionalParams != null && index >=0 &&
				index < additionalParams.length &&
				additionalParams[index] != null;
	}


	public String getAdditionalParameter(int index) {
		if (additionalParams == null)
			throw new IllegalArgumentException("This does not contain any additional parameters");
		if (index < 0 || index >= additionalParams.length)
			throw new IndexOutOfBoundsException("Index '"+index+"' out of bounds for " +
					"additional parameters array of length "+additionalParams.length);
		return additionalParams[index];
	}


	public String getResourcePath() {
		String path = "";
		if ("resource".equals(action)) {
			// For "resource" URLs the locale slot holds the first path piece, so the path starts
			// with it. If locale is null, the result starts with "null".
			path = locale;
			if (additionalParams != null) {
				for (int i=0; i<additionalParams.length; ++i) {
					path += "/"+additionalParams[i];
				}
			}
		} else if ("staticresource".equals(action)) {
			if (additionalParams != null) {
				for (int i=0; i<additionalParams.length; ++i) {
					if (i > 0) {
						path += "/";
					}
					path += additionalParams[i];
				}
			}
		} else {
			// Only resource and staticresource actions have a resource path.
			throw new RuntimeException("Invalid call to getResourcePath");
		}
		return path;
	}


	@Override
	public String toString() {
		return "URI { action="+getAction()
			+", rulebase="+getRulebase()
			+", locale="+getLocale()
			+", additionalParameters="+Arrays.toString(getAdditionalParams())
			+", queryParams="+queryParams.toString()+" } ";
	}


	public String getSessionContextId() {
		return sessionContextId;
	}


	public String getNamespace() {
		return deploymentNamespace;
	}
	
	public boolean hasSecureParam() {
		return secure;
	}
	


}
