package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 *  This class generically deals with WebLogic installation paths. logic will look for directories under MW_HOME using
 *  the following assumptions:
 *
 *         MW_HOME: this is the key parent directory, it must be specified as an environment variable or valued as the 2
 *                  parent directories of the working directory. Most other paths are relative to MW_HOME
 *
 *       WLST Path: MW_HOME + /wlserver_{version} + common/bin
 *
 *   WL Domain Dir: MW_HOME + user_projects/domains/
 */
public final class WeblogicEnv {

    private static final Logger log = Logger.getLogger (WeblogicEnv.class);

    /**
     * WLST output is logged under its own "WLST" logger name, so it can be routed apart from this
     * class's messages.
     */
    private static final Logger WLST_LOG = Logger.getLogger ("WLST");

    /**
     *  Location of the weblogic.xml file, relative to the env root directory.
     */
    public static final String WEBLOGIC_XML_FILENAME = "WEB-INF/weblogic.xml";

    /**
     *  True when running on Windows.
     */
    private final boolean windowsOS;

    /**
     *  OS Sensitive CTOR.
     *
     *  @param windowsOS    true when running on Windows
     */
    public WeblogicEnv (boolean windowsOS) {
        this.windowsOS = windowsOS;
    }

    /**
     *  Returns the WL MW_HOME root directory or null.
     *
     *  @return WL MW_HOME root directory or null
     */
    public String getMWHome () {

        String mwHomePath = System.getenv ("MW_HOME");

        // The fallback applies both when MW_HOME is unset and when it names something that is not
        // a directory.
        if (mwHomePath == null || ! new File (mwHomePath).isDirectory ()) {
            final String workingDir = System.getenv ("user.dir");
            // This goes two levels up from the working directory value, which matches the class
            // comment's rule for MW_HOME.
            final File mwHome = new File (workingDir, "../../");
            if (! mwHome.isDirectory ()) {
                return null;
            }

            mwHomePath = mwHome.getAbsolutePath ();
        }

        final File mwHome = new File (mwHomePath);
        final String[] files = mwHome.list (new FilenameFilter () {
            @Override
            public boolean accept (final File dir, final String name) {
                return name.startsWith ("wlserver") && new File (dir, name).isDirectory ();
            }
        });

        // Exactly one wlserver* directory must exist under the home; with none or several, no home
        // is reported and callers fall back to their own defaults.
        if (files.length == 1) {
            // Normalising collapses the "../../" segments of the fallback path, so
            // "/opt/mw/app/bin/../../" is returned as "/opt/mw".
            return Paths.get (mwHomePath).normalize ().toString ();
        }

        return null;
    }

    /**
     *  Returns the assumed location for the WLST Dir.
     *
     *  @return assumed location for the WLST Dir or null
     */
    public String getDefaultWeblogicWLSTDir () {

        final String mwHomePath = getMWHome ();
        if (mwHomePath != null) {
            final File mwHome = new File (mwHomePath);
            final String[] files = mwHome.list (new FilenameFilter () {
                @Override
                public boolean accept (final File dir, final String name) {
                    return name.startsWith ("wlserver") && new File (dir, name).isDirectory ();
                }
            });

            if (files.length == 1) {
                // The WLST path is only returned if the wlst script for this OS is present.
                // Otherwise the environment variable below is tried instead.
                final Path wlstDirPath = Paths.get (mwHomePath, files[0], "common/bin").toAbsolutePath ().normalize ();
                if (validateWLSTDir (wlstDirPath.toString ())) {
                    return wlstDirPath.toString ();
                }
            }
        }

        // This value is returned as given, without validateWLSTDir, and only when the derived
        // directory is absent or invalid.
        if (System.getenv ().containsKey ("WEBLOGIC_WLST_DIR")) {
            return System.getenv ().get ("WEBLOGIC_WLST_DIR");
        }

        return null;
    }

    /**
     *  Returns the assumed location for the Domain Dir.
     *
     *  @return assumed location for the Domain Dir or null
     */
    public String getDefaultWeblogicDomain () {

        final String mwHomePath = getMWHome ();
        if (mwHomePath != null) {
            final File domainsDir = new File (mwHomePath, "user_projects/domains");
            if (domainsDir.isDirectory ()) {
                final String[] domains = domainsDir.list (new FilenameFilter () {
                    @Override
                    public boolean accept (final File dir, final String name) {
                        return new File (dir, name).isDirectory ();
                    }
                });

                // The domain is guessed only when exactly one subdirectory exists; several domains
                // are ambiguous and fall through to the environment variable.
                if (domains.length == 1) {
                    final Path wlDomainPath = Paths.get (domainsDir.getAbsolutePath (), domains[0]).toAbsolutePath ().normalize ();
                    if (validateWLDomainDir (wlDomainPath.toString ())) {
                        return wlDomainPath.toString ();
                    }

                }
            }
        }

        // As with the WLST dir, this override is used unvalidated and only after the derived
        // domain fails.
        if (System.getenv ().containsKey ("WEBLOGIC_DOMAIN_DIR")) {
            return System.getenv ().get ("WEBLOGIC_DOMAIN_DIR");
        }

        return null;
    }

    /**
     *  Determines if the Domain Dir is valid, there is a "servers" and "security" sub-dir.
     *
     *  @param wlDomainDir  Domain Dir
     *
     *  @return true/false
     */
    public boolean validateWLDomainDir (final String wlDomainDir) {
        // Null, empty or whitespace-only paths are rejected before touching the file system.
        if (wlDomainDir == null || wlDomainDir.trim ().length () < 1) {
            return false;
        }

        final File dir = new File (wlDomainDir);
        if (!dir.isDirectory () || !dir.canRead ()) {
            log.info ("Dir: '" + wlDomainDir + "' is *not* a directory or cannot be read");
            return false;
        }

        log.debug ("Dir: " + wlDomainDir + " is a directory and can be read");
        final File serversDir = new File (dir, "servers");
        if (serversDir.isDirectory ()) {
            log.debug ("Dir: '" + wlDomainDir + " contains a 'servers' directory");
        } else {
            log.info ("Dir: '" + wlDomainDir + "' does not contain a 'servers' directory");
            return false;
        }
        final File securityDir = new File (dir, "security");
        if (securityDir.isDirectory ()) {
            log.debug ("Dir: '" + wlDomainDir + " contains a 'security' directory");
        } else {
            log.info ("Dir: '" + wlDomainDir + "' does not contain a 'security' directory");
            return false;
        }

        return true;
    }

    /**
     *  Determines if the wlstDir is valid, if there is a wlst script in the directory.
     *
     *  @param wlstDir  WLST Dir
     *
     *  @return true/false
     */
    public boolean validateWLSTDir (final String wlstDir) {
        if (wlstDir == null || wlstDir.trim ().length () < 1) {
            return false;
        }

        final File dir = new File (wlstDir);

        if (!dir.canRead () || !dir.isDirectory ()) {
            return false;
        }

        log.debug ("Dir: '" + wlstDir + "' is a directory and can be read");
        // The script name chosen here must match the one executeWLST launches, or a directory
        // could validate but fail to run.
        final File wlstExec = this.windowsOS
                            ? new File (wlstDir, "wlst.cmd")
                            : new File (wlstDir, "wlst.sh");

        if (wlstExec.exists () == false) {
            log.info ("Dir: '" + wlstDir + "' does not contain wlst executable");
            log.info ("Dir: '" + wlstDir + "' could not be located");
            return false;
        }

        return true;
    }

    /**
     *  Determine if an Weblogic Admin Server URL is valid, currently this means not null and not blank
     *
     *  @param wlAdminUrl   WL Admin Server URL
     *
     *  @return true/false
     */
    public boolean validateWlAdminUrl (final String wlAdminUrl) {
        // Only null or blank fails; the URL's form and scheme are not checked.
        if (wlAdminUrl == null || wlAdminUrl.trim ().length () < 1) {
            return false;
        }
        return true;
    }

    /**
     *  Execute a WLST command.
     *
     *  @param wlstFile         WLST script
     *  @param wlstDir          WLST dir
     *  @param wlDomainDir      WL Domain dir
     *  @param wlstArgs         WLST script args[]
     *  @param wlstStdin        WLST script stdin
     *
     *  @return integer return code from wlst
     *
     *  @throws HubRuntimeException    error executing wlst
     */
    public int executeWLST (
        final String wlstFile,
        final String wlstDir,
        final String wlDomainDir,
        final String[] wlstArgs,
        final InputStream wlstStdin
    ) throws HubRuntimeException {
        if (wlstDir == null) {
            throw new HubRuntimeException ("WLST Dir must be specified");
        }
        if (wlDomainDir == null) {
            throw new HubRuntimeException ("WebLogic Domain Directory must be specified");
        }

        // The command line args to wlst need to be quoted for windows OS
        if (this.windowsOS) {
            // Each argument is quoted in place, so the caller's array is changed. For example,
            // C:\my dir becomes "C:\my dir". Calling this twice with the same array quotes twice.
            for (int i = 0; i < wlstArgs.length; i++) {
                wlstArgs[i] = "\"" + wlstArgs[i] + "\"";
            }
        }

        // The layout is [0] launcher, [1] script, then the args. With 3 args the array has length
        // 5.
        final String[] processArgs = new String [wlstArgs.length + 2];
        if (this.windowsOS) {
            processArgs[0] = wlstDir + "/wlst.cmd";
        } else {
            processArgs[0] = wlstDir + "/wlst.sh";
        }
        log.info ("executing  wlst command: " + processArgs[0] + " script: " + wlstFile);
        for (int idx = 0; idx < wlstArgs.length; idx++) {
            log.info ("    " + wlstArgs[idx]);
        }
        processArgs[1] = wlstFile;
        System.arraycopy (wlstArgs, 0, processArgs, 2, wlstArgs.length);

        try {
            final Process p =
                new ProcessBuilder (processArgs)
                    .directory (new File (wlDomainDir))
                    .redirectErrorStream (true)
                    .start ();

            // The reader thread starts before stdin is fed, so merged stdout/stderr keep draining.
            // A full output pipe could otherwise block the child while we are still writing to it.
            wlstInputStreamToLogOrOut (p.getInputStream (), System.out);

            if (wlstStdin != null) {
                final BufferedReader stdInReader = new BufferedReader(new InputStreamReader(wlstStdin));
                String line;
                while ((line = stdInReader.readLine ()) != null) {
                    // Lines are written as read by readLine, with a newline terminator appended and
                    // the platform default charset used.
                    p.getOutputStream ().write ((line + "\n").getBytes ());
                }
            }

            // Closing stdin signals end of input to WLST; left open, a script reading stdin could
            // wait forever.
            p.getOutputStream ().close ();

            p.waitFor ();

            // This is read only after waitFor, so exitValue cannot throw for a still-running
            // process. Output lines may still be in the reader thread at this point.
            return p.exitValue ();

        } catch (final IOException | InterruptedException e) {
            // An interrupt is wrapped like an I/O failure, and the thread's interrupt flag is not
            // restored.
            throw new HubRuntimeException ("error executing wlst command", e);
        }
    }

    /**
     * Print an InputStream to the logger. lines starting with stdout: go to both out & logger The rest only go to logger
     */
    private void wlstInputStreamToLogOrOut (final InputStream inputStream, final PrintStream out) {
        final Thread t = new Thread (new Runnable () {
            @Override
            public void run () {
                String line = null;

                try (final BufferedReader br = new BufferedReader (new InputStreamReader (inputStream))) {
                    while ((line = br.readLine ()) != null) {
                        // Only lines with the exact "stdout: " prefix reach the given stream, with
                        // the prefix stripped: "stdout: done" prints "done". Every line, stripped
                        // or not, goes to the WLST logger.
                        if (line.startsWith ("stdout: ")) {
                            line = line.substring ("stdout: ".length ());
                            out.println (line);
                        }
                        WLST_LOG.info (line);
                    }

                } catch (final IOException e) {
                    // Read errors end the copy loop but never reach executeWLST's caller.
                    e.printStackTrace ();
                }
            }
        });
        // As a daemon, this thread cannot keep the JVM alive if the child's output stream never
        // closes.
        t.setDaemon (true);
        t.start ();
    }

    /**
     *  Returns the default Admin Server value.
     *  @return the default Admin Server value
     */
    public String getDefaultAdminServer () {
        // This is a fixed default, not read from the domain configuration.
        return "AdminServer";
    }

    /**
     *  Returns the default Admin Server URL value.
     *  @return the default Admin Server URL value
     */
    public String getDefaultAdminServerURL () {
        // This is the fixed local default, t3 on localhost:7001. Nothing in this class checks it.
        return "t3://localhost:7001";
    }
}
