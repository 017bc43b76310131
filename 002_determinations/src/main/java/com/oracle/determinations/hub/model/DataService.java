/*
 * Holds a configured data service connection: its type, endpoint, version, security settings,
 * enabled status and stored credentials, with all identity and configuration fields fixed at
 * construction. The service password and the two shared secrets are kept as encoded strings that
 * setters can replace. The getDecoded methods turn these into plain text through a
 * DecodingEncoder, which must be supplied with setEncoder before decoding while the encrypted flag
 * stays true. Collection names, metadata and the encrypted flag are the other state that can
 * change after construction. The type checks compare against the DataServiceType constants by
 * identity.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;

import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

public class DataService implements HubCollectionMember
{
  private final Integer id;
  private final DataServiceType type;
  private final String name;
  private final String serviceUser;
  private final String url;
  private final String cxSiteName;
  private final Date lastUpdated;
  private final WebDataServiceVersion version;
  private final String bearerTokenParam;
  
  private final WSSecurityUseType wssUseType;
  private final boolean useWSSTimestamp;

  private final int status;

  private final String soapActionPattern;
  
  /**
   * Set after construction; the getDecoded methods throw HubRuntimeException if this is still null
   * when a stored value needs decoding.
   */
  private DecodingEncoder encoder;
  // encoded passwords
  private String servicePassword;
  private String sharedSecret;
  /**
   * Starts as the empty set so getCollectionNames never wraps null; setCollectionNames replaces
   * it.
   */
  private Set<String> collectionNames = Collections.emptySet();
  private String rnSharedSecret;
  private String metadata;
  /**
   * True by default, so stored credentials go through the encoder; when set false, the getDecoded
   * methods return the stored strings as they are.
   */
  private boolean isEncrypted = true;
  /**
   * Stays false unless one of the constructors taking a useTrustStore argument sets it.
   */
  private boolean useTrustStore = false;

  /**
   * Only STATUS_ENABLED counts as enabled in isEnabled; any other status value, not just
   * STATUS_DISABLED, reads as disabled.
   */
  public static final int STATUS_ENABLED = 0;
  public static final int STATUS_DISABLED = 1;

  /**
   * User name that isServiceUserRightNowDefault compares against for RightNow services.
   */
  public static final String OPA_DATA_SERVICE_USER = "OPA_Client";
  
  
  /**
   * Builds an unnamed, unsaved service directly from an endpoint and credentials, and it is always
   * enabled. The given password goes into the encoded-password field, so getDecodedServicePassword
   * runs it through the encoder unless setIsEncrypted(false) is called.
   */
  public DataService(String url, WebDataServiceVersion version, WSSecurityUseType wssUseType, String serviceUser, String servicePassword, boolean useWSSTimestamp, DataServiceType type)
  {
    this.wssUseType = wssUseType;
    this.useWSSTimestamp = useWSSTimestamp;
    this.id = null;
    this.name = null;
    this.type = type;
    this.serviceUser = serviceUser;
    this.url = url;
    this.cxSiteName = null;
    this.lastUpdated = null;
    this.servicePassword = servicePassword;
    this.sharedSecret = null;
    this.rnSharedSecret = null;
    this.version = version;
    this.bearerTokenParam = null;
    this.status = STATUS_ENABLED;
    this.soapActionPattern = null;
    this.metadata = null;
  }

  /**
   * Builds an unsaved service with no id and no credentials; metadata stays null and useTrustStore
   * stays false.
   */
  public DataService(String name, DataServiceType type, WebDataServiceVersion version, String serviceUser,
        String url, String cxSiteName, String soapActionPattern,
        String bearerTokenParam, WSSecurityUseType wssUseType,
        boolean useWSSTimestamp, int status)
  {
    this.wssUseType = wssUseType;
    this.useWSSTimestamp = useWSSTimestamp;
    this.id = null;
    this.name = name;
    this.type = type;
    this.serviceUser = serviceUser;
    this.url = url;
    this.cxSiteName = cxSiteName;
    this.lastUpdated = null;
    this.servicePassword = null;
    this.sharedSecret = null;
    this.rnSharedSecret = null;
    this.version = version;
    this.bearerTokenParam = bearerTokenParam;
    this.status = status;
    this.soapActionPattern = soapActionPattern;
  }
  
  /**
   * Builds a service with a known id but no credentials or last-updated time; the setEncoded
   * methods can attach secrets afterwards.
   */
  public DataService(Integer id, String name, DataServiceType type, WebDataServiceVersion version, String serviceUser,
      String url, String cxSiteName, String soapActionPattern, String bearerTokenParam, WSSecurityUseType wssUseType,
      boolean useWSSTimestamp, int status, String metadata, boolean useTrustStore)
  {
    this.id = id;
    this.name = name;
    this.type = type;
    this.serviceUser = serviceUser;
    this.url = url;
    this.cxSiteName = cxSiteName;
    this.wssUseType = wssUseType;
    this.useWSSTimestamp = useWSSTimestamp;
    this.lastUpdated = null;
    this.servicePassword = null;
    this.sharedSecret = null;
    this.rnSharedSecret = null;
    this.version = version;
    this.bearerTokenParam = bearerTokenParam;
    this.status = status;
    this.soapActionPattern = soapActionPattern;
    this.metadata = metadata;
    this.useTrustStore = useTrustStore;
    
  }
  
  /**
   * Like the id-less constructor above, but also takes metadata and the trust store flag; no
   * credentials are set.
   */
  public DataService(String name, DataServiceType type, WebDataServiceVersion version, String serviceUser,
        String url, String cxSiteName, String soapActionPattern,
        String bearerTokenParam, WSSecurityUseType wssUseType,
        boolean useWSSTimestamp, int status, String metadata,boolean useTrustStore)
  {
    this.wssUseType = wssUseType;
    this.useWSSTimestamp = useWSSTimestamp;
    this.id = null;
    this.name = name;
    this.type = type;
    this.serviceUser = serviceUser;
    this.url = url;
    this.cxSiteName = cxSiteName;
    this.lastUpdated = null;
    this.servicePassword = null;
    this.sharedSecret = null;
    this.version = version;
    this.bearerTokenParam = bearerTokenParam;
    this.status = status;
    this.soapActionPattern = soapActionPattern;
    this.metadata = metadata;
    this.useTrustStore = useTrustStore;
  }

  /**
   * Takes every stored field, including lastUpdated and the three encoded credentials, which are
   * kept exactly as passed.
   */
  public DataService(Integer id, String name, DataServiceType type, WebDataServiceVersion version, String serviceUser,
      String url, String cxSiteName, Date lastUpdated, String servicePassword, String sharedSecret, String rnSharedSecret, 
      String soapActionPattern, String bearerTokenParam, WSSecurityUseType wssUseType,
      boolean useWSSTimestamp, int status, String metadata,boolean useTrustStore)
  {
    this.id = id;
    this.name = name;
    this.type = type;
    this.serviceUser = serviceUser;
    this.url = url;
    this.cxSiteName = cxSiteName;
    this.lastUpdated = lastUpdated;
    this.wssUseType = wssUseType;
    this.servicePassword = servicePassword;
    this.sharedSecret = sharedSecret;
    this.rnSharedSecret = rnSharedSecret;
    this.version = version;
    this.bearerTokenParam = bearerTokenParam;
    this.useWSSTimestamp = useWSSTimestamp;
    this.status = status;
    this.soapActionPattern = soapActionPattern;
    this.metadata = metadata;
    this.useTrustStore = useTrustStore;
  }

  
  /**
   * Must be called before any getDecoded method reads a stored credential while isEncrypted is
   * true.
   */
  public void setEncoder(DecodingEncoder encoder)
  {
    this.encoder = encoder;
  }
  
  public int getStatus()
  {
    return status;
  }
  
  /**
   * Indicates whether this data service is enabled for use in rules.
   * @return <code>true</code> if the data service is enabled; <code>false</code> if it is not.
   */
  public boolean isEnabled()
  {
    // Example: a status of 0 gives true, while a status of 1 or any other number gives false.
    return (status==STATUS_ENABLED);
  }
  
  public String getCxSiteName()
  {
    return cxSiteName;
  }
  
  public Integer getId()
  {
    return id;
  }
  
  public String getName()
  {
    return name;
  }
  
  public DataServiceType getType()
  {
    return type;
  }
  
  public WebDataServiceVersion getVersion()
  {
    return version;
  }
  
  public String getServiceUser()
  {
    return serviceUser;
  }
  
  /**
   * Indicates whether the server uses the default user name normally used for Oracle Service Cloud
   * Deployments.
   * @return <code>true</code> if the service is a Oracle Service Cloud server and the server uses the
   * default username; <code>false</code> if either it is not a Oracle Service Cloud server or if it is
   * a Oracle Service Cloud server but does not use the default username.
   */
  public boolean isServiceUserRightNowDefault()
  {
    // A null serviceUser gives false because the constant is the receiver of equals; a type other
    // than RightNow gives false whatever the user is.
    return isRightNowType() && (OPA_DATA_SERVICE_USER.equals(serviceUser));
  }
  
  public String getEncodedServicePassword()
  {
    return servicePassword;
  }

  public String getEncodedSharedSecret()
  {
    return sharedSecret;
  }
  
  public String getEncodedRNSharedSecret()
  {
    return rnSharedSecret;
  }
  
  public String getUrl()
  {
    return url;
  }
  
  public Date getLastUpdated()
  {
    return lastUpdated;
  }
  
  public String getBearerTokenParam()
  {
    return bearerTokenParam;
  }
  
  public boolean isRightNowType()
  {
    // Identity comparison works because DataServiceType is final with only a private constructor,
    // so its constants are the only instances.
    return type==DataServiceType.RIGHT_NOW;
  }
  
  public boolean isWebServiceType()
  {
    return type==DataServiceType.WEB_SERVICE;
  }
  
  public boolean isMetadataOnlyType()
  {
    return type==DataServiceType.METADATA_ONLY_SERVICE; 
  }
  
  public boolean canDelete()
  {
    // Deletion follows the type's canCreate flag. With the DataServiceType constants, RightNow
    // services cannot be deleted, while web service and static metadata services can; a null type
    // gives false.
    return type!=null && type.canCreate();
  }

  public boolean hasServicePassword()
  {
    // True whenever an encoded password is stored; decoding it can still fail if no encoder is
    // set.
    return servicePassword != null;
  }
  
  public String getDecodedServicePassword() throws HubRuntimeException
  {
    // A missing password returns null before any encoder check, so a service without one needs no
    // encoder.
    if (servicePassword == null)
    {
      return null;
    }
    // With encryption switched off, the stored value is returned unchanged, again without needing
    // an encoder.
    if(!this.isEncrypted)
    {
      return servicePassword;
    }
    if (encoder == null)
    {
      throw new HubRuntimeException("No encoder set");
    }
    String result;
    // An incorrect-key failure gets its own message; any other encoding failure is rethrown with
    // the general message.
    try
    {
      result = encoder.decode(servicePassword);
    }
    catch (HubIncorrectKeyEncodingException e)
    {
      throw new HubRuntimeException("Could not decode shared seceret. Wrong encoder.");
    }
    catch (HubEncodingException e)
    {
      throw new HubRuntimeException("Could not decode shared seceret.");
    }
    return result;
  }
  
  public boolean hasSharedSecret()
  {
    return sharedSecret != null;
  }
  
  public boolean hasRNSharedSecret()
  {
    return rnSharedSecret != null;
  }
  
  /**
   * Follows the same order as getDecodedServicePassword: null stays null, unencrypted values pass
   * through, and only then is an encoder required.
   */
  public String getDecodedSharedSecret() throws HubRuntimeException
  {
    if (sharedSecret == null)
    {
      return null;
    }
    if(!this.isEncrypted) 
    {
      return sharedSecret;
    }
    if (encoder == null)
    {
      throw new HubRuntimeException("No encoder set");
    }
    String result;
    try
    {
      result = encoder.decode(sharedSecret);
    }
    catch (HubIncorrectKeyEncodingException e)
    {
      throw new HubRuntimeException("Could not decode shared secret. Incorrect key.");
    }
    catch (HubEncodingException e)
    {
      throw new HubRuntimeException("Could not decode shared secret");
    }
    return result;
  }
  
  
  /**
   * Same steps for the RightNow shared secret, which is stored apart from the general shared
   * secret.
   */
  public String getDecodedRNSharedSecret() throws HubRuntimeException
  {
    if (rnSharedSecret == null)
    {
      return null;
    }
    if(!this.isEncrypted) 
    {
      return rnSharedSecret;
    }
    if (encoder == null)
    {
      throw new HubRuntimeException("No encoder set");
    }
    String result;
    try
    {
      result = encoder.decode(rnSharedSecret);
    }
    catch (HubIncorrectKeyEncodingException e)
    {
      throw new HubRuntimeException("Could not decode shared secret. Incorrect key.");
    }
    catch (HubEncodingException e)
    {
      throw new HubRuntimeException("Could not decode shared secret");
    }
    return result;
  }

  @Override
  public String toString()
  {
    // Lists the identity, endpoint, encoder and encoded credential fields; version, status,
    // security, metadata and trust store settings are not included.
    StringBuilder sb = new StringBuilder("DataService { ");
    sb.append("id = ").append(id).append(", ");
    sb.append("type = '").append(type).append("', ");
    sb.append("name = '").append(name).append("', ");
    sb.append("serviceUser = '").append(serviceUser).append("', ");
    sb.append("url = '").append(url).append("', ");
    sb.append("cxSiteName = '").append(cxSiteName).append("', ");
    sb.append("lastUpdated = ").append(lastUpdated).append(", ");
    sb.append("encoder = ").append(encoder).append(", ");
    sb.append("servicePassword = '").append(servicePassword).append("', ");
    sb.append("sharedSecret = '").append(sharedSecret).append("', ");
    sb.append("rnSharedSecret = '").append(rnSharedSecret).append("', ");
    sb.append("soapActionPattern = '").append(soapActionPattern).append("' }");
    return sb.toString();
  }

  public boolean isUseWSSTimestamp()
  {
    return useWSSTimestamp;
  }
  
  public WSSecurityUseType getWssUseType()
  {
    return wssUseType;
  }
  
  public String getSOAPActionPattern()
  {
    return soapActionPattern;
  }

  public void setCollectionNames(SortedSet<String> collectionNames)
  {
    // Rejects null with a NullPointerException carrying this message. The set is stored without
    // copying, so later changes the caller makes show through getCollectionNames.
    this.collectionNames = Objects.requireNonNull(collectionNames, "Collection names not set!");
  }
  
  @Override
  public Set<String> getCollectionNames()
  {
    // Returns a read-only view: callers cannot change the stored set, but they do see changes made
    // to it after setCollectionNames.
    return Collections.unmodifiableSet(collectionNames);
  }
  
  /**
   * Stores the value as already encoded, with no encoding done here. If null is passed,
   * hasServicePassword returns false and getDecodedServicePassword returns null.
   */
  public void setEncodedPassword(String encodedPassword)
  {
    this.servicePassword = encodedPassword;
  }
  
  public void setEncodedSharedSecret(String encodedSharedSecret)
  {
    this.sharedSecret = encodedSharedSecret;
  }
  
  public void setEncodedRNSharedSecret(String encodedRNSharedSecret)
  {
    this.rnSharedSecret = encodedRNSharedSecret;
  }

  public String getMetadata() {
    return metadata;
  }
  
  public void setMetaData(String metadata) {
    this.metadata = metadata;
  }
  
  /**
   * Applies to all three getDecoded methods at once.
   */
  public void setIsEncrypted(boolean isEncrypted)
  {
    this.isEncrypted = isEncrypted;
  }
  
  public boolean useTrustStore()
  {
    return this.useTrustStore;
  }
  
}
