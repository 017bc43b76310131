package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.exceptions.error.MultipleSignatureImageError;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.OPAExtendedProperties;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Control used on screen to handle the signature.
 */
public class SignatureControl extends LocalEngineControl {
  /**
   * Signature image.
   */
  private WebInterviewFileUpload signature = null;
  
  /**
   * Constructor for signature control.
   * 
   * @param ctrl the local engine interview control
   * @param parent the screen control container
   * @param screen the screen the signature control belongs to
   */
  public SignatureControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
    super(ctrl, parent, screen);
    // Wrap signature. Note that signature may be null if it has not been set.
    UploadFile attach = ((SignatureInterviewControl)ctrl).getSignature();
    if (attach != null) {
      // The control ID is prefixed because the attachment ID alone only identifies the question;
      // the result is the key of the clear parameter read in mapValues and populateValues.
      signature = new WebInterviewFileUpload(attach.getFileName(), attach.getData(), getRawId() + "_" + attach.getId()); // need to prefix control ID onto attachment ID as attachment ID only identifies the question
    }
  }

  /**
   * Returns the signature image encoded into a data URL
   * @return the data URL of the image
   */
  public String getAsDataURL() {
    // Returns null when no signature is set, and also when encoding fails, so callers must handle
    // null.
    if (signature == null) {
      return null;
    }
    
    byte[] pngBytes = signature.getContent();

    // The 22 extra characters are the length of the "data:image/png;base64," prefix appended
    // below.
    StringBuilder sb = new StringBuilder(22 + Base64.charsToEncodeBytes(pngBytes.length)); // initial capacity = charsToEncode(bytesToEncode) + strlen(";base64,") + strlen("data:image/png")
    sb.append("data:image/png;base64,");
    try {
      // note that Base64 returns its string buffer so there is no need to do anything with the return value
      return Base64.encode(pngBytes, sb).toString();
    } catch (IOException e) {
      // do not propagate the exception to caller
      return null;
    }
  }

  /**
   * Return the wrapped signature in the control.
   * @return the wrapped signature in the control
   */
  public WebInterviewFileUpload getSignature() {
    return signature;
  }
  
  /** 
   * Map values from parameters into the given control.
   *  
   * @param inputParams The parameters to extract values from.
   * @param newAttachments The list of attachments to upload.
   * @param iScreen The screen to perform mapping against.
   */
  public void mapValues(InterviewScreen iScreen, Map<String, String> inputParams, Map<String, List<WebInterviewFileUpload>> newAttachments) {
    SignatureInterviewControl iCtrl = (SignatureInterviewControl)iScreen.findControl(getRawId());

    // Note that only one of the two can be true for any input - a signature cannot be cleared and set in a single operation.
    String op = (signature != null) ? inputParams.get(signature.getRawId()) : null;
    // A clear request is a parameter named after the existing signature's ID with the value "1";
    // with no existing signature there is nothing to clear.
    if ((op != null) && op.equals("1")) {
      iCtrl.removeSignature();
    }
    
    // Handle set separately. This will not have been cleared above.
    List<WebInterviewFileUpload> uploads = newAttachments.get(getRawId());
    if (uploads != null) {
      // Exactly one upload replaces the signature, more than one is an error, and an empty list is
      // ignored.
      if (uploads.size() == 1) {
        WebInterviewFileUpload sig = uploads.get(0);
        iCtrl.setSignature(sig.getFileName(), sig.getContent());
      } else if (uploads.size() > 1) {
        throw new MultipleSignatureImageError(this);
      }
    }
  }

  /**
   * Populate the signature control with values extracted from the given parameters.
   * @param inputParams The parameters to extract values from.
   * @param uploadParams The list of uploads to extract values from.
   */
  public void populateValues(Map<String, String> inputParams, Map<String, List<WebInterviewFileUpload>> uploadParams) {
    // Note that signature will be null if the clear button has been pressed.
    String op = (signature != null) ? inputParams.get(signature.getRawId()) : null;
    // Clearing wins: uploads are not looked at when the clear parameter is "1", so the signature
    // is left null for this request.
    if ((op != null) && op.equals("1")) {
      signature = null;
    } else { // Signature was not cleared (either it had not been set or the clear button was not pressed)
               
      // If we have multiple uploaded signatures we must now make sure we only get the one for this control.
      // Check if we have uploaded a signature for this control.
      List<WebInterviewFileUpload> uploads = uploadParams.get(getRawId());
      // More than one upload is left for mapValues to reject, so the previous signature is kept
      // here.
      if (uploads != null && uploads.size() == 1) {
        signature = uploads.get(0);
      }
      // If there is a length greater than one there were too many signatures uploaded for the page
      // These will be detected by the mapValues method and report an error as relevant
    }
  }
  
  /**
   * Clear signature control from parameter maps.
   * 
   * @param inputParams The parameters to remove values from.
   * @param uploadParams The list of uploads to remove values from.
   */
  public void purgeValues(Map<String, String> inputParams, Map<String, List<WebInterviewFileUpload>> uploadParams) {
    // Remove any upload for this control ID.

    uploadParams.remove(iCtrl.getId());
    
    // The clear parameter exists only for a signature that is already set.
    if (signature != null) {
      inputParams.remove(signature.getRawId());
    }
  }
  
  /**
   * Getter for the localised clear button label.
   * 
   * @return The clear button label as defined in the properties file for the current locale.
   */
  public String getClearButtonCaption() {
    OPAExtendedProperties props = screen.getSessionContext().getMessageService().getAllMessageProperties();
    return EncodingUtils.getHTMLSubstitutedCaption(props.getString("signature-button-clear-text"), screen.getSessionContext().getInterviewSession().getRuleSession().getGlobalEntityInstance());    
  }
  
  /**
   * Query if this signature control is mandatory. Mandatory signature controls must be filled out to proceed from the screen.
   * @return true if mandatory, false otherwise.
   */
  public boolean isMandatory() {
    return ((SignatureInterviewControl)iCtrl).isMandatory();
  }
  
  /**
   * Query if this control is read-only. Read-only signature controls cannot be changed by the user.
   * @return true if readonly, false otherwise.
   */
  public boolean isReadOnly() {
    return ((SignatureInterviewControl)iCtrl).isReadOnly();
  }

}
