/*
 * Resolves rulebases for the interview engine by querying the hub database through a
 * PolicyModelService and a HubPolicyModelLoader cache, both scoped to the runtime type that each
 * subclass passes in. initialise must run before any lookup, since it builds the service over the
 * JNDI "hubDS" data source and creates the cache. Identifiers are split into a name and a version,
 * where -1 means no explicit version and the deployed rulebase is used. When the compatibility
 * flag is set, unversioned lookups accept only rulebases marked for compatibility mode. destroy
 * drops the service, so lookups that reach it afterwards fail.
 */
package com.oracle.determinations.hub.runtime;

import com.oracle.determinations.util.Version;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.PolicyModelService;
import com.oracle.determinations.hub.service.impl.PolicyModelServiceImpl;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.storage.jdbc.JNDIConnectionFactory;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.RulebaseResolverPlugin;
import com.oracle.determinations.server.plugins.HubPolicyModelLoader;
import com.oracle.determinations.server.plugins.HubRulebaseVersionUtil;
import com.oracle.determinations.util.VersionUtils;

import org.apache.log4j.Logger;

public abstract class HubDataSourceRulebaseResolver implements RulebaseResolverPlugin
{
  private static final Logger log = Logger.getLogger(HubDataSourceRulebaseResolver.class);
  
  private final int                 runtimeType;
  private final String              runtimeVersion;
  private final boolean             compatibility;
  
  private HubPolicyModelLoader versionCache;
  private PolicyModelService hubPolicyModelService;
  
  protected HubDataSourceRulebaseResolver(int runtimeType) {
    this.runtimeType = runtimeType;
    this.runtimeVersion = Version.VERSION_ID;
    // True when the compatible version is below 12.2.9; it is fixed for the resolver's lifetime.
    compatibility = VersionUtils.isLowerVersion(Version.COMPATIBLE_VERSION, "12.2.9");
  }
  
  public void initialise() {
    log.info("initialising HubDataSourceRulebaseResolver for runtimeVersion "+runtimeVersion+" and type "+runtimeType);
    JNDIConnectionFactory connectionFactory = JNDIConnectionFactory.getInstance("java:comp/env/hubDS");
    JDBCStrategy jdbcStrategy = StorageLocator.createJDBCStrategy(connectionFactory);
    hubPolicyModelService = new PolicyModelServiceImpl(jdbcStrategy);
    
    versionCache = new HubPolicyModelLoader(runtimeType);
  }

  public boolean hasRulebase(RulebaseIdentifier identifier) {
    if( identifier == null ) {
      return false;
    }
    
    String name = HubRulebaseVersionUtil.nameFromIdentifier(identifier.id);
    long version = HubRulebaseVersionUtil.versionFromIdentifier(identifier.id);
    RulebaseData rb = null;
    // Database errors are logged and then treated as "not found".
    try {
      if (version == -1 ) {
        rb = hubPolicyModelService.getDeployedInterviewByProjectName(name, runtimeType, false);
      } else {
        rb = hubPolicyModelService.getDeployableInterviewByProjectNameVersion(name, (int)version, runtimeType, false);
      }
    } catch (HubRuntimeException e) {
      log.error("Error getting rulebase infomation", e);
    }
    // A null rb gives false. An explicit version gives true. An unversioned lookup gives true
    // unless compatibility is on and the rulebase is not in compatibility mode.
    return rb != null && (version != -1 || !compatibility || rb.isInCompatibilityMode());
  }
  
  public boolean isDeployedRulebase(RulebaseIdentifier identifier) {
    if( identifier == null )
        return false;

    String name = HubRulebaseVersionUtil.nameFromIdentifier(identifier.id);
    long version = HubRulebaseVersionUtil.versionFromIdentifier(identifier.id);
    // A cache hit answers without a database query. On a miss, the deployed rulebase is fetched
    // and cached whether or not its version matches.
    if( versionCache.isInLatestVersionCache(name,version, compatibility) )
        return true;

    try {
        RulebaseData rb = hubPolicyModelService.getDeployedInterviewByProjectName(name, runtimeType, false);
        if( rb != null )
            versionCache.putVersion(rb);
        // Example: asking for version 3 while version 4 is deployed gives false, though version 4
        // is now cached.
        return rb != null && version == rb.getVersion() 
                && (!compatibility || rb.isInCompatibilityMode() );
    }
    catch (HubRuntimeException e) {
        log.error("Error getting rulebase information for " + identifier.id, e);
        return false;
    }
  }

  public RulebaseIdentifier getIdentifier(String name) throws RulebaseLoadingException {
    long version = HubRulebaseVersionUtil.versionFromIdentifier(name);
    // Unversioned names are resolved through the cache; versioned names are returned as they are,
    // unchecked.
    if( version == -1 )
      return versionCache.getIdentifier(name);
    else {
      log.debug("getIdentifier called with name:version: "+name+", returning same without checking");
      return new RulebaseIdentifier(name);
    }
  }
  
  public RulebaseInfo getRulebaseInfo(String name) {
    // The version is stripped, so this always describes the latest rulebase held by the cache.
    return versionCache.getLatestRulebaseInfo(HubRulebaseVersionUtil.nameFromIdentifier(name));
  }

  public RulebaseInfoStream[] getRulebases() throws RulebaseLoadingException {
    return versionCache.getAllDeployed(runtimeType, hubPolicyModelService);
  }
  
  public RulebaseInfo[] getRulebaseInfos() throws RulebaseLoadingException {
    return versionCache.getRulebaseInfos();
  }

  public RulebaseInfoStream findRulebase(RulebaseIdentifier identifier) {
    try {
      String name = HubRulebaseVersionUtil.nameFromIdentifier(identifier.id);
      long version = HubRulebaseVersionUtil.versionFromIdentifier(identifier.id);
      
      RulebaseData rb;
      if (version == -1 ) {
          // This is the same lookup as hasRulebase, but with the final flag set to true.
          rb = hubPolicyModelService.getDeployedInterviewByProjectName(name, runtimeType, true);
      } else {
          rb = hubPolicyModelService.getDeployableInterviewByProjectNameVersion(name, (int) version, runtimeType, true);
      }
      if( rb == null ) {
          log.info("Could not get rulebase from name="+name+" version"+version);
          return null;
      }
      
      // The compatibility filter applies only to unversioned lookups; an explicit version bypasses
      // it.
      if( version == -1 && compatibility && !rb.isInCompatibilityMode() ) {
          log.info("Found rulebase but the resolver is in compatibility mode and this rulebase is not set for comaptibility mode.");
          return null;
      }
      
      return HubRulebaseVersionUtil.getInfoStreamFromData(rb);
      
    } catch (Exception e) {
      throw new RuntimeException("Failed to load rulebase with identifier " + identifier, e);
    }
  }


  /**
   * versionCache is kept, so isDeployedRulebase can still answer cache hits, while database paths
   * hit a null service.
   */
  public void destroy() {
    hubPolicyModelService = null;
  }

  /**
   * Legacy entry points are rejected; callers must use initialise() and
   * findRulebase(RulebaseIdentifier).
   */
  @Deprecated
  public void initialise(RulebaseService rulebaseService) {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  public RulebaseInfoStream findRulebase(String identifier) {
    throw new UnsupportedOperationException();
  }

 
  /**
   * Returns this same object, so every registration shares its service, cache and flags.
   */
  @Override
  public RulebaseResolverPlugin getInstance(InterviewEngineRegisterArgs args) {
    return this;
  }
}
