/*
 * Turns engine interview controls into web screen controls. A plugin, when one is supplied, gets
 * the first chance to provide a control. Otherwise the engine control's class is looked up in a
 * registry built in the constructor, and the matching web class is created reflectively with the
 * engine control, parent and screen as arguments. Visible input controls that hold temporal values
 * are refused with a RenderScreenError. When creation fails, any RenderScreenError nested in the
 * cause chain is rethrown and engine Error exceptions pass through as they are. Every other
 * failure is wrapped in a WebInterviewException.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.BooleanInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.ContainerInterviewControl;
import com.oracle.determinations.interview.engine.screens.CurrencyInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateTimeInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.NumberInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.TextInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.TimeOfDayInputInterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.exceptions.error.RenderScreenError;
import com.oracle.determinations.interview.web.common.plugins.datamodel.CustomControlProviderPlugin;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.util.reflection.ClassWrapper;

import java.util.HashMap;
import java.util.Iterator;

public final class ControlFactory {
   /**
    * Keyed by engine control class; each value wraps the web control class that is built for that
    * engine type.
    */
   private HashMap<Class<?>, ClassWrapper> nativeControls = new HashMap<>();
   /**
    * Stays null when the factory is made without a plugin, and then only the built-in mappings are
    * used.
    */
   private CustomControlProviderPlugin customControlProvider = null;

   public ControlFactory(CustomControlProviderPlugin customControlProvider) {
      this.customControlProvider = customControlProvider;
      this.nativeControls.put(BooleanInputInterviewControl.class, new ClassWrapper(BooleanInputControl.class));
      this.nativeControls.put(CurrencyInputInterviewControl.class, new ClassWrapper(CurrencyInputControl.class));
      this.nativeControls.put(DateInputInterviewControl.class, new ClassWrapper(DateInputControl.class));
      this.nativeControls.put(DateTimeInputInterviewControl.class, new ClassWrapper(DateTimeInputControl.class));
      this.nativeControls.put(TimeOfDayInputInterviewControl.class, new ClassWrapper(TimeOfDayInputControl.class));
      this.nativeControls.put(LabelInterviewControl.class, new ClassWrapper(LabelControl.class));
      this.nativeControls.put(TextInputInterviewControl.class, new ClassWrapper(TextInputControl.class));
      this.nativeControls.put(NumberInputInterviewControl.class, new ClassWrapper(NumberInputControl.class));
      this.nativeControls.put(EntityCollectInterviewControl.class, new ClassWrapper(ContainmentRelationshipControl.class));
      this.nativeControls.put(ButtonGroup.class, new ClassWrapper(ButtonGroup.class));
      this.nativeControls.put(EntityInstanceInterviewControl.class, new ClassWrapper(EntityInstanceControlGroup.class));
      this.nativeControls.put(DocumentInterviewControl.class, new ClassWrapper(DocumentControl.class));
      this.nativeControls.put(ExplanationInterviewControl.class, new ClassWrapper(ExplanationControl.class));
      this.nativeControls.put(ReferenceRelationshipInterviewControl.class, new ClassWrapper(ReferenceRelationshipControl.class));
      this.nativeControls.put(ExplanationNodeInterviewControl.class, new ClassWrapper(ExplanationNodeControl.class));
      this.nativeControls.put(CaptchaInterviewControl.class, new ClassWrapper(DefaultCaptchaControl.class));
      this.nativeControls.put(AttachmentInterviewControl.class, new ClassWrapper(AttachmentControl.class));
      this.nativeControls.put(SignatureInterviewControl.class, new ClassWrapper(SignatureControl.class));
      this.nativeControls.put(ContainerInterviewControl.class, new ClassWrapper(ContainerControl.class));
      this.nativeControls.put(ImageInterviewControl.class, new ClassWrapper(ImageControl.class));
      this.nativeControls.put(EntityGroupInterviewControl.class, new ClassWrapper(EntityGroupControl.class));
   }

   /**
    * Builds a factory that has only the built-in mappings.
    */
   public ControlFactory() {
      this(null);
   }

   public Control getControl(InterviewControl iCtrl, ControlContainer parent, NativeScreen screen) {
      // A plugin that returns null falls through to the built-in registry.
      if (this.customControlProvider != null) {
         CustomControl providedControl = this.customControlProvider.getControl(iCtrl, parent, screen);
         if (providedControl != null) {
            return providedControl;
         }
      }

      // An exact class match is tried first.
      ClassWrapper cls = this.nativeControls.get(iCtrl.getClass());
      if (cls == null) {
         // no exact match, fall back to the first registered supertype
         Iterator<Class<?>> iterKeySet = this.nativeControls.keySet().iterator();

         // Keys are visited in HashMap order, and the first one that is assignable from the
         // control's class is used.
         while (iterKeySet.hasNext()) {
            Class<?> keyClass = iterKeySet.next();
            // For example, a subclass of TextInputInterviewControl matches the
            // TextInputInterviewControl key and is built as a TextInputControl.
            if (keyClass.isAssignableFrom(iCtrl.getClass())) {
               cls = this.nativeControls.get(keyClass);
               break;
            }
         }
      }

      if (cls == null) {
         throw new WebInterviewException("Can not find control handler for control instance " + iCtrl.getClass().toString());
      } else {
         try {
            // The temporal check runs before any instance is made, and hidden input controls with
            // temporal values are let through.
            if (iCtrl instanceof InputInterviewControl) {
               InputInterviewControl localIntCtrl = (InputInterviewControl)iCtrl;
               if (localIntCtrl.isVisible() && localIntCtrl.getValue() instanceof TemporalValue) {
                  throw new RenderScreenError("Question screen contains temporal attribute.");
               }
            }

            // Passes the argument values together with the parameter types that select the
            // constructor, so each registered class needs a constructor taking exactly these three
            // types.
            return (Control)cls.createInstance(new Object[]{iCtrl, parent, screen}, new Class[]{InterviewControl.class, ControlContainer.class, NativeScreen.class});
         } catch (RenderScreenError error) {
            throw error;
         } catch (RuntimeException ex) {
            // Reflective construction can wrap an exception thrown inside a control constructor,
            // so the cause chain is searched and the first RenderScreenError found is rethrown.
            for(Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
               if (cause instanceof RenderScreenError) {
                  throw (RenderScreenError)cause;
               }
            }

            if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error) {
               throw ex;
            } else {
               throw new WebInterviewException("Could not create instance of control: " + cls.toString(), ex);
            }
         } catch (Exception ex) {
            throw new WebInterviewException("Could not create instance of control: " + cls.toString(), ex);
         }
      }
   }
}
