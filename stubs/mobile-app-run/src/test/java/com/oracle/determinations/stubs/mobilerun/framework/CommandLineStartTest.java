package com.oracle.determinations.stubs.mobilerun.framework;

import com.oracle.determinations.stubs.mobilerun.MobileAppRun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start command's options are read with the framework's command-line parser, then the app runs
 * the commands of a script file, printing each result, as the README's start command does.
 */
public class CommandLineStartTest {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  private int run(String... args) throws Exception {
    return MobileAppRun.run(args, new StringReader(""), new PrintStream(out, true, "UTF-8"),
                            new PrintStream(err, true, "UTF-8"));
  }

  @Test
  public void startsTheAppAndRunsTheScriptOfTheCommandLine() throws Exception {
    File root = Files.createTempDirectory("command-line").toFile();
    File script = new File(root, "commands.txt");
    Files.write(script.toPath(), ("// the signed-in user's territory, then an account from the server\n" +
                                  "get #{UserSettingsBean.getInstance().get('Territory')}\n" +
                                  "get #{TypeLibrary.getInstance().getPersistenceObject('accounts', '1002').City}\n" +
                                  "get #{nothing.here}\n")
                .getBytes(StandardCharsets.UTF_8));
    assertEquals(0, run("--server", "--root", root.getPath(), "-f", script.getPath()));
    String printed = out.toString("UTF-8");
    assertTrue(printed, printed.contains("CRM REST server on http://127.0.0.1:"));
    assertTrue(printed, printed.contains("\n= EMEA\n= Boston\n= null\n"));
  }

  @Test
  public void refusesAnOptionWithoutItsValue() throws Exception {
    assertEquals(2, run("--server", "--port"));
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("MobileAppRun"));
    assertEquals("", out.toString("UTF-8"));
  }
}
