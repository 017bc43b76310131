package com.oracle.determinations.connector.core;

import com.oracle.determinations.util.configuration.RuntimeDataService;

import java.util.Map;

/**
 * Interface for objects that can intercept and/or change request parameters.
 */
public interface RequestParamsUpdater
{
    /**
     * Allows a {@link RequestParamsUpdater} to process request parameters.
     * @param callDataService The runtime data service for the call.
     * @param requestParams The request parameters.
     */
    public void updateRequestParams(RuntimeDataService callDataService, Map<String,String> requestParams);
}
