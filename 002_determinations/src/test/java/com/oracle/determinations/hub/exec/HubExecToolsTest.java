/*
 * Calls the mains of JSONReponseFormatter and PasswordGenerator directly in this JVM, with
 * System.in and System.out swapped for the text given and the text captured. The formatter checks
 * compare the whole JSON it prints, so any change to its field order or spacing must be matched
 * here.
 */
package com.oracle.determinations.hub.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.hub.util.PasswordGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The two small programs beside the tools, run through their mains as the README runs them:
 * JSONReponseFormatter (a tool's output on standard input, the operation and exit status as
 * arguments) and PasswordGenerator.
 */
public class HubExecToolsTest {

    /**
     * The second argument chooses the program: "formatter" runs JSONReponseFormatter and any other
     * value runs PasswordGenerator. The output is trimmed, so a trailing newline does not affect
     * the comparisons.
     */
    private static String main(String stdin, String mainName, String... args) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            if (mainName.equals("formatter")) {
                JSONReponseFormatter.main(args);
            } else {
                PasswordGenerator.main(args);
            }
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString("UTF-8").trim();
    }

    @Test
    public void formatterTakesTheAdminPasswordOutOfAResetAndReportsFailures() throws Exception {
        // With exit status 0 and a reset response, the password goes into adminpassword and the
        // user into adminuser; the raw input kept in debuginfo has the password replaced by ****.
        String reset = main("{ \"user\" :\"admin\", \"password\" : \"Secret123\" }\n", "formatter", "resetadminpasswordresponse", "0");
        assertEquals("{\"resetadminpasswordresponse\":{\"status\":\"Success\",\"adminpassword\":\"Secret123\",\"adminuser\":\"admin\","
                + "\"debuginfo\":[\"{ \\\"user\\\" :\\\"admin\\\", \\\"password\\\" : \\\"****\\\" }\"]}}", reset);

        // Exit status 1 gives status Failed; the input line goes into debuginfo as a single entry,
        // and the trailing blank lines add none.
        String failed = main("Database was not created due to errors\n\n", "formatter", "install_database", "1");
        assertEquals("{\"install_database\":{\"status\":\"Failed\",\"debuginfo\":[\"Database was not created due to errors\"]}}", failed);
    }

    /**
     * Without the exit-status argument, the formatter's main fails reading its second argument.
     */
    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void formatterNeedsTheExitStatus() throws Exception {
        main("", "formatter", "install_database");
    }

    @Test
    public void passwordGeneratorPrintsAPasswordOfTheDefaultPolicy() throws Exception {
        String password = main("", "generator");
        // A length of 8 is what the default policy produces with no arguments, and validate() with
        // a new generator checks it against that same policy.
        assertEquals(8, password.length());
        assertTrue(password, new PasswordGenerator().validate(password));
        assertTrue(password.matches(".*[a-z].*") && password.matches(".*[A-Z].*") && password.matches(".*[0-9].*"));
    }
}
