/*
 * Builds each storage DAO for the MySQL dialect. Every getter returns a new DAO bound to the
 * single ConnectionFactory and DBType.MYSQL. initialize must be called once before any getter. A
 * second call throws IllegalStateException, and a getter called first throws NullPointerException
 * from requireNonNull. DAOs are not cached, so two calls to the same getter give two separate
 * objects that share one factory.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DatabaseDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.LogEntryDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.hub.storage.StatisticsChartDAO;
import com.oracle.determinations.hub.storage.UserDAO;

import java.util.Objects;

public final class MySQLJDBCStrategy implements JDBCStrategy {

    /**
     * Set once by initialize and never replaced; every DAO built here receives this same factory.
     */
    private ConnectionFactory cf;

    @Override
    public void initialize(ConnectionFactory cf) {
        // A null argument is rejected before the state check, so the failed call leaves the
        // strategy uninitialized and a later valid call still succeeds.
        Objects.requireNonNull(cf);
        if (this.cf == null) {
            this.cf = cf;
        } else {
            throw new IllegalStateException("JDBC strategy already initialized");
        }
    }

    @Override
    public AuthenticationPasswordDAO getAuthenticationPasswordDAO() {
        // Each getter starts with this guard, so use before initialize fails here instead of
        // producing a DAO with a null factory.
        Objects.requireNonNull(cf);
        return new AuthenticationPasswordDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public ConfigPropertyDAO getConfigPropertyDAO() {
        Objects.requireNonNull(cf);
        return new ConfigPropertyDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public DataServiceDAO getDataServiceDAO() {
        Objects.requireNonNull(cf);
        return new DataServiceDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public DatabaseDAO getDatabaseDAO() {
        Objects.requireNonNull(cf);
        return new DatabaseDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public DeploymentDAO getDeploymentDAO() {
        Objects.requireNonNull(cf);
        return new DeploymentDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public HubCollectionDAO getHubCollectionDAO() {
        Objects.requireNonNull(cf);
        return new HubCollectionDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public LogEntryDAO getLogEntryDAO() {
        Objects.requireNonNull(cf);
        // A new LogEntryDAOImpl per call, so each instance reads and caches its own chunk size.
        return new LogEntryDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public ProjectDAO getProjectDAO() {
        Objects.requireNonNull(cf);
        return new ProjectDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public RoleDAO getRoleDAO() {
        Objects.requireNonNull(cf);
        return new RoleDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public RulebaseDAO getRulebaseDAO() {
        Objects.requireNonNull(cf);
        return new RulebaseDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public SecurityTokenDAO getSecurityTokenDAO() {
        Objects.requireNonNull(cf);
        return new SecurityTokenDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public SnapshotDAO getSnapshotDAO() {
        Objects.requireNonNull(cf);
        return new SnapshotDAOImpl(cf, DBType.MYSQL);
    }
    
    @Override
    public UserDAO getUserDAO() {
        Objects.requireNonNull(cf);
        return new UserDAOImpl(cf, DBType.MYSQL);
    }
    
    @Override
    public SessionStatisticsDAO getSessionStatisticsDAO() {
        Objects.requireNonNull(cf);
        return new SessionStatisticsDAOImpl(cf, DBType.MYSQL);
    }
    
    @Override
    public StatisticsChartDAO getStatisticsChartDAO() {
        Objects.requireNonNull(cf);
        return new StatisticsChartDAOImpl(cf, DBType.MYSQL);
    }
    
    @Override
    public SSLPublicCertificateDAO getSSLPublicCertificateDAO() {
        Objects.requireNonNull(cf);
        return new SSLPublicCertificateDAOImpl(cf, DBType.MYSQL);
    }

    /**
     * Display label only; callers that need the dialect use getStrategyType.
     */
    @Override
    public String toString() {
        return "MySQL";
    }

    /**
     * The same DBType this class passes to every DAO it builds.
     */
    @Override
    public DBType getStrategyType() {
        return DBType.MYSQL;
	}
}
