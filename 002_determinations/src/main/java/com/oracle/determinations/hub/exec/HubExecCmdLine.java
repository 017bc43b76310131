/*
 * Command-line entry point for installation and maintenance commands. It loads settings from a
 * properties file opened relative to the working directory, merges the command-line arguments with
 * any read from standard input, and maps the first command-line argument to a command object. A
 * chosen command runs exec and then printResult, and the process exits with status 0 on success or
 * 1 on failure. An unknown or missing name is logged and only a short header is printed, and the
 * process ends without an explicit exit call. Any Throwable, including one from loading the
 * properties, prints a stack trace and exits with status 1.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exec.cloud.BuildEarCommand;
import com.oracle.determinations.hub.exec.cloud.ClearUserEmailCommand;
import com.oracle.determinations.hub.exec.cloud.DataServiceCmd;
import com.oracle.determinations.hub.exec.cloud.InstallFullCmd;
import com.oracle.determinations.hub.exec.cloud.InstallLoggingCommand;
import com.oracle.determinations.hub.exec.cloud.ListPublicConfigPropertiesCommand;
import com.oracle.determinations.hub.exec.cloud.SetPublicConfigPropertiesCommand;
import com.oracle.determinations.hub.exec.cloud.UninstallDatabaseCommandCloud;
import com.oracle.determinations.hub.exec.cloud.UpdateGSEPasswordCmd;
import com.oracle.determinations.hub.exec.cloud.UpdateXACMLCommand;
import com.oracle.determinations.hub.exec.customer.UninstallDatabaseCommand;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class HubExecCmdLine {

	private static final Logger log = Logger.getLogger( HubExecCmdLine.class );	
    public static final String HUB_EXEC_PROP_FILE = "opahub_exec.properties";
	
	public static void main( String args[] ){
	
		try{
			final Properties  props = new Properties();
			props.load( new FileInputStream( HUB_EXEC_PROP_FILE ) );
			
			HubExecCommand cmd = null;
			
			// Standard-input arguments are appended after the command-line ones, so a command sees
			// for example [install_full, x, y] when x comes from the command line and y from
			// standard input.
			StdinTimedReader stdinReader = new StdinTimedReader(20, 1);
			String stdinArgs[] = stdinReader.getStdinArgs();
			String allArgs[] = new String[args.length + stdinArgs.length];
			System.arraycopy(args, 0, allArgs, 0, args.length);
			System.arraycopy(stdinArgs, 0, allArgs, args.length, stdinArgs.length);
			
			if( args.length > 0 ){
				// Only the real command line names the command; arguments from standard input can
				// never select one.
				String cmdName = args[ 0 ];
				switch ( cmdName ) {
					case "install_full":
						cmd = new InstallFullCmd( props, allArgs );
						break;

					case "dataservice":
						cmd = new DataServiceCmd( props, allArgs );
						break;

					case "build_webapps":
						cmd = new BuildWebappsCommand( props, allArgs );
						break;
	
					case "build_ear":
						cmd = new BuildEarCommand( props, allArgs );
						break;
	
					case "install_database":
						cmd = new InstallDatabaseCommand( props, allArgs );
						break;
	
					case "uninstall_database":
						cmd = new UninstallDatabaseCommand(props, allArgs);
						break;
						
					case "uninstall_database_cloud":
						cmd = new UninstallDatabaseCommandCloud(props, allArgs);
						break;
	
					case "install_logging":
						cmd = new InstallLoggingCommand( props, allArgs );
						break;
	
					case "update_memcached":
						cmd = new UpdateMemcachedCommand( props, allArgs );
						break;
	
					case "reset_password":
						cmd = new ResetPasswordCmd( props, allArgs );
						break;

					case "check_empty_database":
						cmd = new CheckEmptyDatabaseCommand( props, allArgs );
						break;

					case "clear_user_email":
						cmd = new ClearUserEmailCommand( props, allArgs );
						break;

					case "upgrade_database":
						cmd = new UpgradeDatabaseCommand( props, allArgs );
						break;
					case "list_properties":
						cmd = new ListPublicConfigPropertiesCommand( props, allArgs );
						break;
					case "set_properties":
						cmd = new SetPublicConfigPropertiesCommand( props, allArgs );
						break;
						
					case "update_encodingkey":
						cmd = new UpdateEncodingKeyCommand( props, allArgs );
						break;
					case "test_encodingkey":
						cmd = new TestEncodingKeyCommand( props, allArgs );
						break;
						
					case "update_xacml":
						cmd = new UpdateXACMLCommand( props, allArgs );
						break;
						
					case "reset_encoded":
						cmd = new ResetEncodedData( props, allArgs );
						break;
					case "kick_memcached":
						cmd = new KickMemcachedCommand( props, allArgs );
						break;
					case "reset_gse_password":
						cmd = new UpdateGSEPasswordCmd( props, allArgs );
						break;
					default:
						// No command is chosen, so control falls through to printHelp below.
						log.error( "Command not found for " + cmdName);
						break;
				}
			}else{
				log.error( "No command argument provided");
			}

			if( cmd != null ){
				log.debug( "executing command" );
				cmd.exec();
				cmd.printResult();
			
				// The exit status carries the command's result, 0 for success and 1 for failure,
				// so whatever started the process can check it.
				if( !cmd.isSuccess() ){
					System.exit( 1 );
				}
				else{
					System.exit( 0 );
				}
			}else{
				// Unlike the admin entry point, this prints only the header line and no help for
				// individual commands.
				printHelp();
			}
		}catch( Throwable t ){
			// The exit status is 1 here as well, the same as when a command reports failure.
			t.printStackTrace();
			System.exit(1);
		}

	}
	
	private static void printHelp() {
            System.out.println( "OPA Hub Command Line\n" );
	}
}
