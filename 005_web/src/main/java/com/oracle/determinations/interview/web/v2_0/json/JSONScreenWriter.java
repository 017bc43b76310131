/*
 * Turns a goal's current interview screen into a JSONObject for a client. Each call to
 * buildJSONScreen uses a new private writer instance. build first walks the goal's screen order to
 * write the back-button URI and the progress stages, and along the way it records the current
 * screen's order item in orderScreen. It then writes the screen-level fields and recurses through
 * the control tree with writeControl, writeListOptions, writeControlState and the expression
 * writers. Those writers read orderScreen and set hasRelevanceExpressions, so stages must be
 * processed before controls, and the flag can only be written once every control is done.
 */
package com.oracle.determinations.interview.web.v2_0.json;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.docgen.DocGenUtils;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemContainerInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.AttributeExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.BooleanInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.ClientEvalExpression;
import com.oracle.determinations.interview.engine.screens.ConstantExpression;
import com.oracle.determinations.interview.engine.screens.ContainerInterviewControl;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.ControlStateRule;
import com.oracle.determinations.interview.engine.screens.CurrencyInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateTimeInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.engine.screens.ListOptionFilter;
import com.oracle.determinations.interview.engine.screens.NumberInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.ReadOnlyAttributeControl;
import com.oracle.determinations.interview.engine.screens.ReadOnlyRelationshipControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelevanceEvalExpression;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.ServerEvalExpression;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.StateExpression;
import com.oracle.determinations.interview.engine.screens.TextInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.TimeOfDayInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.util.CustomRenderHTMLUtils;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.io.MimeTypeMapper;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

/**
 * A class for building a JSONObject that represents an interview screen.
 */
public final class JSONScreenWriter {
  
  /** The goal containing the screen. */
  private final InterviewGoal goal;
  /** The screen. */
  private final InterviewScreen screen;
  /** The timezone. */
  private final TimeZone tz;
  /** The rule session. */
  private final Session ruleSession;
  /** Whether to render the screen as read only. */
  private final boolean readOnly;
  /** The current screen order screen instance if applicable. */
  private ScreenOrderScreenInstance orderScreen;
  /** Flags whether the screen contains any expressions using relevance. */
  private boolean hasRelevanceExpressions = false;
  /** The current session context. */
  private final SessionContext context;
  
  /**
   * Constructs a new JSON screen writer.
   * @param goal The current goal.
   * @param context The current session context.
   * @param readOnly Whether to render the screen as read only.
   */
  private JSONScreenWriter(final InterviewGoal goal, final SessionContext context, boolean readOnly) {
    this.goal = goal;
    this.context = context;
    // The screen, rule session and time zone all come from the goal's screen, so the goal must
    // already hold a screen. tz is the rulebase time zone used for every attribute value
    // conversion except explanation nodes, which use their attribute's own rulebase.
    this.screen = goal.getScreen();
    this.ruleSession = this.screen.getInterviewSession().getRuleSession();
    this.tz = screen.getInterviewSession().getRulebase().getRulebase().getTimeZone();
    this.readOnly = readOnly;
  }

  /**
   * Writes all custom properties as JSON into the supplied JSONObject.
   * @param json The json object to hold the properties.
   * @param customProps The properties to write.
   */
  private static void writeCustomProps(JSONObject json, final Map<String, String> customProps) {
    JSONObject jProps = new JSONObject();
    for (final Map.Entry<String, String> prop : customProps.entrySet()) {
      jProps.put(prop.getKey(), prop.getValue());
    }
    // The properties are stored under the key customProperties of the supplied object, replacing
    // any earlier value of that key.
    json.put("customProperties", customProps);
  }
  
  /**
   * Gets the JSON string representation for the supplied what if type.
   * @param type The what if type to process.
   */
  private static String toWhatIfString(final WhatIfType type) {
    // Maps the three what-if types to the evaluationType strings used throughout the output, with
    // NONE becoming "constant". Any other value, null included, throws IllegalArgumentException,
    // which aborts the whole screen build.
    if (type == WhatIfType.NONE) {
      return "constant";
    }
    if (type == WhatIfType.CLIENT) {
      return "client";
    }
    if (type == WhatIfType.SERVER) {
      return "server";
    }
    throw new IllegalArgumentException("Unrecognised what if type: " + type);
  }
  
  /**
   * Determines the screen control type for an interview control.
   * @param ctrl The interview control.
   */
  private static String toTypeString(final InterviewControl ctrl) {
    // The checks run in order and the first matching instanceof wins, so a class that matches
    // several checks gets the earliest string, and reordering the checks changes the output. A
    // control matching none of them throws IllegalArgumentException and stops the build.
    if (ctrl instanceof CaptchaInterviewControl) {
      return "captcha";
    }
    if (ctrl instanceof EntityCollectInterviewControl) {
      return "entity collect";
    }
    if (ctrl instanceof CurrencyInputInterviewControl) {
      return "currency";
    }
    if (ctrl instanceof DateInputInterviewControl) {
      return "date";
    }
    if (ctrl instanceof DateTimeInputInterviewControl) {
      return "datetime";
    }
    if (ctrl instanceof DocumentInterviewControl) {
      return "document";
    }
    if (ctrl instanceof EntityGroupInterviewControl) {
      return "entity group";
    }
    if (ctrl instanceof EntityInstanceInterviewControl) {
      return "entity instance";
    }
    if (ctrl instanceof ExplanationInterviewControl) {
      return "explanation";
    }
    if (ctrl instanceof ImageInterviewControl) {
      return "image";
    }
    if (ctrl instanceof LabelInterviewControl) {
      return "label";
    }
    if (ctrl instanceof NumberInputInterviewControl) {
      return "number";
    }
    if (ctrl instanceof ReadOnlyRelationshipControl) {
      return "read-only relationship";
    }
    if (ctrl instanceof ReferenceRelationshipInterviewControl) {
      return "reference relationship";
    }
    if (ctrl instanceof SignatureInterviewControl) {
      return "signature";
    }
    if (ctrl instanceof AttachmentInterviewControl) {
      return "attachment";
    }
    if (ctrl instanceof TextInputInterviewControl) {
      return "text";
    }
    if (ctrl instanceof TimeOfDayInputInterviewControl) {
      return "time";
    }
    if (ctrl instanceof BooleanInputInterviewControl) {
      return "boolean";
    }
    // The already-proven test comes first, so a proven node of any subtype reports "reference
    // node". A node that is neither proven nor one of the three subtypes falls through to the
    // container and read-only checks below.
    if (ctrl instanceof ExplanationNodeInterviewControl) {
      if (((ExplanationNodeInterviewControl) ctrl).isAlreadyProven()) {
        return "reference node";
      }
      if (ctrl instanceof AttributeExplanationNodeInterviewControl) {
        return "attribute node";
      }
      if (ctrl instanceof EntityExplanationNodeInterviewControl) {
        return "entity node";
      }
      if (ctrl instanceof RelationshipExplanationNodeInterviewControl) {
        return "relationship node";
      }
    }
    if (ctrl instanceof ContainerInterviewControl) {
      return "container";
    }
    if (ctrl instanceof ReadOnlyAttributeControl) {
      return "read-only attribute";
    }
    throw new IllegalArgumentException("can not get control type for: " + ctrl.getClass().getName());
  }
  
  /**
   * Builds a JSON object representing the supplied screen.
   * @param goal The goal containing the screen.
   * @param context The current session context.
   * @param asReadOnly Whether to render the screen as read only.
   * @return The generated JSON object for the screen.
   */
  public static JSONObject buildJSONScreen(final InterviewGoal goal, final SessionContext context, boolean asReadOnly) {
    // A new writer per call keeps orderScreen and hasRelevanceExpressions from carrying over
    // between screens.
    final JSONScreenWriter self = new JSONScreenWriter(goal, context, asReadOnly);
    return self.build();
  }
  
  /**
   * Builds a JSON object for the supplied screen.
   * @return The generated JSON object for the screen.
   */
  private JSONObject build() {
    final JSONObject json = new JSONObject();
    // processStages must run first because it sets orderScreen, which writeStateExpression reads
    // later while the controls are written.
    processStages(json);

    ScreenAction screenAction = screen.getScreenAction();
    // A stop screen that has a raw submit redirect URL is reported to the client as NEXT. The
    // screen's own action is left unchanged; only the JSON value differs.
    if (screenAction == ScreenAction.STOP && screen.getRawSubmitRedirectURL() != null) {
      screenAction = ScreenAction.NEXT;
    }
    json.put("id", screen.getId())
        .put("rawTitle", screen.getRawTitle())
        .put("isAutomatic", screen.isAutomatic())
        .put("screenAction", screenAction.toString())
        .put("rawSubmitCaption", screen.getRawSubmitCaption())
        .put("rawBackCaption", screen.getRawBackCaption())
        .put("buttonPosition", screen.getButtonPosition())
        .put("entityInstanceId", JSONSessionData.toJSONInstanceId(screen.getContext(), ruleSession.getRulebase()))
        .put("readOnly", readOnly)
        .put("serverValidate", screen.serverValidate())
        .put("dynamicErrors", screen.useDynamicErrors())
        .put("hideProgressStages", screen.isHideProgressStages());
    // The exit target and URL are only sent together with an exit caption, so the client receives
    // all three keys or none of them.
    if (screen.getRawExitCaption() != null) {
      json.put("rawExitCaption", screen.getRawExitCaption());
      json.put("exitURLTarget", screen.getExitURLTarget());
      json.put("rawExitURL", screen.getRawExitURL());
    }
    if (screen.getRestartCaption() != null) {
      json.put("rawRestartCaption", screen.getRawRestartCaption());
    }
    String questionLayout = screen.getQuestionLayout();
    // An empty layout writes nothing, and questionWidth is only sent for the "beside" layout.
    // getQuestionLayout must not return null here, because equals is called on its result.
    if (!questionLayout.equals("")) {
      json.put("questionLayout", screen.getQuestionLayout());
      if (questionLayout.equals("beside")) {
        json.put("questionWidth", screen.getQuestionWidth());
      }
    }
    // Each coordinate attribute id is sent only when location collection is on and that attribute
    // is set; either one can be missing independently of the other.
    if (screen.collectLocation()) {
      json.put("collectLocation", true);
      if (screen.getLongitudeAttribute() != null) {
        json.put("collectLocationLongitudeAttributeId", screen.getLongitudeAttribute().getName());
      }
      if (screen.getLatitudeAttribute() != null) {
        json.put("collectLocationLatitudeAttributeId", screen.getLatitudeAttribute().getName());
      }
    }
    writeCustomProps(json, screen.getProperties());    
    // Controls are written after all screen-level fields. Nested containers are handled by the
    // recursion in writeControl.
    writeControls(json, screen);
    
    // This is written last because writeStateExpression sets the flag while controls are being
    // written. It is true when at least one relevance expression went out as a live expression
    // rather than as an evaluated constant.
    json.put("hasRelevantExpressions", hasRelevanceExpressions);
    
    return json;
  }
  
  /**
   * Processes the stages for the screen order containing the screen.
   * @param jsonScreen The parent object to append the stages to.
   */
  private void processStages(final JSONObject jsonScreen) {
    ScreenOrderInstance screenOrder = goal.getScreenOrderInstance();    
    
    // Process back button, determine screen to go back to.
    String backScreenId = null;
    // Walks the order from the start up to the current screen and keeps the last earlier screen
    // that was visited and is either shown or set to RELEVANT. Example: order A, B, C with C
    // current, A and B both visited, and B neither shown nor relevant; the back target is A. If
    // the current screen is never found, every screen in the order is considered.
    if (screen.hasBackButton()) {
      for (final ScreenOrderItemInstance item : screenOrder.getAllItems()) {
        if (item instanceof ScreenOrderScreenInstance) {
          ScreenOrderScreenInstance screenItem = (ScreenOrderScreenInstance)item;
          if (screenItem.getScreen().getId().equals(screen.getId())) {
           break; // Current screen.
          }
          if (context.hasVisitedScreen(screenItem.getScreen().getId())) {
            if (screenItem.shouldShow() || screenItem.getScreen().getShowScreenState() == ShowScreenState.RELEVANT) {
              backScreenId = screenItem.getScreen().getId();
            }
          }
        }
      }
    }
    // When no earlier screen qualifies, the client receives JSON null for backButtonUri.
    jsonScreen.put("backButtonUri", backScreenId != null ?
        URIUtils.generateJSONInvestigateUri(this.context, goal.investigateFrom(backScreenId)) :  JSONObject.NULL);  
    
    // Process progress stages
    JSONObject jsonContainer = null;    
    // beforeGate marks screens that still lie before the random-access gate. beforeFence stays
    // true until the interview fence screen, if there is one, has been passed.
    boolean beforeGate = true;
    boolean beforeFence = true;
    // Each container item opens a new stage, and each screen item is added to the most recent
    // stage. The order therefore has to begin with a container, because a screen seen before any
    // container would find jsonContainer still null.
    for (final ScreenOrderItemInstance item : screenOrder.getAllItems()) {
      if (item instanceof ScreenOrderItemContainerInstance) {
        final ScreenOrderItemContainerInstance itemContainer = (ScreenOrderItemContainerInstance)item;
        // A stage starts as complete and is marked incomplete below as soon as any of its screens
        // is not complete.
        jsonContainer = new JSONObject();
        jsonContainer.put("entityInstanceId", JSONSessionData.toJSONInstanceId(itemContainer.getContext(), ruleSession.getRulebase()))
          .put("rawText", itemContainer
            .getRawText())
            .put("type", "stage")
            .put("complete", true)
            .put("items", new JSONArray());
        jsonScreen.append("progressStages", jsonContainer);
      } else if (item instanceof ScreenOrderScreenInstance) {
        final ScreenOrderScreenInstance progScreen = (ScreenOrderScreenInstance)item;
        final String progScreenId = progScreen.getScreen().getId();
        final boolean isCurrent = progScreenId.equals(screen.getId());
        final boolean isComplete = JSONController.isScreenComplete(context, progScreen);
        // Records the current screen's order item so that writeStateExpression can ask whether it
        // has any relevant items. If several items share the screen id, the last one wins.
        if (isCurrent) {
          orderScreen = progScreen;
        }
        if (!isComplete) {
          jsonContainer.put("complete", false);
        }
        ShowScreenState state = progScreen.getScreen().getShowScreenState();
        String jsonShowState;
        if (state == ShowScreenState.RELEVANT) {
          jsonShowState = "relevant";
        } else if (state == ShowScreenState.SHOW) {
          jsonShowState = "show";
        } else {
          jsonShowState = "hide";
        }
        final JSONObject jsonProgScreen = new JSONObject()
          .put("type", "screen")
          .put("rawText", progScreen.getRawText())
          .put("showState", jsonShowState)
          .put("screenId", progScreenId)
          .put("hasAnyRelevant", progScreen.isHasAnyRelevant())
          .put("hasEditableUnknownRelevant", progScreen.hasEditableUnknownRelevant())
          .put("isComplete", isComplete)
          .put("entityInstanceId", JSONSessionData.toJSONInstanceId(
              progScreen.getContext(), ruleSession.getRulebase()))
          .put("visited", context.hasVisitedScreen(progScreenId))
          .put("isCurrent", isCurrent)
          .put("investigateUri",
              URIUtils.generateJSONInvestigateUri(context, goal.investigateFrom(progScreenId)))
          .put("beforeRandomAccessGate", beforeGate);
        // Each screen's flag is written before this update, so the first shown submit screen still
        // counts as before the gate and only the screens after it fall past it. Once false, the
        // flag never turns true again. Example: A, B (shown submit), C with no fence gives true,
        // true, false. With the fence on B, beforeFence is still true at B, so beforeGate stays
        // true until a later shown submit screen.
        if (beforeGate && progScreen.getScreen().getScreenAction() == ScreenAction.SUBMIT) {
          beforeGate = jsonShowState.equals("hide") ||
                (context.getInterviewFence() != null && beforeFence);
        }
        // beforeFence becomes false right after the fence screen is processed and stays false
        // because of &=. With no fence set it never changes.
        beforeFence &= context.getInterviewFence() == null || !context.getInterviewFence().equals(progScreenId);
        // The screen is added to the stage opened by the latest container item.
        jsonContainer.append("items", jsonProgScreen);
      }
    }
  }
   
  /**
   * Writes out the container controls into the supplied JSON object.
   * @param json The parent object to append to.
   * @param container The container to write controls for.
   */
  private void writeControls(final JSONObject json, final InterviewControlContainer container) {
    // Controls are written in container order, and each one is written in full, children included,
    // before the next. The resulting array is stored under the key controls.
    final JSONArray jCtrlArray = new JSONArray();
    for (final Iterator<InterviewControl> itC = container.getControls().iterator(); itC.hasNext();) {
      final InterviewControl ctrl = itC.next();
      final JSONObject jCtrl = writeControl(ctrl);
      jCtrlArray.put(jCtrl);
    }
    json.put("controls", jCtrlArray);
  }
  
  /**
   * Writes out an interview control into a json object.
   * @param ctrl The interview control to write.
   * @return The JSON representation for the control.
   */
  private JSONObject writeControl(final InterviewControl ctrl) {
    final JSONObject jCtrl = new JSONObject();
    String rawCaption;
    // User-set captions pass through as given, while generated captions go through
    // EncodingUtils.sanitiseRawText first.
    if (ctrl.isUserSetCaption()) {
      rawCaption = ctrl.getRawText();
    } else {
      rawCaption = EncodingUtils.sanitiseRawText(ctrl.getRawText());
    }
    jCtrl.put("id", ctrl.getId())
         .put("rawCaption", rawCaption)
         .put("width", ctrl.getControlWidth())
         .put("type", toTypeString(ctrl))
         .put("entityInstanceId", JSONSessionData.toJSONInstanceId(
             ctrl.getContext(), ruleSession.getRulebase()));
    // State and custom properties are written for every control before the type-specific fields. A
    // type-specific put with the same key would therefore overwrite them.
    writeControlState(jCtrl, ctrl);
    writeCustomProps(jCtrl, ctrl.getProperties());
    
    // Any container control gets its children under controls before the type-specific chain below,
    // which adds the fields of at most one branch.
    if (ctrl instanceof InterviewControlContainer) {
      writeControls(jCtrl, (InterviewControlContainer)ctrl);
    }
    
    // Handle each control type
    if (ctrl instanceof LabelInterviewControl) {
      // A label with a custom render URL is sent as controlType customHTML with HTML built by
      // CustomRenderHTMLUtils, in place of a text style.
      if (ctrl.getRawCustomRenderURL() != null) {
        jCtrl.put("controlType", "customHTML")
          .put("content", CustomRenderHTMLUtils.getCustomRenderHTML((LabelInterviewControl)ctrl));
      } else {
        jCtrl.put("controlType", "label")
            .put("textStyle", ctrl.getTextStyle());
      }
    } else if (ctrl instanceof InputInterviewControl) {
      final InputInterviewControl aic = (InputInterviewControl)ctrl;
      final Attribute attr = aic.getAttribute();
      // dataType comes from the attribute's value type, and controlType from the input type the
      // control was configured with, not from toTypeString.
      jCtrl.put("attributeId", attr.getName())
        .put("dataType", AttributeType.toString(attr.getValueType()))
        .put("controlType", aic.getInputType())
        .put("isListControlType", aic.isListInputType());
      
      // Custom display parameters
      if (aic instanceof DateInputInterviewControl) {
        // Only the first matching branch of this chain applies. Date and date-time controls add
        // year ranges, time controls add increments, and a checkedbutton input gets image sources
        // instead of mask or rows settings.
        final DateInputInterviewControl dateCtrl = (DateInputInterviewControl)aic;
        jCtrl.put("yearStart", dateCtrl.getYearStart())
          .put("yearEnd", dateCtrl.getYearEnd());
      } else if (aic instanceof TimeOfDayInputInterviewControl) {
        final TimeOfDayInputInterviewControl timeCtrl = (TimeOfDayInputInterviewControl)aic;
        jCtrl.put("minuteIncrement", timeCtrl.getMinuteIncrement())
          .put("secondIncrement", timeCtrl.getSecondIncrement());
      } else if (aic instanceof DateTimeInputInterviewControl) {
        final DateTimeInputInterviewControl dtCtrl = (DateTimeInputInterviewControl)aic;
        jCtrl.put("minuteIncrement", dtCtrl.getMinuteIncrement())
          .put("secondIncrement", dtCtrl.getSecondIncrement())
          .put("yearStart", dtCtrl.getYearStart())
          .put("yearEnd", dtCtrl.getYearEnd());        
      } else if (aic.getInputType().equals("checkedbutton")) {
        // The unchecked image is always sent, falling back to a resource URI under images/ built
        // from the file name. The checked image is sent only when a URL or a file name exists.
        String uncheckedImgURL = aic.getUncheckedImageURL() != null ?
            aic.getUncheckedImageURL() :
              URIUtils.generateResourceUri(this.context, "images/" +
                  aic.getUncheckedImageFile());
        if (aic.getCheckedImageURL() != null) {
          jCtrl.put("checkedSource", aic.getCheckedImageURL());
        } else if (aic.getCheckedImageFile() != null) {
          jCtrl.put("checkedSource", URIUtils.generateResourceUri(
              this.context, "images/" + aic.getCheckedImageFile()));
        }
        jCtrl.put("uncheckedSource", uncheckedImgURL);
        jCtrl.put("hideCaption", aic.hideCaption());
      } else if (aic instanceof TextInputInterviewControl) {
        final TextInputInterviewControl textCtrl = (TextInputInterviewControl)aic;
        // A masked input sends its mask only when the mask is non-empty. A text-area sends its row
        // count.
        if (aic.getInputType().equals("masked")) {
          final String inputMask = textCtrl.getInputMask();
          if (inputMask.length() > 0) {
            jCtrl.put("inputMask", inputMask);
          }
        } else if (aic.getInputType().equals("text-area")) {
          jCtrl.put("rows", textCtrl.getMultiLineRows());
        }
      }      
      if (attr.isDisplayUnformatted()) {
        jCtrl.put("unformatted", true);
      }
      // Slider controls carry left and right captions, and the listed button-group styles carry
      // their layout direction. The style names are compared exactly, including case.
      if (aic.getInputType().equals("slider")) {
        jCtrl.put("rawLeftCaption", aic.getRawLeftCaption())
          .put("rawRightCaption", aic.getRawRightCaption());
      } else if (aic.getInputType().equals("text-button-group") ||
          aic.getInputType().equals("image-button-group") ||
          aic.getInputType().equals("text-image-button-group") ||
          aic.getInputType().equals("Radiobutton")) {
        jCtrl.put("buttonHorizontal", aic.getButtonLayoutHorizontal());
      }

      // Enumeration or list options are written for every input control, read-only ones included.
      writeListOptions(jCtrl, aic);
      
      // Read-only attribute controls send how their value is evaluated. For a text-area they also
      // send a row count from the template property multi-line-rows, which defaults to 5. They get
      // no hint, default value or input restrictions.
      if (ctrl instanceof ReadOnlyAttributeControl) {
        jCtrl.put("evaluationType", toWhatIfString(
            ((ReadOnlyAttributeControl)ctrl).getWhatIfExpressionType()));
        if (aic.getInputType()
          .equals("text-area")) {
          jCtrl.put("rows", (int)ctrl.getControlTemplate().getControlProperty(
              "multi-line-rows", 
              5));
        }
      } else {
        final InputInterviewControl inCtrl = (InputInterviewControl)ctrl;
        jCtrl.put("rawHintText", inCtrl.getRawHintText())
          .put("whatIfControl", inCtrl.getControlWhatIfUse() == WhatIfType.SERVER);
        
        // Default Value
        if (inCtrl.getStaticDefaultValue() != null || 
            inCtrl.getDynamicDefaultAttribute() != null) {
          // Set the initial value of the default field if it has already been set.
          if (inCtrl.getDefaultValue() != null && 
              inCtrl.getDefaultValue() != Uncertain.INSTANCE &&
              !inCtrl.getDefaultValue().equals("")) {
            // currentDefaultValue is sent only when the default is known, meaning it is not null,
            // not Uncertain and not an empty string. A blank or uncertain default is therefore
            // never prefilled.
            jCtrl.put("currentDefaultValue", JSONSessionData.attrValToJSON(
                inCtrl.getDefaultValue(), attr.getValueType(), tz));
          }
          // A what-if type other than NONE means the default is evaluated from the dynamic default
          // attribute in its own context, so that attribute must be non-null here. The static
          // default goes along with it, converted by the control attribute's type.
          if (inCtrl.getDefaultValueWhatIfType() != WhatIfType.NONE) {
            JSONObject defaultValExpr = new JSONObject().put("evaluationType", 
                toWhatIfString(inCtrl.getDefaultValueWhatIfType()))
                .put("attributeId", inCtrl.getDynamicDefaultAttribute().getName())
                .put("entityInstanceId", JSONSessionData.toJSONInstanceId(
                    RuleSessionUtils.getEvaluationContextIdentifier(
                    inCtrl, inCtrl.getDynamicDefaultAttribute()), 
                    ruleSession.getRulebase()))
                .put("staticDefaultValue", JSONSessionData.attrValToJSON(
                    inCtrl.getStaticDefaultValue(), attr.getValueType(), tz));
            jCtrl.put("defaultValueExpression", defaultValExpr);
          }
        }

        // Input restrictions
        final JSONObject inputRestriction = new JSONObject();
        // Minimum and maximum values are converted with the attribute's value type and the
        // rulebase time zone, so date limits follow the same format as values.
        if (attr.getMaxValue() != null) {
          inputRestriction.put("maximumValue", JSONSessionData.attrValToJSON(
              attr.getMaxValue(), attr.getValueType(), tz));
        }
        if (attr.getMinValue() != null) {
          inputRestriction.put("minimumValue", JSONSessionData.attrValToJSON(
              attr.getMinValue(), attr.getValueType(), tz));
        }
        if (attr.getRegExp() != null) {
          inputRestriction.put("regularExpression", attr.getRegExp());
        }
        if (attr.isIntegerOnly()) {
          inputRestriction.put("integerOnly", true);
        }
        // The validation message is looked up in the interview session's locale.
        final String rawValidationMsg = attr.getRawUserValidationMessage(screen.getInterviewSession().getLocale());
        if (rawValidationMsg != null) {
          inputRestriction.put("rawErrorMessage", rawValidationMsg);
        }
        // inputRestriction is added only when at least one restriction was found, so unrestricted
        // controls have no such key.
        if (inputRestriction.length() > 0) {
          jCtrl.put("inputRestriction", inputRestriction);
        }
      }
    } else if (ctrl instanceof EntityCollectInterviewControl) {
      final EntityCollectInterviewControl entCtrl = (EntityCollectInterviewControl)ctrl;
      // The source instance is the one the control's context resolves to in the interview session.
      // The relationship's known state is checked against it below.
      EntityInstance srcInst = entCtrl.getContext().getEntityInstance(
          entCtrl.getScreen().getInterviewSession());
      Relationship rel = entCtrl.getRelationship();
      // addBlankInstances is true only when the relationship is not known for the source instance
      // and has no known targets. Once a target exists or the relationship is known, it is false.
      jCtrl.put("relationshipId", rel.getName())
        .put("maxOneInstance", rel.getRelationshipType().isSingleTarget())
        .put("whatIfControl", entCtrl.getControlWhatIfUse() == WhatIfType.SERVER)
        .put("targetEntityId", rel.getTargetEntity().getName())
        .put("displayStyle", entCtrl.getDisplayStyle())
        .put("buttonPosition", entCtrl.getButtonPosition())
        .put("showButtons", entCtrl.showAddRemoveButtons())
        .put("rawAddButtonText", entCtrl.getRawAddInstanceButtonText())
        .put("rawRemoveButtonText", entCtrl.getRawRemoveInstanceButtonText())
        .put("addBlankInstances", !rel.isKnown(srcInst) && rel.getKnownTargets(srcInst).size() == 0)
        .put("currentBlankInstances", entCtrl.getBlankInstancesCount())
        .put("instanceNamePrefix", entCtrl.getInstanceNamePrefix())
        .put("instanceIndex", entCtrl.getInstanceIndex());
      // For a non-NONE type, the number of blank instances comes from the blank-instance attribute
      // evaluated in its context, and staticBlankInstances is sent with it.
      if (entCtrl.getBlankInstanceWhatIfType() != WhatIfType.NONE) {
        JSONObject blankInstExpr = new JSONObject()
          .put("evaluationType", toWhatIfString(entCtrl.getBlankInstanceWhatIfType()))
          .put("attributeId", entCtrl.getBlankInstanceAttribute().getName())
          .put("entityInstanceId", JSONSessionData.toJSONInstanceId(
              RuleSessionUtils.getEvaluationContextIdentifier(
                  entCtrl, entCtrl.getBlankInstanceAttribute()), 
                                ruleSession.getRulebase()))
          .put("staticBlankInstances", entCtrl.getStaticBlankInstances());
        jCtrl.put("blankInstancesExpression", blankInstExpr);
      }
      // The template control is written by the same recursion, so its state, properties and
      // children appear under templateControl.
      jCtrl.put("templateControl", writeControl(entCtrl.getTemplateControl()));
    } else if (ctrl instanceof EntityGroupInterviewControl) {
      final EntityGroupInterviewControl entGroupCtrl = (EntityGroupInterviewControl)ctrl;
      jCtrl.put("targetEntityId", entGroupCtrl.getEntity().getName())
        .put("displayStyle", entGroupCtrl.getDisplayStyle())
        .put("templateControl", writeControl(entGroupCtrl.getTemplateControl()));
      // A relationship filter is written with the evaluation context of its relationship. An
      // attribute-only filter is written without an entityInstanceId.
      if (entGroupCtrl.getTargetFilter() != null) {
        JSONObject filterJson = new JSONObject();
        if (entGroupCtrl.getTargetFilter().getRelationship() != null) {
          InterviewInstanceIdentifier evalContext = RuleSessionUtils.getEvaluationContextIdentifier(
              entGroupCtrl, entGroupCtrl.getTargetFilter().getRelationship());
          writeControlExpression(filterJson, entGroupCtrl.getTargetFilter(), evalContext);
        } else {
          writeControlExpression(filterJson, entGroupCtrl.getTargetFilter(), null);
        }
        jCtrl.put("targetFilter", filterJson);
      }
    } else if (ctrl instanceof EntityInstanceInterviewControl) {
      // Only instance controls inside a group whose filter uses an attribute get a filter id. When
      // the filter attribute belongs to the instance's own entity, the instance's id is used.
      // Otherwise the instance is looked up and the attribute's evaluation context from it is
      // used, and if the lookup finds nothing, only the filter entity's name is sent.
      if (ctrl.getParent() instanceof EntityGroupInterviewControl) {
        EntityGroupInterviewControl groupCtrl = (EntityGroupInterviewControl)ctrl.getParent();
        if (groupCtrl.getTargetFilter() != null  && 
            groupCtrl.getTargetFilter().getAttribute() != null) {
          // This local context shadows the session-context field for the rest of this block and
          // holds the control's instance identifier.
          InterviewInstanceIdentifier context = ctrl.getContext();
          if (groupCtrl.getTargetFilter().getAttribute().getEntity().getName()
              .equals(context.getEntityId())) {
            jCtrl.put("filterEntityInstanceId", JSONSessionData.toJSONInstanceId(
                context, ruleSession.getRulebase()));
          } else {
            EntityInstance inst = context.findEntityInstance(screen.getInterviewSession());
            if (inst != null) {
              jCtrl.put("filterEntityInstanceId", 
                  JSONSessionData.toJSONInstanceId(new InterviewInstanceIdentifier(
                  RuleSessionUtils.getEvaluationContext(
                  inst, groupCtrl.getTargetFilter().getAttribute())), ruleSession.getRulebase()));
            } else {
              jCtrl.put("filterEntityId", 
                  groupCtrl.getTargetFilter().getAttribute().getEntity().getName());
            }
          }
        }
      }
    } else if (ctrl instanceof ContainerInterviewControl) {
      final ContainerInterviewControl cic = (ContainerInterviewControl)ctrl;
      // Question layout follows the same rule as at screen level: an empty layout writes nothing,
      // and the width is only sent for "beside".
      jCtrl.put("horizontalLayout", cic.isHorizontalLayout());
      String questionLayout = cic.getQuestionLayout();
      if (!questionLayout.equals("")) {
        jCtrl.put("questionLayout", questionLayout);
        if (questionLayout.equals("beside")) {
          jCtrl.put("questionWidth", cic.getQuestionWidth());
        }
      }
    } else if (ctrl instanceof ReferenceRelationshipInterviewControl) {
      final ReferenceRelationshipInterviewControl relCtrl = (ReferenceRelationshipInterviewControl)ctrl;
      final Relationship rel = relCtrl.getRelationship();
      jCtrl.put("relationshipId", rel.getName())
        .put("targetEntityId", rel.getTargetEntity().getName())
        .put("relationshipType", rel.getRelationshipType().getName());
      // For relationship controls, controlType is the display style, which also decides whether
      // buttonHorizontal is sent below.
      jCtrl.put("controlType", relCtrl.getDisplayStyle());
      // Read-only relationships report their evaluation type, while editable ones report whether
      // they are server what-if controls.
      if (ctrl instanceof ReadOnlyRelationshipControl) {
        jCtrl.put("evaluationType", toWhatIfString(
            ((ReadOnlyRelationshipControl)ctrl).getWhatIfUse()));
      } else {
        jCtrl.put("whatIfControl", relCtrl.getControlWhatIfUse() == WhatIfType.SERVER);
      }
      
      if (relCtrl.getDisplayStyle().equals("text-button-group") ||
          relCtrl.getDisplayStyle().equals("Radiobutton")) {
        jCtrl.put("buttonHorizontal", relCtrl.getButtonLayoutHorizontal());
      }

      if (relCtrl.isUserSetCaption()) {
        // If specified as user set caption, set the display template.
        jCtrl.put("rawTargetCaption", relCtrl.getDisplayItemTemplate());
      }
      
      jCtrl.put("targets", new JSONArray());
      // Because && binds tighter than ||, this branch runs when a filter with a non-NONE what-if
      // type exists, or whenever exclude-self is on. Here every instance of the target entity is
      // sent, with isVisible taken from the current filtered set. In the other branch only the
      // currently filtered targets are sent, each marked visible.
      if (relCtrl.getTargetFilter() != null && 
          relCtrl.getTargetFilter().getWhatIfType() != WhatIfType.NONE ||
          relCtrl.isFilterExcludeSelf()) {
        JSONObject filterJson = new JSONObject().put("excludeSelf", relCtrl.isFilterExcludeSelf());
        if (relCtrl.getTargetFilter() != null) {
          // A relationship filter gets its evaluation context, and an attribute filter gets
          // filterEntityId and no context. A filter with neither writes only excludeSelf.
          if (relCtrl.getTargetFilter().getRelationship() != null) {
            writeControlExpression(filterJson, relCtrl.getTargetFilter(), 
                RuleSessionUtils.getEvaluationContextIdentifier(
                relCtrl, relCtrl.getTargetFilter().getRelationship()));
          } else if (relCtrl.getTargetFilter().getAttribute() != null) {
            writeControlExpression(filterJson, relCtrl.getTargetFilter(), null);
            filterJson.put("filterEntityId", relCtrl.getTargetFilter().getAttribute().getEntity().getName());
          }
        }
        jCtrl.put("targetFilter", filterJson);    
        boolean hasAttributeFilter = relCtrl.getTargetFilter() != null && 
                             relCtrl.getTargetFilter().getAttribute() != null;
        // The filtered target names are copied into a set so each visibility test is a hash
        // lookup; duplicate names collapse.
        HashSet<String> currentPossibleTargets = new HashSet<String>(relCtrl.getAllFilteredTargets());
        for (EntityInstance inst : rel.getTargetEntity().getEntityInstances(ruleSession)) {
          String targetCaption = relCtrl.getCaptionForTarget(inst.getName());
          JSONObject targetOpt = new JSONObject()
            .put("entityInstanceId", inst.getName())
            .put("caption", targetCaption)
            .put("isVisible", currentPossibleTargets.contains(inst.getName()));
          // With an attribute filter, each target carries the instance id in which that attribute
          // is evaluated for that target.
          if (hasAttributeFilter) {
            targetOpt.put("filterEntityInstanceId", JSONSessionData.toJSONInstanceId(
                new InterviewInstanceIdentifier(RuleSessionUtils.getEvaluationContext(
                    inst, relCtrl.getTargetFilter().getAttribute())), ruleSession.getRulebase()));
          }
          jCtrl.append("targets", targetOpt);
        }
      } else {      
        // Captions come from the control for each target name in the order getAllFilteredTargets
        // returns them.
        for (String instName : relCtrl.getAllFilteredTargets()) {
          String targetCaption = relCtrl.getCaptionForTarget(instName);          
          JSONObject targetOpt = new JSONObject()
            .put("entityInstanceId", instName)
            .put("caption", targetCaption)
            .put("isVisible", true);
          jCtrl.append("targets", targetOpt);
        }
      }
    } else if (ctrl instanceof ExplanationInterviewControl) {
      final ExplanationInterviewControl explainCtrl = (ExplanationInterviewControl)ctrl;
      final Attribute attr = explainCtrl.getAttribute();
      // The explained attribute's value is converted with the attribute's type and the rulebase
      // time zone.
      JSONObject attrInst = new JSONObject()
        .put("attributeId", attr.getName())
        .put("value", 
             JSONSessionData.attrValToJSON(explainCtrl.getValue(), attr.getValueType(), tz));
      jCtrl.put("caption", explainCtrl.getText())
        .put("attribute", attrInst)
        .put("showRuleTags", explainCtrl.getShowRuleTags());
      // The ruleTags array is only created when the control has tags, so the key is missing
      // otherwise.
      if (explainCtrl.getRuleTags() != null) {
        for (RuleTag t : explainCtrl.getRuleTags()) {
          jCtrl.append("ruleTags", t.getTag());
        }
      }
    } else if (ctrl instanceof ExplanationNodeInterviewControl) {
      final ExplanationNodeInterviewControl nodeCtrl = (ExplanationNodeInterviewControl)ctrl;
      jCtrl.put("caption", nodeCtrl.getText());
      // A proven node only points at the node that proved it, appended into a referenceNodeId
      // array. It sends no status flags, tags or values.
      if (nodeCtrl.isAlreadyProven()) {
        jCtrl.append("referenceNodeId", nodeCtrl.getReferenceNode().getId());
      }
      else {
        jCtrl.put("isBaseLevel", nodeCtrl.isBaseLevel())
          .put("isUserSet", nodeCtrl.isUserSet())
          .put("isKnown", nodeCtrl.isKnown())
          .put("isUncertain", nodeCtrl.isUncertain());
        // Unlike the explanation control above, node rule tags are iterated without a null check,
        // so getRuleTags must return a list here.
        for (RuleTag t : nodeCtrl.getRuleTags()) {
          jCtrl.append("ruleTags", t.getTag());
        }
        if (nodeCtrl instanceof AttributeExplanationNodeInterviewControl) {
          final Attribute attr = ((AttributeExplanationNodeInterviewControl)nodeCtrl).getAttribute();
          final Object val = ((AttributeExplanationNodeInterviewControl)nodeCtrl).getValue();
          // Node values use the time zone of the attribute's own rulebase rather than the writer's
          // tz field.
          JSONObject attrInst = new JSONObject()
            .put("attributeId", attr.getName())
            .put("value", 
                 JSONSessionData.attrValToJSON(val, attr.getValueType(), 
                     attr.getEntity().getRulebase().getTimeZone()));
          jCtrl.put("attribute", attrInst);
        } else if (nodeCtrl instanceof RelationshipExplanationNodeInterviewControl) {
          final Relationship rel = ((RelationshipExplanationNodeInterviewControl)nodeCtrl).getRelationship();
          jCtrl.put("relationshipId", rel.getName())
            .put("targetEntityId", rel.getName())
            .put("targetEntId", rel.getTargetEntity().getName())
            .put("relationshipType", rel.getRelationshipType().getName());
        }
      }
    } else if (ctrl instanceof ImageInterviewControl) {
      final ImageInterviewControl imgCtrl = (ImageInterviewControl)ctrl;
      jCtrl.put("rawLinkUrl", imgCtrl.getRawLinkAddress())
        .put("height", imgCtrl.getControlHeight())
        .put("horizontalAlignment", imgCtrl.getHorizontalAlign().toString())
        .put("openLinkNewWindow", imgCtrl.openLinkNewWindow());
      // An image file name is turned into a resource URI under images/; otherwise the configured
      // image URL is used as it is.
      if (imgCtrl.getFileName() != null) {
        jCtrl.put("source", URIUtils.generateResourceUri(
            this.context, "images/" + imgCtrl.getFileName()));
      } else {
        jCtrl.put("source", imgCtrl.getImageUrl());
      }
    } else if (ctrl instanceof CaptchaInterviewControl) {
      // Both captcha URIs are built from the control id, one for the "image" form and one for the
      // "audio" form.
      jCtrl.put("imageUri", 
          URIUtils.generateCaptchaUri(this.context, "image", ctrl.getId()))
          .put("audioUri", 
              URIUtils.generateCaptchaUri(this.context, "audio", ctrl.getId()));
    } else if (ctrl instanceof DocumentInterviewControl) {
      final DocumentInterviewControl docCtrl = (DocumentInterviewControl)ctrl;
      // The document URI combines the document id, type, disposition, file name and the entity
      // instance name from DocGenUtils. Disposition and file name are also sent as separate
      // fields.
      jCtrl.put("documentUri", URIUtils.generateDocumentUri(
          this.context, 
          docCtrl.getDocumentId(), 
          docCtrl.getDocumentType(),
          docCtrl.getDocumentDisposition(),
          docCtrl.getDocumentFileName(),
          DocGenUtils.toEntityInstanceName(docCtrl)))
          .put("mimeType", docCtrl.getMimeType())
          .put("disposition", docCtrl.getDocumentDisposition())
          .put("filename", docCtrl.getDocumentFileName());
    } else if (ctrl instanceof SignatureInterviewControl) {
      jCtrl.put("rawClearText", ((SignatureInterviewControl) ctrl).getClearButtonRawText());
      String base64data;
      // Signature data is sent only when a signature exists. The file bytes are Base64 encoded
      // inline, and the MIME type is looked up from the file name.
      if (((SignatureInterviewControl) ctrl).getSignature() != null) {
        UploadFile currentSig = ((SignatureInterviewControl) ctrl).getSignature();
        base64data = Base64.encodeToString(currentSig.getData());
        jCtrl.put("signatureId", currentSig.getId())
            .put("fileName", currentSig.getFileName())
            .put("data", base64data )
            .put("mimeType", MimeTypeMapper.getMIMEFromExt(currentSig.getFileName()));
      }
    } else if (ctrl instanceof AttachmentInterviewControl) {
      final AttachmentInterviewControl attachCtrl = (AttachmentInterviewControl)ctrl;
      jCtrl.put("groupName", attachCtrl.getUploadGroupName()).put(
          "attachments", new JSONArray());
      // maxFiles is sent only when it is positive, so zero or a negative value leaves the key out.
      if (attachCtrl.getMaxFiles() > 0) {
        jCtrl.put("maxFiles", attachCtrl.getMaxFiles());
      }
      if (attachCtrl.getAllowDownload()) {
        jCtrl.put("allowDownload", true);
      }
      // Each whitelisted extension is appended to extWhitelist. A null whitelist sends no key at
      // all.
      if (attachCtrl.getExtWhitelist() != null) {
        for (final String ext : attachCtrl.getExtWhitelist()) {
          jCtrl.append("extWhitelist", ext);
        }
      }
      // Each existing attachment sends its size as the byte length of its data and a MIME type
      // from its extension. It also gets a download URI built from the control's context, the
      // upload group and the attachment id.
      for (final UploadFile attach : attachCtrl.getExistingAttachments()) {
        final JSONObject jsonAttach = new JSONObject()
          .put("attachmentId", attach.getId())
          .put("fileName", attach.getFileName())
          .put("size", attach.getData().length)
          .put("attachmentUri", URIUtils.generateAttachmentUri(
             this.context, ctrl.getContext(), attachCtrl.getUploadGroupName(),
             attach.getId()))
          .put("mimeType", MimeTypeMapper.getMIMEFromExt(attach.getFileExtension()));
        jCtrl.append("attachments", jsonAttach);
      }
    }

    return jCtrl;
  }
  
	/**
	 * Writes out the list options for an input control.
	 * 
	 * @param jsonCtrl
	 *            The current JSON control being built.
	 * @param ctrl
	 *            The input interview control.
	 */
	private void writeListOptions(final JSONObject jsonCtrl,
			final InputInterviewControl ctrl) {
		// Enumeration attributes send the enumeration name plus an optional filter and per-value
		// visibility expressions. Other attributes send explicit list options, and a control with
		// neither sends nothing.
		final Attribute attr = ctrl.getAttribute();
		if (attr.hasEnumeration()) {
			jsonCtrl.put("enumerationName", attr.getEnumeration().getName());
			// Sorting is taken from the template property sort-options-alphabetically, defaulting
			// to false; the key is only written when it is true.
			if ((boolean) ctrl.getControlTemplate().getControlProperty(
					"sort-options-alphabetically", false)) {
				jsonCtrl.put("sortOptsAlphabetically", true);
			}
			ListOptionFilter filter = ctrl.getOptionFilter();
			if (filter != null) {
				InputInterviewControl parentCtrl = filter.getParentControl();
				JSONObject jsonFilter = new JSONObject()
						.put("attributeId", filter.getFilterAttribute().getName())
						.put("entityInstanceId", JSONSessionData.toJSONInstanceId(
								filter.getFilterAttributeContext(), ruleSession.getRulebase()))
						.put("parentEnumerationName", filter.getParentEnum().getName());
				// controlId is only added when the filter has a parent control. The attribute,
				// context and parent enumeration are always written, so the filter must have all
				// three.
				if (filter.getParentControl() != null) {
					jsonFilter.put("controlId", parentCtrl.getId());
				}
				jsonCtrl.put("enumerationFilter", jsonFilter);
			}
			// Each enumeration value carries the expression that decides its visibility. An
			// Uncertain key is written as JSON_UNCERTAIN instead of being converted by type.
			Iterator<Entry<Object, StateExpression>> it = 
					ctrl.getEnumValVisExpressions().entrySet().iterator();
			while (it.hasNext()) {
				Entry<Object, StateExpression> entry = it.next();
				jsonCtrl.append("enumerationValueExpressions"
				, new JSONObject()
				.put("value", entry.getKey() == Uncertain.INSTANCE ?
						JSONSessionData.JSON_UNCERTAIN : 
						JSONSessionData.attrValToJSON(
								entry.getKey(), attr.getValueType(), tz))
				.put("expression", writeStateExpression(entry.getValue())));
			}
		} else if (ctrl.getAllListOptions() != null) {
			// Each option keeps its converted value, raw display text and node depth in list
			// order.
			for (ListOption opt : ctrl.getAllListOptions()) {
				jsonCtrl.append("listOptions", new JSONObject()
						.put("value", JSONSessionData.attrValToJSON(
								opt.getValue(), attr.getValueType(), tz))
						.put("rawDisplayText", opt.getRawDisplayText())
						.put("nodeDepth", opt.getNodeDepth()));
			}
		}
	}
  
  /**
   * Writes out the state of a control.
   * @param jsonCtrl The json for the control.
   * @param ctrl The control.
   */
  private void writeControlState(final JSONObject jsonCtrl, final InterviewControl ctrl) {
    // A captcha that the session has already completed is sent as HIDDEN, whatever its own state,
    // and gets no state rule.
    if (ctrl instanceof CaptchaInterviewControl && context.isCaptchaComplete((CaptchaInterviewControl)ctrl)) {
      jsonCtrl.put("currentState", ControlState.HIDDEN.toString());
    } else {
      jsonCtrl.put("currentState", ctrl.getControlState().toString());
      final ControlStateRule rule = ctrl.getControlStateRule();
      // A state rule is sent only when it is not constant, since a constant rule adds nothing to
      // currentState. The three expressions go through writeStateExpression.
      if (rule != null && !rule.isConstant()) {
        final JSONObject jsonRule = new JSONObject();
        jsonRule.put("defaultState", rule.getDefaultState().toString())
          .put("hideIfExpression", writeStateExpression(rule.getHideIfExpression()))
          .put("optionalIfExpression", writeStateExpression(rule.getOptionalIfExpression()))
          .put("readOnlyIfExpression", writeStateExpression(rule.getReadOnlyIfExpression()));
        jsonCtrl.put("controlStateRule", jsonRule);
      }
    }
  }

  /**
   * Writes out a State expression.
   * @param expr The expression to write out.
   * @return The JSON representation of the expression.
   */
  private JSONObject writeStateExpression(final StateExpression expr) {
    // A constant expression is evaluated now and sent as a fixed value.
    if (expr instanceof ConstantExpression) {
      // Constant value
      return new JSONObject().put("evaluationType", "constant").put("value", expr.evaluate());
    } else if (expr instanceof RelevanceEvalExpression) {
      final JSONObject jsonExpr = new JSONObject();
      // Relies on orderScreen, which processStages sets. If the current order item has any
      // relevant items, the expression is sent live and the flag is raised; otherwise it is
      // evaluated now and sent as a constant.
      if (orderScreen.isHasAnyRelevant()) {
        writeControlExpression(jsonExpr, expr.getExpression(), null);
        hasRelevanceExpressions = true;
      } else {
        jsonExpr.put("evaluationType", "constant").put("value", expr.evaluate());
      }
      return jsonExpr;
    } else { // Client or server
      final JSONObject jsonExpr = new JSONObject();
      ConditionalExpressionTemplate exprTmpl = expr.getExpression();
      InterviewInstanceIdentifier evalContext;
      // Server expressions carry their own evaluation context. Client expressions use the context
      // and id of their attribute input control when they have one, and otherwise send the
      // evaluation entity's name with no context.
      if (expr instanceof ServerEvalExpression) {
        evalContext = ((ServerEvalExpression)expr).getEvalContext();
      } else {
        ClientEvalExpression clientExpr = (ClientEvalExpression)expr;
        exprTmpl = clientExpr.getExpression();
        if (clientExpr.getAttributeInputControl() != null) {
          evalContext = clientExpr.getAttributeInputControl().getContext();
          jsonExpr.put("controlId", clientExpr.getAttributeInputControl().getId());
        } else {
          evalContext = null;
          jsonExpr.put("entityId", clientExpr.getEvalEntity().getName());
        }
      }
      writeControlExpression(jsonExpr, exprTmpl, evalContext);
      return jsonExpr;
    }
  }
  
  /**
   * Writes out a control expression.
   * @param jsonExpr The json object to write the expression to.
   * @param expr The expression to write.
   * @param evalContext The evaluation context for target of the expression, or null.
   */
  private void writeControlExpression(final JSONObject jsonExpr, final ConditionalExpressionTemplate expr,
        final InterviewInstanceIdentifier evalContext) {
    // evaluationType and expressionType are always written, the operator only when it is present,
    // and entityInstanceId only when a context is given.
    jsonExpr.put("evaluationType", toWhatIfString(expr.getWhatIfType()))
      .put("expressionType", expr.getExprType().toString());
    if (expr.getOp() != null) {
      jsonExpr.put("expressionOperator", expr.getOp().toString()); 
    }
    if (evalContext != null) {
      jsonExpr.put("entityInstanceId", JSONSessionData.toJSONInstanceId(
          evalContext, ruleSession.getRulebase()));
    }
    // Attribute expressions send the attribute's id, its data type and every comparison value
    // converted by its type. Relationship expressions send the relationship details, and an
    // expression with neither keeps only the common fields.
    if (expr.getAttribute() != null) {
      jsonExpr.put("attributeId", expr.getAttribute().getName())
        .put("dataType", AttributeType.toString(expr.getAttribute().getValueType()));
      for (Object val : expr.getValues()) {
        jsonExpr.append("values", JSONSessionData.attrValToJSON(val, 
            expr.getAttribute().getValueType(), tz));
      }
    } else if (expr.getRelationship() != null) {
      jsonExpr.put("relationshipId", expr.getRelationship().getName())
        .put("targetEntityId", expr.getRelationship().getTargetEntity().getName())
        .put("relationshipType", expr.getRelationship().getRelationshipType().getName());
    }
  }
}
