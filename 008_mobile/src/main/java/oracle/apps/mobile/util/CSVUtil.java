/*
 * Joins values into one comma-separated line ending in \n and appends it to the writer, turning
 * null into an empty field and quoting only fields that need it. The writer is neither flushed nor
 * closed here.
 */
package oracle.apps.mobile.util;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Writes comma-separated lines; a value holding a comma, quote or line break is quoted, with quotes doubled.
 */
public class CSVUtil {
  private static final char SEPARATOR = ',';

  public static void writeLine(FileWriter writer, List<Object> values) throws IOException {
    StringBuilder line = new StringBuilder();
    boolean first = true;
    for (Object value : values) {
      if (!first) {
        line.append(SEPARATOR);
      }
      first = false;
      line.append(escape(value == null ? "" : value.toString()));
    }
    line.append("\n");
    writer.append(line.toString());
  }

  private static String escape(String value) {
    // For example, a"b becomes "a""b" and x,y becomes "x,y", while plain text is returned
    // unchanged.
    if (value.indexOf(SEPARATOR) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 ||
        value.indexOf('\r') >= 0) {
      return "\"" + value.replace("\"", "\"\"") + "\"";
    }
    return value;
  }
}
