/*
 * Gives a metadata-only connection its endpoint XML without any network call. The metadata text
 * stored on the DataService is fetched by getMetadataResponse and fed as UTF-8 bytes to the
 * version-specific response parser in getEndPointXML. checkService reuses that same parse, so a
 * connection counts as usable exactly when its stored metadata parses without an error.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.MetaDataEndPointFactory;
import com.oracle.determinations.util.xml.XMLObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Metadata of a metadata-only connection: there is no service to call; the metadata (a GetMetadata
 * reply) is stored with the connection and parsed by the parser of the connection's version.
 */
public class MetaDataOnlyMetaDataFactory implements MetaDataEndPointFactory {

	@Override
	public boolean builds(DataServiceType type) {
		return type == DataServiceType.METADATA_ONLY_SERVICE;
	}

	@Override
	public XMLObject getEndPointXML(DataService dataService, String language, String apiVersion) throws DataServiceAccessException {
		String metadata = getMetadataResponse(dataService, language);
		// The parser is chosen from the connection, so the stored text must match the format of
		// the connection's version.
		GetMetaDataResponseParser parser = GetMetaDataRequestParserFactory.getParser(dataService);
		try {
			parser.parseResponse(new ByteArrayInputStream(metadata.getBytes(StandardCharsets.UTF_8)));
		} catch (DataServiceAccessException e) {
			// Rethrown as it is, so a parser's own access error is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new DataServiceAccessException("The stored metadata of connection '" + dataService.getName() + "' cannot be read", e);
		}
		// The parse can succeed and still hold a fault reply; its text becomes the exception
		// message.
		if (parser.isError()) {
			throw new DataServiceAccessException(parser.getErrorText());
		}
		return parser.getXmlObject();
	}

	@Override
	public String getMetadataResponse(DataService dataService, String language) throws DataServiceAccessException {
		// A null service and a service of another type get the same error.
		if (dataService == null || !dataService.isMetadataOnlyType()) {
			throw new DataServiceAccessException("Wrong data service type, expected metadata only");
		}
		if (dataService.getMetadata() == null) {
			throw new DataServiceAccessException("Connection '" + dataService.getName() + "' has no metadata");
		}
		return dataService.getMetadata();
	}

	/**
	 * The connection is usable when its stored metadata can be read.
	 */
	@Override
	public boolean checkService(DataService service, int arg) throws HubRuntimeException, DataServiceAccessException {
		if (service == null || !service.isMetadataOnlyType()) {
			return false;
		}
		// The int argument is ignored. A bad or missing metadata text throws
		// DataServiceAccessException rather than returning false; false is only for a null or
		// wrong-typed service.
		getEndPointXML(service, null, null);
		return true;
	}
}
