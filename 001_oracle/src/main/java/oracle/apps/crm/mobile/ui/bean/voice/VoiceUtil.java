/*
 * Static helpers for voice commands: text normalisation, placeholder filling, map inversion, and
 * authorization, demo-mode and network checks. Command text is cleaned by preprocessCommand, then
 * trimmed of boundary filler words and trailing close-window phrases using lists in VoiceMetadata.
 * ${ID:n} placeholders are filled from VoiceMetadata.objectIdToDisplayNamesMap.
 * checkObjectAuthorization maps an object to a MAF feature and a REST get privilege, and the
 * cached demoMode flag, refreshed by checkDemoMode, changes which feature IDs it looks for.
 */
package oracle.apps.crm.mobile.ui.bean.voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.FeatureInformation;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

/**
 * To handle util
 **/
public class VoiceUtil {
    
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(VoiceUtil.class);
    
    // Flag used to mock object authorization for Voice Demo
    private static boolean demoMode = false;
   
    /**
     * A convenience routine that takes a source map with one element to one string value, and returns a map with <i>inverted</i> key and values, suitable for inverted look up.
     * The keys and values in destination map are the reverse of source map. Note that this routine assumes well formed maps with values that are unique, otherwise one or more key-value pairs
     * will get lost in the inverted map. This is because the inverted key (the original value from the source map) returns only one of the original keys (last encountered).
     * @param sourceMap The source map containing key and value pairs
     * @return Returns a map that has values in the source map as keys.
     */
    public static Map<String, String> invertOneOneStringMap(Map<String, String> sourceMap) {
        // sourceMap must not be null. When two keys share a value, the key iterated last wins, and
        // a null value becomes a null key.
        Map<String, String> destinationMap = new HashMap<String, String>(sourceMap.size());
        for (Map.Entry<String, String> entry : sourceMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            destinationMap.put(value, key);
        }
        return destinationMap;
    }
    
    /**
     * A convenience routine that takes a source map with one element to list of string values, and returns a map with <i>inverted</i> key and value elements, suitable for inverted look up.
     * The keys and values in destination map are the reverse of source map. Note that this routine assumes well formed maps with values that are unique, otherwise one or more key-value pairs
     * will get lost in the inverted map. This is because the inverted key (the original value from the source map) returns only one of the original keys (last encountered).
     * @param sourceMap The source map containing key and value pairs
     * @return Returns a map that has values in the source map as keys.
     */
    public static Map<String, String> invertOneManyStringMap(Map<String, List<String>> sourceMap) {
        // LinkedHashMap keeps values in the order met, so {"open": ["show", "display"]} gives
        // show→open, then display→open. Null or empty lists add nothing, and a value shared by two
        // lists maps to the later key.
        Map<String, String> destinationMap = new LinkedHashMap<String, String>(sourceMap.size());
        for (Map.Entry<String, List<String>> entry : sourceMap.entrySet()) {
            String key = entry.getKey();
            List<String> listOfValues = entry.getValue();
            if (listOfValues != null && listOfValues.size() > 0) {
                for (String value : listOfValues) {
                    destinationMap.put(value, key);
                }
            }
        }
        return destinationMap;
    }

    /**
     * Matched characters are deleted outright, so "follow-up" becomes "followup", not two words.
     */
    private static final Pattern REDUNDANT_PUNCTUATION_REGEX    =
    Pattern.compile("[@#$%*+~`'\"_-]"); /* The hyphen is at the end, to avoid the need to escape it */
    /**
     * These marks are replaced by a space so the words around them stay apart.
     */
    private static final Pattern PUNCTUATION_REGEX = Pattern.compile("[.,;:?&!]");
    private static final Pattern EXCESS_WHITESPACE_REGEX = Pattern.compile("\\s+");
    /**
     * Captures the text inside ${...}, made only of letters, digits, underscore and colon, such as
     * OBJECT_ID:1 from ${OBJECT_ID:1}.
     */
    private static final Pattern VARIABLE_REF_REGEX = Pattern.compile("\\$\\{([a-zA-Z0-9_:]+)\\}");
    
    public static String preprocessCommand(String command) {
        // command must not be null. Trimming comes first, so a final mark can leave one trailing
        // space: "  Open the Lead-List, please! " ends as "open the leadlist please ".
        command = command.trim();
        /* Remove redundant punctuation; significant punctuation like . is handled in the next step */
        command = REDUNDANT_PUNCTUATION_REGEX.matcher(command).replaceAll("");
        /* Replace all significant punctuation marks like ',' with a space */
        command = PUNCTUATION_REGEX.matcher(command).replaceAll(" ");
        /* Ensure that there are no more than one consecutive spaces */
        command = EXCESS_WHITESPACE_REGEX.matcher(command).replaceAll(" ");
        /* Convert to lower case, so that matching regexes can remain compact */
        command = command.toLowerCase(java.util.Locale.ROOT);
        return command;
    }

    /**
     * For certain Voice intents, the system arrives at a document or result multiple objects that have to be spoken or displayed in succession. This method is called to handle these situations, where
     * text strings contain code like ${OBJECT_ID:1}. These in turn are used to look up <code>VoiceMetadata.objectIdToDisplayNamesMap</code> and substitute
     * the code with an actual value from the list (zero based index that follows the code)
     * @param original
     * @return
     */
    public static String replaceObjectReferences(String original) {
        if (original != null) {
            StringBuffer newString = new StringBuffer();
            Matcher matcher = VARIABLE_REF_REGEX.matcher(original);
            while (matcher.find()) {
                String objectRef = matcher.group(1);
                String replacement = "";
                /* Here we will separate the object name and array index */
                if (objectRef.indexOf(':') > 0) {
                    String[] objectRefParts = objectRef.split(":");
                    String objectId = null;
                    int nameIndex = 0;
                    objectId = objectRefParts[0];
                    if (objectRefParts.length > 1) { // first part is objectId, second part is index
                        try {
                            // For ${OBJECT_ID:1} the parts are "OBJECT_ID" and "1", so the second
                            // display name is used; a non-numeric index falls back to 0.
                            nameIndex = Integer.parseInt(objectRefParts[1]);
                        } catch (NumberFormatException ex) {
                            nameIndex = 0;
                        }
                    }
                    if (objectId != null) {
                        // An object ID that is not in the map also leaves the reference replaced
                        // by an empty string.
                        List<String> displayNames = VoiceMetadata.objectIdToDisplayNamesMap.get(objectId);
                        if (displayNames != null) {
                            replacement = displayNames.get(nameIndex);
                        }
                    }
                }
                // quoteReplacement keeps a '$' or '\' in a display name from being read as a group
                // reference.
                matcher.appendReplacement(newString, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(newString);
            return newString.toString();
        } else {
            return null;
        }
    }

    /**
     * To check whether a sentence contains a specified word, surrounded by spaces
     * @param sentence
     * @param word
     * @return
     */
    public static int stringContainsWord(String sentence, String word) {
        sentence = " " + sentence + " ";
        // Padding both ends lets a word at the start or end match. The result is the word's start
        // index in the unpadded sentence, or -1: "lead" in "open lead" is found at 5 in " open
        // lead ", which is also where it starts in the original. Only spaces count as boundaries,
        // so "lead," would not match.
        return sentence.indexOf(" " + word + " ");
    }

    /**
     * This method attempts to strip all normally unnecessary words from the beginning or end of a command, so that the core verb and noun can be best identified.
     * Leaving in unnecessary words like "the", "a", "this", "that", "please" could have the matching performing poorly.
     * @param command
     * @return the command with the exclusion words at its beginning and end stripped out
     */
    public static final String stripBoundaryExclusionWords(String command) {
        if (command == null) {
            return "";
        }
        // Repeated spaces give empty strings. At the edges they are skipped like exclusion words,
        // but between i and j they are kept.
        String[] words = command.split(" ");
        List<String> selectedWords = new ArrayList<String>();
        int i;
        for (i = 0; i < words.length; i++) {
            String word = words[i].trim();
            if (!word.isEmpty() && !VoiceMetadata.exclusionWordList.contains(word)) {
                break;
            }
        }
        if (i >= words.length) {
            return ""; // Empty command if I had to strip out everything, like the user said "Hi Voice. nothing else. bye"
        }
        int j;
        // j scans back from the end the same way, so only the edges are trimmed. If "please" and
        // "the" were exclusion words, "please open the lead" would give i=1 and j=3, returning
        // "open the lead" with the inner "the" kept.
        for (j = words.length - 1; j >= 0; j--) {
            String word = words[j].trim();
            if (!word.isEmpty() && !VoiceMetadata.exclusionWordList.contains(word)) {
                break;
            }
        }
        if (j < 0 || i > j) {
            return ""; // Empty command if I had to strip out everything, like the user said "Hi Voice. please help. bye" or "Voice Voice Voice"
        } else {
            for (; i <= j; i++) {
                selectedWords.add(words[i].trim());
            }
            return String.join(" ", selectedWords);
        }
    }
    
    /**
     * Utility method to repeatedly resolve a command to eliminate words that correspond to specific "close window" 
     * VoiceIntent statements at the end of a command. A command that is itself a close window command resolves
     * to the session termination command.
     * @param command all lowercase. All VoiceIntent statements that could qualify as a close window command may only
     * be in lower case
     * @return the resolved command string after removing VoiceIntent statements
     */
    public static String eliminateCloseWindowCommand(String command) {
      // Each pass strips at most one trailing " <closeCommand>", using the first list entry that
      // matches, until a pass finds nothing. If "close" were listed, "open leads close close"
      // would become "open leads". "close close" would first become "close" and then, as a whole
      // close command, "TERMINATE_VOICE_SESSION".
      boolean isProcessingOver = false;
      // Now repeatedly match and replace
      while (isProcessingOver == false) {
        boolean foundMatch = false;
        for (String closeCommand : VoiceMetadata.voiceWindowCloseCommands) {
          if (command.endsWith(" " + closeCommand)) {
            command =
                  command.substring(0, command.length() - (closeCommand.length() + 1)); // 1 for the space
            foundMatch = true;
            break; // the inner for loop
          } else if (closeCommand.equals(command)) {
            command =
                  "TERMINATE_VOICE_SESSION";
            // Leaving foundMatch false ends the loop at once, so the sentinel is never tested
            // against the list.
            foundMatch = false;
            break; // the inner for loop
          }
        }
        if (foundMatch == false) {
          isProcessingOver = true;
        }
      }
      return command;
    }
    
    

    /**
     * Checks that the feature of the given object exists and that the user has get access to its service.
     * @param objectId
     * @return
     */
    public static boolean checkObjectAuthorization(String objectId) {
        String featureId = VoiceMetadata.objectIdToFeaturesMap.get(objectId);
        if (logger.isLoggable(Level.INFO)) {
            logger.info(new StringBuilder().append("VOICE - CheckAuthorization - Passed object id=").append(objectId).append(", corresponding feature id=").append(featureId).toString());
        }
        // An object with no mapped feature is authorized without further checks. So is one whose
        // feature starts with APP_LAUNCH_ or is Springboard or Settings, ignoring case.
        if (featureId != null && !(featureId.startsWith("APP_LAUNCH_") || "Springboard".equalsIgnoreCase(featureId) || "Settings".equalsIgnoreCase(featureId))) {
            // We do not check for app launch, springboard or settings.
            try {
                /* Modify the feature ID with demo_zeh added in the beginning if demo mode is ON */
                if(isDemoMode()) {
                   // In demo mode the prefixed ID is used both to find the installed feature and
                   // to look up its service name.
                   featureId = "Demo_ZEH_" + featureId;
                }
                // The result is false in only two cases: no container feature has exactly this ID,
                // or the feature has a mapped service whose get privilege is not granted.
                FeatureInformation[] features = AdfmfContainerUtilities.getFeatures();
                boolean isValidFeature = false;
                for (FeatureInformation feature : features) {
                    if (feature.getId().equals(featureId)) {
                        /* feature exists, check service access next */
                        isValidFeature = true;
                        break;
                    }
                }
                if (!isValidFeature) return isValidFeature;
              String serviceName = VoiceMetadata.featureIdToServiceNameMap.get(featureId);
                if (serviceName != null) {
                    // Boolean.valueOf accepts only "true", ignoring case, so any other privilege
                    // value denies access.
                    Object isAccessGrantedObj = AdfmfJavaUtilities.getELValue(new StringBuilder().append("#{securityContext.userGrantedPrivilege['RestServiceResourceType:get:").append(serviceName).append("']}").toString());
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info(new StringBuilder().append("VOICE - CheckAuthorization - Service name for the feature=").append(serviceName).append(", acs get access=").append(isAccessGrantedObj).toString());
                    }
                    if (isAccessGrantedObj != null && Boolean.valueOf(isAccessGrantedObj.toString())) {
                        // If get access is granted
                        return true;
                    } else {
                        return false;
                    }
                } else {
                  /* Treat this feature as authorized because it was not found in the service mapping */
                  return true;
                }
            } catch (Exception ex) {
                // Any exception during the feature or privilege lookup counts as authorized.
                return true;
            }
        }
      /* For all the special cases where no check is made */
      return true;
    }

    /**
     * Converts line breaks to HTML break tags.
     * @param input
     * @return
     */
    public static String newLinesToHtmlBreaks(String input) {
        // \r\n is replaced before \n so a Windows line break becomes one <br> with no stray \r; a
        // lone \r is not converted, and input must not be null.
        input = input.replaceAll("\r\n", "<br>");
        return input.replaceAll("\n", "<br>");
    }

    public static void checkDemoMode() {
        // isDemoMode and checkObjectAuthorization read only this cached value, so a change in
        // Utility.isDemoMode is seen only after this runs.
        demoMode =  Utility.isDemoMode() ;
    }
    
    public static boolean isDemoMode() {
        return demoMode;
    }
    
    public static void exitVoiceDemo(){
        // The voice flags are cleared only in demo mode, so outside it they keep the values set at
        // login.
        if( VoiceUtil.isDemoMode() ) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.voiceSupportEnabled}" , false);
            AdfmfJavaUtilities.setELValue("#{applicationScope.isVoicePoSet}" , false);
            demoMode = false;
        }
    }
    public static void enterVoiceDemo(){
        // Sets the voice flags synchronously but leaves demoMode unchanged, since checkDemoMode
        // sets it; an unset playback preference defaults to true, as at login.
        AdfmfJavaUtilities.setELValue("#{applicationScope.voiceSupportEnabled}" , true);
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.enableCapture}", true);
        AdfmfJavaUtilities.setELValue("#{applicationScope.isVoicePoSet}" , true);
        Object enablePlayBack = AdfmfJavaUtilities.getELValue("#{preferenceScope.application.enablePlayBack}");
        if (enablePlayBack == null) {
          AdfmfJavaUtilities.setELValue("#{preferenceScope.application.enablePlayBack}" , true);
        }
    }
    
    public static boolean isNetworkAvailable() {
        DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
        String networkStatus = deviceManager.getNetworkStatus();
        // Any non-null status other than NotReachable, unknown or none, ignoring case, counts as
        // reachable; a null status counts as offline.
        if(networkStatus != null && !networkStatus.equalsIgnoreCase("NotReachable") && !networkStatus.equalsIgnoreCase("unknown") && !networkStatus.equalsIgnoreCase("none"))
        {
            
            return true;
        }
        return false;
        
    }
}
