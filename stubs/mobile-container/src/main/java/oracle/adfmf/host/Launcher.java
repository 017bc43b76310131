// Stand-in for the mobile container's start-up: does the container's part for a run on this machine.
// It reads the container settings, starts the application's lifecycle listener, registers data controls
// and managed beans, then runs EL commands typed on stdin or read from a file, printing each result.
package oracle.adfmf.host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

/**
 * Usage: {@code Launcher [-settings file] [-listener class] [-dc name=class]... [-bean name=class]... [-script file]}
 * <p>Commands, one a line: {@code get #{expr}}, {@code set #{expr} value}, {@code invoke #{bean.method}},
 * {@code record} (prints the calls the container recorded), {@code quit}. Lines starting with # are skipped.
 */
public class Launcher {
  public static void main(String[] args) throws Exception {
    String script = null;
    oracle.adfmf.application.LifeCycleListener listener = null;
    for (int i = 0; i < args.length; i++) {
      String option = args[i];
      String value = i + 1 < args.length ? args[++i] : "";
      if (option.equals("-settings")) {
        Host.loadSettings(value);
      } else if (option.equals("-listener")) {
        listener = (oracle.adfmf.application.LifeCycleListener) newInstance(value);
      } else if (option.equals("-dc")) {
        Host.registerDataControl(name(value), newInstance(className(value)));
      } else if (option.equals("-bean")) {
        Host.registerBean(name(value), newInstance(className(value)));
      } else if (option.equals("-script")) {
        script = value;
      } else {
        throw new IllegalArgumentException("unknown option " + option);
      }
    }
    if (listener != null) {
      listener.start();
      listener.activate();
    }
    try (Reader in = script == null ? new InputStreamReader(System.in, "UTF-8") : new FileReader(script)) {
      run(new BufferedReader(in), System.out);
    } finally {
      if (listener != null) {
        listener.deactivate();
        listener.stop();
      }
    }
  }

  private static String name(String assignment) {
    return assignment.substring(0, assignment.indexOf('='));
  }

  private static String className(String assignment) {
    return assignment.substring(assignment.indexOf('=') + 1);
  }

  private static Object newInstance(String className) throws Exception {
    return Class.forName(className).getDeclaredConstructor().newInstance();
  }

  /** Runs EL commands until the end of input or "quit". */
  public static void run(BufferedReader in, PrintStream out) throws Exception {
    String line;
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      if (line.equals("quit")) {
        break;
      }
      try {
        if (line.startsWith("get ")) {
          out.println(AdfmfJavaUtilities.getELValue(line.substring(4).trim()));
        } else if (line.startsWith("set ")) {
          String rest = line.substring(4).trim();
          int end = rest.indexOf('}') + 1;
          AdfmfJavaUtilities.setELValue(rest.substring(0, end), rest.substring(end).trim());
        } else if (line.startsWith("invoke ")) {
          String expression = line.substring(7).trim();
          Object result;
          try {
            result = AdfmfJavaUtilities.getMethodExpression(expression, Object.class, new Class[0])
              .invoke(AdfmfJavaUtilities.getELContext(), new Object[0]);
          } catch (javax.el.MethodNotFoundException e) {
            // An action listener: the container hands it the action event.
            result = AdfmfJavaUtilities.getMethodExpression(expression, Object.class, new Class[] { ActionEvent.class })
              .invoke(AdfmfJavaUtilities.getELContext(), new Object[] { new ActionEvent() });
          }
          out.println(result);
        } else if (line.equals("record")) {
          for (String call : Host.getRecord()) {
            out.println(call);
          }
          Host.clearRecord();
        } else {
          out.println("unknown command: " + line);
        }
      } catch (Exception e) {
        out.println("error: " + e);
      }
    }
  }
}
