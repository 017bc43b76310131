/*
 * Backs the mobile interview page, rendering the current interview screen as HTML and acting as
 * the bridge the embedded JavaScript client calls to submit, navigate and fetch images. init
 * resolves the current goal from the shared MobileSessionContext, merges screen JSON and extra CSS
 * and JavaScript into a template, and sets html, which fires a property change. submit dispatches
 * JSON requests by operation, updates the session's current goal state and fires application
 * events around screen transitions. Image helpers move images through the session's temporary
 * attachments directory, returning file URIs, or data URIs when the OS read by init is UWP.
 */
package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.web.common.exceptions.error.AlreadySubmittedError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.json.JSONConfigWriter;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.controller.local.MobileSessionContext;
import com.oracle.determinations.mobile.platform.util.FileResourceUtils;
import com.oracle.determinations.mobile.platform.util.ImageUtils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;
import com.oracle.determinations.util.text.StringUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;

public class InterviewPage implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Prefix of the generated file names for copied camera or gallery images, giving names such as
    * OPAIMAGE_<random UUID>.jpg.
    */
   private static final String TEMP_FILENAME_PREFIX = "OPAIMAGE";
   
   private MobileApplicationContext appContext;
   /**
    * Assigned by init, not the constructor, so init must run before submit or any image method,
    * which all read it.
    */
   private MobileSessionContext sessionContext;
   
   private String pageTitle;
   private String html;
   
   private static Map<String, byte[]> unsubmittedSignatures = new HashMap<String, byte[]>();
   /**
    * Holds the interviews.js template text read by the constructor; it is passed into every
    * rendered page unchanged.
    */
   private String interviewsJSContent;
   
   /**
    * Device OS name recorded by init; the image methods compare it with "UWP" to choose data URIs
    * over file URIs.
    */
   private String mobile_os;
   
   //used to display a popup on the javascript client after a submission
   //values include null (default) to not initiate a popup, "" to display the default popup, or the name of the popup to be displayed
   private String submitPopupName = null;
   
   
   /**
    * Transient, so it is not serialized with the page; it notifies listeners when html or
    * pageTitle change.
    */
   protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport( this );

   public InterviewPage()
   {
      this.appContext = MobileApplicationContext.INSTANCE;
      // The script is loaded through the context class loader from the packaged application
      // resources rather than from the file system.
      ClassLoader cl = Thread.currentThread().getContextClassLoader();        
      InputStream is = cl.getResourceAsStream(".adf/META-INF/opa/resources/templates/interviews.js");
      
      try
      {
        // If the resource is missing or unreadable, the exception is only logged and
        // interviewsJSContent stays null for later renders.
        interviewsJSContent = new String(StreamUtils.readAll(is));
      }
      catch(Exception ex)
      {
        Log.severe(this, ex);
      }
      
   }
   
   /**
    * Rebuilds html and pageTitle for the session's current goal; submit and
    * completeAsynchronousSubmit depend on it having set sessionContext and mobile_os first.
    */
   public void init()
   {
     try
      {
         sessionContext = (MobileSessionContext) MobileApplicationContext.INSTANCE.getSessionContext();
         
         // get the current screen
         InterviewGoal goal;
         // A session with no goal state yet starts at the default goal, and that goal's state is
         // stored so later calls resolve the same screen.
         if(sessionContext.getCurrentGoalState() == null)
         {
             goal = sessionContext.getInterviewSession().getDefaultGoal();
             sessionContext.setCurrentGoalState(goal.getGoalState());
         }
         else 
         {
            goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), sessionContext.getCurrentGoalState());
         }
         
         // Listeners get to run before the screen data is read, so any change they make appears in
         // the JSON below.
         appContext.fireBeforeRenderScreen(goal.getScreen());

         // Passing true requests the full configuration as well as the screen data, since this
         // builds the whole page and not an update.
         JSONObject data = JSONController.getScreenData(sessionContext, goal, true, null);
         OPAExtendedProperties props = new OPAExtendedProperties();
         // With the debugger enabled the page JSON is pretty-printed with 4-space indents;
         // otherwise it is written on one line with 0 indent.
         int indenting = sessionContext.getApplicationContext().isEnableDebugger() ? 4 : 0;
         props.put("page-json", data.toString(indenting));
         props.put("static-resources-root", sessionContext.getStaticResourcesRoot());
         
         props.put("interviews-js-content", interviewsJSContent);
         
         mobile_os = DeviceManagerFactory.getDeviceManager().getOs();
         props.put("mobile-os", mobile_os);
         
         ResourceManager resourceManager = sessionContext.getResourceManager();
         
         // get extra css and extra js names
         List<String> extraCssNames = resourceManager.getResourceNamesByType("text/css");
         List<String> extraJsNames = resourceManager.getResourceNamesByType("text/javascript");
         
         try
         {
            Map<String, String> extraCssContent = new HashMap<String, String>();
            for(String cssName : extraCssNames)
            {
              // A resource name with a query string is cut at the first '?', so "custom.css?v=2"
              // is looked up and keyed as "custom.css".
              if(cssName.contains("?"))
              {
                cssName = cssName.split("\\?")[0];
              }
              
              // The resource content is read into a string and later inlined into the page instead
              // of being linked by URL.
              BufferedResource cssContent = resourceManager.getResource(null, cssName);
              
              String cssContentAsString = StreamUtils.toUTF8String(cssContent.getContent());
              extraCssContent.put(cssName, cssContentAsString);
            }
            
            Map<String, String> extraJsContent = new HashMap<String, String>();
            for(String jsName : extraJsNames)
            {
              if(jsName.contains("?"))
              {
                jsName = jsName.split("\\?")[0];
              }
              
              BufferedResource jsContent = resourceManager.getResource(null, jsName);
              String jsContentAsString = StreamUtils.toUTF8String(jsContent.getContent());
              
              extraJsContent.put(jsName, jsContentAsString);
            }
            
            props.addProperty("extra-css-files", extraCssContent);
            props.addProperty("extra-js-files", extraJsContent);
         }
         catch (Exception ex)
         {
            // A failure reading any extra CSS or JavaScript file drops both maps from the
            // properties, but the page is still rendered without them.
            Log.severe(this, ex);
         }
         
         String html = resourceManager.getTemplateEngine().mergeTemplate("jsonScreen.vm", props);
         
         setHtml(html);
         setPageTitle(sessionContext.getUnencodedRulebaseName());
      }
      catch(JSONException ex)
      {
        Log.severe(this, ex);
      }
   }
   

   /**
    * Finishes a submission that submitAsync left pending: the popup name "" asks the client to
    * show the default popup, then the session advances to the next goal and the page is rebuilt.
    */
   public void completeAsynchronousSubmit()
   {
     this.submitPopupName = ""; 
     InterviewGoal goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), sessionContext.getCurrentGoalState());
     InterviewScreen submittedScreen = goal.getScreen();

     // The goal is read from the stored goal state before it is replaced, so the submitted screen,
     // not the next one, gets the data-change and visited marks.
     InterviewGoal nextGoal = JSONController.completeAsyncSubmit(sessionContext, goal);
     
     appContext.fireOnDataChange(submittedScreen);
     
     sessionContext.markVisitedScreen(submittedScreen.getId());
     
     String newGoalState = nextGoal.getGoalState();
     
     if(submittedScreen.getCheckpointAfterSubmit())
     {
        // The checkpoint event receives the new goal state, so a saved checkpoint resumes on the
        // screen after the submitted one.
        appContext.fireOnCheckpoint(newGoalState);
     }
     
     sessionContext.setCurrentGoalState(newGoalState);

     // init re-renders the whole page from the goal state just set.
     init();
   }
   
  /*
   * Public Bean Methods
   * These methods are called from the javascript framework through Java Bean method calls given action attributes specified in the UI pages
   * These methods must be called from the javascript context to update data and get back as a JSON string
   */
         
   public void setSubmitPopupToDisplay(String displayPopup)
   {
     // Lets code run during a submission choose the popup the client shows; submit resets it to
     // null at its start and copies any non-null value into the result.
     this.submitPopupName = displayPopup;
   }
   
   
   /** 
    * Handles a JSON request from the javascript client and returns the JSON response
    */ 
   public String submit(String goalState, String strJsonRequest)
   {
      // Every failure, including invalid JSON or an unknown operation, is caught below and
      // returned as a JSON error string, so the client always gets a JSON reply.
      try
      {
         submitPopupName = null;
         // The goal state arrives URL-encoded, and after decoding every occurrence of the escaped
         // character is turned back into a '/'.
         goalState = URLUTF8Encoder.decode(goalState).replaceAll("\u0153", "/");
         JSONObject jsonRequest;
         
         try {
            jsonRequest = new JSONObject(new JSONTokener(strJsonRequest));
         }
         catch (Exception ex)
         {
            throw new InvalidRequestError("Data must contain valid JSON: " + ex.getMessage(), "json data", "");
         }
         
         if (!jsonRequest.has("operation")) { throw new InvalidRequestError("operation", ""); }
         // set controller session current goal state
         sessionContext.setCurrentGoalState(goalState);
         // get screen
         InterviewGoal goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), goalState);
         
         JSONObject result;
         
         String operation = jsonRequest.getString("operation");
         if (operation.equals("getScreen"))
         {
            // includeConfiguration is optional; when absent or false only screen data, not the
            // full configuration, is written.
            boolean writeAll = jsonRequest.has("includeConfiguration") && jsonRequest.getBoolean("includeConfiguration");
            appContext.fireBeforeRenderScreen(goal.getScreen());
            result = JSONController.getScreenData(sessionContext, goal, writeAll, null);
         }
         else if (operation.equals("submitScreen"))
         {
           //Need to intercept upload fields here and convert file:// back to base64 data
           JSONArray data = jsonRequest.getJSONArray("data");
           // Attachment entries hold file URIs on the device, and these are replaced in place with
           // base64 content before the request reaches the controller.
           convertAttachments(data);
  
           //For screens with a submit action: reject a second submission of the interview fence while a submit is pending,
           //submit synchronously before the interview fence and asynchronously otherwise
           
           if (goal.getScreen().getScreenAction() == ScreenAction.SUBMIT)
           {
             // On the interview fence screen, a second submit while one is pending is answered
             // with the same screen carrying an AlreadySubmittedError, and displayNextScreen is
             // false so the client stays put.
             if(goal.getScreen().getId().equals(sessionContext.getInterviewFence()) && sessionContext.hasPendingSubmit())
             {
                 TransactionResult transactionResult = new TransactionResult();
                 
                 AlreadySubmittedError alreadySubmittedError = new AlreadySubmittedError();
                 transactionResult.addError(alreadySubmittedError);
                 
                 result = JSONController.getScreenData(sessionContext, goal, false, transactionResult).put("displayNextScreen", false);
             }
             else if(JSONController.isBeforeInterviewFence(sessionContext, goal))
             {
                // Submit screens before the fence are submitted synchronously; at or after it
                // submitAsync is used, and completeAsynchronousSubmit later finishes the
                // transition.
                result = JSONController.submitAndNext(sessionContext, goal, jsonRequest);
             }
             else
             {
                result = JSONController.submitAsync(sessionContext, goal, jsonRequest);
             }
           
           }
           else 
           {
             result = JSONController.submitAndNext(sessionContext, goal, jsonRequest);
           }
           
           // Only a non-null popup name is written; the "" value from completeAsynchronousSubmit
           // is still sent, telling the client to show the default popup.
           if(submitPopupName != null)
           {
             result.put("submitPopupName", submitPopupName);
           }
           
           
           //check if we need to do data change and next screen changes here
           
           
           String newGoalState = result.getString("goalState");
           InterviewGoal newGoal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), newGoalState);
           // When the result keeps the client on the same screen, no data-change, visited or
           // checkpoint events fire.
           boolean displayNextScreen = result.getBoolean("displayNextScreen");
           if(displayNextScreen)
           {
             InterviewScreen submittedScreen = goal.getScreen();
             
             appContext.fireOnDataChange(submittedScreen);
             sessionContext.markVisitedScreen(submittedScreen.getId());
             
             if(submittedScreen.getCheckpointAfterSubmit())
             {
               appContext.fireOnCheckpoint(newGoalState);
             }
              
             // The rule session state count is compared across fireBeforeRenderScreen: if
             // listeners changed rule data, the count differs and the next screen's JSON is
             // regenerated so the client sees the changes.
             long preBeforeRenderScreenStateCount = sessionContext.getInterviewSession().getRuleSession().getStateCount();
             appContext.fireBeforeRenderScreen(newGoal.getScreen());
             long afterBeforeRenderScreenStateCount = sessionContext.getInterviewSession().getRuleSession().getStateCount();
             
             if(afterBeforeRenderScreenStateCount != preBeforeRenderScreenStateCount)
             {
               result = JSONController.getScreenData(sessionContext, newGoal, false, null);
             }
             
           }
                     
         }
         else if (operation.equals("navigate") || operation.equals("exit"))
         {
            // Both navigate and exit need a nextUri; a missing one is reported as undefined.
            if (!jsonRequest.has("nextUri")) { throw new InvalidRequestError("nextUri", "<undefined>"); }
            
            // strip the virtual context path
            String uriStr = jsonRequest.getString("nextUri").substring(sessionContext.getVirtualContextPath().length());
            
            URI nextURI = URI.fromWebDeterminationsURL(uriStr, "", Collections.emptySet());
            // The target must be a JSONInvestigate URI for this session's rulebase and locale,
            // with the goal state in its first additional parameter; anything else is rejected as
            // an invalid request.
            if (!nextURI.getAction().equals("JSONInvestigate")) { throw new InvalidRequestError("next uri action", nextURI.getAction()); }
            if (!sessionContext.getInterviewSession().getRulebase().getName().equals(nextURI.getRulebase())) { throw new InvalidRequestError("next uri rulebase", nextURI.getRulebase()); }
            if (!sessionContext.getInterviewSession().getLocale().equals(nextURI.getLocale())) { throw new InvalidRequestError("next uri locale", nextURI.getLocale()); }
            if (!nextURI.hasAdditionalParameter(0)) { throw new InvalidRequestError("next uri goalState", null); }
            
           //Need to intercept upload fields here and convert file:// back to base64 data
           JSONArray data = jsonRequest.getJSONArray("data");
           convertAttachments(data);
            
            InterviewGoal nextGoal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), nextURI.getAdditionalParameter(0));
            // Data on the current screen is submitted while moving to the chosen goal, and the
            // screen left behind is then marked visited and reported as changed.
            result = JSONController.submitAndNavigate(sessionContext, goal, nextGoal, jsonRequest);
            
            appContext.fireOnDataChange(goal.getScreen());
            sessionContext.markVisitedScreen(goal.getScreen().getId());
            
            appContext.fireBeforeRenderScreen(nextGoal.getScreen());
            
         }
         else if (operation.equals("whatIf"))
         {
            // What-if evaluation returns data for the current goal without firing data-change or
            // render events.
            result = JSONController.evaluateWhatIfData(sessionContext, goal, jsonRequest);
         }
         else if (operation.equals("restart"))
         {
            result = JSONController.restart(sessionContext);
         }
         else if (operation.equals("ping"))
         {
            result = new JSONObject().put("response", "pong");
         }
         else
         {
            throw new InvalidRequestError("operation", operation);
         }
         
         return result.toString();
         
      }
      catch (Exception ex)
      {
         Log.severe(this, ex);
         // The error is written with the session's localized message properties; debugger mode is
         // passed so the error detail depends on it.
         JSONObject msgJSON = JSONConfigWriter.getMessageProps(sessionContext.getResourceManager(), sessionContext.getInterviewSession().getLocale());
         JSONObject jsonError = JSONDataWriter.writeError(msgJSON, sessionContext.getApplicationContext().isEnableDebugger(),
            (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
               ? (com.oracle.determinations.interview.engine.data.error.Error) ex
               : (com.oracle.determinations.interview.engine.data.error.Error) new GenericError(ex.getMessage()),
            appContext.getDefaultResourceManager().getTemplateEngine());
         return jsonError.toString();
      }
      
   }
   
   /**
    * Walks the submitted data as data[i].instances[j].uploads[k].new and converts each new
    * attachment; a missing key at any level throws and fails the whole request.
    */
   private void convertAttachments(JSONArray data) throws Exception
   {
     for (int i = 0; i < data.length(); i++)
     {
       JSONObject entityData = data.getJSONObject(i);
       JSONArray entityInstances = entityData.getJSONArray("instances");
       for (int j = 0; j < entityInstances.length(); j++)
       {
          JSONObject entityInstance = entityInstances.getJSONObject(j);
          JSONArray uploads = entityInstance.getJSONArray("uploads");
          for (int k = 0; k < uploads.length(); k++)
          {
            JSONObject group = uploads.getJSONObject(k);
            JSONArray newAttachments = group.getJSONArray("new");
            convertAttachmentsToDataUris(newAttachments);
          }
       }
     }
   }
   
   /**
    * Only entries with a data field are converted; others stay unchanged.
    */
   private void convertAttachmentsToDataUris(JSONArray newAttachments)  throws Exception{
      for(int i = 0; i < newAttachments.length(); i++) {
         JSONObject attachment = newAttachments.getJSONObject(i);
         if(attachment.has("data")) {
            String fileUri = attachment.getString("data");
            // The data value must be a URI that maps to a local path, such as a file: URI; the
            // path must resolve inside the session attachments directory or the request is
            // rejected.
            Path path = Paths.get(new java.net.URI(fileUri));
            if (!isInsideAttachmentsDir(path))
            {
               throw new InvalidRequestError("attachment data", fileUri);
            }
            // The file is read whole and its base64 text replaces the URI, so the controller gets
            // the content, not a device path.
            byte[] fileContent = Files.readAllBytes(path);
            String base64File = new String(Base64.encode(fileContent));
            attachment.put("data", base64File);
         }
      }
   }
   
   
   /**
    * Retrieve the values for getImage(resourceURI, mimeType) javascript function
    * 
    */
   public String getResourceImage(String resourceURI)
   {
      // parse resource URI
      String resourcePath = resourceURI.replace("file://", "");
      resourcePath = resourcePath.replace("ms-appx-web://com.oracle.determinations.mobile", "");
      URI uri = URI.fromWebDeterminationsURL(resourcePath, "", Collections.emptySet());
      String[] additionalParams = uri.getAdditionalParams();
      // The URI's additional parameters form the resource path, so parameters "images" and
      // "logo.png" become "images/logo.png".
      String physicalPath = String.join("/", additionalParams);
      
      
      // Resource properties are built for the rulebase and locale in the URI, so the resource is
      // looked up for that rulebase and locale.
      OPAExtendedProperties props = ResourceManager.getResourceProperties("",
                                                                          sessionContext.getStaticResourcesRoot(),
                                                                          "", 
                                                                          uri.getRulebase(), 
                                                                          uri.getLocale());
      BufferedResource resource = sessionContext.getResourceManager().getResource(props, physicalPath);
      
      try
      {
         byte[] imageData = StreamUtils.readAll(resource.getContent());
         
         // On UWP the image is returned inline as a data URI; on other platforms it is written to
         // the attachments directory and its file URI is returned.
         if(mobile_os.equals("UWP")) {
           return createDataUriFromImageData(imageData, resource.getMimeType());
         }
         else {
          return writeImageToFile(imageData, resource.getFileName());
         }
         
      }
      catch (Exception ex)
      {
         Log.severe(this, ex);
         // Any read or write failure is logged and reported to the caller as null.
         return null;
      }
   }
   
   /**
    * Retrieve the values for attachmentImage(attachmentURI, mimeType) javascript function
    *
    * @param attachmentURI
    */
   public String getAttachmentImage(String attachmentURI)
   {
      // remove context path
      String uri = attachmentURI.substring(sessionContext.getVirtualContextPath().length());
      URI interviewUri = URI.fromWebDeterminationsURL(uri, "", Collections.emptySet());

      
      UploadFile attachment = null;
      

      // Only URIs with exactly four additional parameters are resolved: two identify the entity
      // instance, the third names the upload group and the fourth is the file id.
      if (interviewUri.getAdditionalParams() != null && interviewUri.getAdditionalParams().length == 4)
      {
        InterviewSession session = sessionContext.getInterviewSession();
        
        InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(interviewUri.getAdditionalParameter(0),
        interviewUri.getAdditionalParameter(1));
        
        EntityInstance inst = ident.findEntityInstance(session);
        if (inst == null)
        {
          throw new InvalidRequestError("Entity instance", ident.toString());
        }
         
        UploadGroup group = inst.getEntity().getUploadGroup(interviewUri.getAdditionalParameter(2));
        if(group == null)
        {
          throw new InvalidRequestError("Upload group", interviewUri.getAdditionalParameter(2));
        }
        String id = interviewUri.getAdditionalParameter(3);
        
        List<UploadFile> files = inst.getUploads(group);
        if(files != null)
        {
          // The first file with a matching id wins; no match leaves attachment null and the method
          // returns null.
          for(UploadFile f : files)
          {
            if(f.getId().equals(id))
            {
              attachment = f;
              break;
            }
          }
        }
      }
      
      if(attachment == null) {
        return null;
      }
      
      if(mobile_os.equals("UWP")) {
       // On UWP the data URI is always labeled image/jpeg, whatever the file type.
       return createDataUriFromImageData(attachment.getData(), "image/jpeg");
      }
      else {
        return writeImageToFile(attachment.getData(), attachment.getFileName());
      }
   }
   
   private static boolean isInsideAttachmentsDir(Path path)
   {
      // Both paths are made absolute and normalized first, so ".." segments cannot step out;
      // Path.startsWith compares whole name elements, so "attachments2" does not count as inside
      // "attachments".
      Path base = Paths.get(FileResourceUtils.getTempSessionAttachmentsPath()).toAbsolutePath().normalize();
      return path.toAbsolutePath().normalize().startsWith(base);
   }
   
   private String createDataUriFromImageData(byte[] imageData, String mimeType) {
     // The result has the form "data:image/jpeg;base64," followed by the encoded bytes.
     String base64Image = Base64.encodeToString(imageData);
     return "data:" + mimeType + ";base64," + base64Image;
   }
   
   /**
    * Lets the user pick an image from the gallery
    * @return the file size and the copied file URI (plus a data URI on UWP), or null if no image was chosen
    * @throws Exception
    */
   public Object[] handleGetImageFromGallery() throws Exception {
     String imageUri = ImageUtils.getImageFromGallery();
     // An empty or null URI means no image was chosen, and the client gets null.
     if(StringUtils.isEmpty(imageUri)) {
      return null;
     }
     return processCapturedImage(imageUri);
   }
   
   public Object[] handleGetImageFromCamera() throws Exception {
     String imageUri = ImageUtils.getImageFromCamera();
     if(StringUtils.isEmpty(imageUri)) {
       return null;
     }
     return processCapturedImage(imageUri);
   }
   
   /**
    * Turns a picked image URI into a file URI, copies the image into the attachments directory and
    * returns its size and the copy's URI, plus a data URI on UWP.
    */
   private Object[] processCapturedImage(String fileUri) throws Exception {
     
     // Application-local URIs are mapped to a path under the device's local directory root and
     // turned into a file URI; other URIs just lose any query string.
     if(fileUri.startsWith("ms-appdata:///local")) {
      File capturedImageFile = new File(fileUri.replace("ms-appdata:///local", AdfmfJavaUtilities.getDirectoryPathRoot(3)));
      fileUri = capturedImageFile.toURI().toString();
     } else if(fileUri.contains("?")) {
       fileUri = fileUri.split("\\?")[0];
     }
     
     // The size is taken from the original file before copying; File.length returns 0 if the file
     // does not exist.
     long fileSize = getFileSize(fileUri);
     String copyFileUri = copyCapturedImage(fileUri);
     
     if(mobile_os.equals("UWP")) {
       // On UWP the original file, not the copy, is read for the inline data URI.
       File file = new File(new java.net.URI(fileUri));
       FileInputStream fis = new FileInputStream(file);
       byte[] fileBytes = StreamUtils.readAll(fis);
       String dataUri = createDataUriFromImageData(fileBytes, "image/jpeg");
       return new Object[] {fileSize, copyFileUri, dataUri};
     }
     else {
       return new Object[] {fileSize, copyFileUri};
     }
   }
   
   private long getFileSize(String fileUri) throws Exception {
     File file = new File(new java.net.URI(fileUri));
     return file.length();
   }
   
   
   /**
    * Saves image bytes under the given name in the session attachments directory and returns the
    * new file's URI, or null on any failure.
    */
   private String writeImageToFile(byte[] imageData, String fileName)
   {
      String unsubmittedAttachmentsPath = FileResourceUtils.getTempSessionAttachmentsPath();
      File unsubmittedAttachmentsDir = new File(unsubmittedAttachmentsPath);
      if (!unsubmittedAttachmentsDir.exists())
      {
        // mkdir creates only the last directory level, so the parent of the attachments path must
        // already exist.
        unsubmittedAttachmentsDir.mkdir();
      }
      
      try 
      {
         File destFile = new File(unsubmittedAttachmentsDir, fileName);
         // A name that resolves outside the attachments directory, for example through "..", is
         // rejected, and the caught error makes the method return null.
         if (!isInsideAttachmentsDir(destFile.toPath()))
         {
            throw new InvalidRequestError("file name", fileName);
         }
         // An existing file of the same name is overwritten.
         FileOutputStream fos = new FileOutputStream(destFile);
         StreamUtils.writeBufferToStream(ByteBuffer.wrap(imageData), fos);
         fos.flush();
         fos.close();
         return destFile.toURI().toString();
      }
      catch (Exception ex)
      {
         Log.severe(this, ex);
         return null;
      }
   }

   public void setHtml(String html)
   {
      String oldHtml = this.html;
      this.html = html;
      // Notifying listeners lets the bound view reload when init produces new page HTML.
      propertyChangeSupport.firePropertyChange( "html", oldHtml, html );
   }

   public String getHtml()
   {
      return html;
   }

   public void setPageTitle(String pageTitle)
   {
      String oldPageTitle = this.pageTitle;
      this.pageTitle = pageTitle;
      // Fired like html so the bound view updates the title too.
      propertyChangeSupport.firePropertyChange( "pageTitle", oldPageTitle, pageTitle );
   }

   public String getPageTitle()
   {
      return pageTitle;
   }
   
   /**
    * Pulls unsubmitted screen data from the page via the getUnsubmittedScreenData JavaScript
    * function and submits it through submit, whose JSON response is discarded here.
    */
   public void submitCurrentScreen()
   {
    AdfmfJavaUtilities.getFeatureContext();
    String jsonGoalStateAndPostData = (String) AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(), "getUnsubmittedScreenData", new Object[] {});
    
    try
        {
      // The JavaScript result must be JSON with a goalState string and a postData object;
      // otherwise the JSONException is only logged.
      JSONObject goalStateAndPostData = new JSONObject(jsonGoalStateAndPostData);
      String goalState = goalStateAndPostData.getString("goalState");
      JSONObject postData = goalStateAndPostData.getJSONObject("postData");
      this.submit(goalState, postData.toString());
    }
    catch(JSONException ex)
    {
      Log.severe(this, ex);
    }

   }
   

   public void handleExit(String url)
   {
      // The exit URL goes straight to the application's exit listeners, with no change to session
      // state here.
      appContext.fireOnExit(url);
   }
   /*
    * Private Utility Methods
    */



   private String copyCapturedImage(String fileURI)
   {
      // Uses the same attachments directory as writeImageToFile, so submit's path check later
      // accepts these copies.
      String unsubmittedAttachmentsPath = FileResourceUtils.getTempSessionAttachmentsPath();
      File unsubmittedAttachmentsDir = new File(unsubmittedAttachmentsPath);
      if (!unsubmittedAttachmentsDir.exists())
      {
        unsubmittedAttachmentsDir.mkdir();
      }
      
      try 
      {
         // A random UUID in the name stops repeated captures from overwriting each other; the .jpg
         // extension is used whatever the source format.
         File destFile = new File(unsubmittedAttachmentsDir, TEMP_FILENAME_PREFIX + "_" + UUID.randomUUID().toString() + ".jpg");
         FileOutputStream fos = new FileOutputStream(destFile);
         
         java.net.URI uri;
         
         uri = new java.net.URI(fileURI);
         
         // The source is read through its URL stream, so any URI scheme Java can open works here.
         byte[] imageBytes = StreamUtils.readAll(uri.toURL().openStream());
         StreamUtils.writeBufferToStream(ByteBuffer.wrap(imageBytes), fos);
         fos.flush();
         fos.close();
         return destFile.toURI().toString();
      }
      catch (Exception ex)
      {
         Log.severe(this, ex);
         // Failures are logged and give null, which processCapturedImage passes on as the copy
         // URI.
         return null;
      }
   }

   public void addPropertyChangeListener(PropertyChangeListener l){
    propertyChangeSupport.addPropertyChangeListener( l );
  }

  public void removePropertyChangeListener(PropertyChangeListener l){
    propertyChangeSupport.removePropertyChangeListener( l );
  }
}
