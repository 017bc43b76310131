package oracle.apps.crm.mobile.ui.bean.voice;

import java.util.HashMap;
import java.util.logging.Level;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.ui.bean.voice.exception.FeatureNotAuthorizedException;
import oracle.apps.mobile.util.ADFMobileLogger;

public class VoiceBean {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(VoiceBean.class);
    private static String currentHelpText = "";
    private String selectedTestCommand;


    /**
     * Reads the seeded help text from the voice engine and sets it to #{applicationScope.voiceHelpText}.
     * @param actionEvent
     */
    public void loadHelp(ActionEvent actionEvent) {
        String helpText = VoiceEngine.getSeededHelpHints(false);
        AdfmfJavaUtilities.setELValue("#{applicationScope.voiceHelpText}", helpText);
    }


    /**
     * Toggles between listen mode and the other states: stops playback when talking, stops listening when
     * listening, otherwise starts listening.
     * @param actionEvent
     */
    public void toggleListenMode(ActionEvent actionEvent) {
        try {
            if(VoiceUtil.isNetworkAvailable()){
                // These casts unbox when tested below, so a null in either scope value throws and
                // lands in the catch, where it is only logged.
                Boolean isListening = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.listening}");
                Boolean isTalking = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.talking}");
                // if it is talking, stop playback and start listening
                if (isTalking) {
                    // Despite the name, the called method only stops TTS; listening is not started
                    // from here.
                    stopPlaybackAndStartListening();
                } else {
                    if (isListening) {
                        stopListening();
                    } else {
                        // The argument is the container JavaScript function name, so it must match
                        // a function defined on the page.
                        startListening("startListening");
                    }
                }
            }else{
                /*Network failed*/
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "networkErrorNotification", new Object[] {});
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("VOICE - Exception while toggling listen mode. " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Initializes voice mode: loads random help hints and starts recognition.
     * @param actionEvent
     */
    public void startVoiceMode(ActionEvent actionEvent) {
        try {
            if(VoiceUtil.isNetworkAvailable()){
                VoiceUtil.checkDemoMode();
                // Shows three random hints before recognition starts; the hint flag is reset to
                // false by parseText once a command is handled.
                String seededHints = VoiceHints.getRandomHelpTexts(3, false);
                AdfmfJavaUtilities.setELValue("#{applicationScope.voiceHelpText}", seededHints);
                AdfmfJavaUtilities.setELValue("#{viewScope.renderVoiceHint}", true);
                startListening("startRecognition");
            }else{
                /*Network failed*/
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "networkErrorNotification", new Object[] {});
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("VOICE - Exception while starting voice mode. " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }


    /**
     * Invokes the container's method to stop playback or listening based upon the current state of the session and
     * removes the device listener for the hardware back button of android. If there is no TTS or STT session then
     * sets #{pageFlowScope.isVoiceSessionClean} directly.
     * @param actionEvent
     */
    public void exitVoiceMode(ActionEvent actionEvent) {
        try {
            // Close speech recognition session or stop listening based on the state
            Boolean isListening = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.listening}");
            Boolean isTalking = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.talking}");
            boolean sessionCleared = false;
            // Both checks run independently, so a session that is talking and listening gets both
            // stop calls.
            if (isTalking) {
                sessionCleared = true;
                stopPlaybackAndExit();
            }
            if (isListening) {
                sessionCleared = true;
                stopListening();
            }
            // flag whether active session was there or not.
            if (!sessionCleared) {
                // no active session, mark the session clean directly
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isVoiceSessionClean}", true);
            }
            // Runs on every exit path that does not throw, whether or not a session was active.
            removeAndroidBackListener();
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("VOICE - Exception while exiting voice mode. " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }


    /**
     * Restores the opacity of the dom elements reduced by reduceOpacity
     * @param actionEvent
     */
    public void restoreOpacity(ActionEvent actionEvent) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "restoreOpacity", new Object[] {});
    }


    /**
     * Reduces opacity for the dom elements
     * @param actionEvent
     */
    public void reduceOpacity(ActionEvent actionEvent) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "opacityReducer", new Object[] {});
    }

        /**
         * This is the central method to access the voice engine for processing commands.
         * @param text
         * @return
         */
        public static HashMap<String, String> parseText(String text) {
            // The user's text is appended to the dialog before interpreting, so it shows even when
            // interpretation fails.
            formatVoiceResponse(text, true);
            HashMap<String, String> result = new HashMap<String, String>();
            VoiceData vData = null;
            try {
                vData = VoiceEngine.interpretVoiceCommand(text);
                // A terminating result only carries terminateSession; textToPlay stays absent, and
                // the response append below then does nothing.
                if (!vData.isTerminateSession()) {
                    if (vData.isAppLaunchCommand()) {
                        // Logic to launch apps.
                        result.put("appLaunch", "true");
                        result.put("appOpenUrlScheme", vData.getAppOpenUrlScheme());
                        result.put("appInstallUrlScheme", vData.getAppInstallUrlScheme());
                        result.put("appScheme", vData.getAppScheme());
                        result.put("appName", vData.getAppName());
                    } else if("help".equals(vData.getTargetFeatureId())){
                        // Restores the dialog as it was before the help command itself was
                        // appended, since formatVoiceResponse saved it into currentHelpText first.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceText}", currentHelpText);
                        result.put("launchHelp", "true");
                        showVoiceHelp();
                        // Returns early, so the help result has no playBackEnabled entry and the
                        // hint flag is not cleared.
                        return result;
                    }
                    result.put("textToPlay", vData.getPlayBackText() == null ? "" : vData.getPlayBackText());
                    result.put("keepListening", vData.isKeepListen() ? "true" : "false");
                } else {
                    result.put("terminateSession", "true");
                }
            } catch (FeatureNotAuthorizedException e) {
                // feature not authorized, use a default VoiceData
                vData = new VoiceData();
                // An unauthorized feature still gives a spoken reply and keeps listening rather
                // than ending the session.
                result.put("textToPlay", "You do not have access to view " + e.getFeatureId() + ". Please contact your sales ops.");
                // keep listen
                result.put("keepListening", "true");
            }
            // For the unauthorized case this comes from a fresh VoiceData, so it reflects the
            // playback preference.
            result.put("playBackEnabled", vData.isPlayBackEnabled() ? "true": "false");
            formatVoiceResponse(result.get("textToPlay"), false);
            AdfmfJavaUtilities.setELValue("#{viewScope.renderVoiceHint}", false);
            return result;
        }
    
    
    /**
     * Invokes plugin functions to start listen mode on the device
     * @param listenerMethodName (The javascript method name to invoke)
     */
    private void startListening(String listenerMethodName) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceText}", "");
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "playBeepAndVibrate", new Object[] {});
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), listenerMethodName, new Object[] {});
    }

    /**
     * called to stop listening
     */
    private void stopListening() {
        // Close speech recognition session
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceText}", "");
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "stopListening", new Object[] {});
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "opacityReducer", new Object[] {});
    }



    /**
     * stop ongoing playback
     */
    private void stopPlaybackAndStartListening() {
        try {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "stopTTS", new Object[] {});
        } catch (Exception e) {

        }
    }


    /**
     * Appends the given text to the voice dialog contents.
     * @param text (The text for which format should be done)
     * @param isUserCommand (If true the text is formatted as a user command, else as a system response)
     **/
    private static void formatVoiceResponse(String text, boolean isUserCommand) {
        final String DIVIDER_HTML = "<hr class=\" voiceResponseDivider\">";

        // Empty or null text leaves both the dialog and currentHelpText unchanged.
        if (text == null || "".equals(text)) {
            return;
        }
        String helpTexts = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.voiceText}");
        // Saves the dialog as it was before this append; parseText uses it to undo the help
        // command's own entry.
        currentHelpText = helpTexts;
        helpTexts = (helpTexts == null) ? "" : helpTexts;

        if (text != null && !"".equals(text.trim())) {
            // if there are prior chats then add <hr> to the chat
            if (helpTexts.indexOf("<div") >= 0) {
                helpTexts = helpTexts + DIVIDER_HTML;
            }
            // append the history
            if (isUserCommand) {
                // User text is escaped before line breaks become HTML so that typed or spoken
                // markup shows as text.
                helpTexts = helpTexts + "<div class=\" voice-command padding10\" style=\"text-align:right;\"><span class=\" voiceResponseText transcript\">" +
                                        VoiceUtil.newLinesToHtmlBreaks(escapeHtml(text)) + "</span></div>";
            } else {
                helpTexts = helpTexts + "<div class=\" voice-command padding10\" style=\"text-align:left;\"><span class=\" voiceResponseText sys-response\">" +
                                        VoiceUtil.newLinesToHtmlBreaks(escapeHtml(text)) +
                                        "</span></div>";
            }
            // finally set history for rendering
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceText}", helpTexts);
        }
    }

    /**
     * Encodes the HTML special characters of the given plain text.
     * @param text
     * @return
     */
    private static String escapeHtml(String text) {
        // Covers the five characters that matter in HTML text and double- or single-quoted
        // attributes; e.g. a<b becomes a&lt;b.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Sets the test command (ONLY FOR TESTING purpose)
     * @param selectedTestCommand
     */
    public void setSelectedTestCommand(String selectedTestCommand) {
        if (selectedTestCommand == null || "".equals(selectedTestCommand)) {
            // Null or empty input is replaced by a default command.
            selectedTestCommand = "take me to abcd opportunities";
        }
        this.selectedTestCommand = selectedTestCommand;
    }

    
    /** test method used for testing a command; sets selectedTestCommand and passes it to parseText
     * @param event
     */
    public void testVoiceCommand(ActionEvent event) {
        try {
            // Overwrites any value set through setSelectedTestCommand, so this always runs the
            // help command.
            selectedTestCommand = "help";
            if (selectedTestCommand == null || "NONE".equalsIgnoreCase(selectedTestCommand)) {
                // do nothing, else bless
            } else {
                parseText(selectedTestCommand);
            }
        } catch (FeatureNotAuthorizedException e) {
            // do nothing
        }

    }

    public String getSelectedTestCommand() {
        return selectedTestCommand;
    }

    public void shareLogWithDev(ActionEvent actionEvent) {
        try {
            HashMap<String, String> options = new HashMap<String, String>();
            options.put("to", "voice-dev@mail.example");
            options.put("subject", "Auto generated voice log");
            String log = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.voiceLog}");
            options.put("body", log);
            AdfmfContainerUtilities.sendEmail(options);
        } catch (Exception e) {
        }
    }
    /**
     * Returns the current feature/ view id
     * @return
     */
    public String getFeatureId() {
        return AdfmfJavaUtilities.getFeatureId();
    }

    /**
     * Returns the current page def id
     * @return
     */
    public String getPageDefId() {
        return AdfmfJavaUtilities.getActiveContextId();
    }
    
    /**
     * Stops ongoing playback and exits the voice page
     */
    private void stopPlaybackAndExit() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "stopTTSAndExit", new Object[] {});
    }
    
    private static void showVoiceHelp(){
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showVoiceHelp", new Object[] {});
    }
    
    
    /**
     * Removes attached call back functions for the android back button for the current page.
     */
    private static void removeAndroidBackListener(){
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "removeAndroidBackListener", new Object[] {});
    }
}
