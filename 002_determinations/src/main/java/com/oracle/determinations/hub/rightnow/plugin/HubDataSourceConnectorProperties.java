/*
 * Supplies the Service Cloud connector with its settings from the hub's RightNow data service. The
 * constructor fetches that service once from the provider singleton and keeps it for all the
 * getters, which read from it directly. The getters for the password, shared secret and RN shared
 * secret each turn a HubRuntimeException into a ServiceCloudConnectorError. That error carries the
 * same OPA-RN-101 code the constructor uses, so callers handle one error type whether the service
 * is missing or a secret can't be decoded.
 */
package com.oracle.determinations.hub.rightnow.plugin;

import com.oracle.determinations.connector.core.servicecloud.config.IConnectorProperties;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.runtime.rightnow.RNConnectionDetailsProvider;

public class HubDataSourceConnectorProperties implements IConnectorProperties {
	private static final String APPLICATION_NAME = "OPA RightNow data adapter";
	private DataService m_Service;

	/**
	 * Construct a new Instance
	 */
	public HubDataSourceConnectorProperties() {
		// Failing here when no data service is configured means every getter below can dereference
		// m_Service without a null check.
		m_Service = RNConnectionDetailsProvider.getInstance().getRNDataService();
		if (m_Service == null) {
			throw new ServiceCloudConnectorError("OPA-RN-101",
					"Unable to retrieve RightNow connection details for data source ");
		}
	}
	

	public String getUrl() {
		return m_Service.getUrl();
	}

	public String getPassword() throws ServiceCloudConnectorError {
		try {
			return m_Service.getDecodedServicePassword();
		} catch (HubRuntimeException e) {
			// The HubRuntimeException is dropped rather than chained, so only this fixed message
			// reaches the caller.
			throw new ServiceCloudConnectorError("OPA-RN-101",
					"Unable to retrieve RightNow connection details for data source");
		}
	}

	public String getSharedSecret() throws ServiceCloudConnectorError {
		try {
			return m_Service.getDecodedSharedSecret();
		} catch (HubRuntimeException e) {
			throw new ServiceCloudConnectorError("OPA-RN-101",
					"Unable to retrieve RightNow connection details for data source");
		}
	}

	public String getUsername() {
		return m_Service.getServiceUser();
	}

	public String getApplicationName() {
		return APPLICATION_NAME;
	}

	public String getRNSharedSecret() throws ServiceCloudConnectorError {
		try {
			return m_Service.getDecodedRNSharedSecret();
		} catch (HubRuntimeException e) {
			throw new ServiceCloudConnectorError("OPA-RN-101",
					"Unable to retrieve RightNow connection details for data source");
		}
	}
}
