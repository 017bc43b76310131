package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.WebDataServiceVersion;

public class GetMetaDataRequestParserFactory {


	/*
	 * Accepts a dataservice object in order to ascertain the version of the API, then returns the correct parser
	 * based on the version.
	 */
	public static GetMetaDataResponseParser getParser(DataService service) {
		
		GetMetaDataResponseParser responseParser;
		
		// Checks run newest first; any version not listed here, including 12.0 and null, falls
		// through to the 12.0 parser.
		if (WebDataServiceVersion.VERSION_12_2_9.equals(service.getVersion())) {
			responseParser = new GetMetaDataResponseParser1229(service);
		} else if (WebDataServiceVersion.VERSION_12_2_5.equals(service.getVersion())) {
			responseParser = new GetMetaDataResponseParser1225(service);
		} else if (WebDataServiceVersion.VERSION_12_2_2.equals(service.getVersion())) { 
			responseParser = new GetMetaDataResponseParser1222(service);
		} else if (WebDataServiceVersion.VERSION_12_2.equals(service.getVersion())) { 
			responseParser = new GetMetaDataResponseParser122(service);
		} else {
			responseParser = new GetMetaDataResponseParser120(service);
		}
	
		return responseParser;
	}

}
