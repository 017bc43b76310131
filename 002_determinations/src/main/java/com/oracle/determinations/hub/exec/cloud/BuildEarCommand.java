/*
 * Builds a deployment-specific enterprise archive from the opa.ear template for the deployment
 * named by the name argument, plus patch copies of the two library WARs when the patch switch is
 * set. init() copies the arguments, switches and the templates.dir property into fields, and every
 * setter reruns it so the fields follow the argument map. exec() validates input, checks the
 * template and output directories, and runs TestEncodingKeyCommand against the database to get the
 * app salt. It then normalises the name and calls createEar() and, for patch builds,
 * createPatchLibraries(). createEar() streams every template entry into the new archive, rewrites
 * known descriptor and configuration files through the static update methods, and appends
 * application key entries at the end.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.SettableExecCommand;
import com.oracle.determinations.hub.exec.TestEncodingKeyCommand;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Implements SettableExecCommand so callers can change arguments and switches after construction;
 * each change re-derives every field through init().
 */
public class BuildEarCommand extends HubExecCommand implements SettableExecCommand {
	public final static String CMD = "build_ear";

	/**
	 * Matched with endsWith, so the log4j.xml of any web application in the archive is rewritten,
	 * whatever its top-level directory.
	 */
	private static final String LOG4J_FILENAME = "WEB-INF/classes/log4j.xml";
	/**
	 * Matched case-insensitively against the whole entry name, so only the determinations-server
	 * copy is rewritten.
	 */
	private static final String ODS_APP_PROPERTIES_FILENAME = "determinations-server/WEB-INF/classes/ods/config/application.properties";
	/**
	 * Matched with endsWith, so any web application carrying this path gets the compatibility
	 * proxy and document-generation edits.
	 */
	private static final String OWD_APP_PROPERTIES_FILENAME = "WEB-INF/classes/owd/configuration/application.properties";
	private static final String OWD_WEB_XML_FILENAME = "web-determinations/WEB-INF/web.xml";
	/**
	 * The owda and owdb web.xml files both go through updateOWDWebXML.
	 */
	private static final String OWD_A_XML_FILENAME = "owda/WEB-INF/web.xml";
	private static final String OWD_B_XML_FILENAME = "owdb/WEB-INF/web.xml";
	/**
	 * Rewritten by updateHubWebXML using the demo switch.
	 */
	private static final String HUB_WEB_XML_FILENAME = "opa-hub/WEB-INF/web.xml";

	private static final Logger log = Logger.getLogger(BuildEarCommand.class);

	private String deployName;
	/**
	 * A blank or null key means createEar writes no application key entries.
	 */
	private String encryptionKey; // may be null
	/**
	 * When null at exec time, it is filled from HubExecUtil.getDefaultDeploymentDir for the
	 * deployment name.
	 */
	private String deployDir; // may be null
	/**
	 * Read from the templates.dir property, not from the argument map.
	 */
	private String templatesDir; // may be null
	private String jndiName;
	/**
	 * True only when the non-secure-cookie argument equals "true", ignoring case; any other value
	 * or none keeps cookies secure.
	 */
	private boolean nonSecureCookie;
	private boolean buildForPatch;
	/**
	 * Set by the demo switch and written as the enableGSE value in the hub web.xml.
	 */
	private boolean demoFeatureSet;

	/**
	 * Salt returned by the encoding test and passed with the key to
	 * EncoderFactory.writeApplicationKey.
	 */
	private byte[] appSalt;

	private File earFile;
	private File libFile;
	private File libCompatFile;

	private TestEncodingKeyCommand testEncodingCommand;

	/**
	 * Read only by printActionSummary; createEar decides on key entries from encryptionKey alone.
	 */
	private boolean noEncryptionKey;

	/**
	 * Both constructors end with init() so the fields reflect the parsed arguments from the start.
	 */
	public BuildEarCommand(Properties props, Map<String, String> argMap, Set<String> switches) {
		super(props, argMap, switches);
		init();
	}

	public BuildEarCommand(Properties props, String[] args) throws HubRuntimeException {
		super(props, args);
		init();
	}

	@Override
	public void setArgument(String opt, String val) {
		// init() rereads every field, so a setter call after exec resets deployDir and deployName
		// to the raw arguments.
		getArgumentMap().put(opt, val);
		init();
	}

	@Override
	public void setSwitch(String switchStr, boolean on) {
		if (on) {
			getSwitchSet().add(switchStr);
		} else {
			getSwitchSet().remove(switchStr);
		}
		init();
	}

	/**
	 * Stored as the out argument so it takes effect through init().
	 */
	public void setOutputDir(String outputDir) {
		setArgument("out", outputDir);
	}

	/**
	 * Returns the out argument, or the default directory that exec chose once it passed the name
	 * check.
	 */
	public String getOutputDir() {
		return deployDir;
	}

	/**
	 * Before exec this is the raw name argument; after a successful encoding test it is the
	 * normalised name.
	 */
	public String getDeployName() {
		return deployName;
	}

	private void init() {
		templatesDir = getProperties().getProperty("templates.dir");
		deployName = getArgument("name");
		encryptionKey = getArgument("key");
		// Any value other than a case-insensitive "true", including a missing argument, gives
		// false.
		nonSecureCookie = "true".equalsIgnoreCase(getArgument("non-secure-cookie"));
		deployDir = getArgument("out");
		noEncryptionKey = hasSwitch("no-encryption-key");
		demoFeatureSet = hasSwitch("demo");
		buildForPatch = hasSwitch("patch");
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() {
		try {

			if (deployName == null) {
				setErrorMessage("-name parameter must be provided");
				return;
			}
			if (deployDir == null) {
				deployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
			}

			if (templatesDir == null) {
				setErrorMessage("-templates parameter must be provided");
				return;
			} else {
				// The three template files have fixed names under the templates directory; only
				// opa.ear is checked for readability before use.
				earFile = new File(templatesDir, "opa.ear");
				libFile = new File(templatesDir, "opa-library.war");
				libCompatFile = new File(templatesDir, "opa-compat-library.war");

				// Both directory checks run before the database test, so a bad directory is
				// reported without touching the database; checkOutputDir may also create the
				// output directory.
				checkTemplatesDir();
				checkOutputDir();

				// check to see if we can log into the database
				// if this fails then do not build the ear
				log.debug("Testing encoding key against existing database");
				// Shares this command's properties, argument map and switch set, so the test sees
				// the same key and connection arguments.
				testEncodingCommand = new TestEncodingKeyCommand(getProperties(), getArgumentMap(), getSwitchSet());
				testEncodingCommand.exec();

				if (!testEncodingCommand.isSuccess()) {
					setErrorMessage("Cannot build webapplications for existing database: " + testEncodingCommand.getErrorMessage());
					return;
				}
				// The salt must be read before createEar, which hands it to writeApplicationKey.
				appSalt = testEncodingCommand.getAppSalt();
				// The JNDI name is derived from the normalised name, so this order matters for
				// both createEar and the weblogic.xml rewrite.
				deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
				jndiName = HubExecUtil.getHubDSJndiName(deployName);

				createEar();

				if (buildForPatch) {
					createPatchLibraries();
				}
				printlnAndLogInfo("Created web applications at " + deployDir);
				setSuccess(true);
			}
		} catch (HubRuntimeException e) {
			log.info("An error occurred building the web applications", e);
			setErrorMessage(e.getMessage());
		}
	}

	/**
	 * Throws if the templates path is not a readable directory or opa.ear cannot be read; the two
	 * library WARs are not checked here, so a missing one only fails inside createPatchLibraries.
	 */
	private void checkTemplatesDir() throws HubRuntimeException {
		File f = new File(templatesDir);
		if (!f.isDirectory() || !f.canRead()) {
			throw new HubRuntimeException("specified templates directory '" + templatesDir + "' must be a directory than can be read to");
		}
		if (!earFile.canRead()) {
			throw new HubRuntimeException("Could not find " + earFile.getAbsolutePath());
		}
	}

	/**
	 * Creates the output directory and any parents when absent, then requires a writable
	 * directory; an existing path that is a plain file fails the second check.
	 */
	private void checkOutputDir() throws HubRuntimeException {
		File f = new File(deployDir);

		if (!f.exists()) {
			boolean created = f.mkdirs();
			if (!created) {
				throw new HubRuntimeException("Could not create web application output directory " + f.getAbsolutePath());
			}
		}
		if (!f.isDirectory() || !f.canWrite()) {
			throw new HubRuntimeException("Specified output directory '" + deployDir + "' must be a directory than can be written to");
		}
	}

	/**
	 * Writes opa-library-patch.war and opa-compat-library-patch.war into deployDir by copying
	 * every entry of the two template libraries, rewriting only META-INF/MANIFEST.MF so the
	 * library names gain a -patch suffix.
	 */
	private void createPatchLibraries() throws HubRuntimeException {
		long start = System.currentTimeMillis();

		byte[] buffer = new byte[1024 * 4];
		ZipOutputStream newLibZip = null;
		ZipFile libZip = null;
		InputStream zipIn = null;
		try {
			libZip = new ZipFile(libFile);
			File newFile = new File(deployDir + "/opa-library-patch.war");
			// Delete library patch before re-creating it
			newFile.delete();

			newLibZip = new ZipOutputStream(new FileOutputStream(newFile));
			Enumeration<? extends ZipEntry> entries = libZip.entries();

			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				zipIn = libZip.getInputStream(ze);
				String name = ze.getName();

				// The new entry carries only the name, so the output uses ZipOutputStream's
				// default compression rather than the template entry's settings.
				newLibZip.putNextEntry(new ZipEntry(name));

				if (name.equalsIgnoreCase("META-INF/MANIFEST.MF")) {

					// Update the library manifest with the -patch name

					String manifest = updateLibraryManifestForPatch(zipIn);

					byte[] manifestBytes = manifest.getBytes();
					newLibZip.write(manifestBytes, 0, manifestBytes.length);
				} else {
					int partRead;
					// read returns -1 at the end of an entry, which ends the copy loop.
					while ((partRead = zipIn.read(buffer)) > 0) {
						newLibZip.write(buffer, 0, partRead);
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the first library is wrapped for exec to report, and the compat
			// library is then not attempted.
			throw new HubRuntimeException("Could not create patch library opa-library-patch.war", e);
		} finally {
			// Closing the ZipOutputStream finishes the archive, so the file is only complete after
			// this point.
			StreamUtils.close(newLibZip);
			StreamUtils.close(zipIn);
			closeZipFile(libZip);
		}

		try {
			// Same copy as above for the compat library, reusing the variables closed by the first
			// finally block.
			libZip = new ZipFile(libCompatFile);
			File newFile = new File(deployDir + "/opa-compat-library-patch.war");
			// Delete library patch before re-creating it
			newFile.delete();

			newLibZip = new ZipOutputStream(new FileOutputStream(newFile));
			Enumeration<? extends ZipEntry> entries = libZip.entries();

			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				zipIn = libZip.getInputStream(ze);
				String name = ze.getName();

				newLibZip.putNextEntry(new ZipEntry(name));

				if (name.equalsIgnoreCase("META-INF/MANIFEST.MF")) {

					// Update the library manifest with the -patch name

					String manifest = updateLibraryManifestForPatch(zipIn);

					byte[] manifestBytes = manifest.getBytes();
					newLibZip.write(manifestBytes, 0, manifestBytes.length);
				} else {
					int partRead;
					while ((partRead = zipIn.read(buffer)) > 0) {
						newLibZip.write(buffer, 0, partRead);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new HubRuntimeException("Could not create patch library opa-compat-library-patch.war", e);
		} finally {
			StreamUtils.close(newLibZip);
			StreamUtils.close(zipIn);
			closeZipFile(libZip);
		}

		System.out.println("Time taken: " + (System.currentTimeMillis() - start));
	}

	/**
	 * Copies every entry of opa.ear into deployDir under a name prefixed by the deployment,
	 * rewriting recognised files through the update methods and copying the rest byte for byte,
	 * then appends application keys.
	 */
	private void createEar() throws HubRuntimeException {
		byte[] buffer = new byte[1024 * 4];
		ZipOutputStream newEarZip = null;
		ZipFile warZip = null;
		InputStream zipIn = null;
		try {
			warZip = new ZipFile(earFile);

			String filePart = earFile.getName();
			// For deployment name test, the template opa.ear becomes test-opa.ear.
			String deployFilePart = deployName + '-' + filePart;

			File newFile = new File(deployDir + "/" + deployFilePart);
			// Delete ear before re-creating it
			newFile.delete();

			newEarZip = new ZipOutputStream(new FileOutputStream(newFile));
			Enumeration<? extends ZipEntry> entries = warZip.entries();

			// Collects each distinct top-level directory in first-seen order, used after the copy
			// to decide which applications get a key entry.
			List<String> webappNames = new ArrayList<String>();

			log.info("Creating web application " + newFile.getAbsolutePath());

			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				zipIn = warZip.getInputStream(ze);

				String name = ze.getName();

				String webappName = null;

				// Takes the text before the first slash, so opa-hub/WEB-INF/web.xml gives opa-hub
				// and META-INF entries give META-INF; a name with no slash, or one starting with a
				// slash, leaves it null.
				if (name.indexOf("/") > 0) {
					webappName = name.substring(0, name.indexOf("/"));
				}

				newEarZip.putNextEntry(new ZipEntry(name));

				// Branches are tried in order and the first match wins; equalsIgnoreCase branches
				// need the full path, while endsWith branches match inside any web application.
				if (name.equalsIgnoreCase("META-INF/application.xml")) {
					// Update the EAR application.xml with the deployment name
					String appXML = updateApplicationXML(deployName, zipIn);

					byte[] appXMLBytes = appXML.getBytes();
					newEarZip.write(appXMLBytes, 0, appXMLBytes.length);
				} else if (name.endsWith("META-INF/weblogic-application.xml")) {
					String weblogicAppXML = updateWeblogicApplicationXML(deployName, zipIn, nonSecureCookie);

					byte[] weblogicAppXMLBytes = weblogicAppXML.getBytes();
					newEarZip.write(weblogicAppXMLBytes, 0, weblogicAppXMLBytes.length);
				} else if (name.endsWith("WEB-INF/weblogic.xml")) {
					// Always asks for the data source substitution, passing the JNDI name derived
					// from the normalised deployment name.
					String weblogicXML = updateWeblogicXML(deployName, jndiName, zipIn, webappName, true, false, nonSecureCookie, buildForPatch);

					byte[] weblogicXMLBytes = weblogicXML.getBytes();
					newEarZip.write(weblogicXMLBytes, 0, weblogicXMLBytes.length);
				} else if (name.endsWith(LOG4J_FILENAME)) {
					log.debug("Found '" + name + "'. Updating with deployment specific information");
					String log4jXML = updateLog4j(deployName, zipIn, webappName);

					byte[] log4jXMLBytes = log4jXML.getBytes();
					newEarZip.write(log4jXMLBytes, 0, log4jXMLBytes.length);
				} else if (name.equalsIgnoreCase(ODS_APP_PROPERTIES_FILENAME)) {
					log.debug("Found '" + name + "'. Updating with deployment specific information");
					String appProperties = updateODSApplicationProperties(deployName, zipIn);

					byte[] appPropertiesBytes = appProperties.getBytes();
					newEarZip.write(appPropertiesBytes, 0, appPropertiesBytes.length);
				} else if (name.endsWith(OWD_APP_PROPERTIES_FILENAME)) {
					log.debug("Found '" + name + "'. Updating with deployment specific information");
					String appProperties = updateOWDApplicationProperties(deployName, zipIn);

					byte[] appPropertiesBytes = appProperties.getBytes();
					newEarZip.write(appPropertiesBytes, 0, appPropertiesBytes.length);
				} else if (name.equalsIgnoreCase(OWD_WEB_XML_FILENAME)) {
					log.debug("Found '" + name + "'. Updating with deployment specific information");
					String webXML = updateOWDRedirectorXML(deployName, jndiName, zipIn);
					byte[] webXMLBytes = webXML.getBytes();
					newEarZip.write(webXMLBytes, 0, webXMLBytes.length);
				} else if (name.equalsIgnoreCase(OWD_A_XML_FILENAME) || name.equalsIgnoreCase(OWD_B_XML_FILENAME)) {
					log.debug("Found '" + name + "'. Updating with deployment specific information");
					String webXML = updateOWDWebXML(deployName, zipIn);
					byte[] webXMLBytes = webXML.getBytes();
					newEarZip.write(webXMLBytes, 0, webXMLBytes.length);
				} else if (name.equalsIgnoreCase(HUB_WEB_XML_FILENAME)) {
					log.debug("Found '" + name + "'. Updating with deployment specific information");
					String webXML = updateHubWebXML(deployName, demoFeatureSet, zipIn);
					byte[] webXMLBytes = webXML.getBytes();
					newEarZip.write(webXMLBytes, 0, webXMLBytes.length);
				} else {
					// Any entry not matched above is copied unchanged.
					int partRead;
					while ((partRead = zipIn.read(buffer)) > 0) {
						newEarZip.write(buffer, 0, partRead);
					}
				}
				// META-INF is recorded here too, but it matches none of the key filters below.
				if (webappName != null && !webappNames.contains(webappName)) {
					webappNames.add(webappName);
				}
			}

			// Runs after all template entries are written, so key entries are appended at the end
			// of the archive; a blank key writes none.
			for (String webappName : webappNames) {
				// Only opa-hub, web-determinations, determinations-server, and applications whose
				// names start with owd or ods- receive a key.
				if (!HubExecUtil.isBlank(encryptionKey)
						&& (webappName.equals("opa-hub") || webappName.equals("web-determinations")
								|| webappName.equals("determinations-server") || webappName.startsWith("owd")
								|| webappName.startsWith("ods-"))) {
					EncoderFactory.writeApplicationKey(webappName, newEarZip, encryptionKey.toCharArray(), appSalt);
				}
			}
		} catch (Exception e) {
			// The message name matches the output file name because the template is always
			// opa.ear.
			throw new HubRuntimeException("Could not create deployable " + deployName + "-opa.ear", e);
		} finally {
			StreamUtils.close(newEarZip);
			StreamUtils.close(zipIn);
			closeZipFile(warZip);
		}
	}

	/**
	 * Reads the manifest as UTF-8 and appends -patch to the library name in the title and
	 * extension headers; for example, "Extension-Name: opa-library" becomes "Extension-Name:
	 * opa-library-patch". The pattern needs a colon and a space before the name.
	 */
	public static String updateLibraryManifestForPatch(InputStream zipIn) {
		String manifest = StreamUtils.toUTF8String(zipIn);
		manifest = manifest.replaceAll("(Specification-Title|Implementation-Title|Extension-Name): \\s*(opa-library|opa-compat-library)", "$1: $2-patch");
		return manifest;
	}

	/**
	 * Replaces the opa.hub.enableGSE placeholder param-value with "true" or "false" from the flag.
	 */
	public static String updateHubWebXML(String deployName, boolean enableGSE, InputStream zipIn) throws IOException, UnsupportedEncodingException {
		String webXml = StreamUtils.toUTF8String(zipIn);
		return webXml.replace("<param-value>opa.hub.enableGSE</param-value>", "<param-value>" + enableGSE + "</param-value>");
	}

	/**
	 * Every empty-start compatibility.proxy.url gets "/" plus the name prepended to its value;
	 * with name test the key reads compatibility.proxy.url=/test followed by any value that was
	 * already there.
	 */
	public static String updateODSApplicationProperties(String deployName, InputStream zipIn) throws IOException, UnsupportedEncodingException {
		String appProperties = StreamUtils.toUTF8String(zipIn);
		return appProperties.replace("compatibility.proxy.url=", "compatibility.proxy.url=/" + deployName);
	}

	/**
	 * Every param-value starting with /owd gets the deployment name in front, so /owda becomes
	 * /test/owda; only the first opaHub.ds.opa_1 becomes the JNDI name.
	 */
	public static String updateOWDRedirectorXML(String deployName, String jndiName, InputStream zipIn) throws IOException, UnsupportedEncodingException {
		String appProperties = StreamUtils.toUTF8String(zipIn);
		appProperties = appProperties.replaceAll("<param-value>/owd", "<param-value>/" + deployName + "/owd");
		appProperties = appProperties.replaceFirst("opaHub.ds.opa_1", jndiName);

		return appProperties;
	}

	/**
	 * For name test, every param-value starting with /web-determinations becomes
	 * /test/web-determinations.
	 */
	public static String updateOWDWebXML(String deployName, InputStream zipIn) throws IOException, UnsupportedEncodingException {
		String appProperties = StreamUtils.toUTF8String(zipIn);
		appProperties = appProperties.replace("<param-value>/web-determinations", "<param-value>/" + deployName + "/web-determinations");

		return appProperties;
	}

	public static String updateOWDApplicationProperties(String deployName, InputStream zipIn) throws IOException, UnsupportedEncodingException {
		String appProperties = StreamUtils.toUTF8String(zipIn);
		// For name test, compatibility.proxy.url=/owda becomes compatibility.proxy.url=/test/owda
		// before the document-generation address is updated.
		appProperties = appProperties.replace("compatibility.proxy.url=/owda", "compatibility.proxy.url=/" + deployName + "/owda");
		appProperties = updateDocgenReference(deployName, appProperties);
		return appProperties;
	}

	/**
	 * Changes only the first occurrence of the default local document-generation-server address,
	 * dropping its port and inserting the deployment name as the first path segment.
	 */
	public static String updateDocgenReference(String deployName, String appProperties) {
		appProperties = appProperties.replaceFirst("http://localhost:8080/document-generation-server/", "http://localhost/" + deployName + "/document-generation-server/");
		return appProperties;
	}

	/**
	 * Every {0} placeholder becomes the deployment name.
	 */
	public static String updateApplicationXML(String deployName, InputStream zipIn) throws IOException, UnsupportedEncodingException {
		String appXML = StreamUtils.toUTF8String(zipIn);
		appXML = appXML.replaceAll("\\{0\\}", deployName);
		return appXML;
	}

	/**
	 * Only the first cookie-secure element holding true, with surrounding whitespace allowed, is
	 * set to false; without nonSecureCookie the text is returned unchanged.
	 */
	public static String updateWeblogicApplicationXML(String deployName, InputStream zipIn, boolean nonSecureCookie) throws IOException, UnsupportedEncodingException {
		String weblogicXML = StreamUtils.toUTF8String(zipIn);
		if (nonSecureCookie) {
			weblogicXML = weblogicXML.replaceFirst("<cookie-secure>\\s*true\\s*</cookie-secure>", "<cookie-secure>false</cookie-secure>");
		}
		return weblogicXML;
	}

	/**
	 * Applies edits in order: inserts a context-root right after the opening weblogic-web-app tag,
	 * fills {0} and {1}, then applies the optional cookie, patch and data source edits. Deployment
	 * test with webapp opa-hub gives context root /test/opa-hub.
	 */
	public static String updateWeblogicXML(String deployName, String jndiName, InputStream zipIn, String webappName, boolean addDataSource, boolean addSecRole, boolean nonSecureCookie,
			boolean buildForServiceCloudPatch) throws IOException, UnsupportedEncodingException {
		String weblogicXML = StreamUtils.toUTF8String(zipIn);
		weblogicXML = weblogicXML.replaceFirst("(<weblogic-web-app[^>]*>)", "$1\n\n\t<context-root>/" + deployName + "/" + webappName + "</context-root>");
		weblogicXML = weblogicXML.replaceAll("\\{0\\}", deployName);
		weblogicXML = weblogicXML.replaceAll("\\{1\\}", webappName);

		// apply alterations for non-secure cookies if required.
		if (nonSecureCookie) {
			weblogicXML = weblogicXML.replaceFirst("<cookie-secure>\\s*true\\s*</cookie-secure>", "<cookie-secure>false</cookie-secure>");
		}

		/*
		 * Apply alterations to the weblogic.xml if we are enabling a patched web application to be installed
		 */
		if (buildForServiceCloudPatch) {
			// Patch builds point library references at the -patch names written into the patched
			// manifests, and uncomment implementation-version elements, keeping their values.
			weblogicXML = weblogicXML.replaceAll("<library-name>\\s*(opa-library|opa-compat-library)\\s*</library-name>", "<library-name>$1-patch</library-name>");
			weblogicXML = weblogicXML.replaceAll("<!--\\s*implementation-version>(.*?)</implementation-version\\s*-->",
					"<implementation-version>$1</implementation-version>");
		}

		// Only the first opaHub.ds.opa_1 is replaced.
		if (addDataSource) {
			weblogicXML = weblogicXML.replaceFirst("opaHub.ds.opa_1", jndiName);
		}
		return weblogicXML;
	}

	/**
	 * {0} becomes the deployment name and {1} the top-level web application directory the file
	 * sits in.
	 */
	public static String updateLog4j(String deployName, InputStream zipIn, String webappName) throws IOException, UnsupportedEncodingException {
		String log4jXML = StreamUtils.toUTF8String(zipIn);
		log4jXML = log4jXML.replaceAll("\\{0\\}", deployName);
		log4jXML = log4jXML.replaceAll("\\{1\\}", webappName);
		return log4jXML;
	}

	/**
	 * Accepts null and logs a close failure as a warning without rethrowing, so the finally blocks
	 * run to the end.
	 */
	private static void closeZipFile(ZipFile file) {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				log.warn("error closing war file. continuing...", e);
			}
		}
	}

	/**
	 * On success, prints the normalised output path; otherwise prints a generic line and, if set,
	 * the stored error message.
	 */
	@Override
	public void printResult() {

		if (isSuccess()) {
			printlnAndLogInfo("Web applications built to dir: " + Paths.get(deployDir).normalize());
		} else {
			printlnAndLogInfo("Error building web applications.");
			if (getErrorMessage() != null) {
				printlnAndLogInfo(getErrorMessage());
			}
		}
	}

	/**
	 * Describes the planned action from current fields, so deployName is the raw argument if exec
	 * has not run. For the key line the no-encryption-key switch wins, then a blank key reports
	 * generation, otherwise the key counts as specified.
	 */
	@Override
	public void printActionSummary() {
		System.out.println("Action: Build web applications");
		System.out.println("Deployment Name: " + deployName);

		if (noEncryptionKey) {
			System.out.println("Encryption Key: no encryption key specified, default encryption will be used");
		} else if (HubExecUtil.isBlank(encryptionKey)) {
			System.out.println("Encryption Key: will be generated");
		} else {
			System.out.println("Encryption Key: specified");
		}

		// Rereads the argument with the same rule init uses for nonSecureCookie.
		String secureCookie = "true".equalsIgnoreCase(getArgument("non-secure-cookie")) ? "off" : "on";
		System.out.println("Secure session cookie: " + secureCookie);
	}

}
