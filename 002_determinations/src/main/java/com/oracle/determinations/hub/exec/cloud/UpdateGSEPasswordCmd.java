/*
 * Stores an encoded password as the gse_auth configuration property. Both constructors read the
 * name and gsepass arguments through init; the array form also requires args[0] to be the command
 * name and throws HubRuntimeException otherwise. exec requires both values to be non-blank,
 * encodes the password with the standard encoder, and writes only the encoded string through a
 * JDBC-backed ConfigPropertyDAO. printResult prints a confirmation on success and otherwise falls
 * back to the parent's output.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class UpdateGSEPasswordCmd extends HubExecCommand {
    private static final Logger log = Logger.getLogger(UpdateGSEPasswordCmd.class);
    public static final String CMD = "reset_gse_password";
    private String deployName;
    /**
     * Created by the field initialiser, which runs before the constructor body calls init.
     */
    private Encoder encoder = EncoderFactory.getStandardEncoder();
    private String gsePassword;

    public UpdateGSEPasswordCmd(Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
        super(p, argumentMap, switchSet);
        init();
    }

    public UpdateGSEPasswordCmd(Properties p, String[] args) throws HubRuntimeException {
        super(p, args);
        // Compares against the same literal as CMD.
        if (!"reset_gse_password".equals(args[0])) {
            throw new HubRuntimeException("expected reset_gse_password as first argument");
        }
        init();
    }

    private void init() {
        this.deployName = getArgument("name");
        this.gsePassword = getArgument("gsepass");
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() throws HubRuntimeException {
        log.debug("exec called");
        try {
            if (HubExecUtil.isBlank(this.deployName)) {
                setErrorMessage("Deploy name cannot connection must be specified");
            } else {
                // This check returns directly, while the deploy-name check above falls through the
                // else to the end of the method; both leave success unset.
                if (HubExecUtil.isBlank(this.gsePassword)) {
                    setErrorMessage("Password cannot be null");
                    return;
                }

                JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
                JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);
                ConfigPropertyDAO configDAO = strategy.getConfigPropertyDAO();
                String passwordEncoded = null;

                // Encoding errors are caught separately, so the message names encoding and no
                // property is written.
                try {
                    passwordEncoded = this.encoder.encodeToString(this.gsePassword);
                } catch (HubEncodingException encodingError) {
                    log.error("Error encoding password.", encodingError);
                    setErrorMessage("Error encoding password: " + encodingError.getMessage());
                    return;
                }

                // Only the encoded form reaches the DAO; the plain password stays in the field.
                configDAO.insertStringProperty("gse_auth", passwordEncoded, true);
                setSuccess(true);
            }
        } catch (HubRuntimeException e) {
            setErrorMessage("Error setting gse auth password " + e.getMessage());
        }

    }

    @Override
    public void printResult() {
        if (isSuccess()) {
            System.out.println("GSE Authoristion password updated");
        } else {
            super.printResult();
        }

    }
}
