/*
 * Checks that CommandLineArguments parses Option definitions by long and short name and reports a
 * required option that was left out. It also checks that missing values are filled from standard
 * input when the second argument of parse is true, and that parse fails once that input is used
 * up.
 */
package oracle.apps.mobile.cli;

import oracle.apps.mobile.cli.exception.AdfException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Command-line option parsing. */
public class CommandLineArgumentsTest {
    /**
     * The tests treat "u" as required, because leaving it out yields exactly one validation error;
     * "v" takes no value.
     */
    private static Option[] options() {
        return new Option[] { new Option("u", "user", "name", "user to sign in as", 1),
                              new Option("v", "verbose", null, "more output") };
    }

    @Test
    public void parsesValuesAndFlagsByShortAndLongName() throws Exception {
        CommandLineArguments arguments = new CommandLineArguments(options());
        // Passing false as the second argument turns prompting off, so only the given arguments
        // count.
        assertTrue(arguments.parse(new String[] { "--user", "jordan", "-v" }, false));
        assertEquals("jordan", arguments.getOption("u").getArg());
        // A flag given without a value reads back as the string "True".
        assertEquals("True", arguments.getOption("verbose").getArg());
    }

    @Test
    public void reportsAMissingRequiredOption() throws Exception {
        CommandLineArguments arguments = new CommandLineArguments(options());
        assertFalse(arguments.parse(new String[] { "-v" }, false));
        AdfException[] errors = arguments.getValidationErrors();
        assertNotNull(errors);
        assertEquals(1, errors.length);
        // Only the exception's package prefix is checked, not its message.
        assertTrue(errors[0].toString().startsWith("ERROR [oracle.apps.mobile.cli.exception."));
    }

    /**
     * The timeout stops the test if a prompt blocks waiting on standard input.
     */
    @Test(timeout = 10000)
    public void promptsForMissingOptionsFromStandardInput() throws Exception {
        // The real System.in is restored in finally, so later tests don't read this stream.
        java.io.InputStream in = System.in;
        // The two lines answer the prompts in option order: "jordan" for u, then "main" for s.
        System.setIn(new java.io.ByteArrayInputStream("jordan\nmain\n".getBytes()));
        try {
            CommandLineArguments arguments = new CommandLineArguments(new Option[] {
                new Option("u", "user", "name", "user", 1), new Option("s", "server", "name", "server", 1) });
            assertTrue(arguments.parse(new String[0], true));
            assertEquals("jordan", arguments.getOption("u").getArg());
            assertEquals("main", arguments.getOption("s").getArg());
            // input ended: the option stays missing
            assertFalse(new CommandLineArguments(options()).parse(new String[0], true));
        } finally {
            System.setIn(in);
        }
    }
}
