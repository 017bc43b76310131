/*
 * Turns a spoken command string into one shared static VoiceData result that callers read back,
 * and schedules navigation to an app feature on a background thread. interpretVoiceCommand
 * preprocesses the text and then takes one of two paths. If VoiceStack holds no pending prompts,
 * it tries seeded commands and then the verb/predicate patterns from VoiceMetadata. Otherwise it
 * reads the input as a yes/no answer to the prompt on top of the stack. Recognised commands go to
 * the handle* methods, which rebuild interpretedVoiceData and usually call resetFeature; that
 * method checks the target against the container's feature list and starts a ResetThread. Anything
 * unrecognised ends in handleNonInterpretedCommand, which replaces the result with a hint and
 * keeps listening.
 */
package oracle.apps.crm.mobile.ui.bean.voice;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfmf.framework.FeatureInformation;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.ui.bean.voice.exception.FeatureNotAuthorizedException;
import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * VoiceEngine : Core module to
 *  1) Interpret and parse voice commands from Plug-in.
 *  2) Supplies different interpreted data in the form of VoiceData
 */
public class VoiceEngine {
    
    // Logger object. 
    private static ADFMobileLogger logger = 
        ADFMobileLogger.createLogger(VoiceEngine.class);
    /**
     * The single result object that most methods return. Every handler replaces or changes it, so
     * it only ever holds the outcome of the latest interpretation.
     */
    private static VoiceData interpretedVoiceData = new VoiceData();
    /**
     * Default wait in milliseconds before a ResetThread resets the target feature; the
     * two-argument resetFeature passes it on.
     */
    private static final int RESET_DELAY = 2000;    
    /**
     * Prefix for feature ids that launch an external app instead of navigating. Ids that start
     * with it are sent to handleAppPunchOut rather than resetFeature.
     */
    private static final String APP_LAUNCH = "APP_LAUNCH";
    
    /**
     * Returns VoiceData object containing all information related to the voice command.
     * @return
     */
    public static VoiceData getVoiceData() {
        // Returns the shared object itself. Changes made in place, as terminateVoiceSession does,
        // are therefore seen by anyone already holding it.
        return interpretedVoiceData;
    }
    
    /**
     * Clears interpreted VoiceData
     */
    static void clearVoiceData() {
        // Replaces the object rather than clearing its fields, so a reference taken earlier
        // through getVoiceData keeps the old values.
        interpretedVoiceData = new VoiceData();
    }
    
    /**
     * The core module that processes voice commands and generates interpreted voice data
     * @param voiceCommand
     * @return
     * @throws FeatureNotAuthorizedException
     */
    public static VoiceData interpretVoiceCommand(String voiceCommand) throws FeatureNotAuthorizedException {
        // Blanks the target-feature EL value before every interpretation. A ResetThread sets it
        // again only when a navigation is actually scheduled.
        AdfmfJavaUtilities.setELValue("#{applicationScope.voiceTargetFeature}", "");

        // A null command skips all parsing and falls through to the plain hint at the end of the
        // method.
        if (voiceCommand != null) {
            log("VOICE :: Raw Voice command - " + voiceCommand);

            // featureId stays null here and is passed down that way; each handler looks up its own
            // target and uses the parameter only as a local.
            String featureId = null;
            String command = null;
            String verb = null;
            String predicate = null;

            voiceCommand = VoiceUtil.preprocessCommand(voiceCommand);
            log("VOICE :: Voice command after preproceesing- " + voiceCommand);

            // Get current featureId. 
            String currentFeatureId = AdfmfJavaUtilities.getFeatureId(); //current Feature Id
            
            // strippedCommand is taken before eliminateCloseWindowCommand runs, so it comes from
            // the preprocessed text, not from that call's result. handleSeededCommands matches it
            // against bare object keywords.
            String strippedCommand = VoiceUtil.stripBoundaryExclusionWords(voiceCommand);
            voiceCommand = VoiceUtil.eliminateCloseWindowCommand(voiceCommand);
            if ("TERMINATE_VOICE_SESSION".equals(voiceCommand)) {
                return terminateVoiceSession();
            }
            // An empty stack means no yes/no prompt is pending, so the input is parsed as a new
            // command.
            if (VoiceStack.isEmpty()) {
                // Seeded commands (jokes, bare object keywords, special commands) win over the
                // patterns. A non-null result means interpretedVoiceData is already filled and a
                // navigation may already be scheduled.
                if (handleSeededCommands(voiceCommand, featureId, strippedCommand) != null) {
                    return interpretedVoiceData;
                }
                // Check for pattern match and extract various objects / command/predicate.
                for (Pattern pattern : VoiceMetadata.commandPatternsToActionsMap.keySet()) {
                    // Matches command against supported patterns.
                    Matcher matcher = pattern.matcher(voiceCommand);
                    // Per-pattern flag; it only becomes true when find() succeeds for this
                    // pattern.
                    boolean isMatching = false;
                    // If pattern match is found, extract its parts; an empty predicate yields a hint message.
                    if (matcher.find()) {
                        //Extract the command,verb and predicate
                        isMatching = true;
                        // Group 0 is the whole match, group 1 the verb and group 2 the predicate.
                        // Every pattern in the map therefore needs at least two capture groups, or
                        // group(2) throws.
                        command = matcher.group(0).trim();
                        verb = matcher.group(1).trim();
                        predicate = matcher.group(2).trim();
                        predicate = 
                                VoiceUtil.stripBoundaryExclusionWords(predicate);
                        // A predicate that is empty once the exclusion words are stripped returns
                        // a hint at once, without trying the remaining patterns.
                        if (predicate == null || "".equals(predicate)) {
                            return handleNonInterpretedCommand(command, verb, 
                                                               predicate);
                        }
                    }
                    // Most branches below return, so usually the first matching pattern decides
                    // the result. Only the unknown-object path at the end goes on to the next
                    // pattern, in the map's key-set order.
                    if (isMatching) {
                        log("VOICE :: LIST PATTERN :: _____________ Found Matching pattern - " + 
                                  pattern.pattern() + " _______________");
                        log("VOICE :: LIST PATTERN :: Interpreting command '" + 
                                  command + "'.......");
                        log("VOICE :: LIST PATTERN :: Interpreting command predicate '" + 
                                  predicate + "'.......");
                        // Check if extracted component is a simple jump
                        if (VoiceMetadata.keywordToObjectIdMap.containsKey(predicate) ) {
                            // A predicate that is exactly an object keyword is a plain jump to
                            // that object's feature, with no search key.
                            return handleSimpleJump(featureId, predicate);
                        } else if (VoiceMetadata.savedSearchesToFeaturesMap.containsKey(predicate)) {
                            // It is a Saved search
                            return handleSavedSearch(featureId, predicate);
                        } else {
                            // Search Key
                            log("VOICE :: SEARCH KEY QUERY PATTERN :: String to be interpreted from voice command is - " + 
                                      predicate);
                            // Each object keyword found in the predicate gives one possibility, so
                            // more than one entry means the phrase is ambiguous.
                            List<Map<String, String>> parseResultPossibilities=parseComponentsFromPredicate(predicate);
                            if (parseResultPossibilities.size()>0) {
                                if (parseResultPossibilities.size()!=1) {
                                // handleConflict pushes one confirmation prompt per possibility
                                // onto VoiceStack, so the next utterance takes the answer branch
                                // below.
                                handleConflict(parseResultPossibilities);
                                return interpretedVoiceData;
                            }                            
                            Map<String, String> parseResult = 
                                parseResultPossibilities.get(0);
                                // A null return means the single keyword had no object or feature
                                // mapping; control then falls through to the detail-screen check.
                                if (handleNonConflictingCommand(featureId,parseResult)!=null) {
                                    return interpretedVoiceData;
                                }
                            }
                            // Reached when no usable keyword was found. If the current feature is
                            // one of the object features, the whole predicate becomes a search key
                            // for that feature. The comparison ignores case, so lower-casing does
                            // not change the outcome.
                            if (isValidDetailObjectName(currentFeatureId.toLowerCase(Locale.ROOT)) ) {
                                // User in Detail screen
                                String objectId = VoiceMetadata.featureToObjectIdMap.get(currentFeatureId);
                                // The first keyword listed for an object serves as its singular
                                // name in the spoken reply.
                                String objectNameSingular = VoiceMetadata.objectIdToKeywordsMap.get(objectId).get(0);
                                if (VoiceMetadata.keywordToObjectIdMap.containsKey(predicate)) {
                                    log("VOICE :: Voice command doesn't match with any of the currently supported navigation patterns");
                                    handleNonInterpretedCommand(command, 
                                                                verb, 
                                                                predicate);
                                    return interpretedVoiceData;
                                } else {
                                    // Example: on a feature whose object's first keyword is
                                    // "account", the predicate "acme" gives the playback Okay,
                                    // looking for the account "acme" . and the search key acme.
                                    updateInterpretedVoiceData(currentFeatureId, 
                                                               "Okay, looking for the "+objectNameSingular+" \"" + 
                                                                predicate + 
                                                                "\" ."
                                                               , false, 
                                                               null, 
                                                               predicate);
                                    // Passing true makes the ResetThread set
                                    // applicationScope.isVoiceSearch to "true", so the reset
                                    // feature can tell the navigation carries a search key.
                                    resetFeature(currentFeatureId, true);

                                    return interpretedVoiceData;
                                }
                            }
                            log("VOICE :: _____________ Unknown Object Name in command - " + command + " _____________");

                        }
                    } //end if
                } //end pattern loop

                // Reached when no pattern returned a result; the generic hint is built further
                // down.
                log("VOICE :: Voice command doesn't match with any of the currently supported navigation patterns");
            } else { // Voice Stack is not empty
                // This flow handles the following
                // For Eg.open opportunities => Go => response =yes => I am currently in Account fragment 
                //  we should show a detail screen.
                VoiceData lastPlayedVData = VoiceStack.pop();
                if (lastPlayedVData.getCurrentFeatureId().equalsIgnoreCase(currentFeatureId)) {
                    // A yes-type word navigates to the prompt's target with its search key and
                    // drops any other pending prompts. The command is lower-cased first, so
                    // ayeCommands must hold lower-case entries to match.
                    if (VoiceMetadata.ayeCommands.contains(voiceCommand.toLowerCase())) {
                        updateInterpretedVoiceData(lastPlayedVData.getTargetFeatureId(), 
                                                   "Okay, looking for the "+lastPlayedVData.getObjectName()+" \"" + 
                                                    lastPlayedVData.getSearchKey() + 
                                                    "\" .", false, null, 
                                                   lastPlayedVData.getSearchKey());
                        VoiceStack.clear();
                        resetFeature(interpretedVoiceData.getTargetFeatureId(), 
                                     true);

                        return interpretedVoiceData;
                    } else if (!VoiceStack.isEmpty()) {
                        if (VoiceMetadata.nayCommands.contains(voiceCommand.toLowerCase())) {
                            // Popping and pushing back the same entry leaves the next prompt on
                            // top, so a later yes refers to it. Example: with prompts for index 0
                            // (top) and index 1, "no" removes 0 and returns 1's question, which
                            // stays on the stack.
                            VoiceData nextVDataToProcess = VoiceStack.pop();
                            VoiceStack.push(nextVDataToProcess);
                            nextVDataToProcess.setKeepListen(true);
                            return nextVDataToProcess;
                        }

                        log("VOICE :: Voice command doesn't match with any of the currently supported detail navigation patterns");
                        // Any other answer drops all pending prompts and yields a hint. verb and
                        // predicate are still null on this path.
                        VoiceStack.clear();
                        handleNonInterpretedCommand(voiceCommand, verb, predicate);
                        return interpretedVoiceData;
                    }
                } else {
                    // If the user moved to another feature since the prompt, the prompts are
                    // discarded and the command is read again as new. The recursion ends because
                    // the stack is now empty.
                    VoiceStack.clear();
                    return interpretVoiceCommand(voiceCommand);
                }

            }

            log("VOICE :: Voice command does not match with any of the currently supported detail navigation patterns");
            // Fallback for commands that matched nothing: the hint is chosen from the preprocessed
            // command text.
            handleNonInterpretedCommand(voiceCommand, verb, predicate);
            return interpretedVoiceData;
        }
        // Null input: pickHintText gets a null command, so its result rests on how VoiceUtil and
        // VoiceHints treat null.
        handleNonInterpretedCommand(voiceCommand, null, null);
        return interpretedVoiceData;
    }
    
    /**
     * Handles a non intrepreted command by populating the voiceData object with a hint.
     * @param voiceCommand
     * @param verb
     * @param predicate
     * @return
     */
    private static VoiceData handleNonInterpretedCommand(String voiceCommand, 
                                                         String verb, 
                                                         String predicate) {
        clearVoiceData();
        // The hint result carries only playback text and keepListen, and no target feature, so no
        // navigation follows.
        VoiceData hintData = new VoiceData();
        log("VOICE :: Picking Hint text for noninterpreted command - \"" + 
                  voiceCommand + "\"...");
        String hintText = pickHintText(voiceCommand, verb, predicate);
        log("VOICE :: Hint text generated - " + hintText);
        hintData.setPlayBackText(hintText);
        // keepListen lets the client keep the microphone open so the user can try again straight
        // away.
        hintData.setKeepListen(true);
        interpretedVoiceData = hintData;
        return interpretedVoiceData;
    }
    
    /**
     * Handles conflict in recognized voice commands.
     * @param parseResults
     */
    private static void handleConflict(List<Map<String, String>> parseResults) {
        log("VOICE :: Conflicting record name. Prompt user with possible navigations");
        VoiceData vData=null;

        // Walks the list backwards so index 0 is pushed last and ends up on top of VoiceStack.
        // vData ends as that entry, so the question played first is the one a "yes" pops.
        // Possibilities whose keyword has no object id are skipped.
        for (int i=parseResults.size()-1; i>=0;i--) {
            Map<String, String> parseResult = parseResults.get(i);
            String objectKeyword = parseResult.get("objectKeyword");
            String searchKey = parseResult.get("searchKey");
            String objectId = VoiceMetadata.keywordToObjectIdMap.get(objectKeyword);
            if (objectId!=null) {
                String objectNameSingular = VoiceMetadata.objectIdToKeywordsMap.get(objectId).get(0);
                String featureId = VoiceMetadata.objectIdToFeaturesMap.get(objectId);
                // Example: {objectKeyword "lead", searchKey "acme"} for an object whose first
                // keyword is "lead" plays OK. Did you mean open an lead called acme ?
                String textToPlay="OK. Did you mean open an "+objectNameSingular + " called "+parseResult.get("searchKey")+" ?";
                vData = new VoiceData(featureId, searchKey, null, textToPlay);
                VoiceStack.push(vData);
            }
        }
        // keepListening is true so the user's yes/no answer is captured as the next command.
        updateInterpretedVoiceData(vData.getTargetFeatureId(),vData.getPlayBackText(),true,null,vData.getSearchKey());        

    }
    
    /**
     * Does a reset of the feature with or without delay
     * @param featureId
     * @param isVoiceSearch
     * @param delay
     * @throws FeatureNotAuthorizedException
     */
    private static void resetFeature(String featureId, boolean isVoiceSearch, int delay) throws FeatureNotAuthorizedException {


        // Set only when the target id is found in the container's current feature list.
        boolean isValidFeature = false;

        // A null featureId schedules nothing and throws nothing.
        if (featureId != null) {
            FeatureInformation[] features = AdfmfContainerUtilities.getFeatures();
            // Settings skips the permission check entirely; in demo mode it still gets the demo
            // prefix in the else branch below.
            if (!"Settings".equalsIgnoreCase(featureId)) {
                if ("Springboard".equalsIgnoreCase(featureId)) {
                    // The id is rewritten before the demo prefix and the permission check, so both
                    // apply to Appointment.
                    featureId = "Appointment"; //Springboard points to the Appointment feature
                }

                // The prefix is added before the lookup, so in demo mode the container must list
                // the prefixed id.
                if (VoiceUtil.isDemoMode()) {
                    featureId = "Demo_ZEH_" + featureId;
                }

                for (FeatureInformation feature : features) {
                    if (feature.getId().equals(featureId)) {
                        isValidFeature = true;
                        break;
                    }
                }

                if (!isValidFeature) {
                    log("Do not have privilege to access feature - " + featureId);
                    // The exception text is the second display name of the object mapped from
                    // featureId. That id may already carry the demo prefix or the Appointment
                    // mapping.
                    throw new FeatureNotAuthorizedException(VoiceMetadata.objectIdToDisplayNamesMap.get(VoiceMetadata.featureToObjectIdMap.get(featureId)).get(1));
                }
                
                } else if (VoiceUtil.isDemoMode()) {
                 featureId = "Demo_ZEH_" + featureId;
            }
            
            log("Voice will navigate to feature '" + featureId+"' in "+delay +" ms.");
            // Navigation is asynchronous: the caller returns its VoiceData while the thread is
            // still waiting out the delay.
            new ResetThread(featureId, isVoiceSearch, delay).start();
        }
    }
    
    /**
     * Performs a reset on a feature.
     * @param featureId
     * @param isVoiceSearch
     * @throws FeatureNotAuthorizedException
     */
    private static void resetFeature(String featureId, boolean isVoiceSearch) throws FeatureNotAuthorizedException {

        // Every navigation in this class uses this overload, so all resets wait RESET_DELAY
        // milliseconds.
        resetFeature(featureId, isVoiceSearch, RESET_DELAY);
       
    }
    
    /**
     * Updates internal VoiceData Object with relevant voice command information.
     * @param featureId
     * @param voiceText
     * @param keepListening
     * @param savedSearchName
     * @param searchKey
     */
    private static void updateInterpretedVoiceData(String featureId, 
                                               String voiceText, 
                                               boolean keepListening, 
                                               String savedSearchName, 
                                               String searchKey) {

        // Starts from a new object so values from an earlier result, such as a search key, saved
        // search or app-launch settings, do not carry over. Null savedSearchName or searchKey
        // leave those fields unset.
        clearVoiceData();
        interpretedVoiceData.setTargetFeatureId(featureId);
        log("VOICE :: Feature to navigate is - " + featureId);
        interpretedVoiceData.setPlayBackText(voiceText);
        log("VOICE :: Playback text - " + voiceText);
        interpretedVoiceData.setKeepListen(keepListening);
        log("VOICE :: Keep listening - '" + (keepListening ? "true" : "false") + 
               "'");
        if (savedSearchName != null) {
            interpretedVoiceData.setSavedSearchName(savedSearchName);
            log("VOICE :: Saved Search to apply is - '" + savedSearchName + "'");
        }
        if (searchKey != null) {
            interpretedVoiceData.setSearchKey(searchKey);
            log("VOICE :: Record to navigate is - '" + searchKey + "'");
        }

    }
    
    /**
     * Plays audio in case record is not found.
     * @param voiceData
     */
    public static void playRecordNotFoundAudio(VoiceData voiceData) {
        // The reply is only published through applicationScope.textToPlay when the playback
        // preference is on.
        if (isPlayBackEnabled()) {
            String playBackText = "I am sorry, I couldn't find " +voiceData.getObjectName()+" \""+voiceData.getSearchKey()+"\".";
            log("VOICE :: playRecordNotFoundAudio :: playback text - " + 
                      playBackText);
            AdfmfJavaUtilities.setELValue("#{applicationScope.textToPlay}", 
                                          playBackText);
        } else {
            log("VOICE :: playRecordNotFoundAudio :: ignoring playback text as playback is turned off- ");
        }
    }
    
    /**
     * Picks hint for non intrepretable command.
     * @param voiceCommand
     * @param verb
     * @param predicate
     * @return
     */
    private static String pickHintText(String voiceCommand, String verb, 
                                       String predicate) {
        // Fixed opening that every hint returned by this method starts with.
        String suggestion = 
            "I am not sure I understand. \r\nYou could say... \r\n\r\n";
        String hintText = null;
        // The first object keyword found as a whole word in the raw command chooses an
        // object-specific hint. When several occur, the map's iteration order decides which one.
        for (Map.Entry<String, String> entry : 
             VoiceMetadata.keywordToObjectIdMap.entrySet()) {
            String keyword = entry.getKey();
            String objectId = entry.getValue();
            // stringContainsWord returns a position, and a negative value means the word is
            // absent; parseComponentsFromPredicate relies on the same convention.
            if (VoiceUtil.stringContainsWord(voiceCommand, keyword) >= 0) {
                hintText = 
                        VoiceHints.pickHintsBasedOnObjectAndCommand(objectId, 
                                                                    verb, 
                                                                    predicate);
                break;
            }
        }

        // Fallback order: an object-specific hint, then a hint tied to the command text, then the
        // general jump-and-search hints.
        if (hintText == null) {
            hintText = VoiceHints.getHintForUninterpretedCommand(voiceCommand);
            if (hintText != null) {
                suggestion = suggestion + hintText;
            } else {
                suggestion = suggestion + VoiceHints.getJumpAndSearchHints();
            }
        } else {
            suggestion = suggestion + hintText;

        }
        return suggestion;
    }
    
    /**
     * Checks if the feature is a detail page.
     * @param interpretedObjectName
     * @return
     */
    private static boolean isValidDetailObjectName(String interpretedObjectName) {
        // Settings and Springboard never count as detail screens. Any other name must equal,
        // ignoring case, one of the feature ids mapped from objects.
        if ("Settings".equalsIgnoreCase(interpretedObjectName) || "Springboard".equalsIgnoreCase(interpretedObjectName)) {
            return false;
        }

        for (String featureId : VoiceMetadata.objectIdToFeaturesMap.values()) {
            if (featureId.equalsIgnoreCase(interpretedObjectName)) {
                log("VOICE :: isValidDetailObjectName - objectName is valid - " + 
                          interpretedObjectName);
                return true;
            }
        }
        log("VOICE :: isValidDetailObjectName - FeatureId is not valid - " + 
                  interpretedObjectName);
        return false;
    }
    
    /**
     * Fetches voice hints
     * @param forPlayback
     * @return
     */
    public static String getSeededHelpHints(boolean forPlayback) {
        // forPlayback is passed straight through to VoiceHints.
        return VoiceHints.getHelpTexts(forPlayback);
    }
    
    /**
     * Extracts components from a predicate.
     * @param predicate
     * @return
     */
    public static List<Map<String, String>> parseComponentsFromPredicate(String predicate) {
        List<Map<String, String>> parseResultPossibilties = new LinkedList<>();
        for (Map.Entry<String, String> entry : 
             VoiceMetadata.keywordToObjectIdMap.entrySet()) {
            String objectKeyword = entry.getKey();
            String objectId = entry.getValue();
            int keywordIndex = 0;
            // Tests every known object keyword, so one predicate can yield several possibilities,
            // and nothing dedupes keywords that map to the same object.
            if ((keywordIndex = 
                    VoiceUtil.stringContainsWord(predicate, objectKeyword)) >= 
                0) {

                // Splits the predicate around the keyword; the text on either side is a candidate
                // search key.
                int keywordEndIndex = keywordIndex + objectKeyword.length();
                String searchKeyCandidate1 = "";
                String searchKeyCandidate2 = "";
                if (keywordIndex > 0) {
                    searchKeyCandidate1 = 
                            predicate.substring(0, keywordIndex).trim();
                    searchKeyCandidate1 = 
                            VoiceUtil.stripBoundaryExclusionWords(searchKeyCandidate1);
                }
                if (keywordEndIndex < predicate.length()) {
                    searchKeyCandidate2 = 
                            predicate.substring(keywordEndIndex);
                    searchKeyCandidate2 = 
                            VoiceUtil.stripBoundaryExclusionWords(searchKeyCandidate2);
                }
                // The longer side wins, and ties go to the text before the keyword. Example: "acme
                // corp account" with keyword "account" at index 10 gives "acme corp" before it and
                // "" after it (end index 17 equals the length), so the key is "acme corp".
                String searchKey = 
                    searchKeyCandidate1.length() >= searchKeyCandidate2.length() ? 
                    searchKeyCandidate1 : searchKeyCandidate2;
                // Each possibility maps objectKeyword and searchKey; handleConflict and
                // handleNonConflictingCommand read exactly these two keys.
                Map<String, String> parseResult = new HashMap<>();
                parseResult.put("objectKeyword", objectKeyword);
                parseResult.put("searchKey", searchKey);
                parseResultPossibilties.add(parseResult);
            }
        }
        return parseResultPossibilties;
    }
    
    /**
     * Log method.
     * @param log
     */
    private static void log(String log) {
        // Skips the logger call when INFO is disabled.
        if (logger.isLoggable(Level.INFO)) {
            logger.info(log);
        }
    }
    
    /**
     * Handles application launch command.
     * @param featureId
     * @return
     */
    private static VoiceData handleAppPunchOut(String featureId){
     log("VOICE :: handleAppPunchOut '" + featureId + "'.......");
     // Drops the prefix and its underscore, so APP_LAUNCH_OSN yields OSN.
     String appName = featureId.replace(APP_LAUNCH+"_", "");;
     clearVoiceData();
      // An appName other than OSN or IC keeps only this flag, with no app name, URL schemes or
      // playback text.
      interpretedVoiceData.setAppLaunchCommand(true);
      if ("OSN".equalsIgnoreCase(appName) ) {
        interpretedVoiceData.setAppName("OSN");
        // getOs is read from the object clearVoiceData just created. An OS other than ios or
        // android leaves the open, install and scheme values unset.
        if ("ios".equalsIgnoreCase(interpretedVoiceData.getOs())){
           interpretedVoiceData.setAppOpenUrlScheme(VoiceMetadata.appLaunchSchemes.get("IOS_OSN_OPEN")); 
           interpretedVoiceData.setAppInstallUrlScheme(VoiceMetadata.appLaunchSchemes.get("IOS_OSN_INSTALL"));
           interpretedVoiceData.setAppScheme(VoiceMetadata.appLaunchSchemes.get("IOS_OSN_SCHEME"));
        } else if ("android".equalsIgnoreCase(interpretedVoiceData.getOs())){
           interpretedVoiceData.setAppOpenUrlScheme(VoiceMetadata.appLaunchSchemes.get("ANDROID_OSN_OPEN")); 
           interpretedVoiceData.setAppInstallUrlScheme(VoiceMetadata.appLaunchSchemes.get("ANDROID_OSN_INSTALL"));
           interpretedVoiceData.setAppScheme(VoiceMetadata.appLaunchSchemes.get("ANDROID_OSN_SCHEME"));
            } 
        interpretedVoiceData.setPlayBackText("Searching for OSN app.");
        log("VOICE :: Playback text - Launching OSN app." );
       } else if ("IC".equalsIgnoreCase(appName)){
    
              interpretedVoiceData.setAppName("Incentive Compensation");
              if ("ios".equalsIgnoreCase(interpretedVoiceData.getOs())){
                 interpretedVoiceData.setAppOpenUrlScheme(VoiceMetadata.appLaunchSchemes.get("IOS_IC_OPEN"));     
                 interpretedVoiceData.setAppInstallUrlScheme(VoiceMetadata.appLaunchSchemes.get("IOS_IC_INSTALL"));
                 interpretedVoiceData.setAppScheme(VoiceMetadata.appLaunchSchemes.get("IOS_IC_SCHEME"));
              } else if ("android".equalsIgnoreCase(interpretedVoiceData.getOs())){
                interpretedVoiceData.setAppOpenUrlScheme(VoiceMetadata.appLaunchSchemes.get("ANDROID_IC_OPEN")); 
                interpretedVoiceData.setAppInstallUrlScheme(VoiceMetadata.appLaunchSchemes.get("ANDROID_IC_INSTALL"));
                interpretedVoiceData.setAppScheme(VoiceMetadata.appLaunchSchemes.get("ANDROID_IC_SCHEME"));
                 }
            
              interpretedVoiceData.setPlayBackText("Searching for Incentive Compensation app.");
              log("VOICE :: Playback text - Launching Incentive Compensation app." );
           }
      log("VOICE :: handleAppPunchOut - app open url scheme :"+interpretedVoiceData.getAppOpenUrlScheme() +" App install url scheme : "+interpretedVoiceData.getAppInstallUrlScheme());
      return interpretedVoiceData;
   }
    
    /**
     * Utility to check play back setting.
     * @return
     */
    private static boolean isPlayBackEnabled() {
        // Reads the playback preference from EL preferenceScope as a Boolean and unboxes it.
        return (Boolean)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.enablePlayBack}");
    }
    
    /**
     * Terminates voice session.
     * @return
     */
    private static VoiceData terminateVoiceSession() {
        // Changes the current object in place instead of replacing it, so any fields from the
        // previous result stay beside the terminate flag.
        interpretedVoiceData.setTerminateSession(true);
        interpretedVoiceData.setPlayBackText("Bye!");
        return interpretedVoiceData;
    }
    
    /**
     * Handles seeded commands spoken by user. 
     * @param voiceCommand
     * @param featureId
     * @param strippedCommand
     * @return
     */
    private static VoiceData handleSeededCommands(String voiceCommand, String featureId, String strippedCommand) {
        // Jokes need an exact match on the preprocessed command and keep listening without any
        // navigation.
        if (VoiceMetadata.jokeCommands.contains(voiceCommand) ) {
            updateInterpretedVoiceData(null, VoiceHints.getJoke(), true, null, null);
            return interpretedVoiceData;
        } else if (VoiceMetadata.keywordToObjectIdMap.containsKey(strippedCommand) ) {
            String objectId =VoiceMetadata.keywordToObjectIdMap.get(strippedCommand); 
            featureId =VoiceMetadata.objectIdToFeaturesMap.get(objectId);
            log("VOICE :: Feature to navigate is - " + featureId);

            if (featureId.startsWith(APP_LAUNCH)) {
                handleAppPunchOut(featureId);
                return interpretedVoiceData;
            }
            updateInterpretedVoiceData(featureId, 
                                       VoiceUtil.replaceObjectReferences(VoiceMetadata.featureIdToLabelMap.get(featureId)), false, null,
                                       null);
            // The help target is reported but not reset as a feature.
            if (!"help".equals(interpretedVoiceData.getTargetFeatureId())) {
                resetFeature(featureId, false);
            }

            return interpretedVoiceData;
        } else if (VoiceMetadata.specialCommandsToFeaturesMap.containsKey(voiceCommand)) {
            featureId = VoiceMetadata.specialCommandsToFeaturesMap.get(voiceCommand);
            log("VOICE :: Feature to navigate is - '" + featureId + "'");
            if (featureId.startsWith(APP_LAUNCH)) {
                handleAppPunchOut(featureId);
                return interpretedVoiceData;
            }
            updateInterpretedVoiceData(featureId, 
                                       VoiceUtil.replaceObjectReferences(VoiceMetadata.featureIdToLabelMap.get(featureId)),false,null,null);

            resetFeature(featureId, false);
            return interpretedVoiceData;
        }
        return null;
    }

    /**
     * Handles a voice command wrt a saved search.
     * @param featureId
     * @param predicate
     * @return
     */
    private static VoiceData handleSavedSearch(String featureId, String predicate) {
        // The predicate serves both as the lookup key for the target feature and label and as the
        // saved search name in the result; the search key stays null.
        featureId =VoiceMetadata.savedSearchesToFeaturesMap.get(predicate);
        updateInterpretedVoiceData(featureId, 
                                   VoiceUtil.replaceObjectReferences(VoiceMetadata.savedSearchesToLabelMap.get(predicate)), false, predicate,
                                   null);
        resetFeature(featureId, false);
        return interpretedVoiceData;
    }
    
    /**
     * Handles a voice command to directly jump to a list....
     * @param featureId
     * @param predicate
     * @return
     */
    private static VoiceData handleSimpleJump(String featureId, String predicate){
        String objectId =VoiceMetadata.keywordToObjectIdMap.get(predicate); 
       featureId =VoiceMetadata.objectIdToFeaturesMap.get(objectId);
        // The null check and the prefix-with-underscore test guard the app-launch branch here,
        // while handleSeededCommands tests the bare prefix.
        if (featureId!=null && featureId.startsWith(APP_LAUNCH+"_")) {
            return handleAppPunchOut(featureId);
        }
        updateInterpretedVoiceData(featureId, 
                                   VoiceUtil.replaceObjectReferences(VoiceMetadata.featureIdToLabelMap.get(featureId)), false, null,
                                   null);
        // The help target gets a result but no reset, matching handleSeededCommands.
        if (!"help".equals(interpretedVoiceData.getTargetFeatureId())) {
            resetFeature(featureId, false);
        }

        return interpretedVoiceData;
    }
    
    /**
     * Handles a non conflicting command
     * @param featureId
     * @param parseResult
     * @return
     */
    private static VoiceData handleNonConflictingCommand(String featureId, Map<String, String> parseResult) {
        // Reads the two keys written by parseComponentsFromPredicate; searchKey may be empty when
        // the predicate was only the keyword.
        String objectKeyword = parseResult.get("objectKeyword");
        String searchKey = parseResult.get("searchKey");
        if (objectKeyword!=null) {
            String objectId = VoiceMetadata.keywordToObjectIdMap.get(objectKeyword);
            if (objectId!=null) {
                String objectNameSingular = VoiceMetadata.objectIdToKeywordsMap.get(objectId).get(0);
                featureId = VoiceMetadata.objectIdToFeaturesMap.get(objectId);
                if (featureId!=null) {
                    updateInterpretedVoiceData(featureId, 
                                               "Okay, looking for the "+objectNameSingular+" \"" + 
                                                searchKey + 
                                                "\" ."
                                               , false, 
                                               null, 
                                               searchKey);
                    // Help is reported without a reset; any other target is reset as a voice
                    // search.
                    if (!"help".equals(featureId)) {
                        resetFeature(featureId, true);
                    }                    
                    return interpretedVoiceData;
                }
            } 
            
        }
        // Null tells the caller the keyword or its object had no feature, so it should try the
        // detail-screen path.
        return null; 
    }

    /**
     * Thread that resets a feature after a delay.
     */
    public static class ResetThread extends Thread {
        /**
         * The fields are static, so each new ResetThread overwrites the values that any thread
         * reads when it runs.
         */
        static String featureId;
        static boolean isVoiceSearch = false;
        static int delay;

        ResetThread(String feature_id, boolean is_voice_search, int p_delay) {
            featureId = feature_id;
            isVoiceSearch = is_voice_search;
            delay = p_delay;

        }

        /**
         * run cannot declare checked exceptions, so FeatureNotAuthorizedException must be
         * unchecked. When thrown here it ends this thread and never reaches the caller of
         * interpretVoiceCommand.
         */
        public void run() {
            resetFeature();
        }
        
        
        private static void resetFeature() throws FeatureNotAuthorizedException {
            try {
                // The isVoiceSearch and target-feature EL values are set before the sleep, so they
                // are already in place when the reset happens.
                if (isVoiceSearch) {
                    log("VOICE :: - resetFeature() - #{applicationScope.isVoiceSearch} set to true ");
                    AdfmfJavaUtilities.setELValue("#{applicationScope.isVoiceSearch}", 
                                                  "true");
                } else {
                    log("VOICE :: - resetFeature() - #{applicationScope.isVoiceSearch} set to false ");
                    AdfmfJavaUtilities.setELValue("#{applicationScope.isVoiceSearch}", 
                                                  "false");
                }
                AdfmfJavaUtilities.setELValue("#{applicationScope.voiceTargetFeature}", 
                                              featureId);
                Thread.sleep(delay);
                log("VOICE :: - resetting feature from voice engine class . Feature id " + 
                          featureId);
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning(e.getStackTrace().toString());
                }
            }
            try {
                // Resets the target with the flag true. If the app is on a different feature, that
                // one is also reset with false.
                AdfmfContainerUtilities.resetFeature(featureId, true);

                if (featureId!=null && !featureId.equalsIgnoreCase(AdfmfJavaUtilities.getFeatureId())) {
                    AdfmfContainerUtilities.resetFeature(AdfmfJavaUtilities.getFeatureId(), 
                                                         false);
                }
            } catch (Exception e) {
                // Any failure during reset is rethrown with the feature id as its message, which
                // ends this thread.
                throw new FeatureNotAuthorizedException(featureId);

            }
        }
    }
    
}
