/*
 * Holds user-facing error message texts as public string constants, each named by a numbered code.
 */
package oracle.apps.crm.vertical.cg.ui.synopsis;

/**
 * Error codes for mobile synopsis functionality.
*/
public class OracleMobileSynopsisErrorCodes {

   /**
    * These are compile-time constant strings, so the compiler copies their text into every class
    * that references them. Editing a message therefore needs those classes rebuilt too.
    */
   public static final String SE14001 = "Something went wrong,Please contact administrator.";
   public static final String SE14002 = "Could not find synopsis file on the server,Please contact administrator.";
   public static final String SE14003 = "Something went wrong while unzipping the syn file,Please check syn file on the server or contact administrator.";
   public static final String SE14004 = "Invalid input for the Javascript API";
   public static final String SE14005 = "Data file header is empty. Please ensure that headers in data file are not null or empty.";
   public static final String SE14006 = "Table name cannot be empty for the Javascript API";
   public static final String SE14007 = "Something went wrong during launch.Please contact administrator.";
   /**
    * Ends with a colon and no value, so it reads as a prefix that a caller completes by appending
    * a line number.
    */
   public static final String SE14008 = "Invalid input.";
   /**
    * Also ends with a colon, so it reads as a prefix that a caller completes with the name of
    * whatever failed.
    */
   public static final String SE14009 = "Could not get synopsis report name.Please contact administrator.";
   public static final String SE14010 = "Project name cannot be empty.Please contact administrator.";
   public static final String SE14011 = "Table name cannot be empty.Please contact administrator.";
   public static final String SE14012 = "Child name cannot be empty.Please contact administrator.";
   public static final String SE14013 = "Field value cannot be empty.Please contact administrator.";
   public static final String SE14014 = "Failed to get attachment name from db.Please contact administrator.";
   public static final String SE14015 = "Failed to get attachment file content from db.Please contact administrator.";
   public static final String SE14016 = "Error occured at line number:";
   public static final String SE14017 = "Something went wrong with:";
}
