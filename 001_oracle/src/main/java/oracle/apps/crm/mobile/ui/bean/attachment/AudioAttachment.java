/*
 * Backing bean that records and plays an audio attachment by calling JavaScript functions of the
 * current feature's container. The string flags "record" and "useRecord" fire property change
 * events so the page can switch controls. The boolean isRecording is internal and not exposed.
 * openAudio sets record to "false" and useRecord to "true", then starts capture. stopRecording
 * acts only while a capture is running: it restores record to "true" and calls stopRecord.
 * playAudio calls the container's playAudio whatever the recording state.
 */
package oracle.apps.crm.mobile.ui.bean.attachment;

import java.util.Date;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.mobile.util.ADFMobileLogger;

public class AudioAttachment {

    private static ADFMobileLogger logger;

    static {
        logger = ADFMobileLogger.createLogger(AudioAttachment.class);
    }

    /**
     * Holds "false" while a capture runs and "true" otherwise.
     */
    private String record = "true";
    /**
     * Becomes "true" on the first openAudio; nothing in this class sets it back.
     */
    private String useRecord = "false";
    /**
     * Set by captureAudio and cleared by stopRecording, so stopRecord is sent only once per
     * capture.
     */
    private boolean isRecording = false;

    //property change support
    private PropertyChangeSupport propertyChangeSupport =
        new PropertyChangeSupport(this);

    public AudioAttachment() {
    }

    /**
     * Replaces the support object and fires the event on the new one. Listeners registered on the
     * old object are not moved over and do not receive this event.
     */
    public void setPropertyChangeSupport(PropertyChangeSupport PropertyChangeSupport) {
        PropertyChangeSupport oldPropertyChangeSupport =
            this.propertyChangeSupport;
        this.propertyChangeSupport = PropertyChangeSupport;
        this.propertyChangeSupport.firePropertyChange("propertyChangeSupport",
                                                      oldPropertyChangeSupport,
                                                      PropertyChangeSupport);
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return this.propertyChangeSupport;
    }

    public void setUseRecord(String useRecord) {
        String oldUseRecord = this.useRecord;
        this.useRecord = useRecord;
        this.propertyChangeSupport.firePropertyChange("useRecord", oldUseRecord,
                                                      useRecord);
    }

    public String getUseRecord() {
        return this.useRecord;
    }

    /**
 * Record the audio.
 * @param event ADF Mobile action event object.
 */
    public void openAudio(ActionEvent event) {
        // The flags change before capture starts, so listeners switch the page to recording
        // controls before the container call is made.
        setRecord("false");
        setUseRecord("true");
        captureAudio();
    }

    /**
     * Capture the audio.
     */
    public void captureAudio() {

        isRecording = true;

        // The platform is read from application scope and passed as the only argument; toString()
        // requires that EL value to be present.
        String platform = 
            AdfmfJavaUtilities.getELValue("#{applicationScope.platform}").toString();

        // Call the container's recordAudio function with the platform.
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "recordAudio",
                                                                  new Object[] { platform }
                                                                  );
    }


    /**
 * Stop the recording of audio.
 * @param actionEvent ADF Mobile action event object.
 */
    public void stopRecording(ActionEvent actionEvent) {
        // A second call without a new capture does nothing.
        if (isRecording) {
            setRecord("true");
            isRecording = false;
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "stopRecord",
                                                                      new Object[] { } );
        }
    }

    /**
 * Play the recorded audio.
 * @param actionEvent ADF Mobile action event object.
 */
    public void playAudio(ActionEvent actionEvent) {
        // Call the container's playAudio function.
       AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                 "playAudio",
                                                                 new Object[] { });

    }

    public String getCurrentTime() {
        Date date = new Date();
        // Concatenating with "" gives Date.toString(), the current time in the default time zone.
        return date +"";
    }

    /**
 * Set the record flag.
 * @param record "true" or "false".
 */
    public void setRecord(String record) {
    
        String oldRecord = this.record;
        this.record = record;
        this.propertyChangeSupport.firePropertyChange("record", oldRecord,
                                                      record);
    }

    /**
 * Get the record flag.
 * @return "true" or "false".
 */
    public String getRecord() {
        return this.record;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

}
