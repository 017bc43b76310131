/*
 * Handles the "dataservice" command line, whose insert, update or delete subcommand edits the
 * stored data service record of a given type. exec checks the database argument and the first two
 * positional arguments. It then builds a JDBC strategy and a memcached DAO from the connection,
 * reads the named arguments and passes them with both DAOs to the matching private method. Insert
 * and update validate input and encode passwords and shared secrets with the encoder field. After
 * any change, each method writes through the data service DAO and, when memcached is enabled,
 * waits for a metadata change message to be sent. exec sets the encoder field, so the private
 * methods depend on exec running first.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.util.WebUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Data Service command
 *
 *
 * This is a wrapper command for the data service commands
 * insert, update and delete.
 *
 */
public class DataServiceCmd extends HubExecCommand {

    private static final Logger log = Logger
            .getLogger(DataServiceCmd.class);

    /**
     * Name looked up first when choosing collections for a newly created service; only when no
     * collection has this name is the service linked to every collection.
     */
    private static final String DEFAULT_COLLECTION_NAME = "Default Collection";

    private static final String CMD_DELETE = "delete";
    private static final String CMD_UPDATE = "update";
    private static final String CMD_INSERT = "insert";

    public static final String CMD = "dataservice";

    /**
     * Read in a field initializer, which Java runs after the superclass constructor returns, so it
     * sees whatever HubExecCommand set up from the constructor arguments; exec refuses to run when
     * it is null.
     */
    private String connectionURL = getArgument("dbconn");

    /**
     * Holds the subcommand name once exec reads it; stays null when exec stops before that point.
     */
    private String command;

    /**
     * Set at the start of exec and used by insertService and updateService to encode passwords and
     * shared secrets, so those methods must not run before exec has set it.
     */
    private DecodingEncoder encoder;

    /**
     * When the switch is present, delete removes the record; otherwise it only changes its status
     * and the record stays in storage.
     */
    private boolean actualDelete = hasSwitch("actual-delete-dataservice");

    public DataServiceCmd(Properties p, String[] args) throws HubRuntimeException {
        super(p, args);
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    /**
     * Executes the command
     *
     */
    public void exec() throws HubRuntimeException {

        // Checked before the encoder or any connection is created; a missing connection is thrown,
        // unlike the argument checks below, which only store an error message.
        if (connectionURL == null) {
            throw new HubRuntimeException("Database connection must be specified");
        }

        try {
            encoder = EncoderFactory.getDefaultDecodingEncoder();
        } catch (HubEncodingException e) {
            throw new HubRuntimeException("Error getting encoder", e);
        }

        String[] args = getArgs();

        // Positional arguments are expected as the command name followed by the subcommand, for
        // example "dataservice update"; these two checks set an error message and return without
        // touching the database.
        if (!CMD.equals(args[0])) {
            setErrorMessage(
                    "expected " + CMD + " as first argument");
            return;
        }
        if (args.length < 2) {
            setErrorMessage(
                    "Expected " + CMD_INSERT + ", " + CMD_UPDATE + " or " + CMD_DELETE + " as second argument");
            return;
        }

        try {
            // Connection factory, strategy and memcached DAO are created once here and handed to
            // whichever subcommand runs, so all of them share the same database access.
            JDBCConnectionFactory connectionFactory = HubExecUtil
                    .getConnectionFactory(this);
            JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);

            ConfigPropertyDAO dao = strategy.getConfigPropertyDAO();
            MemcachedDAO memcachedDAO = HubExecUtil.getMemcached(dao);

            // Stored in a field so the catch block below can name the failing subcommand.
            command = args[1];
            log.debug("DataServiceCmd exec. command=" + command);

            if (command.equals(CMD_INSERT)) {
                String serviceName = getArgument("serviceName");
                DataServiceType serviceType = DataServiceType.fromString(getArgument("type"));
                String serviceURL = getArgument("url");
                String cxSiteName = getArgument("cxSiteName");
                String serviceUser = getArgument("dsuser");
                String servicePassword = getArgument("dspass");
                String sharedSecret = getArgument("sharedsecret");
                // Only the exact string "true" enables the trust store; a missing value, "TRUE" or
                // "yes" all give false.
                boolean useTrustStore = "true".equals(getArgument("usetruststore"));
                insertService(serviceName, serviceType, serviceURL, cxSiteName, serviceUser, servicePassword, sharedSecret, useTrustStore, strategy, memcachedDAO);
            } else if (command.equals(CMD_UPDATE)) {
                DataServiceType serviceType = DataServiceType.fromString(getArgument("type"));
                String serviceName = getArgument("serviceName");
                String serviceURL = getArgument("url");
                String cxSiteName = getArgument("cxSiteName");
                String serviceUser = getArgument("dsuser");
                String servicePassword = getArgument("dspass");
                String sharedSecret = getArgument("sharedsecret");
                boolean useTrustStore = "true".equals(getArgument("usetruststore"));
                updateService(serviceType, serviceName, serviceURL, cxSiteName, serviceUser, servicePassword, sharedSecret, useTrustStore, strategy, memcachedDAO);
            } else if (command.equals(CMD_DELETE)) {
                // Delete reads only the type; any other named arguments are ignored.
                DataServiceType serviceType = DataServiceType.fromString(getArgument("type"));
                deleteService(serviceType, strategy, memcachedDAO);
            } else {
                // An unknown subcommand is thrown rather than returned so that the catch below
                // reports it together with the subcommand name.
                throw new HubRuntimeException(
                        "Expected " + CMD_INSERT + ", " + CMD_UPDATE + " or " + CMD_DELETE + " as second argument");
            }

            // Reached only when the subcommand returned without throwing.
            memcachedDAO.shutdown();

            setSuccess(true);
        } catch (HubRuntimeException e) {
            log.error(
                    "Error executing data service command " + command,
                    e);
            setErrorMessage("Error executing data service command "
                    + command + ". " + e.getMessage());
        }
    }

    /**
     * Insert a new Data Service. The service must not already have been defined.
     *
     * @param serviceName The service to be inserted (the name must not exist in the database)
     * @param serviceType The service type
     * @param serviceURL The service URl
     * @throws HubRuntimeException
     */
    private void insertService(String serviceName, DataServiceType serviceType, String serviceURL, String cxSiteName, String serviceUser, String servicePassword, String rnSharedSecret, boolean useTrustStore, JDBCStrategy strategy, MemcachedDAO memcachedDAO) throws HubRuntimeException {
        // A null here means the matching input was blank; the disabled-record path then skips that
        // update, and a new record gets a null password.
        String encodedPassword = null;
        String encodedSharedSecret = null;
        String encodedRNSharedSecret = null;

        // Name, type, URL and site name are all required for an insert, whereas update accepts
        // either name or URL alone.
        if (HubExecUtil.isBlank(serviceName)) {
            throw new HubRuntimeException("serviceName must be specified.");
        }

        if (serviceType == null) {
            throw new HubRuntimeException("serviceType must be specified.");
        }

        if (HubExecUtil.isBlank(serviceURL)) {
            throw new HubRuntimeException("url must be specified.");
        }

        if (HubExecUtil.isBlank(cxSiteName)) {
            throw new HubRuntimeException("cxSiteName must be specified.");
        }

        // User and password must come together: a user without a password, or a password without a
        // user, is rejected, so a blank user below also means a blank password.
        if (!HubExecUtil.isBlank(servicePassword)) {
            if (HubExecUtil.isBlank(serviceUser)) {
                throw new HubRuntimeException("serviceUser must be specified if servicePassword is provided");
            }

            try {
                encodedPassword = encoder.encodeToString(servicePassword);
            } catch (HubEncodingException e) {
                throw new HubRuntimeException("error encoding service password");
            }
        } else {
            if (!HubExecUtil.isBlank(serviceUser)) {
                throw new HubRuntimeException("servicePassword must be specified if serviceUser is provided");
            }
        }

        // A supplied secret is stored as the RN shared secret; when none is given only a warning
        // is logged here, and a brand-new record later gets a generated secret instead.
        if (!HubExecUtil.isBlank(rnSharedSecret)) {
            try {
                encodedRNSharedSecret = encoder.encodeToString(rnSharedSecret);
            } catch (HubEncodingException e) {
                throw new HubRuntimeException("error encoding shared secret");
            }
        } else {
            log.warn("Shared secret was not provided");
        }

        try {
            // Each check rethrows with the field name so the error message shown by exec says
            // which argument was rejected.
            WebUtil.checkTextForXSS(serviceName);
        } catch (HubRuntimeException e) {
            throw new HubRuntimeException("characters not allowed in service name were found",e);
        }

        try {
            WebUtil.checkTextForXSS(serviceURL);
        } catch (HubRuntimeException e) {
            throw new HubRuntimeException("characters not allowed in serviceURL were found",e);
        }

        try {
            WebUtil.checkTextForXSS(cxSiteName);
        } catch (HubRuntimeException e) {
            throw new HubRuntimeException("characters not allowed in cxSiteName were found", e);
        }


        DataServiceDAO dao = strategy.getDataServiceDAO();
        // Check if the service is already defined
        DataService service = dao.getByType(serviceType, true);
        if (service != null){

            if (service.isEnabled() ) {
                throw new HubRuntimeException(serviceType + " Data Service already exists, cannot insert");
            } else {
                // Update existing disabled service instead
                dao.updateServiceDetails(service.getId(), serviceName, null, serviceURL, cxSiteName, useTrustStore);
                // On the reused record a blank password or secret leaves the stored value as it
                // was.
                if (encodedPassword != null) {
                    dao.updatePassword(service.getId(), encodedPassword);
                }
                if (encodedRNSharedSecret != null) {
                    dao.updateRNSharedSecret(service.getId(), encodedRNSharedSecret);
                }
                // Both paths apply the same default user when none was given.
                if(HubExecUtil.isBlank(serviceUser)){
                    log.info("User default user for OPA RN Connection");
                    serviceUser = "OPA_Client";
                }
                dao.updateServiceUser(service.getId(), serviceUser);
            }
        } else {
            HubCollectionDAO hubCollectionDAO = strategy.getHubCollectionDAO();
            Set<String> targetCollections;

            if(HubExecUtil.isBlank(serviceUser)){
                log.info("User default user for OPA RN Connection");
                serviceUser = "OPA_Client";
            } else{
                log.info("User is explicitly set");
            }

            // default to default collection if it exists otherwise, add to all collections

            HubCollection coll = hubCollectionDAO.getCollectionByName(DEFAULT_COLLECTION_NAME);
            // Example: with no collection named "Default Collection" and collections A and B, the
            // set is {A, B}; with no collections at all the set passed below is empty.
            if(coll != null){
                targetCollections = Collections.singleton(coll.getName());
            } else {
                List<HubCollection> all = hubCollectionDAO.getAllCollections(true);
                targetCollections = new HashSet<String>(all.size());
                for (HubCollection c : all) {
                    targetCollections.add(c.getName());
                }
            }
            // Note that we do not support per data source authentication for the command line tools
            // yet.
            DataService ds = new DataService(serviceName, serviceType, null, serviceUser, serviceURL, cxSiteName, null, null, WSSecurityUseType.NONE, false, 0);
            ds.setEncodedPassword(encodedPassword);

            // A new record gets one of two secrets: the supplied one as the RN shared secret, or
            // else a freshly generated and encoded one as the shared secret.
            if (encodedRNSharedSecret != null) {
                ds.setEncodedRNSharedSecret(encodedRNSharedSecret);
            } else {
                try {
                    encodedSharedSecret = encoder.encodeToString(DataServiceService.generateSharedSecret());
                } catch (HubEncodingException e) {
                    throw new HubRuntimeException("error encoding password");
                }
                ds.setEncodedSharedSecret(encodedSharedSecret);
            }
            // The id returned by create is needed to link the collections, so the record must be
            // created first.
            int dsId = dao.create(ds);
            hubCollectionDAO.setCollectionsForDataServiceId(dsId, targetCollections);
        }

        // get() blocks until the asynchronous send finishes; failures are only logged, so the
        // database change stands and exec still reports success.
        if (memcachedDAO.isEnabled()) {
            Future<Boolean> b = memcachedDAO
                    .sendDataServiceMetaChangeMessageAsync();
            try {
                b.get();
            } catch (InterruptedException e) {
                log.error("Unable to notify clients of data service metadata updates using memcached - timeout", e);
            } catch (ExecutionException e) {
                log.error("Unable to notify clients of data service metadata updates using memcached - " + e.getMessage(), e);
            }
        }

    }

    /**
     * Delete a Data Service
     *
     * @param serviceType
     * @throws HubRuntimeException
     */
    private void deleteService(DataServiceType serviceType, JDBCStrategy strategy, MemcachedDAO memcachedDAO) throws HubRuntimeException {
        if (serviceType == null) {
            throw new HubRuntimeException("Service type must be specified.");
        }

        DataServiceDAO dao = strategy.getDataServiceDAO();

        DataService service = dao.getByType(serviceType);
        // A missing service is not an error here: a message is printed and exec still reports
        // success, unlike update, which throws.
        if (service != null) {
            if (actualDelete) {
                dao.deleteService(service.getId());
            } else {
                // status 1 marks the service as disabled
                dao.updateStatus(service.getId(), 1);
            }
            // Any exception from the send is caught and logged, so a notification failure does not
            // turn the delete into a failed command.
            if (memcachedDAO.isEnabled()) {
                try {
                    Future<Boolean> b = memcachedDAO.sendDataServiceMetaChangeMessageAsync();
                    b.get();
                } catch (Exception e) {
                    log.error("Unable to notify clients of data service metadata updates using memcached", e);
                }
            }

            // The message says deleted even when only the status was changed.
            System.out.println("Data Service '" + service.getName() + "' deleted");
        } else {
            System.out.println("No data service exists to be deleted");
        }
    }

    /**
     * Update a service URL or name.
     *
     * @param serviceName
     * @param serviceURL
     * @throws HubRuntimeException
     */
    private void updateService(DataServiceType serviceType, String serviceName, String serviceURL, String cxSiteName, String serviceUser, String servicePassword, String rnSharedSecret, boolean useTrustStore, JDBCStrategy strategy, MemcachedDAO memcachedDAO) throws HubRuntimeException {
        String newServiceName = null;
        String newServiceURL = null;
        String newCxSiteName = null;
        String encodedPassword = null;
        String encodedRNSharedSecret = null;

        // The character checks run on the raw arguments before the type check, so rejected
        // characters are reported even when the type is also missing.
        try {
            WebUtil.checkTextForXSS(serviceName);
        } catch (HubRuntimeException e) {
            throw new HubRuntimeException("characters not allowed in service name were found",e);
        }

        try {
            WebUtil.checkTextForXSS(serviceURL);
        } catch (HubRuntimeException e) {
            throw new HubRuntimeException("characters not allowed in serviceURL were found",e);
        }

        try {
            WebUtil.checkTextForXSS(cxSiteName);
        } catch (HubRuntimeException e) {
            throw new HubRuntimeException("characters not allowed in cxSiteName were found", e);
        }

        if (serviceType == null) {
            throw new HubRuntimeException("Service type must be specified.");
        }

        // Values of one character or less after trimming count as not given: for example -url=x
        // leaves the stored URL in place.
        if (serviceName != null && serviceName.trim().length() > 1) {
            newServiceName = serviceName;
        }
        if (serviceURL != null && serviceURL.trim().length() > 1) {
            newServiceURL = serviceURL;
        }

        if (cxSiteName != null && cxSiteName.trim().length() > 1) {
            newCxSiteName = cxSiteName;
        }

        // A site name alone is not enough; name or URL must pass the length test above.
        if (newServiceName == null && newServiceURL == null) {
            throw new HubRuntimeException("Either "
                    + "serviceName or serviceURL must be specified.");
        }


        // A blank password or secret leaves the stored value untouched; unlike insert, there is no
        // check that user and password come together.
        if (!HubExecUtil.isBlank(servicePassword)) {
            try {
                encodedPassword = encoder.encodeToString(servicePassword);
            } catch (HubEncodingException e) {
                throw new HubRuntimeException("error encoding service password");
            }
        }

        if (!HubExecUtil.isBlank(rnSharedSecret)) {
            try {
                encodedRNSharedSecret = encoder.encodeToString(rnSharedSecret);
            } catch (HubEncodingException e) {
                throw new HubRuntimeException("error encoding rn shared secret");
            }
        }

        DataServiceDAO dao = strategy.getDataServiceDAO();

        DataService service = dao.getByType(serviceType);
        if (service != null) {
            // Anything not given falls back to the stored value, so the details call below
            // rewrites unchanged fields with their current values.
            newServiceName = newServiceName != null ? newServiceName : service.getName();
            newServiceURL = newServiceURL != null ? newServiceURL : service.getUrl();
            newCxSiteName = newCxSiteName != null ? newCxSiteName : service.getCxSiteName();

            // useTrustStore is always written, so leaving it out sets it to false.
            dao.updateServiceDetails(service.getId(), newServiceName, null, newServiceURL, newCxSiteName, useTrustStore);
            // An omitted user (null) keeps the stored one, as an omitted password does. An empty
            // string is stored as given.
            if (serviceUser != null) {
                dao.updateServiceUser(service.getId(), serviceUser);
            }
            if (encodedPassword != null) {
                dao.updatePassword(service.getId(), encodedPassword);
            }
            if (encodedRNSharedSecret != null) {
                dao.updateRNSharedSecret(service.getId(), encodedRNSharedSecret);
            }

            // Notification failures are logged, and the update still counts as done.
            if (memcachedDAO.isEnabled()) {
                Future<Boolean> b = memcachedDAO.sendDataServiceMetaChangeMessageAsync();
                try {
                    b.get();
                } catch (Exception e) {
                    log.error("Unable to notify clients of data service metadata updates using memcached - " + e.getMessage(), e);
                }
            }

            // Prints the name now in effect, which is the stored name when none was given.
            System.out.println("Data Service '" + newServiceName + "' updated");

        } else {
            // Unlike delete, a missing service is an error that exec reports.
            throw new HubRuntimeException("No data service exists to be updated");
        }

    }

    /**
     * Print help on the command
     */
    public static void printHelp() {
        // Static so it can be called without building a command; prints one usage line per
        // subcommand.
        System.out.println("Data Service Commands:");
        System.out.println(CMD + " " + CMD_INSERT + " -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<database user> -dbpass=<database password> -name=<deployName> -type=<type> -serviceName=<service name> -url=<service url> -usetruststore=[true|false]");
        System.out.println(CMD + " " + CMD_UPDATE + " -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<database user> -dbpass=<database password> -name=<deployName> -type=<type> [-serviceName=<service name>] [-url=<service url>] -usetruststore=[true|false]");
        System.out.println(CMD + " " + CMD_DELETE + " -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<database user> -dbpass=<database password> -name=<deployName> -type=<type>");
    }


}
