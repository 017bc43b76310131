package com.oracle.determinations.connector.core.servicecloud.config;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;

/**
 * The connection settings of the CRM SOAP connector: the endpoint, the service account and the
 * shared secrets used to check contact tokens.
 */
public interface IConnectorProperties
{
    /** The URL of the CRM SOAP endpoint. */
    public String getUrl();

    /** The user name of the service account. */
    public String getUsername();

    /** The decoded password of the service account. */
    public String getPassword() throws ServiceCloudConnectorError;

    /** The legacy shared secret of contact tokens. */
    public String getSharedSecret() throws ServiceCloudConnectorError;

    /** The shared secret of contact tokens. */
    public String getRNSharedSecret() throws ServiceCloudConnectorError;

    /** The application name sent with each request. */
    public String getApplicationName();
}
