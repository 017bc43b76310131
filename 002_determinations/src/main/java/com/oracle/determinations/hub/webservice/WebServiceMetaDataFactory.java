/*
 * Fetches and checks the metadata of a web service connection over SOAP. getEndPointXML sends a
 * GetMetadata request with the configured timeout and returns the parsed XML, logging and throwing
 * on either a transport failure or a fault in the reply. getMetadataResponse sends the same
 * request but returns the reply text unparsed. checkService first sends CheckAlive, which reports
 * failure as false, and for any other check level also calls getEndPointXML, which reports failure
 * by throwing.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.MetaDataEndPointFactory;
import com.oracle.determinations.hub.runtime.LoggingUtil;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.util.xml.XMLObject;

import org.apache.log4j.Logger;

/**
 * Metadata of a web service data connection, read from the service with a GetMetadata request and
 * parsed by the parser of the connection's version. The service is checked with a CheckAlive
 * request, and with a GetMetadata request when access must be checked too.
 */
public class WebServiceMetaDataFactory implements MetaDataEndPointFactory {

	/**
	 * Errors logged here go to the named DataAdapterErrorLogger, apart from the class's own
	 * logger.
	 */
	private static final Logger viewableLogs = Logger.getLogger("DataAdapterErrorLogger");

	/**
	 * The error code attached to every message this class logs, including CheckAlive failures.
	 */
	static final String METADATA_DOWNLOAD_ERROR = "OPA-WS-1";

	@Override
	public boolean builds(DataServiceType type) {
		return type == DataServiceType.WEB_SERVICE;
	}

	@Override
	public XMLObject getEndPointXML(DataService dataService, String language, String apiVersion) throws DataServiceAccessException {
		checkType(dataService);
		GetMetaDataRequest request = new GetMetaDataRequest(dataService, language, metadataTimeout());
		GetMetaDataResponseParser parser = GetMetaDataRequestParserFactory.getParser(dataService);
		SOAPServiceRequestSender sender = request.getSender();
		// A parser error is checked even when send succeeds, because a fault reply can arrive as a
		// completed exchange.
		if (!sender.send(request, parser, true) || parser.isError()) {
			// The parser's text is preferred when it has one, and the sender's error is used
			// otherwise; that same text is logged and becomes the exception message.
			String error = parser.isError() ? parser.getErrorText() : sender.getError();
			viewableLogs.error(LoggingUtil.getLoggableErrorMessage(METADATA_DOWNLOAD_ERROR,
					"Error downloading metadata from Connection '" + dataService.getName() + "' (" + dataService.getUrl() + "):\n" + error));
			throw new DataServiceAccessException(error);
		}
		return parser.getXmlObject();
	}

	/**
	 * The service's GetMetadata reply, as it came.
	 */
	@Override
	public String getMetadataResponse(DataService dataService, String language) throws DataServiceAccessException {
		checkType(dataService);
		GetMetaDataRequest request = new GetMetaDataRequest(dataService, language, metadataTimeout());
		try {
			// Only RuntimeException is wrapped; the reply text is returned without parsing or
			// checking for a fault.
			return request.getSender().send(request);
		} catch (RuntimeException e) {
			throw new DataServiceAccessException("Error downloading metadata from " + dataService.getUrl(), e);
		}
	}

	/**
	 * SERVICE_ALIVE_ONLY sends CheckAlive; the other levels also read the metadata.
	 */
	@Override
	public boolean checkService(DataService service, int arg) throws HubRuntimeException, DataServiceAccessException {
		// The order of checks decides the outcome: a null service throws, a service of another
		// type returns false, and a web service without a URL throws.
		if (service == null) {
			throw new DataServiceAccessException("service cannot be null");
		}
		if (!service.isWebServiceType()) {
			return false;
		}
		if (service.getUrl() == null) {
			throw new DataServiceAccessException("service url cannot be null");
		}
		CheckAliveRequest checkRequest = new CheckAliveRequest(service);
		CheckAliveResponseParser checkParser = new CheckAliveResponseParser();
		SOAPServiceRequestSender sender = checkRequest.getSender();
		// A failed CheckAlive is logged and answered with false rather than an exception.
		if (!sender.send(checkRequest, checkParser, false) || checkParser.isError()) {
			viewableLogs.error(LoggingUtil.getLoggableErrorMessage(METADATA_DOWNLOAD_ERROR,
					"Error for Connection '" + service.getName() + "' (" + service.getUrl() + "):\n"
							+ (checkParser.isError() ? checkParser.getErrorText() : sender.getError())));
			return false;
		}
		if (arg == SERVICE_ALIVE_ONLY) {
			return true;
		}
		// Any level other than SERVICE_ALIVE_ONLY also downloads and parses the metadata; a
		// failure there throws DataServiceAccessException instead of returning false.
		getEndPointXML(service, null, null);
		return true;
	}

	private static void checkType(DataService dataService) throws DataServiceAccessException {
		if (dataService == null || !dataService.isWebServiceType()) {
			throw new DataServiceAccessException("Wrong data service type, expected a web service");
		}
	}

	/**
	 * The configured metadata timeout, or the default when none is set.
	 */
	private static int metadataTimeout() throws DataServiceAccessException {
		try {
			// A configured value of zero or less means the default is used.
			int timeout = ServiceLocator.getInstance().getConfigPropertyService().getWSC_MetadataRequestTimeout();
			return timeout > 0 ? timeout : DEFAULT_MAX_METADATA_REQ_TIMEOUT;
		} catch (HubStorageException e) {
			throw new DataServiceAccessException(e.getMessage(), e);
		}
	}
}
