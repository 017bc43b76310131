// Part of the small working replacement of the hub server: the SOAP API the admin tool calls to log in
// (authenticate), upload a project as a new deployment version and activate it (deployproject),
// download a deployment version (getdeployment) and log out (revoke).
package com.oracle.determinations.stubs.hubserver;

import com.oracle.determinations.hub.exception.AuthenticationLockedException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.exception.MaximumActivactionsExceededException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLStringUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class SoapApi implements HttpHandler {

  private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
  private static final String HUB_NS = "http://oracle.com/determinations/opahub/";

  private final ServiceLocator locator;

  SoapApi(ServiceLocator locator) {
    this.locator = locator;
  }

  /** A SOAP fault: the client's fault (soapenv:Client) or the server's (soapenv:Server). */
  static final class SoapFault extends Exception {
    final String code;

    SoapFault(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      if (!"POST".equals(exchange.getRequestMethod())) {
        throw new SoapFault("soapenv:Client", "SOAP requests are sent with POST");
      }
      Element envelope = parse(HubServer.readBody(exchange));
      Element header = child(envelope, "Header");
      Element body = child(envelope, "Body");
      Element request = body == null ? null : firstChildElement(body);
      if (request == null) {
        throw new SoapFault("soapenv:Client", "The SOAP body holds no request");
      }
      String response;
      switch (request.getLocalName()) {
        case "AuthenticateRequest":
          response = authenticate(header);
          break;
        case "DeployProjectRequest":
          response = deployProject(request, authorize(header));
          break;
        case "GetDeploymentRequest":
          response = getDeployment(request, authorize(header));
          break;
        case "RevokeTokenRequest":
          authorize(header);
          locator.getSecurityTokenService().revokeToken(token(header));
          response = "<hub:RevokeTokenResponse/>";
          break;
        default:
          throw new SoapFault("soapenv:Client", "Unknown request " + request.getLocalName());
      }
      send(exchange, 200, response);
    } catch (SoapFault fault) {
      sendFault(exchange, fault.code, fault.getMessage());
    } catch (HubPermissionException ex) {
      sendFault(exchange, "soapenv:Client", RestApi.describe(ex));
    } catch (InputValidationException | MaximumActivactionsExceededException ex) {
      sendFault(exchange, "soapenv:Client", RestApi.describe(ex));
    } catch (HubRuntimeException | RuntimeException ex) {
      sendFault(exchange, "soapenv:Server", RestApi.describe(ex));
    }
  }

  //
  // operations
  //

  /** Checks the UsernameToken's user name and password and issues a token for the hub session. */
  private String authenticate(Element header) throws SoapFault, HubRuntimeException {
    Element usernameToken = descendant(header, "UsernameToken");
    if (usernameToken == null) {
      throw new SoapFault("soapenv:Client", "No UsernameToken in the Security header");
    }
    User user;
    try {
      user = locator.getUserService().authenticateAndGetUser(text(usernameToken, "Username"), text(usernameToken, "Password"));
    } catch (LoginFailedException | AuthenticationLockedException ex) {
      throw new SoapFault("soapenv:Client", "Authentication failed");
    }
    String token = locator.getSecurityTokenService().issueUserToken(user.getIdentifier()).getTokenValue();
    return "<hub:AuthenticateResponse><hub:Token>" + XMLStringUtils.escapeXML(token) + "</hub:Token></hub:AuthenticateResponse>";
  }

  /**
   * Adds the project as the deployment's next version, unless that would create a deployment
   * without ConfirmCreate, or replace an active version without ConfirmReplaceActive, or the request
   * is a TrialRun. With Activate the new version is activated: on the channels the deployment is
   * active on, else on its collections' default channels (all channels when none are set).
   */
  private String deployProject(Element request, PermissionContext ctx)
      throws SoapFault, HubRuntimeException, HubPermissionException, MaximumActivactionsExceededException {
    DeploymentService deployments = locator.getDeploymentService();
    String name = text(request, "DeploymentName");
    boolean activate = child(request, "Activate") != null;
    StringBuilder response = new StringBuilder("<hub:DeployProjectResponse>");
    element(response, "DeploymentName", name);
    Deployment existing = deployments.findDeploymentSummary(name, ctx);
    if (existing == null && child(request, "ConfirmCreate") == null) {
      return response.append("<hub:WouldCreate/></hub:DeployProjectResponse>").toString();
    }
    if (existing != null && existing.isActivated() && activate && child(request, "ConfirmReplaceActive") == null) {
      return response.append("<hub:WouldReplaceActive/></hub:DeployProjectResponse>").toString();
    }
    Element snapshotData = child(request, "SnapshotData");
    if (child(request, "TrialRun") != null || snapshotData == null) {
      return response.append("</hub:DeployProjectResponse>").toString();
    }
    List<String> collections = new ArrayList<String>();
    Element collectionsElement = child(request, "Collections");
    if (collectionsElement != null) {
      for (Node node = collectionsElement.getFirstChild(); node != null; node = node.getNextSibling()) {
        if (node instanceof Element && "Collection".equals(node.getLocalName()) && !node.getTextContent().trim().isEmpty()) {
          collections.add(node.getTextContent().trim());
        }
      }
    }
    byte[] project = Base64.getMimeDecoder().decode(snapshotData.getTextContent().trim());
    String description = text(request, "Description");
    DeploymentVersion version = deployments.createDeploymentVersion(name, name, description, text(request, "OPAVersion"),
        collections.isEmpty() ? null : collections, ByteBuffer.wrap(project), null, null, ctx);
    if (activate) {
      if (!version.isActivatable()) {
        throw new SoapFault("soapenv:Client", "Version " + version.getDeploymentVersion() + " of " + name
            + " was uploaded, but it cannot be activated: the project holds no compiled rulebase that loads");
      }
      deployments.activateDeployment(version.getDeploymentId(), activationChannels(existing, version, ctx), ctx);
      response.append("<hub:Active/>");
    }
    element(response, "SnapshotNumber", Integer.toString(version.getDeploymentVersion()));
    collections(response, version.getCollectionNames());
    return response.append("</hub:DeployProjectResponse>").toString();
  }

  private Set<DeploymentChannel> activationChannels(Deployment existing, DeploymentVersion version, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    if (existing != null && existing.isActivated()) {
      return existing.getActiveChannels();
    }
    EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);
    for (String collection : version.getCollectionNames()) {
      EnumSet<DeploymentChannel> defaults = locator.getDeploymentService().getDeploymentChannelsForCollection(collection, ctx);
      if (defaults != null) {
        channels.addAll(defaults);
      }
    }
    return channels.isEmpty() ? EnumSet.allOf(DeploymentChannel.class) : channels;
  }

  /**
   * The project archive of a deployment version: the one asked for, or the latest one. The latest
   * is left out when it is the ignored-version (the caller has it already); include-details adds
   * the list of versions.
   */
  private String getDeployment(Element request, PermissionContext ctx)
      throws SoapFault, HubRuntimeException, HubPermissionException {
    String name = text(request, "DeploymentName");
    Deployment deployment = locator.getDeploymentService().findDeploymentSummary(name, ctx);
    if (deployment == null) {
      throw new SoapFault("soapenv:Client", "No deployment " + name);
    }
    locator.getDeploymentService().populateDeploymentVersions(deployment, ctx);
    List<DeploymentVersion> versions = new ArrayList<DeploymentVersion>();
    for (DeploymentVersion version : deployment.getVersions()) {
      if (!version.isDeleted()) {
        versions.add(version);
      }
    }
    Element latest = child(request, "LatestDeploymentVersion");
    int versionNo;
    boolean includeDetails = false;
    boolean sendData = true;
    if (latest == null) {
      versionNo = Integer.parseInt(text(request, "DeploymentVersion").trim());
      if (find(versions, versionNo) == null) {
        throw new SoapFault("soapenv:Client", "Deployment " + name + " has no version " + versionNo);
      }
    } else {
      versionNo = 0;
      for (DeploymentVersion version : versions) {
        versionNo = Math.max(versionNo, version.getDeploymentVersion());
      }
      if (versionNo == 0) {
        throw new SoapFault("soapenv:Client", "Deployment " + name + " has no versions");
      }
      includeDetails = Boolean.parseBoolean(latest.getAttribute("include-details"));
      String ignored = latest.getAttribute("ignored-version");
      sendData = ignored.isEmpty() || Integer.parseInt(ignored.trim()) != versionNo;
    }
    StringBuilder response = new StringBuilder("<hub:GetDeploymentResponse>");
    element(response, "DeploymentVersion", Integer.toString(versionNo));
    if (sendData) {
      byte[] project = locator.getDeploymentService().getDeploymentSnapshot(name, versionNo, ctx);
      element(response, "DeploymentData", Base64.getEncoder().encodeToString(project));
    }
    if (includeDetails) {
      response.append("<hub:VersionDetails>");
      for (DeploymentVersion version : versions) {
        response.append("<hub:Version>");
        element(response, "VersionNumber", Integer.toString(version.getDeploymentVersion()));
        element(response, "CreationDate", SOAPUtil.getDateTime(version.getSnapshotDate()));
        element(response, "CreatedByUser", version.getCreatorUserName());
        element(response, "Description", version.getDescription());
        response.append("</hub:Version>");
      }
      response.append("</hub:VersionDetails>");
    }
    collections(response, deployment.getCollectionNames());
    return response.append("</hub:GetDeploymentResponse>").toString();
  }

  private static DeploymentVersion find(List<DeploymentVersion> versions, int versionNo) {
    for (DeploymentVersion version : versions) {
      if (version.getDeploymentVersion() == versionNo) {
        return version;
      }
    }
    return null;
  }

  //
  // security header
  //

  /** The token of the Security header: a SecurityTokenReference's KeyIdentifier or a BinarySecurityToken. */
  private static String token(Element header) throws SoapFault {
    Element keyIdentifier = descendant(header, "KeyIdentifier");
    Element binaryToken = descendant(header, "BinarySecurityToken");
    Element token = keyIdentifier != null ? keyIdentifier : binaryToken;
    if (token == null || token.getTextContent().trim().isEmpty()) {
      throw new SoapFault("soapenv:Client", "No token in the Security header");
    }
    return token.getTextContent().trim();
  }

  /**
   * The caller, from the hub session token it logged in with (KeyIdentifier), or an access token it
   * was given, short- or long-term (BinarySecurityToken).
   */
  private PermissionContext authorize(Element header) throws SoapFault, HubRuntimeException {
    String token = token(header);
    try {
      AuthenticationEntity entity = descendant(header, "KeyIdentifier") != null
          ? locator.getSecurityTokenService().verifyToken(token)
          : locator.getSecurityTokenService().verifyLongTermToken(token);
      return new PermissionContext(AuthenticationToken.makeTokenForUser(entity), null);
    } catch (LoginTokenExpiredException ex) {
      throw new SoapFault("soapenv:Client", "The token is invalid or has expired");
    }
  }

  //
  // XML
  //

  private static Element parse(byte[] body) throws SoapFault {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Element envelope = builder.parse(new ByteArrayInputStream(body)).getDocumentElement();
      if (!"Envelope".equals(envelope.getLocalName()) || !SOAP_ENV.equals(envelope.getNamespaceURI())) {
        throw new SoapFault("soapenv:Client", "Not a SOAP 1.1 envelope");
      }
      return envelope;
    } catch (SoapFault fault) {
      throw fault;
    } catch (Exception ex) {
      throw new SoapFault("soapenv:Client", "The request is not well-formed XML: " + ex.getMessage());
    }
  }

  private static Element firstChildElement(Element parent) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        return (Element) node;
      }
    }
    return null;
  }

  private static Element child(Element parent, String localName) {
    for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && localName.equals(node.getLocalName())) {
        return (Element) node;
      }
    }
    return null;
  }

  private static Element descendant(Element parent, String localName) {
    if (parent == null) {
      return null;
    }
    org.w3c.dom.NodeList nodes = parent.getElementsByTagNameNS("*", localName);
    return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
  }

  /** The text of a child element, or null when it is absent or empty. */
  private static String text(Element parent, String localName) {
    Element element = child(parent, localName);
    String text = element == null ? null : element.getTextContent();
    return text == null || text.isEmpty() ? null : text;
  }

  private static void element(StringBuilder out, String name, String text) {
    out.append("<hub:").append(name).append('>');
    if (text != null) {
      out.append(XMLStringUtils.escapeXML(text));
    }
    out.append("</hub:").append(name).append('>');
  }

  private static void collections(StringBuilder out, Set<String> names) {
    out.append("<hub:Collections>");
    if (names != null) {
      for (String name : names) {
        element(out, "Collection", name);
      }
    }
    out.append("</hub:Collections>");
  }

  private static void send(HttpExchange exchange, int status, String bodyContent) throws IOException {
    HubServer.send(exchange, status, "text/xml; charset=UTF-8",
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV + "\" xmlns:hub=\"" + HUB_NS
            + "\"><soapenv:Body>" + bodyContent + "</soapenv:Body></soapenv:Envelope>");
  }

  private static void sendFault(HttpExchange exchange, String code, String message) throws IOException {
    send(exchange, 500, "<soapenv:Fault><faultcode>" + code + "</faultcode><faultstring>"
        + XMLStringUtils.escapeXML(message == null ? "" : message) + "</faultstring></soapenv:Fault>");
  }
}
