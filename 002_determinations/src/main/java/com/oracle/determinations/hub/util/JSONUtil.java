package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.exception.DisplayableMessageException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.hub.model.DisplayableMessage;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class JSONUtil {

	public static final byte JSON_ERROR_SERVER = 1;
	public static final byte JSON_ERROR_CLIENT = 2;
	public static final byte JSON_ERROR_VERSION_MISMATCH = 3;
	public static final byte JSON_ERROR_MUST_UNDERSTAND = 4;

	private static final String SOAP_FAULT_ELEMENT = "Fault";
	private static final String FAULT_CODE_ELEMENT = "faultcode";
	private static final String FAULT_STRING_ELEMENT = "faultstring";
	private static final String FAULT_DETAIL_ELEMENT = "detail";

	private static final String FAULT_CLIENT_VAL = "Client";
	private static final String FAULT_SERVER_VAL = "Server";
	private static final String FAULT_VERSION_MISMATCH_VAL = "VersionMismatch";
	private static final String FAULT_MUST_UNDERSTAND_VAL = "MustUnderstand";

	// Constants for date and time handling
	private static final String KEY_DATE = "date";
	private static final String KEY_TIME = "time";
	private static final String KEY_TZ = "tz";

	// well-known faultstrings:
	public static final String JSON_FAULTSTRING_FORBIDDEN = "You do not have permission to perform that action";

	private static final Logger log = Logger.getLogger(JSONUtil.class);

	/**
	 * Shared formatters are only ever cloned, never used directly; the GMT one gives second
	 * precision, the ISO one adds milliseconds, both with a literal 'Z' suffix.
	 */
	private static final SimpleDateFormat
		GMT_TIMESTAMP_FORMATTER = getFormatter("yyyy-MM-dd'T'HH:mm:ss'Z'", "GMT");
	private static final SimpleDateFormat
		ISO_TIMESTAMP_FORMATTER = getFormatter("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");

	// local date/time format constants:
	private static final SimpleDateFormat
		LOCAL_DATE_FORMATTER = getFormatter("yyyy-MM-dd");
	private static final SimpleDateFormat
		LOCAL_TIME_FORMATTER = getFormatter("HH:mm");
	private static final SimpleDateFormat
		LOCAL_TZ_FORMATTER = getFormatter("z");

	private JSONUtil() { }

	private static SimpleDateFormat getFormatter(String pattern) {
		return new SimpleDateFormat(pattern);
	}

	private static SimpleDateFormat getFormatter(String pattern, String tzName) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		formatter.setTimeZone(TimeZone.getTimeZone(tzName));
		return formatter;
	}

	/**
	 * Returns the current date-time in GMT at second precision, e.g. 2009-10-02T16:45:00Z
	 */
	public static String getCurrentDateTime() {
		// SimpleDateFormat is not thread-safe, so each call formats with its own clone rather than
		// sharing the static instance across requests.
		SimpleDateFormat formatter = (SimpleDateFormat) GMT_TIMESTAMP_FORMATTER.clone();
		return formatter.format(new Date());
	}

	/**
	 * Returns a date in GMT at second precision, e.g. 2009-10-02T16:45:00Z
	 */
	public static String getDateTime(Date d) {

		// A null date yields an empty string rather than null, so callers can put the result
		// straight into JSON or text.
		if (d == null) {
			return "";
		}
		
		SimpleDateFormat formatter = (SimpleDateFormat) GMT_TIMESTAMP_FORMATTER.clone();
		return formatter.format(d);
	}

	/**
	 * Parses an ISO formatted date, which includes milliseconds
	 */
	public static Date parseISODateTime(String d) throws ParseException {
		// Null passes through as null; any other input not matching yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
		// throws ParseException.
		if (d == null) {
			return null;
		}

		SimpleDateFormat formatter = (SimpleDateFormat) ISO_TIMESTAMP_FORMATTER.clone();
		return formatter.parse(d);
	}

	/**
	 * Parses a local date in the format 'yyyy-MM-dd'
	 */
	public static Date parseLocalDate(String d) throws ParseException {

		if (d == null) {
			return null;
		}

		SimpleDateFormat formatter = (SimpleDateFormat) LOCAL_DATE_FORMATTER.clone();
		return formatter.parse(d);
	}

	/**
	 * Returns a local date in the format 'yyyy-MM-dd'
	 */
	public static String getLocalDate(Date d) {

		if (d == null) {
			return "";
		}

		SimpleDateFormat formatter = (SimpleDateFormat) LOCAL_DATE_FORMATTER.clone();
		return formatter.format(d);
	}

	/**
	 * Returns a local time in the format 'HH:mm'
	 */
	public static String getLocalTime(Date d) {

		if (d == null) {
			return "";
		}

		SimpleDateFormat formatter = (SimpleDateFormat) LOCAL_TIME_FORMATTER.clone();
		return formatter.format(d);
	}

	/**
	 * Returns a local time zone e.g. 'PST'
	 */
	public static String getLocalTimeZone(Date d) {

		if (d == null) {
			return "";
		}

		SimpleDateFormat formatter = (SimpleDateFormat) LOCAL_TZ_FORMATTER.clone();
		return formatter.format(d);
	}

	/**
	 * Returns a local date/time in the format
	 * {
	 *     "date" : "2010-10-08",
	 *     "time" : "12:30",
	 *     "tz" : "PDT"
	 * }
	 */
	public static JSONObject getLocalDateTimeAsJsonObject(Date d) {
		if (d == null) {
			return null;
		}

		JSONObject jsonResult = new JSONObject();
		jsonResult.put(KEY_DATE, getLocalDate(d));
		jsonResult.put(KEY_TIME, getLocalTime(d));
		jsonResult.put(KEY_TZ, getLocalTimeZone(d));
		return jsonResult;
	}

	/**
	 * Set the appropriate headers and response code for a successful JSON response
	 * @param response a response to write the headers to
	 */
	public static void setJsonResponseOK(HttpServletResponse response) {
		setJsonResponse(response, HttpServletResponse.SC_OK);
	}

	/**
	 * Set the appropriate headers and response code for JSON response
	 * @param response a response to write the headers to
	 * @param httpResponseStatus the HTTP status code of the response
	 */
	public static void setJsonResponse(HttpServletResponse response, int httpResponseStatus) {
		// Buffer size is set before any body is written, since the servlet API rejects changing it
		// once content has been written.
		response.setBufferSize(8192);
		response.setContentType("application/json");
		response.setStatus(httpResponseStatus);
		response.setCharacterEncoding("UTF-8");
	}

	public static void setJsonNoCache(HttpServletResponse response) {
		// Expires of -1 marks the response as already stale, backing up the no-cache header for
		// older caches.
		response.setHeader( "Cache-Control", "no-cache, no-store" );
		response.setIntHeader( "Expires", -1);
	}

	/**
	 * Convert a WebMessage to a JSONObject, translating the message if a localizer is given
	 */
	public static JSONObject toJsonMessage(WebMessage message, Localizer localizer) {
		if ( message == null ) {
			return null;
		}
		JSONObject jsonObj = new JSONObject();
		jsonObj.put( "Error", message.isError());
		
		if (localizer == null) {
			jsonObj.put("Message", message.getMessage());
		} else {
			jsonObj.put("Message", localizer.localize(message));
		}
		
		jsonObj.put( "UnformattedMessage", message.getMessageUnformatted());
		Object[] args = message.getMessageArgs();
		// Each argument is appended under "Arguments", which builds an array; with no arguments
		// the key is left out entirely.
		if (args != null) {
			for (int i = 0; i < args.length; i++) {					
				jsonObj.append("Arguments", args[i]);
			}
		}
		return jsonObj;
	}

	public static void writeJsonMessage(JSONWriter writer, WebMessage message, Localizer localizer) {
		if ( message == null || writer == null ) {
			return;
		}
		writer.key("Error").value(message.isError());

		if (localizer == null) {
			writer.key("Message").value(message.getMessage());
		} else {
			writer.key("Message").value(localizer.localize(message));
		}
		
		writer.key("UnformattedMessage").value(message.getMessageUnformatted());
		Object[] args = message.getMessageArgs();
		// An empty argument array writes no "Arguments" key, matching toJsonMessage.
		if (args != null && args.length > 0) {
			writer.key("Arguments").array().values(Arrays.asList(args)).endArray();
		}
	}

	/**
	 * Writes a JSON response with a fault string and fault code indicating the permissions exception
	 * @param response the HTTP response to write the JSON fault to
	 * @param e the permissions exception to write out
	 * @param localizer the client locale, may be null
	 * @throws IOException as appropriate
	 */
	public static void writeJsonFault(HttpServletResponse response, HubPermissionException e, Localizer localizer) throws IOException {
		// A permission fault defaults to HTTP 500 here, even though its fault code is Client.
		writeJsonFault(response, e, localizer, 500);
	}

	/**
	 * Writes a JSON response with a fault string and fault code indicating the permissions exception
	 * @param response the HTTP response to write the JSON fault to
	 * @param e the permissions exception to write out
	 * @param localizer the client locale, may be null
	 * @param httpStatusCode HTTP status code for response, see {@link HttpServletResponse} for possible values
	 * @throws IOException as appropriate
	 */
	public static void writeJsonFault(HttpServletResponse response, HubPermissionException e, Localizer localizer, int httpStatusCode) throws IOException {
		log.debug("writing JSON Fault for permissions exception: " + e.getMessage());

		String faultString;
		// With a localizer the displayable message is localized; without one the raw exception
		// message is used, with a fixed fallback when it is null.
		if (localizer != null) {
			faultString = localizer.localize(e.getDisplayableMessage());
		} else {
			faultString = e.getMessage();
			if ( faultString == null ) {
				faultString = "You do not have permission to perform this operation";
			}
		}
		writeJsonFault(response, faultString, e, JSONUtil.JSON_ERROR_CLIENT, httpStatusCode);
	}

	/**
	 * Writes a JSON response with a fault string and fault code indicating the exception
	 * @param response the HTTP response to write the JSON fault to
	 * @param e the exception to write out
	 * @throws IOException as appropriate
	 */
	public static void writeJsonFault(HttpServletResponse response, Exception e) throws IOException {

		log.error("writing JSON Fault for exception", e);

		// get exception message
		String faultString = e.getMessage();
		// if no exception message, fallback internal message
		if (e.getMessage() == null) {
			faultString = "an error occurred on the server";
		}

		// write out exception message and exception for more details
		JSONUtil.writeJsonFault(response, faultString, e, JSON_ERROR_SERVER, 500);
	}
	
	/**
	 * Writes a JSON response with a fault string and fault code indicating the exception
	 * @param response the HTTP response to write the JSON fault to
	 * @param e the exception to write out
	 * @param errorType the kind of error
	 * @param localizer the client locale, may be null
	 * @throws IOException as appropriate
	 */
	public static void writeJsonFault(HttpServletResponse response, Exception e, byte errorType, Localizer localizer) throws IOException {

		log.error("writing JSON Fault for exception", e);

		String faultString;
		
		// Localization is used only when there is both a localizer and a displayable message to
		// localize; otherwise the raw message with the server fallback is used.
		if (localizer == null || !(e instanceof DisplayableMessageException)) {
			faultString = e.getMessage();
			// if no exception message, fallback internal message
			if (faultString == null) {
				faultString = "an error occurred on the server";
			}
		} else {
			DisplayableMessage m = ((DisplayableMessageException) e).getDisplayableMessage();
			faultString = localizer.localize(m);
		}

		// write out exception message and exception for more details
		JSONUtil.writeJsonFault(response, faultString, e, errorType, 500);
	}


	/**
	 * Writes a JSON response with a fault string, and detail based on an provided exception
	 * @param response the HTTP response to write the JSON fault to
	 * @param e the exception to write out
	 * @param localizer the client locale, may be null
	 * @throws IOException as appropriate
	 */
	public static void writeJsonFault(HttpServletResponse response, Exception e, Localizer localizer) throws IOException {
		writeJsonFault(response, e, JSON_ERROR_SERVER, localizer);
	}

	/**
	 * Writes a JSON response with a fault string, fault code, and details based on an provided exception
	 * @param response the HTTP response to write the JSON fault to
	 * @param src the source object to provider the details and detail
	 * @param errorType the kind of error
	 * @throws IOException as appropriate
	 */
	public static void writeJsonFault(HttpServletResponse response, Exception src, byte errorType) throws IOException {
		// Unlike the other overloads there is no fallback text, so a null message ends up as an
		// empty faultstring.
		writeJsonFault(response, src.getMessage(), src, errorType, 500);
	}

	/**
	 * Writes a JSON response with a fault string and fault code
	 * @param response the HTTP response to write the JSON fault to
	 * @param faultString the fault string and/or localization code
	 * @param errorType the kind of error
	 * @throws IOException as appropriate
	 */
	public static void writeJsonFault(HttpServletResponse response, String faultString, byte errorType) throws IOException {
		writeJsonFault(response, faultString, null, errorType, 500);
	}

	/**
	 * Writes a JSON response with a fault code, fault string and optional fault detail
	 * @param response the HTTP response to write the JSON fault to
	 * @param faultString the fault string or null,
	 * @param srcObject reference to a Hub exception or null
	 * @param errorType the kind of error
	 * @param httpStatusCode HTTP status code for the response
	 * @throws IOException as appropriate
	 */
	public static void writeJsonFault(HttpServletResponse response, String faultString, Object srcObject, byte errorType, int httpStatusCode) throws IOException {

		// Headers and status must be set before getWriter is called and output starts, or the
		// container may ignore them.
		setJsonResponse(response, httpStatusCode);
		setJsonNoCache(response);

		// The writer is closed by try-with-resources, which ends the response body; anything other
		// than IOException is wrapped so callers deal with a single checked type.
		try (JSONWriter jsonWriter = new JSONWriter(response.getWriter())) {
			jsonWriter.object();

			// fault element
			jsonWriter.key("Fault");

			{
				jsonWriter.object();

				// fault code
				//<faultcode>Client</faultcode>
				switch (errorType) {
					case JSONUtil.JSON_ERROR_CLIENT:
						jsonWriter.key(FAULT_CODE_ELEMENT).value(FAULT_CLIENT_VAL);
						break;
					case JSONUtil.JSON_ERROR_SERVER:
						jsonWriter.key(FAULT_CODE_ELEMENT).value(FAULT_SERVER_VAL);
						break;
					case JSONUtil.JSON_ERROR_VERSION_MISMATCH:
						jsonWriter.key(FAULT_CODE_ELEMENT).value(FAULT_VERSION_MISMATCH_VAL);
						break;
					case JSONUtil.JSON_ERROR_MUST_UNDERSTAND:
						jsonWriter.key(FAULT_CODE_ELEMENT).value(FAULT_MUST_UNDERSTAND_VAL);
						break;
				}

				// faultstring
				//<faultstring>Invalid Token Provided</faultstring>
				if (faultString == null) {
					jsonWriter.key(FAULT_STRING_ELEMENT).value("");
				} else {
					jsonWriter.key(FAULT_STRING_ELEMENT).value(faultString);
				}

				// detail?
				// <detail>
				//    <MessageCode>ResourceNames</MessageCode>
				//    <HubError>
				//       <ResourceNamesCount>1</ResourceNamesCount>
				//    </HubError>
				// </detail>
				if (srcObject != null) {
					// The detail is written inside the Fault object, so it must come before that
					// object's endObject.
					writeFaultDetail(jsonWriter, srcObject);
				}

				// end of fault element
				jsonWriter.endObject();
			}

			// end of main element
			jsonWriter.endObject();

		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * Writes a fault detail object, possibly derived from a Hub exception (but without stringifying it to avoid exceptions on the client
	 * @param faultWriter where to write recs
	 * @param src the source object being exported
	 */
	private static void writeFaultDetail(JSONWriter faultWriter, Object src) {

		if (src == null) {
			return;
		}

		// if string or JSON object, export directly
		if ((src instanceof String) || (src instanceof JSONObject)) {
			// <detail>some localized message</detail>
			faultWriter.key(FAULT_DETAIL_ELEMENT).value(src);

			return;
		}

		// get message code, or create derived one if not present
		String messageCode = null;
		if (src instanceof CodedMessage) {
			messageCode = ((CodedMessage) src).getMessageCode();
		}
		// Without a message code, the simple class name is used, e.g. "a.b.FooException" becomes
		// "FooException".
		if (messageCode == null) {
			messageCode = src.getClass().getName();
			int i = messageCode.lastIndexOf('.');
			if (i > 0) {
				messageCode = messageCode.substring(i + 1);
			}
		}

		// DETAIL
		faultWriter.key(FAULT_DETAIL_ELEMENT);

		faultWriter.object();

		// export the message code
		//<MessageCode>Hub_PermissionsResourceInUse</MessageCode>
		faultWriter.key("MessageCode").value(messageCode);

		/* export the message arguments, if any:
			<SomeArgCount>1</SomeArgCount>
			<SomeArgName>Zero Node Contract</SomeArgName>
		*/
		if (src instanceof CodedMessage) {

			String[] names = ((CodedMessage) src).getArgumentNames();
			Object[] values = ((CodedMessage) src).getMessageArgs();

			if (names != null) {

				faultWriter.key("HubError");
				faultWriter.object();
				// Values are looked up by the same index as names, so getMessageArgs must be at
				// least as long as getArgumentNames; null names are skipped.
				for (int i = 0; i < names.length; i++) {

					if (names[i] != null) {

						// add element
						faultWriter.key(names[i]).value(values[i]);
					}
				}
				faultWriter.endObject();
			}
		}


		// if we have a private structured message, write it out as well
		if (src instanceof DisplayableMessageException) {
			DisplayableMessage m = ((DisplayableMessageException)src).getDisplayableMessage();
			if (m != null) {
				Object[] args = m.getMessageArgs();
				faultWriter.key("HubArgs");
				faultWriter.array();
				// A null argument array still writes an empty "HubArgs" array.
				int size = args == null ? 0 : args.length;
				for (int i = 0; i < size; i++) {
					faultWriter.value(args[i]);
				}
				faultWriter.endArray();
			}
		}
		faultWriter.endObject();
	}

	public static JSONWriter createJSONSuccessWriter(HttpServletResponse response) throws IOException {

		setJsonResponseOK(response);
		setJsonNoCache(response);

		// The caller owns this writer and must finish and close it; nothing is flushed here.
		return new JSONWriter(response.getWriter());
	}

	public static void writeJSONSuccess(HttpServletResponse response, JSONObject result) throws IOException {

		setJsonResponseOK(response);
		setJsonNoCache(response);

		result.write(response.getWriter());
		response.getWriter().flush();

		response.flushBuffer();
	}

	public static void writeJSONSuccess(HttpServletResponse response, JSONArray result) throws IOException {

		setJsonResponseOK(response);
		setJsonNoCache(response);

		result.write(response.getWriter());
		response.getWriter().flush();

		response.flushBuffer();
	}

	/**
	 * Writes the JSON object to the response output stream as UTF-8 data, setting the content length
	 */
	public static void writeJSONData(HttpServletResponse response, JSONObject json) {

		// The body is first encoded into memory so Content-Length can be set to the exact byte
		// count before any output is sent.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		try {

			// The writer is flushed, not closed; the bytes are in bos once flush returns.
			OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8"); 
			String result = json.toString();
			if (result == null)
				throw new RuntimeException("json data stringified to null");

			osw.write(result);
			osw.flush();

			response.setContentLength(bos.size());
			bos.writeTo(response.getOutputStream());

		} catch (Exception ex) {

			throw new RuntimeException("EvaluatedJSON", ex);
		}
	}

	public static String[] toStringArray(JSONArray jsonArray) {
		String[] result = new String[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			// Each element becomes its toString, so non-string entries turn into their text form.
			result[i] = jsonArray.get(i).toString();
		}
		return result;
	}

	public static JSONArray toJsonArray(String[] source) {
		JSONArray result = new JSONArray();
		for (String next : source) {
			result.put(next);
		}
		return result;
	}

	public static JSONObject addNewObject(JSONObject parent, String key) {
		JSONObject obj = new JSONObject();
		parent.put(key, obj);
		return obj;
	}

	public static JSONObject addNewObject(JSONArray parent) {
		JSONObject obj = new JSONObject();
		parent.put(obj);
		return obj;
	}

	public static JSONArray addNewArray(JSONObject parent, String key) {
		JSONArray obj = new JSONArray();
		parent.put(key, obj);
		return obj;
	}

	public static JSONArray addNewArray(JSONArray parent) {
		JSONArray obj = new JSONArray();
		parent.put(obj);
		return obj;
	}

}
