/*
 * Command-line entry point for a small set of administrative commands. It loads settings from a
 * properties file opened relative to the working directory, appends any arguments read from
 * standard input to the command-line ones, and picks a command object by the first command-line
 * argument. The chosen command runs exec and then printResult, and prints its error message if it
 * failed. An unknown or missing command name prints usage text instead. A failing command does not
 * change the exit status; only a thrown Throwable ends the process with status 1.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exec.customer.ListConfigPropertiesCustomerCommand;
import com.oracle.determinations.hub.exec.customer.SetConfigPropertiesCustomerCommand;

import java.io.FileInputStream;
import java.util.Properties;

public class HubExecAdminCmdLine {

    public static final String HUB_EXEC_PROP_FILE = "opahub_exec.properties";
	
	public static void main( String args[] ){
	
		try{
			final Properties  props = new Properties();
			props.load( new FileInputStream( HUB_EXEC_PROP_FILE ) );
			
			HubExecCommand cmd = null;
			
            // Standard-input arguments go after the command-line ones; for example args
            // [reset_password, a] plus stdin [b] give allArgs [reset_password, a, b]. Because only
            // args[0] selects the command, stdin alone can never pick one.
            StdinTimedReader stdinReader = new StdinTimedReader(20, 1);
            String[] stdinArgs = stdinReader.getStdinArgs();
            String[] allArgs = new String[args.length + stdinArgs.length];
            System.arraycopy(args, 0, allArgs, 0, args.length);
            System.arraycopy(stdinArgs, 0, allArgs, args.length, stdinArgs.length);

			if( args.length > 0 ){
			    switch ( args[ 0 ] ) {
				case "reset_password":
                    ResetPasswordCmd rpc = new ResetPasswordCmd( props, allArgs );
                    // This entry point asks reset_password for plain-text output instead of JSON.
                    rpc.setJsonOutput(false);
					cmd = rpc;
					break;

                case "list_properties":
                    cmd = new ListConfigPropertiesCustomerCommand( props, allArgs );
					break;

                case "set_property":
                    cmd = new SetConfigPropertiesCustomerCommand( props, allArgs );
							break;

                case "external_auth":
                    cmd = new SetExternalAuthCmd( props, allArgs );
                    break;

                case "kick_memcached":
                    cmd = new KickMemcachedCommand( props, allArgs );
                            break;

                case "upload_deployment":
                    cmd = new DeployProjectCommand( props, allArgs );
                    break;

                case "download_deployment":
                    cmd = new DownloadDeploymentCommand( props, allArgs );
                    break;

                default:
                    break;
			    }
			}

			if( cmd != null ){
				cmd.exec();
				cmd.printResult();
				
				// The failure is only printed; main then returns normally, so the process exit
				// status does not show it.
				if( !cmd.isSuccess() ){
					System.out.println( cmd.getErrorMessage() );
				}
			}else{
				// Reached for both an unrecognised name and an empty argument list.
				printHelp();				
                System.out.println();
				ListConfigPropertiesCustomerCommand.printHelp();				
                System.out.println();
                SetConfigPropertiesCustomerCommand.printHelp();
                System.out.println();
				ResetPasswordCmd.printHelp();
                System.out.println();
                DownloadDeploymentCommand.printHelp();
                System.out.println();
                DeployProjectCommand.printHelp();
                System.out.println();
                SetExternalAuthCmd.printHelp();
                System.out.println();
			}
		}catch( Throwable t ){
			t.printStackTrace();
			System.exit(1);
		}

	}
	
	private static void printHelp() {
            System.out.println( "OPA Hub Command Line\n" );
	}
}
