/*
 * Models a file-attachment control, keeping a list of WebInterviewFileUpload entries for display
 * and turning request data into attachment changes. getAttachmentUpdates does the shared work:
 * from the request's status parameters and uploaded files it decides which existing attachments to
 * drop and which uploads are new. populateValues uses that result only to rebuild the displayed
 * list, while mapValues applies it to the engine control found on a given screen.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AttachmentControl extends LocalEngineControl {

    /**
     * Existing attachments appear here with null content and an id made of the control's raw id,
     * an underscore and the attachment id, for example "docs_7".
     */
    List<WebInterviewFileUpload> attachments;
    
    public AttachmentControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        super(ctrl, parent, screen);
        AttachmentInterviewControl ctrlInst = (AttachmentInterviewControl) ctrl;
        this.attachments = new ArrayList<WebInterviewFileUpload>();
        for (UploadFile attachment : ctrlInst.getExistingAttachments()) {
            attachments.add(new WebInterviewFileUpload(attachment.getFileName(), null, getRawId() + "_" + attachment.getId()));
        }
    }

    /**
     * Throws WebInterviewException when the screen has no control with this id; the cast fails
     * with ClassCastException if the control found is not an attachment control.
     */
    static AttachmentInterviewControl getMatchingUploadControl(String id, InterviewScreen iScreen) {
        AttachmentInterviewControl ctrlInst = (AttachmentInterviewControl) iScreen.findControl(id);
        if (ctrlInst == null) {
            throw new WebInterviewException("Could not find matching control instance for control: " + id);
        }
        return ctrlInst;
    }
    
    /**
     * Replaces the list rather than editing it: kept existing attachments first, in engine order,
     * then the accepted new uploads. The engine control itself is not changed.
     */
    public void populateValues(Map<String, String> inputParams, Map<String, List<WebInterviewFileUpload>> newAttachments) {
        attachments = new ArrayList<WebInterviewFileUpload>();
        HashSet<String> deleteIds = new HashSet<String> ();
        ArrayList<WebInterviewFileUpload> newFiles = new ArrayList<WebInterviewFileUpload>();
        AttachmentInterviewControl ctrlInst = (AttachmentInterviewControl) iCtrl;
        getAttachmentUpdates(ctrlInst, inputParams, newAttachments, newFiles, deleteIds);
        for (UploadFile attachment : ctrlInst.getExistingAttachments()) {
            if (!deleteIds.contains(attachment.getId())) {
                attachments.add(new WebInterviewFileUpload(attachment.getFileName(), null, getRawId() + "_" + attachment.getId()));
            }
        }
        attachments.addAll(newFiles);
    }
    
    /**
     * Unlike populateValues, this changes the engine control, and it works on the control found in
     * iScreen rather than on iCtrl. Each deleted id is removed, then each accepted upload is added
     * by file name and content.
     */
    public void mapValues(InterviewScreen iScreen, Map<String, String> inputParams, Map<String, List<WebInterviewFileUpload>> uploadParams) {
        AttachmentInterviewControl ctrlInst = getMatchingUploadControl(getRawId(), iScreen);
        HashSet<String> deleteIds = new HashSet<String> ();
        ArrayList<WebInterviewFileUpload> newFiles = new ArrayList<WebInterviewFileUpload>();
        getAttachmentUpdates(ctrlInst, inputParams, uploadParams, newFiles, deleteIds);
        for (String deleteId : deleteIds) {
            ctrlInst.removeAttachment(deleteId);
        }
        for (WebInterviewFileUpload f : newFiles) {
            ctrlInst.addAttachment(f.getFileName(), f.getContent());
        }
    }    
    
    /**
     * Removes this control's upload entry, plus the status parameter of each attachment currently
     * in the list, from the caller's maps.
     */
    public void purgeValues(Map<String, String> inputParams, Map<String, List<WebInterviewFileUpload>> uploadParams) {
        uploadParams.remove(iCtrl.getId());
        for (WebInterviewFileUpload f : this.attachments) {
            inputParams.remove(f.getRawId());
        }
    }    
    
    public static void getAttachmentUpdates(AttachmentInterviewControl ctrl, Map<String, String> inputParams, Map<String, List<WebInterviewFileUpload>> uploadParams, 
            List<WebInterviewFileUpload> outNewFiles, HashSet<String> outDeletedFileIds) {
        // Check existing attachments for deletions and changes
        HashMap<String, byte[]> filesByName = new HashMap<String, byte[]>();
        // Status keys are the control id, an underscore and the attachment id; for control "docs"
        // and attachment "7" the key is "docs_7".
        String prefix = ctrl.getId() + "_";
        for (UploadFile f : ctrl.getExistingAttachments()) {
            String id = prefix + f.getId();
            String status = inputParams.get(id);
            // An existing attachment is kept only when its status is present and not "1"; a
            // missing status counts as a deletion, just as "1" does.
            if (status != null && !status.equals("1")) { // Keep
                filesByName.put(f.getFileName(), f.getData());
            } else {
                outDeletedFileIds.add(f.getId());
            }
        }
        // Check new attachments for new files
        List<WebInterviewFileUpload> newUploads = uploadParams.get(ctrl.getId());
        if (newUploads != null) {
            for (WebInterviewFileUpload f : newUploads) {
                String status = inputParams.get(f.getRawId());
                byte[] content = filesByName.get(f.getFileName());
                // An upload is taken when its status is missing or "0" and no kept file of the
                // same name has identical bytes. Because accepted uploads join filesByName, a
                // second upload in the same batch with the same name and bytes is skipped. For
                // example, with "a.pdf" kept as bytes X, uploading "a.pdf" with X is skipped and
                // with Y it is added.
                if ((status == null || status.equals("0")) && (content == null || !Arrays.equals(content, f.getContent()))) {
                    outNewFiles.add(f);
                    filesByName.put(f.getFileName(), f.getContent());
                }
            }        
        }
    }
    
    public List<WebInterviewFileUpload> getAttachments() {
        return attachments;
    }
    
    public boolean isMandatory() {
        return ((AttachmentInterviewControl) iCtrl).isMandatory();
    }
    
    public boolean isReadOnly() {
        return ((AttachmentInterviewControl) iCtrl).isReadOnly();
    }
    
}
