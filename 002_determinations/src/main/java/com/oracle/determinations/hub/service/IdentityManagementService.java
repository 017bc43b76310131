package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.idcs.IDCSConnection;
import com.oracle.determinations.hub.idcs.OAuthCallException;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.util.json.JSONException;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides methods for managing user identities.
 */
public class IdentityManagementService {

  /**
   * Configuration property keys that hold identity management settings.
   */
  public static final String PROP_NAME_EXTERNAL_MANAGED_IDENTITY = "externally_managed_identity";
  public static final String PROP_NAME_EXTERNAL_LOGOUT = "external_logout_url";
  public static final String PROP_NAME_IDCS_CLIENT = "idcs_client_id";
  /**
   * Holds the client secret in its encoded form, as taken from getClientSecretEncoded when saving.
   */
  public static final String PROP_NAME_IDCS_CLIENT_SEC = "idcs_client_sec";
  public static final String PROP_NAME_IDCS_AUD = "idcs_audience";
  public static final String PROP_NAME_IDCS_URL = "idcs_url";

  //Set of the Property names associated with Identity Management
  public static final String[] IDENTITY_MGMT_PROPERTIES_SET = new String[] {
    PROP_NAME_EXTERNAL_MANAGED_IDENTITY, PROP_NAME_EXTERNAL_LOGOUT,
    PROP_NAME_IDCS_URL, PROP_NAME_IDCS_CLIENT, PROP_NAME_IDCS_CLIENT_SEC, PROP_NAME_IDCS_AUD
  };

  /**
   * Collaborators are supplied through the constructor and are never reassigned.
   */
  private final ConfigPropertyDAO configPropertyDAO;

  private final PermissionService permissionService;

  private final EncoderService encoderService;

  private final MemcachedDAO memcachedDAO;


  public IdentityManagementService( ConfigPropertyDAO configPropertyDAO, PermissionService permissionService,
                                    EncoderService encoderService, MemcachedDAO memcachedDAO)
  {
    this.configPropertyDAO = configPropertyDAO;
    this.permissionService = permissionService;
    this.encoderService = encoderService;
    this.memcachedDAO = memcachedDAO;
  }

  /**
   * Has an empty body. updateIDCSConnection calls it after saving properties.
   */
  private void init() throws HubRuntimeException {
  }

  /**
   * Builds and initializes the IDCS Connection from the stored properties.
   *
   * @return the initialized IDCS Connection
   * @throws HubRuntimeException
   */
  public IDCSConnection getIDCSConnection() throws HubRuntimeException {

    // Any setting that is absent or stored as null stays null here and is passed to IDCSConnection
    // unchanged.
    IDCSConnection conn; //Return object
    String idcsUrl=null, clientId=null, clientSecret=null, audience=null, logoutUrl=null;

    // The property set is read with the flag false, unlike the single-property reads below, which
    // pass true.
    Map<String,Property> props = configPropertyDAO.getPropertySet(IDENTITY_MGMT_PROPERTIES_SET, false);

    // Each value is read only if the key is present and its stored value is not null. This avoids
    // calling getStringValue on a missing entry.
    if((props.containsKey(PROP_NAME_IDCS_URL)) && (!props.get(PROP_NAME_IDCS_URL).isValueNull()))
      idcsUrl = props.get(PROP_NAME_IDCS_URL).getStringValue();
    if((props.containsKey(PROP_NAME_IDCS_CLIENT)) && (!props.get(PROP_NAME_IDCS_CLIENT).isValueNull()))
      clientId = props.get(PROP_NAME_IDCS_CLIENT).getStringValue();
    if((props.containsKey(PROP_NAME_IDCS_CLIENT_SEC)) && (!props.get(PROP_NAME_IDCS_CLIENT_SEC).isValueNull()))
      clientSecret = props.get(PROP_NAME_IDCS_CLIENT_SEC).getStringValue();
    if((props.containsKey(PROP_NAME_IDCS_AUD)) && (!props.get(PROP_NAME_IDCS_AUD).isValueNull()))
      audience = props.get(PROP_NAME_IDCS_AUD).getStringValue();
    if((props.containsKey(PROP_NAME_EXTERNAL_LOGOUT)) && (!props.get(PROP_NAME_EXTERNAL_LOGOUT).isValueNull()))
      logoutUrl = props.get(PROP_NAME_EXTERNAL_LOGOUT).getStringValue();

    try {
      // The encoder is handed to IDCSConnection together with the client secret that was read
      // above.
      conn = new IDCSConnection(idcsUrl, clientId, clientSecret, audience, logoutUrl,
          encoderService.getDefaultEncoder());
      // The connection is marked authorized before init runs.
      conn.setAuthorized(true);
      conn.init();
    } catch (JSONException | OAuthCallException | ParseException | IOException | HubEncodingException ex) {
      // All checked failures from building or initializing the connection are reported as a single
      // HubRuntimeException.
      throw new HubRuntimeException("error initilizing tokenValidator", ex);
    }

    return conn;
  }

  /**
   * Determines whether or not user identity is being managed externally.
   *
   * @return an enumerated type indicating the IdentityManagement mechanism (identity managed internally or externally)
   * @throws HubRuntimeException
   */
  public IdentityManagement getIdentityManagement() throws HubRuntimeException {
    // A null stored value means identity is managed internally. Otherwise the stored integer is
    // mapped to an IdentityManagement value through its index.
    Property p = configPropertyDAO.getProperty(PROP_NAME_EXTERNAL_MANAGED_IDENTITY, true);
    return (
      p.isValueNull() ? IdentityManagement.INTERNAL :
        IdentityManagement.getIdentityManagement(p.getIntegerValue().intValue())
    );
  }

  /**
   * Saves the management type and the IDCS settings as a single property set, then notifies other
   * servers. The caller must have the CHANGE_IDENTITY_MANAGEMENT permission.
   */
  public void updateIDCSConnection(IdentityManagement managementType, IDCSConnection updatedConnection, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {

    // These asserts only run when the JVM is started with assertions enabled. Without them, a null
    // argument fails later.
    assert (managementType != null);
    assert (updatedConnection != null);
    assert (ctx != null);

    // The permission is checked before anything is written, so a refused caller changes no
    // properties.
    permissionService.assertPermission(ctx, SecuredOperation.CHANGE_IDENTITY_MANAGEMENT);

    //Initialize set of properties to update in DB
    Set<Property> props = new HashSet<Property>();

    //Set property corresponding to external_managed_identity to passed in managementType
    props.add(new Property(PROP_NAME_EXTERNAL_MANAGED_IDENTITY, Integer.valueOf(managementType.index), 1));
    // The management type is stored as an Integer with flag 1. The remaining settings are stored
    // as strings with flag 0.
    props.add(new Property(PROP_NAME_EXTERNAL_LOGOUT, updatedConnection.getLogoutUrl(), 0));
    props.add(new Property(PROP_NAME_IDCS_URL, updatedConnection.getUrl(), 0));
    props.add(new Property(PROP_NAME_IDCS_CLIENT, updatedConnection.getClientId(), 0));
    // The secret is written in its encoded form, never as plain text.
    props.add(new Property(PROP_NAME_IDCS_CLIENT_SEC, updatedConnection.getClientSecretEncoded(), 0));
    props.add(new Property(PROP_NAME_IDCS_AUD, updatedConnection.getAudience(), 0));

    //Update properties in DB
    configPropertyDAO.updateProperties(props);

    // Properties are written before the change message is sent, so other servers reading after the
    // message see the new values.
    init();

    //If MemcachedDAO is enabled, send change identity management message to servers
    if (memcachedDAO.isEnabled())
      memcachedDAO.sendIdentityManagementChangeMessageAsync();
  }

  /**
   * Returns the stored logout URL, which may be null if it was never set.
   */
  public String getExternalLogoutURL() throws HubRuntimeException {
    return configPropertyDAO.getProperty(PROP_NAME_EXTERNAL_LOGOUT, true).getStringValue();
  }

  /**
   * Default value is based on scheme://server_host_name[:port]/context
   * The port is omitted if it is the default port number (80, or 443 in the case of https)
   *
   * @param request
   * @return
   */
  public static String getDefaultIDCSAudience(HttpServletRequest request) {

    assert (request != null);

    StringBuilder b = new StringBuilder(request.isSecure() ? "https://" : "http://");
    b.append(request.getServerName());
    // The port is left out only for 443 with https or 80 with http. Any other combination includes
    // it.
    if ((request.isSecure() && request.getServerPort() != 443) || (!request.isSecure() && request.getServerPort() != 80))
      b.append(":").append(request.getServerPort());
    String cp = request.getContextPath();

    // TODO don't assume the context path; should use servlet context param to get this
    cp = cp.replaceAll("/opa-hub", "/");
    b.append(cp);

    return b.toString();
  }

  /**
   * Returns TRUE if user identity is managed by an external identity provider
   * rather than internally by this Hub.
   */
  public boolean isExternallyManagedIdentity() 
      throws HubRuntimeException
  {
    // Any management type other than INTERNAL counts as external.
    return getIdentityManagement() != IdentityManagement.INTERNAL;
  }


  /**
   * Guard for operations that only apply when the Hub manages identities itself. It throws if
   * identity is managed externally.
   */
  public void checkNotExternallyManagedIdentity() 
      throws HubRuntimeException
  {
    if (isExternallyManagedIdentity())
      throw new HubRuntimeException("User identity is being externally managed");
  }
}
