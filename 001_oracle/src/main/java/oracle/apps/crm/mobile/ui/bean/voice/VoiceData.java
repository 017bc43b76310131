/*
 * Holds the outcome of interpreting one voice command: the target feature and object name, search
 * key and saved search, reply text, the keep-listening, app-launch, playback and end-session
 * flags, and the app's URL schemes. Each constructor records the feature id that is current at
 * creation and reads the playback preference. Most setters are package-private, so classes in the
 * voice package fill the object while its getters are public; VoiceBean.parseText reads these
 * values to build its response map.
 */
package oracle.apps.crm.mobile.ui.bean.voice;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class VoiceData {
    private String targetFeatureId;
    private String objectName;
    private String searchKey;
    private String commandVerb;
    private String savedSearchName;
    private String playBackText;
    private boolean keepListen = false;
    private String currentFeatureId;
    private boolean appLaunchCommand;
    private boolean playBackEnabled = true;
    private boolean terminateSession = false;
    //Applaunch details
    private String appName;
    private String appOpenUrlScheme;
    private String appInstallUrlScheme;
    private String appScheme;
    /**
     * Read once when the class loads and shared by every instance, so a later change to
     * applicationScope.platform is not seen here.
     */
    private static final String os = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.platform}");

    public VoiceData() {
        this.currentFeatureId = AdfmfJavaUtilities.getFeatureId();
        this.objectName = this.currentFeatureId;
        // Replaces the field default of true with the user's enablePlayBack preference.
        this.playBackEnabled = (Boolean) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.enablePlayBack}");
    }

    public VoiceData(String featureId, String searchKey, String savedSearch, String playBackTxt) {
        this.currentFeatureId = AdfmfJavaUtilities.getFeatureId();
        // The object name starts equal to the target feature, as setTargetFeatureId also keeps it.
        this.objectName =featureId;
        this.targetFeatureId = featureId;
        this.searchKey = searchKey;
        this.savedSearchName = savedSearch;
        this.playBackText = playBackTxt;
        this.playBackEnabled = (Boolean) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.enablePlayBack}");
    }

    void setTargetFeatureId(String targetFeatureId) {
        this.targetFeatureId = targetFeatureId;
        // Keeps objectName matched to the target so getObjectName reports the feature being
        // opened.
        this.setObjectName(targetFeatureId);
    }

    public String getTargetFeatureId() {
        return this.targetFeatureId;
    }

    void setSearchKey(String searchKey) {
        // A null key becomes an empty string, so the stored and published value is never null.
        searchKey = (searchKey == null)?"":searchKey;
        if(searchKey.length()>0){
        // Upper-cases the first character only, e.g. "open deals" becomes "Open deals"; an empty
        // key skips this step.
        searchKey = searchKey.replaceFirst(searchKey.substring(0, 1), searchKey.substring(0, 1).toUpperCase());
        this.searchKey = searchKey;
        }
        this.searchKey = searchKey;
        // Publishes the key application-wide, even when it is empty.
        AdfmfJavaUtilities.setELValue("#{applicationScope.voiceSearchKey}", searchKey);
    }

    public String getSearchKey() {
        return this.searchKey;
    }

    public void setCommandVerb(String commandVerb) {
        String oldCommandVerb = this.commandVerb;
        this.commandVerb = commandVerb;
    }

    public String getCommandVerb() {
        return this.commandVerb;
    }

    void setSavedSearchName(String savedSearchName) {
        this.savedSearchName = savedSearchName;
    }

    public String getSavedSearchName() {
        return this.savedSearchName;
    }

    void setPlayBackText(String playBackText) {
        this.playBackText = playBackText;
    }

    public String getPlayBackText() {
        return this.playBackText;
    }

    String getCurrentFeatureId() {
        return this.currentFeatureId;
    }

    void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectName() {
        if (this.objectName == null) {
            // Falls back to the feature that is current on this first read and keeps it, so later
            // reads return the same value.
            this.objectName = AdfmfJavaUtilities.getFeatureId();
        }
        return this.objectName;
    }

    void setKeepListen(boolean keepListen) {
        this.keepListen = keepListen;
    }

    public boolean isKeepListen() {
        return this.keepListen;
    }

    void setAppLaunchCommand(boolean appLaunchCommand) {
        this.appLaunchCommand = appLaunchCommand;
    }

    public boolean isAppLaunchCommand() {
        return this.appLaunchCommand;
    }

    void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return this.appName;
    }

    void setAppOpenUrlScheme(String appOpenUrlScheme) {
        this.appOpenUrlScheme = appOpenUrlScheme;
    }

    public String getAppOpenUrlScheme() {
        return this.appOpenUrlScheme;
    }

    void setAppInstallUrlScheme(String appInstallUrlScheme) {
        this.appInstallUrlScheme = appInstallUrlScheme;
    }

    public String getAppInstallUrlScheme() {
        return this.appInstallUrlScheme;
    }

    void setAppScheme(String appScheme) {
        this.appScheme = appScheme;
    }

    public String getAppScheme() {
        return this.appScheme;
    }
    
    public String getOs() {
        return os;
    }

    public boolean isTerminateSession() {
        return terminateSession;
    }

    public void setTerminateSession(boolean terminateSession) {
        this.terminateSession = terminateSession;
    }
    
    public boolean isPlayBackEnabled(){
        return this.playBackEnabled;
    }

}
