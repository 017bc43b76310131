/*
 * Hands out the hub's storage DAOs through one interface and reports the DBType they are built
 * for. An implementation receives its ConnectionFactory through initialize, and DAOs such as
 * DatabaseDAOImpl take their connections from that kind of factory and switch on the type to
 * choose their SQL.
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

public interface JDBCStrategy {
  
  /**
   * Supplies the factory that the DAOs returned below can use for their connections.
   */
  void initialize( ConnectionFactory connectionFactory );
  
  AuthenticationPasswordDAO getAuthenticationPasswordDAO();
  
  ConfigPropertyDAO getConfigPropertyDAO();
  
  DataServiceDAO getDataServiceDAO();
  
  DatabaseDAO getDatabaseDAO();
  
  DeploymentDAO getDeploymentDAO();

  HubCollectionDAO getHubCollectionDAO();

  LogEntryDAO getLogEntryDAO();
  
  ProjectDAO getProjectDAO();
  
  RoleDAO getRoleDAO();
  
  RulebaseDAO getRulebaseDAO();
  
  SecurityTokenDAO getSecurityTokenDAO();
  
  SnapshotDAO getSnapshotDAO();

  UserDAO getUserDAO();

  SessionStatisticsDAO getSessionStatisticsDAO();

  StatisticsChartDAO getStatisticsChartDAO();

  SSLPublicCertificateDAO getSSLPublicCertificateDAO();

  /**
   * Reports the database type, such as ORACLE, that this strategy's DAOs are built for.
   */
  DBType getStrategyType(); 

}
