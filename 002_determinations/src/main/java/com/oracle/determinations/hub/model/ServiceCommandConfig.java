/*
 * Holds the ConnectionFactory.WaitForConnection mode for a service command's database connection,
 * which is NORMAL unless changed through the setter.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;

public class ServiceCommandConfig {

    private ConnectionFactory.WaitForConnection wait;

    public ServiceCommandConfig() {
        this.wait = ConnectionFactory.WaitForConnection.NORMAL;
    }

    public ConnectionFactory.WaitForConnection getWaitForConnection() {
        return wait;
    }

    public void setWaitForDbConnection(final ConnectionFactory.WaitForConnection wait) {
        this.wait = wait;
    }
}
