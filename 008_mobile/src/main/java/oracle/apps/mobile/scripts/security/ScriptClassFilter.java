/*
 * Tells the Nashorn script engine which Java classes a script may reach. A class is hidden when
 * its name is null, when it appears in the fixed class list, or when its package exactly equals an
 * entry in the fixed package list. Both lists are static and shared by every instance, so a filter
 * holds no per-instance state.
 */
package oracle.apps.mobile.scripts.security;

import java.util.Arrays;
import java.util.List;

import org.openjdk.nashorn.api.scripting.ClassFilter;

/**
 * 
 * Provides ability to restrict Java classes and packages that can be accessed by scripts.
 *
 */
public class ScriptClassFilter implements ClassFilter {
  
  //restricted classes
  private static final List<String> _restrictedClasses =
    Arrays.asList("java.lang.System", "java.lang.Thread", "java.lang.Exception", "java.lang.ClassLoader", "java.lang.SecurityManager",
                  "java.lang.Runtime", "java.lang.Process", "java.lang.ProcessBuilder", "java.lang.ProcessHandle",
                  "java.io.File", "java.io.FileInputStream", "java.io.FileOutputStream", "java.io.FileReader",
                  "java.io.FileWriter", "java.io.RandomAccessFile");
  
  //restricted packages
  private static final List<String> _restrictedPackages =
    Arrays.asList("java.lang.reflect", "java.net", "java.lang.invoke", "java.nio.file");

  public ScriptClassFilter() {
    super();
  }

  /**
   * Nashorn calls this with a fully qualified class name; returning false makes that class
   * unavailable to scripts, and true leaves it reachable.
   */
  public boolean exposeToScripts(String className) {
    if ( className == null ) {
      return false;
    }
    if ( _restrictedClasses.contains(className) ) {
      return false;
    }
    // The package is compared as one whole string: for java.net.URL the derived key is java.net,
    // which is listed.
    if ( _restrictedPackages.contains(getPackageName(className)) ) {
      return false;
    }
    return true;
  }
  
  private String getPackageName(String fullyQualifiedName) {
    int lastDot = fullyQualifiedName.lastIndexOf('.');
    // A name with no dot belongs to no package and yields an empty package name, which no list
    // entry equals.
    if (lastDot == -1) {
        return "";
    }
    return fullyQualifiedName.substring(0, lastDot);
}
}
