package oracle.apps.crm.mobile.ui.bean.voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * VoiceMetadata
 * This class holds the metadata used to interpret voice commands.
 */
public class VoiceMetadata
  {
  /** Metadata maps used to process command categories */

  /** Patterns used to recognize the action of a command **/
  public static final Map<Pattern,String> commandPatternsToActionsMap = new HashMap();

  /**
   * The map is a HashMap, so the order in which patterns are tried is not fixed. If a phrase
   * matches more than one pattern, which one is found first can vary. All patterns map to "JUMP"
   * today, so only the captured groups could differ. Group 1 holds the verb phrase and group 2 the
   * rest of the command.
   */
  static 
    {
    commandPatternsToActionsMap.put(Pattern.compile("(go) (.+)"),          "JUMP");
    commandPatternsToActionsMap.put(Pattern.compile("(open) (.+)"),        "JUMP");
    // The lazy ".*?" stops at the first "to". "take me to accounts" gives group 1 "take me to" and
    // group 2 "accounts".
    commandPatternsToActionsMap.put(Pattern.compile("(take .*?to) (.+)"),  "JUMP"); // e.g. take me to ...
    commandPatternsToActionsMap.put(Pattern.compile("(show) (.+)"),        "JUMP"); // e.g. show me ...
    // The recognizer may return either the spaced or the hyphenated spelling, so both are listed.
    // Keep the two entries in step.
    commandPatternsToActionsMap.put(Pattern.compile("(pull up) (.+)"),     "JUMP"); // handle both spoken forms
    commandPatternsToActionsMap.put(Pattern.compile("(pull-up) (.+)"),     "JUMP"); // handle both spoken forms
    commandPatternsToActionsMap.put(Pattern.compile("(fetch) (.+)"),       "JUMP");
    commandPatternsToActionsMap.put(Pattern.compile("(find) (.+)"),        "JUMP");
    commandPatternsToActionsMap.put(Pattern.compile("(search) (.+)"),      "JUMP"); // e.g. search for ..., search my ..., search list for ...
    // "look through my list for leads" gives group 1 "look through my list for" and group 2
    // "leads".
    commandPatternsToActionsMap.put(Pattern.compile("(look .*?for) (.+)"), "JUMP"); // e.g. look for ..., look through my list for ...
    commandPatternsToActionsMap.put(Pattern.compile("(locate) (.+)"),      "JUMP");
    }

   /** a list of app dialog launchers and their associated custom URI schemes */
   public static final Map<String,String> appLaunchSchemes = new HashMap();

   /** List of commands to tell jokes */
   public static final ArrayList<String> jokeCommands = new ArrayList();

   /** List of unique skin-agnostic identifiers representing specific destinations in the UI */
   public static final List<String> objectIds = new ArrayList();
   /** Maps unique skin-agnostic identifiers to lists of keywords used to identify the final destinations */
   public static final Map<String,List<String>> objectIdToKeywordsMap = new LinkedHashMap();
   /** Maps keywords to unique skin-agnostic identifiers */
   public static final Map<String,String> keywordToObjectIdMap;
   /** Maps unique skin-agnostic identifiers to their display names */
   public static final Map<String,List<String>> objectIdToDisplayNamesMap = new HashMap();
  
   /** Maps objectIds to Features for feature-based voice scripting **/
   public static final Map<String,String> objectIdToFeaturesMap = new HashMap();
   /** Maps Features to objectIds **/
   public static final Map<String,String> featureToObjectIdMap;

   /** Maps featureIds to the API service that handles the data **/
   public static final Map<String,String> featureIdToServiceNameMap = new HashMap();

   /** Map immersive commands directly to features **/
   public static final Map<String,String> specialCommandsToFeaturesMap = new HashMap();
   /** Map saved-query commands directly to features **/
   public static final HashMap<String,String> savedSearchesToFeaturesMap = new HashMap<String,String>();
   
   /** Maps featureIds to labels **/
   public static final Map<String,String> featureIdToLabelMap = new HashMap();
   /** Maps saved-query commands directly to labels **/
   public static final Map<String,String> savedSearchesToLabelMap = new HashMap();

   /** Maps help text phrases to objectIds */
  public static final Map<String,String> voiceHelpTexts = new LinkedHashMap();

   /** List of jokes to tell the user */
   public static final List<String> jokes = new ArrayList();
   /** List of words that we want to be excluded from the commands that are processed */
   public static final List<String> exclusionWordList = new ArrayList();
   /** List of words that should map to 'yes' */
   public static final List<String> ayeCommands = new ArrayList();
   /** List of words that should map to 'no' */
   public static final List<String> nayCommands = new ArrayList();
   /** List of commands that should close the voice window.  e.g. 'bye', 'close', 'cancel' */
   public static final List<String> voiceWindowCloseCommands = new ArrayList();

  // Special command tokens
  public static final String TERMINATE_VOICE_SESSION = "TERMINATE_VOICE_SESSION";

  /**
   * This block fills the maps in a fixed order. The two final reverse maps are built from the
   * forward maps partway through, so every entry a reverse map must contain has to be added before
   * it is built.
   */
  static
    {      
    /** Add joke commands */
    jokeCommands.add("tell me a joke");    

    /** Add special commands that should just be redirected directly to certain features **/
    specialCommandsToFeaturesMap.put("whats on my calendar","Appointment");
    // Keys are whole phrases in lowercase without apostrophes, for example "whats next" rather
    // than "what's next". New keys should be written the same way. Values are feature names, the
    // same names used as values in objectIdToFeaturesMap.
    specialCommandsToFeaturesMap.put("whats next on my calendar","Appointment");
    specialCommandsToFeaturesMap.put("what is next on my calendar","Appointment");
    specialCommandsToFeaturesMap.put("whats coming up next","Appointment");
    specialCommandsToFeaturesMap.put("what is coming up next","Appointment");
    specialCommandsToFeaturesMap.put("whats on my task list","Task");
    specialCommandsToFeaturesMap.put("what is on my task list","Task");
    specialCommandsToFeaturesMap.put("what should i do next","Task");
    specialCommandsToFeaturesMap.put("whats next","Appointment");
    specialCommandsToFeaturesMap.put("what is next","Appointment");
    specialCommandsToFeaturesMap.put("whats up next","Appointment");
    specialCommandsToFeaturesMap.put("what is up next","Appointment");
    specialCommandsToFeaturesMap.put("todays calendar","Appointment");
    specialCommandsToFeaturesMap.put("todays appointments","Appointment");
    specialCommandsToFeaturesMap.put("take me home","Springboard");

    /** Add the basic pre-defined ObjectIds **/
    
    /** These objectIds are translated directly to feature-based launches **/
    objectIds.add("accounts");
    // Each id here should also have a keyword list. Every id except "help" and the app launchers
    // should also have a feature and display names, because the label and help templates look up
    // ids by name.
    objectIds.add("analytics");
    objectIds.add("appSettings");
    objectIds.add("appointments");
    objectIds.add("callReports");
    objectIds.add("contacts");
    objectIds.add("deals");
    objectIds.add("home");
    objectIds.add("leads");
    objectIds.add("opportunities");
    objectIds.add("partners");
    objectIds.add("serviceRequests");
    objectIds.add("tasks");
    objectIds.add("help");

    // special App launchers
    objectIds.add("app_osn");
    // These ids have no entry in featureIdToServiceNameMap or featureIdToLabelMap. They are
    // resolved through appLaunchSchemes instead.
    objectIds.add("app_oicmc");
    
    /** Add object-based keywords that map to the list of objectIds above to specify where the user should be taken, when navigating via keywords **/
    objectIdToKeywordsMap.put("accounts",Arrays.asList("account","accounts"));
    // objectIdToKeywordsMap is a LinkedHashMap, so this insertion order is kept. A keyword should
    // appear under only one id. Once the map is inverted into keywordToObjectIdMap, a keyword
    // listed under two ids could point to only one of them.
    objectIdToKeywordsMap.put("appSettings",Arrays.asList("settings","app settings","application settings"));
    objectIdToKeywordsMap.put("appointments",Arrays.asList("appointment","appointments","calendar"));
    objectIdToKeywordsMap.put("callReports",Arrays.asList("call report","call reports","calls to log"));
    objectIdToKeywordsMap.put("analytics",Arrays.asList("analytics","analytic reports","bi reports","bi report","reports","report","business intelligence report","business intelligence reports"));
    objectIdToKeywordsMap.put("contacts",Arrays.asList("contact","contacts"));
    objectIdToKeywordsMap.put("deals",Arrays.asList("deal","deals","deal registration","deal registrations"));
    objectIdToKeywordsMap.put("home",Arrays.asList("home","homepage","home page"));
    objectIdToKeywordsMap.put("leads",Arrays.asList("lead","leads"));
    objectIdToKeywordsMap.put("opportunities",Arrays.asList("opportunity","opportunities"));
    objectIdToKeywordsMap.put("partners",Arrays.asList("partner","partners"));
    objectIdToKeywordsMap.put("serviceRequests",Arrays.asList("service request","service requests"));
    objectIdToKeywordsMap.put("tasks",Arrays.asList("task","tasks"));

    // Special App launchers
    objectIdToKeywordsMap.put("app_osn",Arrays.asList("osn app","osn application","osn conversations","social app","social conversations"));
    // Keywords may be several words long, for example "incentive comp application". This is why
    // multi-word phrases are kept alongside the single words.
    objectIdToKeywordsMap.put("app_oicmc",Arrays.asList("commissions app","commissions application","ic app","ic application", "incentive comp","incentive comp app","incentive comp application", "incentive compensation","incentive compensations","incentive compensations app", "incentive compensations application"));

    // special help commands
    objectIdToKeywordsMap.put("help",Arrays.asList("help","voice help","help page","help commands", "voice commands", "supported voice commands"));    
    
    /** Add object-based display names that map to the list of objectIds above **/
    objectIdToDisplayNamesMap.put("accounts",Arrays.asList("Account","Accounts"));
    // Index 0 is the singular name and index 1 the plural. The "${id:n}" templates in
    // featureIdToLabelMap and voiceHelpTexts select one of these, so each list needs at least two
    // entries even when both are the same, as for "Home". "Calls To Log" at index 2 is never
    // selected by the templates here.
    objectIdToDisplayNamesMap.put("analytics",Arrays.asList("Analytics","Analytics"));
    objectIdToDisplayNamesMap.put("appSettings",Arrays.asList("Settings","Settings"));
    objectIdToDisplayNamesMap.put("appointments",Arrays.asList("Appointment","Appointments"));
    objectIdToDisplayNamesMap.put("callReports",Arrays.asList("Call Report","Call Reports","Calls To Log"));
    objectIdToDisplayNamesMap.put("contacts",Arrays.asList("Contact","Contacts"));
    objectIdToDisplayNamesMap.put("deals",Arrays.asList("Deal Registration","Deal Registrations"));
    objectIdToDisplayNamesMap.put("home",Arrays.asList("Home","Home"));
    objectIdToDisplayNamesMap.put("leads",Arrays.asList("Lead","Leads"));
    objectIdToDisplayNamesMap.put("opportunities",Arrays.asList("Opportunity","Opportunities"));
    objectIdToDisplayNamesMap.put("partners",Arrays.asList("Partner","Partners"));
    objectIdToDisplayNamesMap.put("serviceRequests",Arrays.asList("Service Request","Service Requests"));
    objectIdToDisplayNamesMap.put("tasks",Arrays.asList("Task","Tasks"));

    // Special App launchers
    objectIdToDisplayNamesMap.put("app_osn",Arrays.asList("OSN app","OSN app"));
    // The app launchers also follow the two-entry form, so a template such as "${app_osn:1}" would
    // still resolve.
    objectIdToDisplayNamesMap.put("app_oicmc",Arrays.asList("IC app","IC app"));

    // reverse map keywords to objectIds to support metadata lookups
    keywordToObjectIdMap = VoiceUtil.invertOneManyStringMap(objectIdToKeywordsMap);

    // At this point keywordToObjectIdMap has already been built from objectIdToKeywordsMap. Any
    // keyword added after that inversion would not be found by keyword lookups. Feature names from
    // here on are the keys used by featureIdToServiceNameMap, featureIdToLabelMap and the feature
    // values of specialCommandsToFeaturesMap.
    objectIdToFeaturesMap.put("accounts","Organization");
    objectIdToFeaturesMap.put("analytics","Analytics");
    objectIdToFeaturesMap.put("appSettings","Settings");
    objectIdToFeaturesMap.put("appointments","Appointment");
    objectIdToFeaturesMap.put("callReports","CallReport");
    objectIdToFeaturesMap.put("contacts","Person");
    objectIdToFeaturesMap.put("deals","Deal");
    objectIdToFeaturesMap.put("home","Springboard");
    objectIdToFeaturesMap.put("leads","Lead");
    objectIdToFeaturesMap.put("opportunities","Opportunity");
    objectIdToFeaturesMap.put("partners","PartnerProfile");
    objectIdToFeaturesMap.put("serviceRequests","ServiceRequest");
    objectIdToFeaturesMap.put("tasks","Task");
    objectIdToFeaturesMap.put("help","help");

    // reverse map the basic objectIds to features 1-1 for feature queries
    featureToObjectIdMap = VoiceUtil.invertOneOneStringMap(objectIdToFeaturesMap);

    // Special App launchers
    objectIdToFeaturesMap.put("app_osn", "APP_LAUNCH_OSN");
    // These two entries are added only after featureToObjectIdMap has been inverted. As a result,
    // "APP_LAUNCH_OSN" and "APP_LAUNCH_IC" exist only in the forward map and cannot be looked up
    // from feature to id. Moving these lines above the inversion would change that.
    objectIdToFeaturesMap.put("app_oicmc", "APP_LAUNCH_IC");

    // map each feature to the service name used to return the objects
    featureIdToServiceNameMap.put("Organization","accounts");
    // Appointment, CallReport and Task all share the "activities" service. The map is therefore
    // many-to-one and must not be inverted. Analytics, Settings, Springboard and help have no
    // service entry.
    featureIdToServiceNameMap.put("Appointment","activities");
    featureIdToServiceNameMap.put("CallReport","activities");
    featureIdToServiceNameMap.put("Person","contacts");
    featureIdToServiceNameMap.put("Deal","deals");
    featureIdToServiceNameMap.put("Lead","leads");
    featureIdToServiceNameMap.put("Opportunity","opportunities");
    featureIdToServiceNameMap.put("PartnerProfile","partners");
    featureIdToServiceNameMap.put("ServiceRequest","serviceRequests");
    featureIdToServiceNameMap.put("Task","activities");
    
    
    
    // populate a map to figure out which feature to invoke if saved-query-based commands are found
    savedSearchesToFeaturesMap.put("open leads","Lead");
    // Every key here must also be a key in savedSearchesToLabelMap. These phrases also begin with
    // "open", which matches the "(open) (.+)" pattern, so "open leads" could instead be read as a
    // jump to "leads".
    savedSearchesToFeaturesMap.put("open opportunities","Opportunity");
    savedSearchesToFeaturesMap.put("open tasks","Task");
    savedSearchesToFeaturesMap.put("open service requests","ServiceRequest");

    /** Add keyword-based display names for the features supported by this metadata **/
    featureIdToLabelMap.put("Organization","Here is your ${accounts:0} List.");
    // In "${leads:1}", "leads" is an objectId and 1 is an index into its display-name list. "Here
    // are your ${leads:1}." becomes "Here are your Leads.", and "${accounts:0}" becomes "Account".
    // Only ids present in objectIdToDisplayNamesMap can be used.
    featureIdToLabelMap.put("Analytics","Here is your ${analytics:0} dashboard.");
    featureIdToLabelMap.put("Appointment","Here are your ${appointments:1}.");
    featureIdToLabelMap.put("CallReport","Here are your ${callReports:1}.");
    featureIdToLabelMap.put("Person","Here is your ${contacts:0} list.");
    featureIdToLabelMap.put("Deal","Here are your ${deals:1}.");
    featureIdToLabelMap.put("Lead","Here are your ${leads:1}.");
    featureIdToLabelMap.put("Opportunity","Here are your ${opportunities:1}.");
    featureIdToLabelMap.put("PartnerProfile","Here are your ${partners:1}");
    featureIdToLabelMap.put("ServiceRequest","Here are your ${serviceRequests:1}.");
    featureIdToLabelMap.put("Settings","Here is the ${appSettings:0} page.");
    featureIdToLabelMap.put("Springboard","Here is your ${home:0} page.");
    featureIdToLabelMap.put("Task","Here is your ${tasks:0} list.");

    // Unlike featureIdToLabelMap, these labels are fixed text with no placeholders.
    savedSearchesToLabelMap.put("open leads","Here are your Open Leads.");
    savedSearchesToLabelMap.put("open opportunities","Here are your Open Opportunities.");
    savedSearchesToLabelMap.put("open tasks","Here are your Open Tasks.");    
    savedSearchesToLabelMap.put("open service requests","Here are your Open Service Requests."); 
    
    // Mapping for special app launchers (custom URI schemes supported by various apps)
    appLaunchSchemes.put("ANDROID_OSN_SCHEME", "com.oracle.osn.mobile.android");
    // Keys follow the pattern PLATFORM_APP_PURPOSE. SCHEME identifies the app, OPEN launches it
    // and INSTALL points to the store page. On Android, SCHEME is a package name while OPEN is a
    // URI scheme.
    appLaunchSchemes.put("ANDROID_OSN_OPEN", "osn://");
    appLaunchSchemes.put("ANDROID_OSN_INSTALL", "market://details?id=com.oracle.osn.mobile.android&hl=en");

    appLaunchSchemes.put("ANDROID_IC_SCHEME", "com.oracle.incentivecomp.mobilecommissions");
    appLaunchSchemes.put("ANDROID_IC_OPEN", "oicmc://");
    appLaunchSchemes.put("ANDROID_IC_INSTALL", "market://details?id=com.oracle.incentivecomp.mobilecommissions&hl=en");

    // On iOS, SCHEME and OPEN hold the same URI scheme.
    appLaunchSchemes.put("IOS_OSN_SCHEME", "osn://");
    appLaunchSchemes.put("IOS_OSN_OPEN", "osn://");
    appLaunchSchemes.put("IOS_OSN_INSTALL", "itms://itunes.apple.com/us/app/oracle-social-network-for-ios/id525917043");

    appLaunchSchemes.put("IOS_IC_SCHEME", "oicmc://");
    appLaunchSchemes.put("IOS_IC_OPEN", "oicmc://");
    appLaunchSchemes.put("IOS_IC_INSTALL", "itms://itunes.apple.com/us/app/oracle-mobile-commissions/id1102710382");
    
    // help text
    voiceHelpTexts.put("Open ${tasks:0} List","tasks");
    // voiceHelpTexts is a LinkedHashMap, so phrases are kept in this display order. Values are
    // objectIds, and templates use the same "${id:n}" form as the labels. Because phrases are the
    // keys, two help lines with the same text would leave only the later one.
    voiceHelpTexts.put("Open ${appointments:1}","appointments");
    voiceHelpTexts.put("Pull up ${appointments:1}","appointments");
    voiceHelpTexts.put("Pull up ${callReports:1}","callReports");
    voiceHelpTexts.put("Go to ${accounts:0} List","accounts");
    voiceHelpTexts.put("Go to ${contacts:0} List","contacts");
    voiceHelpTexts.put("Go to ${leads:0} List","leads");
    voiceHelpTexts.put("Go to ${opportunities:0} List","opportunities");
    voiceHelpTexts.put("Show me my ${partners:1}","partners");
    voiceHelpTexts.put("Show me my ${deals:1}","deals");
    voiceHelpTexts.put("What should I do next?","tasks");
    voiceHelpTexts.put("What's coming up next?","appointments");
    voiceHelpTexts.put("Open ${analytics:0}","analytics");
    // This marker entry separates the navigation examples above from the record-search examples
    // below. It depends on the map keeping insertion order, so it must stay between the two
    // groups.
    voiceHelpTexts.put("END_OF_JUMP_COMMANDS","END_OF_JUMP_COMMANDS");   
    voiceHelpTexts.put("Find ${tasks:0} 'Executive Demo Prep'","tasks");
    voiceHelpTexts.put("Find ${appointments:0} 'Key Account Call'","appointments");
    voiceHelpTexts.put("Find ${callReports:0} 'Key Account Call'","callReports");
    voiceHelpTexts.put("Open ${accounts:0} named 'Pinnacle Technology'","accounts");
    voiceHelpTexts.put("Open ${contacts:0} called 'Joshua Baker'","contacts");
    voiceHelpTexts.put("Open ${opportunities:0} called 'Elite Server Deal'","opportunities");
    voiceHelpTexts.put("Open ${partners:0} named 'Active Systems'","partners");
    voiceHelpTexts.put("Open ${deals:0} called 'Elite Server'","deals");

    // These are plain text with no placeholders, since the launcher display names are not
    // templated here.
    voiceHelpTexts.put("Social app","app_osn");
    voiceHelpTexts.put("Incentive Comp app","app_oicmc");
    
    // populate the jokes array
    jokes.add("Why did the chicken cross the road? To close the deal.");
    // Only the list order matters here. Any entry may be chosen.
    jokes.add("When everything's coming your way, you're in the wrong lane.");
    jokes.add("Whenever I find the key to success, someone changes the lock.");
    jokes.add("If you can't convince them, confuse them.");
    jokes.add("What did one wall say to another? Meet you at the corner.");
    jokes.add("Change is inevitable, except from a vending machine.");
    jokes.add("The early bird gets the worm, but the second mouse gets the cheese.");
    jokes.add("Bills travel through the mail at twice the speed of checks.");
    jokes.add("Why is it called tourist season if we can't shoot them?");
    jokes.add("How do you define a dysfunctional family? A family with more than one member!");
    jokes.add("How many programmers does it take to change a light bulb? None, it's a hardware problem.");
    jokes.add("In the 21st century deleting history is more important than making it.");
    jokes.add("Deleting an app makes the shaking panicked icons wonder who is being cut from the team.");
    jokes.add("Why do seagulls fly over the sea? Because if they flew over the bay they would be called bagels!");
    
    // populate the list of words that we want to exclude from any voice commands
    exclusionWordList.add("a");
    // Words are written in lowercase, except "I". Multi-word entries are not used in this list.
    exclusionWordList.add("an");
    exclusionWordList.add("the");
    exclusionWordList.add("I");
    exclusionWordList.add("me");
    exclusionWordList.add("my");
    exclusionWordList.add("we");
    exclusionWordList.add("us");
    exclusionWordList.add("our");
    exclusionWordList.add("he");
    exclusionWordList.add("his");
    exclusionWordList.add("she");
    exclusionWordList.add("her");
    exclusionWordList.add("they");
    exclusionWordList.add("their");
    exclusionWordList.add("is");
    exclusionWordList.add("are");
    exclusionWordList.add("was");
    exclusionWordList.add("were");
    exclusionWordList.add("on");
    exclusionWordList.add("in");
    exclusionWordList.add("at");
    exclusionWordList.add("to");
    exclusionWordList.add("into");
    exclusionWordList.add("by");
    exclusionWordList.add("for");
    exclusionWordList.add("about");
    exclusionWordList.add("from");
    exclusionWordList.add("all");
    exclusionWordList.add("every");
    exclusionWordList.add("each");
    
    // List
    exclusionWordList.add("list");
    
    // name
    exclusionWordList.add("name");
    // Both "name" and "named" are listed, for commands such as "open account named ...".
    exclusionWordList.add("named");
    
    // populate the list of commands that should mapped directly to "yes"
    ayeCommands.add("aye");
    // Entries are whole replies, including multi-word phrases such as "that is right". Both
    // apostrophe and no-apostrophe spellings appear, for example "thats right" and "that's
    // correct".
    ayeCommands.add("yes");
    ayeCommands.add("yeah");
    ayeCommands.add("ya");
    ayeCommands.add("correct");
    ayeCommands.add("thats right");
    ayeCommands.add("that is right");
    ayeCommands.add("yep");
    ayeCommands.add("right");
    ayeCommands.add("positive");
    ayeCommands.add("of course");
    ayeCommands.add("very well");
    ayeCommands.add("sure");
    ayeCommands.add("certainly");
    ayeCommands.add("absolutely");
    ayeCommands.add("indeed");
    ayeCommands.add("agree");
    ayeCommands.add("that's correct");
    ayeCommands.add("that is correct");
    
    // populate the list of commands that should mapped directly to "no"
    nayCommands.add("nay");
    // "of course not" begins with "of course", which is in ayeCommands. Whether it is read as yes
    // or no depends on the caller comparing whole phrases rather than prefixes.
    nayCommands.add("no");
    nayCommands.add("nope");
    nayCommands.add("nopes");
    nayCommands.add("na");
    nayCommands.add("nah");
    nayCommands.add("negative");
    nayCommands.add("not really");
    nayCommands.add("thats not what I meant");
    nayCommands.add("that is not what I meant");
    nayCommands.add("of course not");
    
    // list of immersive commands that will be mapped to special commands for closing the voice window            
    voiceWindowCloseCommands.add("cancel");
    // Short forms such as "close" and "stop" are whole commands. They sit alongside longer
    // variants, so each spoken form that should close the voice window has to be listed
    // explicitly.
    voiceWindowCloseCommands.add("cancel voice");
    voiceWindowCloseCommands.add("close");
    voiceWindowCloseCommands.add("close voice");
    voiceWindowCloseCommands.add("stop");
    voiceWindowCloseCommands.add("stop recognition");
    voiceWindowCloseCommands.add("stop voice recognition");
    voiceWindowCloseCommands.add("stop voice");
    voiceWindowCloseCommands.add("stop voice mode");
    voiceWindowCloseCommands.add("bye");
    voiceWindowCloseCommands.add("bye-bye");
    voiceWindowCloseCommands.add("exit");
    voiceWindowCloseCommands.add("exit voice");
    voiceWindowCloseCommands.add("exit voice mode");
    voiceWindowCloseCommands.add("exit voice recognition");      
  }
 }
