/*
 * Builds each storage DAO for the ORACLE dialect. Every getter returns a new DAO bound to the
 * single ConnectionFactory and DBType.ORACLE. initialize must run exactly once before any getter.
 * Calling it again throws IllegalStateException, and calling a getter first throws
 * NullPointerException from requireNonNull. Nothing is cached, so repeated calls create new DAO
 * objects that share one factory; for example, a LogEntryDAOImpl from here uses sequence-based ids
 * in its inserts.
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

public final class OracleJDBCStrategy implements JDBCStrategy {
    
    /**
     * Assigned once by initialize and handed to every DAO this strategy creates.
     */
    private ConnectionFactory cf;
    
    @Override
    public void initialize(ConnectionFactory cf) {
        // Null is rejected before the state check, so a bad call does not mark the strategy as
        // initialized.
        Objects.requireNonNull(cf);
        if (this.cf == null) {
            this.cf = cf;
        } else {
            throw new IllegalStateException("JDBC strategy already initialized");
        }
    }
    
    @Override
    public AuthenticationPasswordDAO getAuthenticationPasswordDAO() {
        // Each getter repeats this guard, so a getter called before initialize fails fast here.
        Objects.requireNonNull(cf);
        return new AuthenticationPasswordDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public ConfigPropertyDAO getConfigPropertyDAO() {
        Objects.requireNonNull(cf);
        return new ConfigPropertyDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public DataServiceDAO getDataServiceDAO() {
        Objects.requireNonNull(cf);
        return new DataServiceDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public DatabaseDAO getDatabaseDAO() {
        Objects.requireNonNull(cf);
        return new DatabaseDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public DeploymentDAO getDeploymentDAO() {
        Objects.requireNonNull(cf);
        return new DeploymentDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public HubCollectionDAO getHubCollectionDAO() {
        Objects.requireNonNull(cf);
        return new HubCollectionDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public LogEntryDAO getLogEntryDAO() {
        Objects.requireNonNull(cf);
        // A new LogEntryDAOImpl per call; with DBType.ORACLE it inserts through log_entry_seq and
        // trims with the ROWNUM form of the overflow delete.
        return new LogEntryDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public ProjectDAO getProjectDAO() {
        Objects.requireNonNull(cf);
        return new ProjectDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public RoleDAO getRoleDAO() {
        Objects.requireNonNull(cf);
        return new RoleDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public RulebaseDAO getRulebaseDAO() {
        Objects.requireNonNull(cf);
        return new RulebaseDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public SecurityTokenDAO getSecurityTokenDAO() {
        Objects.requireNonNull(cf);
        return new SecurityTokenDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public SnapshotDAO getSnapshotDAO() {
        Objects.requireNonNull(cf);
        return new SnapshotDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public SessionStatisticsDAO getSessionStatisticsDAO() {
        Objects.requireNonNull(cf);
        return new SessionStatisticsDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public StatisticsChartDAO getStatisticsChartDAO() {
        Objects.requireNonNull(cf);
        return new StatisticsChartDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public SSLPublicCertificateDAO getSSLPublicCertificateDAO() {
        Objects.requireNonNull(cf);
        return new SSLPublicCertificateDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public UserDAO getUserDAO() {
        Objects.requireNonNull(cf);
        // Like every getter here, returns a fresh DAO instead of a shared one.
        return new UserDAOImpl(cf, DBType.ORACLE);
    }
    
    @Override
    public String toString() {
        // Display label only; the dialect is read through getStrategyType.
        return "Oracle";
    }
    
    @Override
    public DBType getStrategyType() {
        // Matches the DBType passed to every DAO built by this class.
        return DBType.ORACLE;
    }
    
}
