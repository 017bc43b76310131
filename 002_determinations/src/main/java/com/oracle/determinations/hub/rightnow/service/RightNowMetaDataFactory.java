/*
 * Builds metadata models for data services of the RIGHT_NOW type and checks that such a service
 * can be reached and logged into. Both model methods read timeouts and the enum list limit from
 * the config property service, replace a non-positive metadata timeout with 120, and pass
 * everything to the metadata provider, rewrapping storage and runtime failures as
 * DataServiceAccessException. checkService first sends a credential-free web service check.
 * Depending on the flag, it then stops, builds the full model, or fetches metadata for a single
 * class.
 */
package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.MetaDataEndPoint;
import com.oracle.determinations.hub.model.MetaDataEndPointFactory;
import com.oracle.determinations.hub.rightnow.RightNowMetaDataProvider;
import com.oracle.determinations.hub.runtime.LoggingUtil;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLObject;

import org.apache.log4j.Logger;

public class RightNowMetaDataFactory implements MetaDataEndPointFactory{

    /**
     * Sent, XML-escaped, as the application ID in the GetMetaData request header and also passed
     * when checking credentials.
     */
    public static final String APP_NAME = "OPA Hub";
    /**
     * Connection failures found by checkService are written to this logger.
     */
    private static final Logger viewableLogs = Logger.getLogger("DataAdapterErrorLogger");

    @Override
    public boolean builds(DataServiceType dataServiceType){

        return dataServiceType == DataServiceType.RIGHT_NOW;
    }

    /**
     * Uses apiVersion exactly as given, unlike getEndPointXML, which may override it from
     * configuration.
     */
    public MetaDataEndPoint getEndPointModel(DataService service, String apiVersion) throws DataServiceAccessException{

        try{
            if(!service.isRightNowType()){
                throw new DataServiceAccessException("Wrong data service type, expected RightNow");
            }
            final ConfigPropertyService config = ServiceLocator.getInstance().getConfigPropertyService();

            int metadataReqTimeout = config.getOSvC_MetadataRequestTimeout();
            // Only the metadata timeout gets a default; the enum timeout and maximum list size are
            // passed on unchanged.
            if (metadataReqTimeout <= 0) {
                metadataReqTimeout = 120;
            }
            final int enumReqTimeout = config.getOSvC_EnumValuesRequestTimeout();
            final int maxEnumListSize = config.getOSvC_MaxEnumListLength();

            return RightNowMetaDataProvider.buildMetadata(service, apiVersion, metadataReqTimeout, enumReqTimeout, maxEnumListSize);
        }
        catch(HubStorageException ex){
            // The storage message is kept and the original exception chained as the cause.
            throw new DataServiceAccessException(ex.getMessage(), ex);
        }
        catch(RuntimeException ex){
            // Runtime failures from configuration access or model building surface under one
            // generic message.
            throw new DataServiceAccessException("Error building data model", ex);
        }
    }

    @Override
    public XMLObject getEndPointXML(DataService service, String language, String projectApiVersion) throws DataServiceAccessException{

        try{
            if(!service.isRightNowType()){
                throw new DataServiceAccessException("Wrong data service type, expected RightNow");
            }

            final ConfigPropertyService config = ServiceLocator.getInstance().getConfigPropertyService();

            // The project's API version is used, unless the configuration property
            // ("OSvC_ConnectApiVersionString") forces version v1_4.
            final String propertyApiVersion = config.getOSvC_ConnectApiVersionString();
            // Example: if the property is "v1_4", that version is used whatever the project asks
            // for; if it is "v1_3", the project's version is used. A null property makes equals
            // throw, which the RuntimeException catch turns into "Error building data model".
            final boolean force_v1_4 = propertyApiVersion.equals("v1_4");
            final String apiVersion = force_v1_4 ? propertyApiVersion : projectApiVersion;

            int metadataReqTimeout = config.getOSvC_MetadataRequestTimeout();
            if (metadataReqTimeout <= 0) {
                metadataReqTimeout = 120;
            }
            final int enumReqTimeout = config.getOSvC_EnumValuesRequestTimeout();
            final int maxEnumListSize = config.getOSvC_MaxEnumListLength();

            return RightNowMetaDataProvider.buildMetadata(service, apiVersion, metadataReqTimeout, enumReqTimeout, maxEnumListSize);
        }
        catch(HubStorageException ex){
            throw new DataServiceAccessException(ex.getMessage(), ex);
        }
        catch(RuntimeException ex){
            throw new DataServiceAccessException("Error building data model", ex);
        }
    }

    @Override
    public String getMetadataResponse(DataService service, String language) throws DataServiceAccessException{

        // Unsupported for this service type; every call throws.
        throw new DataServiceAccessException("Unsupported operation");
    }

    @Override
    public boolean checkService(DataService dataService, int serviceFlag) throws HubRuntimeException, DataServiceAccessException{
        String apiVersion = null;
        try{
            // The API version is taken from configuration on every call; a storage failure is
            // reported as a DataServiceAccessException.
            apiVersion = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_ConnectApiVersionString();
        }
        catch(HubStorageException ex){
            throw new DataServiceAccessException("Could not determine required API version", ex);
        }
        return checkService(dataService, serviceFlag, apiVersion);
    }

    /**
     * serviceFlag 0 checks only reachability, 2 builds the full model, and any other non-zero
     * value fetches one class's metadata. Returns false for a service of another type, for an
     * unreachable service, or when a non-zero flag is given but no password is stored.
     */
    public boolean checkService(DataService dataService, int serviceFlag, final String apiVersion) throws HubRuntimeException, DataServiceAccessException{

        if(dataService == null){
            throw new DataServiceAccessException("service cannot be null");
        }

        if(!dataService.isRightNowType()){
            return false;
        }

        if(dataService.getName() == null){
            throw new DataServiceAccessException("service name cannot be null");
        }

        if(dataService.getUrl() == null){
            throw new DataServiceAccessException("service url cannot be null");
        }

        // This check uses only the URL and trust store setting, without credentials, and the
        // sender here is created without an explicit timeout. The same object serves as both
        // request and parser.
        ServiceRequest checkRequest = new WebServiceCheckRequest(dataService.getUrl(), dataService.useTrustStore());
        SOAPServiceRequestSender sender = new SOAPServiceRequestSender(dataService.getUrl());
        sender.setLogRequestOnError(false); // keep the request XML out of the error log

        boolean success = sender.send(checkRequest, (ServiceResponseParser) checkRequest, false);

        if(!success){
            // Logged as, for example, "Error for Connection 'Svc' (u1):\n" followed by the
            // sender's error text.
            viewableLogs.error(LoggingUtil.getLoggableErrorMessage(GetMetaDataRequest.METADATA_DOWNLOAD_ERROR, getConnectionExcMsg(false, dataService.getName(), dataService.getUrl(), sender.getError())));
            return false;
        }

        // Only the web service itself is checked
        if(serviceFlag == 0){
            return true;
        }

        // Check if user / password is ok..
        if(dataService.hasServicePassword()){

            // Build the full data model
            if(serviceFlag == 2){
                // The model is discarded; the call is made only so that any login or parsing
                // failure is thrown to the caller.
                getEndPointModel(dataService, apiVersion);
            }
            else{
                final String decodedPass = dataService.getDecodedServicePassword();
                if(decodedPass == null){
                    throw new DataServiceAccessException("Password cannot be null");
                }

                // Carries the stored user and decoded password, so success requires the service to
                // accept the login.
                ServiceRequest request = new GetMetaDataForClassRequest(RightNowMetaDataFactory.APP_NAME, dataService.getServiceUser(), decodedPass, dataService.getUrl(), dataService.useTrustStore(), apiVersion);
                // Get the metadata from Web Service
                ((GetMetaDataForClassRequest) request).setClassName("Contact");
                SOAPServiceRequestSender sender1 = request.getSender();

                if(!sender1.send(request, (ServiceResponseParser) request, true)){
                    viewableLogs.error(LoggingUtil.getLoggableErrorMessage(GetMetaDataRequest.METADATA_DOWNLOAD_ERROR, getConnectionExcMsg(false, dataService.getName(), dataService.getUrl(), sender1.getError())));
                    // Failure is both logged and thrown, and the thrown message is the sender's
                    // raw error text.
                    throw new DataServiceAccessException(sender1.getError());
                }
            }
            return true;
        }
        // Reached only when a non-zero flag was given for a service with no stored password.
        return false;
    }

    public static String getConnectionExcMsg(boolean gettingMetaData, String dsName, String dsUrl, String exMsg){

        // Example: (true, "Svc", "u1", "timeout") gives "Error downloading metadata from
        // Connection 'Svc' (u1):\ntimeout"; with false, the prefix is "Error for ".
        return (gettingMetaData ? "Error downloading metadata from " : "Error for ") + "Connection '" + dsName + "' (" + dsUrl + "):\n" + exMsg;
    }
}
