package oracle.apps.crm.vertical.cg.tablet.ui.bean.__ORACO__RouteInventory_c;

import java.util.ResourceBundle;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.mobile.persistence.PersistenceObject;

public class TabRouteInventory 
{
  public static final ResourceBundle resourceBundle =
      XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
  /**
   * This must match the iterator whose current row holds the showInvalid/showNegative flag
   * attributes written by validate.
   */
  private static final String iteratorName = "__ORACO__RouteInventory_cIterator";
  
  public TabRouteInventory() {
  }
  
  /** 
   * @return  empty string
   * @desc Checks the button clicked flag and validates the Sellable Quantity 
   * only if Save / Back or Submit button is clicked
   */
  public String getSellableActionListener() 
  {
    //
    //Check if Save / Back or Submit Button was clicked
    //
    String mCommandButtonClicked = (String)AdfmfJavaUtilities.getELValue("#{viewScope.CounterFragCmdBtnClicked}");
    // The fields are validated only while the Save, Back or Submit flag is "Y". Comparing from the
    // literal means a null flag simply skips validation.
    if ("Y".equals(mCommandButtonClicked)) 
    {
      //
      //Set Quantity modified flag
      //
      AdfmfJavaUtilities.setELValue("#{viewScope.SellableQuantityValueModified}", "Y");
      
      //
      //Validate
      //
      this.validate("#{bindings.__ORACO__SellableQuantity_c.inputValue}", iteratorName);
    }    
    // This method is exposed as a getter so that an EL expression reading the property runs the
    // check. The empty return renders nothing.
    return "";
  }

  public void sellableValueChange(ValueChangeEvent valueChangeEvent) 
  {
    //
    //Validate entered Quantity
    //
    boolean mValid = this.validate("#{bindings.__ORACO__SellableQuantity_c.inputValue}", iteratorName);
    
    //
    //Set Quantity modified flag
    //
    if (mValid) 
    {
      // The modified flag is set only for values that pass validation. Rejected input leaves it as
      // it was.
      AdfmfJavaUtilities.setELValue("#{viewScope.SellableQuantityValueModified}", "Y");
    }
  }
  
  public String getSellableValueChange()
   {
    return "";
  }
  
  /** 
   * @return  empty string
   * @desc Checks the button clicked flag and validates the Unsellable Quantity 
   * only if Save / Back or Submit button is clicked
   */
  public String getUnsellableActionListener() 
  {
    //
    //Check if Save / Back or Submit Button was clicked
    //
    String mCommandButtonClicked = (String)AdfmfJavaUtilities.getELValue("#{viewScope.CounterFragCmdBtnClicked}");
    if ("Y".equals(mCommandButtonClicked)) 
    {
      //
      //Set Quantity modified flag
      //
      AdfmfJavaUtilities.setELValue("#{viewScope.UnsellableQuantityValueModified}", "Y");
      
      //
      //Validate
      //
      this.validate("#{bindings.__ORACO__UnsellableQuantity_c.inputValue}", iteratorName);
    }    
    return "";
  }

  public void unsellableValueChange(ValueChangeEvent valueChangeEvent) 
  {
    //
    //Validate entered Quantity
    //
    boolean mValid = this.validate("#{bindings.__ORACO__UnsellableQuantity_c.inputValue}", iteratorName);
    
    //
    //Set Quantity modified flag
    //
    if (mValid) 
    {
      AdfmfJavaUtilities.setELValue("#{viewScope.UnsellableQuantityValueModified}", "Y");
    }
  }
  
  public String getUnsellableValueChange()
  {
    return "";
  }
    
  /** 
   * @return  empty string
   * @desc Validates the Reload Quantity and flags an error if it is not an integer or negative
   */
  public String getLoadQtyActionListener()
  {
    //
    // Validate
    //   
    this.validate("#{pageFlowScope.Reload_LoadQty}", iteratorName);
    
    return "";
  }

  public void loadQtyValueChange(ValueChangeEvent valueChangeEvent) 
  {
    //
    // Validate
    //   
    this.validate("#{pageFlowScope.Reload_LoadQty}", iteratorName);
  }
  
  public String getLoadQtyValueChange()
  {
    return "";
  }
  
  /** 
   * @return   empty string
   * @desc     Validates the Unload Sellable Quantity
   */
  public String getUnloadSellableActionListener()
  {
    //
    // Validate
    //   
    this.validate("#{pageFlowScope.UnloadSellableQty}", iteratorName);
    
    return "";
  }

  public void unloadSellableValueChange(ValueChangeEvent valueChangeEvent) 
  {
    //
    // Validate
    //   
    this.validate("#{pageFlowScope.UnloadSellableQty}", iteratorName);
  }
  
  public String getUnloadSellableValueChange()
  {
    return "";
  }
  
   /** 
   * @return   empty string
   * @desc     Validates the Unload Unsellable Quantity
   */
  public String getUnloadUnsellableActionListener()
  {
    //
    // Validate
    //   
    this.validate("#{pageFlowScope.UnloadUnsellableQty}", iteratorName);
    
    return "";
  }

  public void unloadUnsellableValueChange(ValueChangeEvent valueChangeEvent) 
  {
    //
    // Validate
    //   
    this.validate("#{pageFlowScope.UnloadUnsellableQty}", iteratorName);
  }
  
  public String getUnloadUnsellableValueChange()
  {
    return "";
  }
  
  public String getSellableReasonValueChange()
  {
    return "";
  }
  
  public void sellableReasonValueChange(ValueChangeEvent valueChange)
  {
    //
    // Fetch iterator binding
    //
    AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
    //
    // Get the current row bound to the iterator
    //
    ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
    // The row's backing PersistenceObject is updated directly. The property change fired next is
    // what makes the bound UI pick up the new reason.
    PersistenceObject po = (PersistenceObject)object.getInstance();
    
    //
    // Set New Value and fire the change event to Re-bind
    //
    String newSellableReason = (String)valueChange.getNewValue();
    po.putXXX("SellableReason", newSellableReason);
    // The old value comes from the event rather than from the row, since the row has already been
    // overwritten by putXXX.
    po.propertyChangeSupport.firePropertyChange("SellableReason", valueChange.getOldValue(), newSellableReason);
  }
  
  public String getUnsellableReasonValueChange()
  {
    return "";
  }
  
  public void unsellableReasonValueChange(ValueChangeEvent valueChange)
  {
    //
    // Fetch iterator binding
    //
    AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
    //
    // Get the current row bound to the iterator
    //
    ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
    PersistenceObject po = (PersistenceObject)object.getInstance();
    
    //
    // Set New Value and fire the change event to Re-bind
    //
    String newUnSellableReason = (String)valueChange.getNewValue();
    po.putXXX("UnsellableReason", newUnSellableReason);
    // This follows the same write-then-fire order as the sellable reason handler.
    po.propertyChangeSupport.firePropertyChange("UnsellableReason", valueChange.getOldValue(), newUnSellableReason);
  }  
  
  /** 
   *
   * @return  validation boolean status flag
   * @desc    Method responsible for performing validations on entered value. The entered value 
   *          must be a non-negative integer; an empty value counts as zero.
   */
  private boolean validate(String attrBinding, String iteratorName)
  {
    //
    //Validation Status Flag
    //
    boolean valid = true;
    
    //
    //Split into array of strings on '.'
    //
    String[] parts = attrBinding.split("\\.");
    //
    //Get Attribute name.
    //
    String attrShortName = parts[1].replace("__ORACO__", "").replaceAll("_c", "").replaceAll("}","");
    //
    //Construct Show Invalid flag attribute name
    //
    String showInvalidFlag = "showInvalid" + attrShortName + "Flag";
    //
    //Construct Show Invalid message attribute name
    //
    String showInvalidMsg = "showInvalid" + attrShortName + "Msg";
    //
    //Construct Show Negative flag attribute name
    //
    String showNegativeFlag = "showNegative" + attrShortName + "Flag";
    //
    //Construct Show Negative message attribute name
    //
    String showNegativeMsg = "showNegative" + attrShortName + "Msg";
        
    // Everything from the value lookup to the scope updates is guarded, so a failure is only
    // printed and the method returns whatever "valid" held at that point. If the failure comes
    // before parsing, that is still true.
    try 
    {
      //
      //Fetch the attribute value
      //
      Object value = AdfmfJavaUtilities.getELValue(attrBinding);
      //
      //If input is null or empty then set it to zero
      //
      if(((value) == null)  || (value.toString().isEmpty()))
      {
        // Null or empty input is treated as "0", which passes both checks. Clearing a field
        // therefore counts as valid.
        value = "0";
      }
      
      //
      // Fetch iterator binding
      //
      AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + iteratorName + "}");
      //
      // Get the current row bound to the iterator
      //
      ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
      // A null iterator or null current row throws here and is caught below, and no flags are
      // updated in that case.
      PersistenceObject po = (PersistenceObject)object.getInstance();
      
      //
      //Try parsing the input into integer value
      //
      Integer iValue = null;
      try{
        // Anything parseInt rejects leaves iValue null, including decimals such as "2.5", text,
        // and values beyond int range such as "3000000000". All of these are reported as "not an
        // integer" rather than as negative.
        iValue = Integer.parseInt(value.toString());
      }
      catch(Exception e)
      {
        //
        //Value cannot be parsed. i.e. not an integer.
        //
      }
      //
      //value not an integer
      //
      if(null == iValue)
      {
        //
        // Invalid Integer Flag
        //
        Object oldFlag = AdfmfJavaUtilities.getELValue("#{bindings. " + showInvalidFlag + ".inputValue}");
        // Each flag and message is written to the current row and then announced with
        // firePropertyChange, passing the value read through the binding as the old value. Writing
        // without the event would leave the bound page showing stale state.
        String newFlag = "true";
        po.putXXX(showInvalidFlag, newFlag);
        po.propertyChangeSupport.firePropertyChange(showInvalidFlag, oldFlag, newFlag);
        //
        // Invalid Integer Message
        //
        Object oldMsg = AdfmfJavaUtilities.getELValue("#{bindings. " + showInvalidMsg + ".inputValue}");
        String newMsg = resourceBundle.getString("ACO_VALID_NUM");
        po.putXXX(showInvalidMsg, newMsg);
        po.propertyChangeSupport.firePropertyChange(showInvalidMsg, oldMsg, newMsg);
        //
        // Validation failed
        //
        valid = false;
      }
      //
      //value is an integer
      //
      else
      {
        //
        // Invalid Integer Flag
        //
        Object oldFlag = AdfmfJavaUtilities.getELValue("#{bindings. " + showInvalidFlag + ".inputValue}");
        // The passing branch always resets the flag to "false" and the message to "". This clears
        // an error left by an earlier bad entry in the same field.
        String newFlag = "false";
        po.putXXX(showInvalidFlag, newFlag);
        po.propertyChangeSupport.firePropertyChange(showInvalidFlag, oldFlag, newFlag);
        //
        // Invalid Integer Message
        //
        Object oldMsg = AdfmfJavaUtilities.getELValue("#{bindings. " + showInvalidMsg + ".inputValue}");
        String newMsg = "";
        po.putXXX(showInvalidMsg, newMsg);
        po.propertyChangeSupport.firePropertyChange(showInvalidMsg, oldMsg, newMsg);
      }
      //
      // check if value is negative 
      //
      if(valid && (null != iValue) && iValue < 0 )
      {
        //
        // Negative Integer Flag
        //
        Object oldFlag = AdfmfJavaUtilities.getELValue("#{bindings. " + showNegativeFlag + ".inputValue}");
        // The negative check runs only when the integer check passed. "abc" sets the invalid flag
        // to true and the negative flag to false, while "-3" sets the invalid flag to false and
        // the negative flag to true. At most one message is therefore shown at a time.
        String newFlag = "true";
        po.putXXX(showNegativeFlag, newFlag);
        po.propertyChangeSupport.firePropertyChange(showNegativeFlag, oldFlag, newFlag);
        //
        // Negative Integer Message
        //
        Object oldMsg = AdfmfJavaUtilities.getELValue("#{bindings. " + showNegativeMsg + ".inputValue}");
        String newMsg = resourceBundle.getString("ACO_POSITIVE_OR_ZERO");
        po.putXXX(showNegativeMsg, newMsg);
        po.propertyChangeSupport.firePropertyChange(showNegativeMsg, oldMsg, newMsg);
        //
        // Validation failed
        //
        valid = false;
      }
      //
      // value is not negative
      //
      else
      {
        //
        // Negative Integer Flag
        //
        Object oldFlag = AdfmfJavaUtilities.getELValue("#{bindings. " + showNegativeFlag + ".inputValue}");
        // This branch also covers input that is not an integer, so the negative flag is cleared
        // whenever the invalid flag is set.
        String newFlag = "false";
        po.putXXX(showNegativeFlag, newFlag);
        po.propertyChangeSupport.firePropertyChange(showNegativeFlag, oldFlag, newFlag);
        //
        // Negative Integer Message
        //
        Object oldMsg = AdfmfJavaUtilities.getELValue("#{bindings. " + showNegativeMsg + ".inputValue}");
        String newMsg = "";
        po.putXXX(showNegativeMsg, newMsg);
        po.propertyChangeSupport.firePropertyChange(showNegativeMsg, oldMsg, newMsg);
      }
      //
      //Publish the validation result through the pageflow scope variable hasError
      //
      if(valid)
      {
        // hasError, QuantityIsValid and EnableRouteInventoryCommit are page-wide and reflect only
        // the most recently validated field. A later valid field overwrites the result of an
        // earlier invalid one.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasError}", "false");
        //
        //Quantity validation successful
        //
        AdfmfJavaUtilities.setELValue("#{viewScope.QuantityIsValid}", "Y"); 
        //
        //Enable Commit Button
        //
        AdfmfJavaUtilities.setELValue("#{viewScope.EnableRouteInventoryCommit}", "Y");    
      }
      else
      {
        // On failure EnableRouteInventoryCommit is left unchanged, so it keeps whatever value it
        // already had.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasError}", "true");
        //
        //Quantity validation failed
        //
        AdfmfJavaUtilities.setELValue("#{viewScope.QuantityIsValid}", "N");        
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return valid;
  }
  
  /** 
   *
   * @return  True / False
   * @desc    Validates the sellable and unsellable quantities for Route Inventory Tab
   */
  public boolean validateActualCount()
  {
    // Both calls are made before combining the results, so each field gets its flags and messages
    // refreshed. Writing validate(...) && validate(...) would skip the second field whenever the
    // first one fails.
    boolean v1 = validate("#{bindings.__ORACO__SellableQuantity_c.inputValue}", iteratorName);
    boolean v2 = validate("#{bindings.__ORACO__UnsellableQuantity_c.inputValue}", iteratorName);
    return v1 && v2;
  }
   
  /** 
   *
   * @return  True / False
   * @desc    Validates the unload sellable and unsellable quantities for Unload Tab
   */
  public boolean validateReloadUnloadCount()
  {
    // As above, both unload fields are evaluated so that each one shows its own error state.
    boolean v1 = validate("#{pageFlowScope.UnloadSellableQty}", iteratorName);
    boolean v2 = validate("#{pageFlowScope.UnloadUnsellableQty}", iteratorName);
    return v1 && v2;
  }

   /** 
   *
   * @return  True / False
   * @desc    Validates the reload quantity for Reload Tab
   */
  public boolean validateReloadLoadCount()
  {
    return validate("#{pageFlowScope.Reload_LoadQty}", iteratorName);
  }
  
  
  
}
