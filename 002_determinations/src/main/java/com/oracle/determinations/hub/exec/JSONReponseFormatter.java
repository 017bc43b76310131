package com.oracle.determinations.hub.exec;

import com.oracle.determinations.util.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Formats the selected OPA Hub response
 */
public class JSONReponseFormatter {

	private static final String DEPLOY_OPA = "provisioningresponse";
	private static final String RESET_ADMIN_PWD = "resetadminpasswordresponse";
	private static final String DEPLOY_EXISTING_DB = "provisioningresponseexistingdb";
	private static final String LIST_PROPERTIES = "listpropertiesresponse";
	/**
	 * Groups are greedy, so a line with more quoted fields still matches whole but the captured
	 * values may take in extra text.
	 */
	private static final String userPwdMatch = "\\s*\\{\\s*"
			+ "\"user\"\\s*:\\s*\"(.+)\"\\s*,\\s*"
			+ "\"password\"\\s*:\\s*\"(.+)\"\\s*\\}";

	/**
	 * Command line parameters are:
	 * <ol>
	 * <li>operation name</li>
	 * <li>exit code</li>
	 * </ol>
	 * 
	 * The operation name is used in the returned JSON to indicate the operation
	 * that was executed.
	 */
	public static void main(String[] args) {
		// Two arguments are required; a missing or non-numeric exit code ends main with an
		// exception.
		String operation = args[0];
		int exitCode = Integer.parseInt(args[1]);

		InputStreamReader isReader = new InputStreamReader(System.in);
		BufferedReader bufReader = new BufferedReader(isReader);
		ArrayList<String> unformattedInput = new ArrayList<String>();

		// A read error is printed and reading goes on; the loop stops only when readLine returns
		// null.
		while (true) {
			try {
				String inLine = null;
				if ((inLine = bufReader.readLine()) != null) {
					unformattedInput.add(inLine);
				} else {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (DEPLOY_OPA.equals(operation)) {
			System.out
					.println(formatForUsernamePassword(unformattedInput, operation, exitCode));
		} else if (RESET_ADMIN_PWD.equals(operation)) {
			System.out
					.println(formatForUsernamePassword(unformattedInput, operation, exitCode));
		} else if (DEPLOY_EXISTING_DB.equals(operation)) {
			System.out
					.println(formatForUsernamePassword(unformattedInput, operation, exitCode));
		} else if (LIST_PROPERTIES.equals(operation)) {
			System.out
					.println(formatForListProperties(unformattedInput, operation, exitCode));
		} else {

			System.out.println(formatStandardResponse(unformattedInput,
					operation, exitCode));
		}
	}

	/**
	 * Processing for operations that return an admin user name and
	 * password
	 * 
	 * @param unformattedInput
	 *            The stdout and stderr from the executed command.
	 * @param responseName
	 *            the operation name
	 * @param exitCode
	 *            the exit code
	 * @return a json string
	 */
	private static String formatForUsernamePassword(
			ArrayList<String> unformattedInput, String responseName,
			int exitCode) {
		JSONObject deploy = new JSONObject();

		Pattern userPwdPattern = Pattern.compile(userPwdMatch);

		String user = null;
		String password = null;

		String status = (exitCode == 0) ? "Success" : "Failed";
		deploy.put("status", status);

		ArrayList<String> debugLines = new ArrayList<String>(
				unformattedInput.size());
		for (String line : unformattedInput) {
			if (line == null)
				continue;
			if (line.trim().length() == 0)
				continue;

			// Only the first matching line on a successful run is used for the admin credentials;
			// later matches are kept as plain debug lines.
			if (exitCode == 0 && user == null) {
				Matcher m = userPwdPattern.matcher(line);
				if (m.matches()) {
					user = m.group(1);
					password = m.group(2);

					deploy.put("adminpassword", password);
					deploy.put("adminuser", user);

					// The password is masked in the debug copy of the line but stays unmasked in
					// adminpassword.
					if (password != null && password.trim().length() > 0) {
						// mask out the password string prior to populating the
						// debuginfo
						line = line.replace(password, "****");
					}
				}
			}
			debugLines.add(line);
		}

		// Unlike the standard response, debuginfo is always present here, as an empty array when
		// nothing was printed.
		deploy.put("debuginfo", debugLines.toArray(new String[debugLines
				.size()]));

		JSONObject response = new JSONObject();
		response.put(responseName, deploy);
		return response.toString();
	}

	/**
	 * Formats a standard response
	 * 
	 * @param unformattedInput
	 *            The stdout and stderr from the executed command.
	 * @param responseName
	 *            the operation name
	 * @param exitCode
	 *            the exit code
	 * @return a json string
	 */
	private static String formatStandardResponse(
			ArrayList<String> unformattedInput, String responseName, int exitCode) {
		JSONObject deploy = new JSONObject();

		String status = (exitCode == 0) ? "Success" : "Failed";
		deploy.put("status", status);

		ArrayList<String> debugLines = new ArrayList<String>(
				unformattedInput.size());
		for (String line : unformattedInput) {
			// add all the non-blank debuginfo lines
			if (line == null)
				continue;
			if (line.trim().length() == 0)
				continue;

			line = responseLineEscape(line);

			debugLines.add(line);
		}

		if (debugLines.size() > 0) {
			deploy.put("debuginfo", debugLines.toArray(new String[debugLines
					.size()]));
		}
		JSONObject response = new JSONObject();
		response.put(responseName, deploy);

		return response.toString();
	}

	/**
	 * Escape individual response lines.
	 * 
	 * @param line
	 *            the line to escape
	 * @return the line with tabs replaced by spaces
	 */
	private static String responseLineEscape(String line) {
		line = line.replace("\t", "    ");
		return line;
	}

	private static String formatForListProperties(
			ArrayList<String> unformattedInput, String responseName,
			int exitCode) {
		// Exactly one output line on success is taken as a ready JSON fragment and spliced in
		// unparsed; any other case falls back to the standard format.
		if (exitCode == 0 && unformattedInput.size() == 1) {
			StringBuffer response = new StringBuffer();
			response.append("{ ");
			response.append("\"");
			response.append(responseName);
			response.append("\": {");
			
			response.append("\"status\":\"Success\", ");
			response.append(unformattedInput.get(0));
			
			response.append(" }");
			response.append(" }");
			return response.toString();
		} else {
			return formatStandardResponse(unformattedInput, responseName, exitCode);
		}
	}
}
