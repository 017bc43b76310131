/*
 * Single entry point through which runtime code reaches its configuration: typed views of
 * properties, deployments, data services, usage logging, integrations by identifier and the
 * security provider, plus policy model content as a stream. It also sends JSON requests to the
 * runtime authentication API. refresh reloads from the source, and listeners registered per
 * configuration key let holders of these views hear of changes.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.authentication.RuntimeSecurityProvider;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONObject;

import java.io.InputStream;

/**
 * The source of a runtime's configuration: its properties, deployments, data services, usage logging
 * settings, integrations and security provider.
 */
public interface RuntimeConfigurationProvider {

	/** Reloads the configuration from its source. */
	void refresh();

	/** @return the content of the policy model with the given identifier */
	InputStream loadPolicyModel(String identifier);

	RuntimeConfigurationProperties getRuntimeConfiguration();

	RuntimeDeployments getDeployments();

	RuntimeDataServices getDataServices();

	/** Sends an authentication request to the runtime authentication API. */
	HttpResponse requestRuntimeAuth(JSONObject request);

	RuntimeACSConfiguration getACSConfiguration();

	/** Registers a listener called when the configuration under the key changes. */
	void addListener(String configKey, Runnable listener);

	/**
	 * Takes the same key and the same Runnable instance that were given to addListener.
	 */
	void removeListener(String configKey, Runnable listener);

	RuntimeIntegrationConfiguration getIntegrationConfiguration(String identifier);

	RuntimeSecurityProvider getSecurityProvider();
}
