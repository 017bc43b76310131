/*
 * Utility bean methods that move values between ADF Mobile EL expressions, mostly pageFlowScope
 * variables and page bindings. Several methods take parameter strings of the form "keys|||values",
 * where each side is a '|'-separated list paired by position. They evaluate any #{...} expressions
 * on the values side and store the result in pageFlowScope.defaultInputParameters, or write the
 * values straight onto the targets. setParentAttribute and setPageFlowScopeParams read
 * pageFlowScope.defaultInParameters, build a key/value map through CustomMethodBean.argumentMap,
 * and push it onto bindings or pageFlowScope. Other methods create rows for empty child iterators,
 * collect picked-row attributes, set filter values and build a lead name stamped with the current
 * time.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.el.MethodExpression;
import javax.el.ValueExpression;

import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.util.ADFMobileLogger;

public class UtilMethodsBean {

  private static ADFMobileLogger logger =
    ADFMobileLogger.createLogger(UtilMethodsBean.class);

  /**
   * The parent id is being set here on the binding named by pageFlowScope.parentIdAttribute,
   * then the default in parameters are applied to the bindings.
   */
  public  void setParentAttribute(){
    try{ 
      // Both values must be present; for example parentIdAttribute "AccountId" with parentId "100"
      // sets #{bindings.AccountId.inputValue} to "100". Any exception here is swallowed so the
      // default parameters below are still applied.
      if((AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}") !=null)&&(AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentIdAttribute}") !=null)){
        String parentId=(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");
        String parentIdAttribute=(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentIdAttribute}");
        AdfmfJavaUtilities.setELValue("#{bindings."+parentIdAttribute+".inputValue}",parentId);
      }
    } catch(Exception ex){
    }
    try{
      if(AdfmfJavaUtilities.getELValue("#{pageFlowScope.defaultInParameters}")!= null){
        // Each pipe is escaped because '|' means alternation in a regex.
        String splitBy = "\\|\\|\\|";  // splitting on |||
        String[] split = ((String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.defaultInParameters}")).split(splitBy);
        // split[0] holds the keys and split[1] the values; a string without "|||" has no split[1],
        // and the resulting exception is caught and ignored.
        Map defaultParams=CustomMethodBean.argumentMap(split[0],split[1]);
        setAttributes(defaultParams);
      }
    }catch(Exception e){}

  }

  // For setting controller method values at client side
  public void  setAttributes(Map attributes){
    // Keys written as full EL expressions are set directly, while plain keys are treated as
    // binding names, so "Name" targets #{bindings.Name.inputValue}. Values are cast to String, and
    // a non-String value throws to the caller.
    for(Object keyo : attributes.keySet()){
      String  key=(String) keyo;
      if(key.startsWith("#{") && key.endsWith("}")){
        AdfmfJavaUtilities.setELValue(key,(String)attributes.get(key));
      }
      else{
        AdfmfJavaUtilities.setELValue("#{bindings."+key+".inputValue}",(String)attributes.get(key));
      }
    }
  }
  /**
   * For child "Contact", looks up the binding ContactIterator and runs
   * #{bindings.ContactNewRow.execute} only when that iterator reports no rows.
   */
  public static void createExpandedChildRows(String children) throws InterruptedException{
    //Creates a new row for each child whose iterator has no rows
    ArrayList<String> childrenArray=CustomMethodBean.splitByAndOperator(children);
    ELContext context = AdfmfJavaUtilities.getELContext();
    for(String child : childrenArray){
      String iterator=child+"Iterator";

      ValueExpression vex =
        AdfmfJavaUtilities.getValueExpression("#{bindings."+iterator+"}",
                                              AmxIteratorBinding.class);
      AmxIteratorBinding objectIterator

        = (AmxIteratorBinding)vex.getValue(context);
      BasicIterator basicIterator = objectIterator.getIterator();
      if(basicIterator.getTotalRowCount() <=0){
        String methodBinding = "#{bindings."+child+"NewRow.execute}";
        MethodExpression method =
          AdfmfJavaUtilities.getMethodExpression(methodBinding,
                                                 null, new Class[] {
                                                 });
        // The method expression was built with an empty parameter-type array, so it is invoked
        // with no arguments.
        method.invoke(context, null);
      }

    }
  }
  //Calculating el values in the values part of the map string and storing the result as default input parameters
  public static void calculateParameters(String mapString){
    // Only the values side (after "|||") is evaluated, and nothing is stored when the string holds
    // no EL expression.
    if((mapString !=null) && (mapString.length() > 0) && mapString.contains("#{")){                    
      String splitBy = "\\|\\|\\|";                                                            
      String[] split = {};                                                                                                              
      split = mapString.split(splitBy);      
      String values=split[1];
      String _valuesStr=values;
      // _valuesStr is a shrinking copy used to find the next expression, while replacements are
      // made in values.
      while(_valuesStr.contains("#{")){
        // The expression runs from the first "#{" to the first '}' after it, so nested braces are
        // not supported.
        String expression = _valuesStr.substring(_valuesStr.indexOf("#{"), _valuesStr.indexOf('}')) + '}';
        int newStartIndex = _valuesStr.indexOf('}') + 1;
        if (newStartIndex <= _valuesStr.length()) {
          _valuesStr = _valuesStr.substring(newStartIndex);
        }
        String calculatedExpression=null;
        try{
          Object elValue=AdfmfJavaUtilities.getELValue(expression);
          // String.valueOf lets non-string results through, so a numeric 42 becomes "42".
          calculatedExpression=(elValue == null) ? null : String.valueOf(elValue);}
        catch(Exception e){
          calculatedExpression="";
        }
        if(calculatedExpression == null)
          {
            calculatedExpression = "";
          }
        // replace substitutes every occurrence of the expression. For example, "A|B|||#{x}|lit"
        // with x = 5 is stored as "A|B|||5|lit".
        values = values.replace(expression, calculatedExpression);
      }
      mapString = split[0] + "|||" +values;
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.defaultInputParameters}",mapString);
    }  
    }
  
  
  
  //Evaluates parameters in ELS mode. This behaviour will remove the '|' in key value pairs 
  public static void evaluateParameters(String mapString){

    // The whole string is scanned, with no split into keys and values.
    if((mapString !=null) && (mapString.length() > 0)){                    
      String _mapStr=mapString;
      while(_mapStr.contains("#{")){
        String expression = _mapStr.substring(_mapStr.indexOf("#{"), _mapStr.indexOf('}')) + '}';
        int newStartIndex = _mapStr.indexOf('}') + 1;
        if (newStartIndex <= _mapStr.length()) {
          _mapStr = _mapStr.substring(newStartIndex);
        }
        String calculatedExpression=null;
        try{
          // A non-String result throws ClassCastException, which the catch below turns into an
          // empty replacement.
          calculatedExpression=(String)AdfmfJavaUtilities.getELValue(expression);
          if((calculatedExpression == null)||(calculatedExpression.isEmpty()))
          {
            calculatedExpression="";
            // When the value is empty and a '|' precedes the expression, that pipe is removed with
            // it, so "a|#{x}" with x null becomes "a". An expression at index 0 throws here, and
            // the catch still replaces it with "".
            if(mapString.charAt(mapString.indexOf(expression) -1)== '|')
              expression = "|" + expression;
          }
          // Pipes inside evaluated values are backslash-escaped so they are not read as separators
          // later.
          if(calculatedExpression.contains("|"))
            calculatedExpression =calculatedExpression.replace("|", "\\|");
            
        }
        catch(Exception e){
          calculatedExpression="";
        }
        mapString = mapString.replace(expression,calculatedExpression);
      }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.defaultInputParameters}",mapString);
    }
  }
  public static void storeOtherAttributes(){
    String otherAttributes=(String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.otherAttributes}");
    Object pickedRow=AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedRow}");
    String value="";
    // "no_selection_made" is the sentinel for an absent picked row, and it is passed on unchanged
    // as the result.
    if(otherAttributes != null && pickedRow !=null && !("no_selection_made".equals(pickedRow.toString()))){ 

      List<String> attributes=  CustomMethodBean.splitByAndOperator(otherAttributes);
      for(String attribute : attributes){

        // Plain attribute names are read from the picked row, so "Phone" becomes
        // #{pageFlowScope.pickedRow.Phone}.
        if(!attribute.startsWith("#{") || !attribute.contains("}")){
          attribute="#{pageFlowScope.pickedRow."+attribute+"}";
        }
        String attributeValue=AdfmfJavaUtilities.getELValue(attribute)!=null?(String)AdfmfJavaUtilities.getELValue(attribute):"";
          
        // Null values contribute an empty slot, so attributes Name="Ann" and Phone=null yield
        // "Ann|" after the trailing pipe is dropped below.
        value+=attributeValue +"|"; 
        }

      value=value.substring(0, value.length()-1);
}
    else{
      value="no_selection_made";
    }
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.pickedOtherAttributesValues}",value);

  }
  /**
   * Keys and values are paired by index, so the values side needs at least as many entries as the
   * keys side.
   */
  public static void evaluateKeyValParams(String mapString){
    if((mapString !=null) && (mapString.length() > 0) && mapString.contains("#{")){                    
      String splitBy = "\\|\\|\\|";                                                            
      String splitByVal = "\\|"; 
      String[] split = {};                                                                                                              
      split = mapString.split(splitBy);      
      String values=split[1];
      String keys=split[0];
      String[] valuesSplit=values.split(splitByVal);
      String[] keysSplit=keys.split(splitByVal);
      StringBuffer keyS=new StringBuffer();
      StringBuffer valueS=new StringBuffer();
      for (int i=0;i<keysSplit.length;i++){
        String splitVal=valuesSplit[i];
        if(splitVal.contains("#{")){
          try{
            splitVal=(String) AdfmfJavaUtilities.getELValue(valuesSplit[i]);}
          catch(Exception e){
            splitVal="";
          }
        }
        // A pair whose value is null or empty is dropped entirely, together with its key.
        if(splitVal != null && !splitVal.isEmpty()){
        keyS.append(keysSplit[i]+'|');
        valueS.append(splitVal+'|');
        }
      }
      //Only set when some value was kept; the trailing '|' is replaced and trimmed
      if(valueS.length()>0){
      // keyS keeps its trailing '|', which joins the "||" to form the "|||" separator. For
      // example, keys "A|B" and values "#{x}|lit" with x null give "B|||lit".
      valueS.setCharAt(valueS.length()-1,' ');
      String finalString=keyS+"||"+valueS;
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.defaultInputParameters}",finalString.trim());
    }
    }  
  }
  // Set values for pageFlow Scope parameters from the given attribute map
  public void  setPageFlowScopeAttributes(Map attributes){
    // Same dispatch as setAttributes, but plain keys go to #{pageFlowScope.key} instead of a
    // binding.
    for(Object keyo : attributes.keySet()){
      String  key=(String) keyo;
      if(key.startsWith("#{") && key.endsWith("}")){
        AdfmfJavaUtilities.setELValue(key,(String)attributes.get(key));
      }
      else{
        AdfmfJavaUtilities.setELValue("#{pageFlowScope."+key+"}",(String)attributes.get(key));
      }
    }
  }

  /**
   * defaultInParameters is applied before createDefaultParams, so createDefaultParams wins on
   * duplicate keys. Both share one try, so a failure in the first skips the second.
   */
  public void  setPageFlowScopeParams(){
    try{
      if(AdfmfJavaUtilities.getELValue("#{pageFlowScope.defaultInParameters}")!= null){
        String splitBy = "\\|\\|\\|";  // splitting on |||
        String[] split = ((String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.defaultInParameters}")).split(splitBy);
        Map defaultParams=CustomMethodBean.argumentMap(split[0],split[1]);
        setPageFlowScopeAttributes(defaultParams);
      }
      if(AdfmfJavaUtilities.getELValue("#{pageFlowScope.createDefaultParams}") != null){
        String splitBy = "\\|\\|\\|";  // splitting on |||
        String[] split = ((String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.createDefaultParams}")).split(splitBy);
        Map defaultParams=CustomMethodBean.argumentMap(split[0],split[1]);
        setPageFlowScopeAttributes(defaultParams);
      }
    }catch (Exception e2) {
      e2.printStackTrace();
    }

  }
  //Setting each EL in the keys part to the value of the matching EL in the values part
  public static void calculateAndSetELs(String mapString){
    // The keys side holds the target EL expressions and the values side the source expressions,
    // paired by position.
    if((mapString !=null) && (mapString.length() > 0) && mapString.contains("#{")){                    
      String splitBy = "\\|\\|\\|";                                                            
      String splitByVal = "\\|"; 
      String[] split = {};                                                                                                              
      split = mapString.split(splitBy);      
      String values=split[1];
      String keys=split[0];
      String[] getELsSplit=values.split(splitByVal);
      String[] setELsSplit=keys.split(splitByVal);
      for (int i=0;i<setELsSplit.length;i++){
        String setExpression=setELsSplit[i];
        String getExpression=getELsSplit[i];
        // A pair is copied only when both sides are EL expressions; literal entries are ignored.
        if (getExpression.contains("#{")&& setExpression.contains("#{")){
          try{
            
            // The value is passed as the raw object, without string conversion, and a failing pair
            // is skipped while the loop continues.
            AdfmfJavaUtilities.setELValue(setExpression,AdfmfJavaUtilities.getELValue(getELsSplit[i]));
          }
          catch(Exception e){
            getExpression="";
            setExpression="";
          }
        }
      }
    }  
  }




  // Set pageFlow scope EL's to be used for filtering
  public void setFilter(String filterObjectId, String filterObject){
    // The id is read and cast outside the try, so a non-String id value throws to the caller.
    String val = (String)AdfmfJavaUtilities.getELValue(filterObjectId);
    try{
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.filterObjectId}", AdfmfJavaUtilities.getELValue(filterObjectId));
      // filterObject is copied only when the id is non-empty; otherwise it is cleared to null so
      // no earlier filter object remains.
      if (val!=null && val.length() > 0){
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.filterObject}", AdfmfJavaUtilities.getELValue(filterObject));
      } else {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.filterObject}", null);
      }
    }catch(Exception e){}
  }

  // Set the primary flag field of every child row to the given value
  public void removePrimaryFlag(String child,String primaryField,String value){
    // Every row key in the child collection model is spliced unquoted into a providerMap.get(...)
    // expression, and that row's primaryField is set to value.
    AmxCollectionModel collectionModel = (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings." +child+ ".collectionModel}");

    for(Object key : collectionModel.getKeys()){
      String k=(String)key;
      AdfmfJavaUtilities.setELValue("#{bindings."+child+".collectionModel.providerMap.get("+key+")."+primaryField+"}", value);
    }

  }

  public  void setParamsForRelatedFragment(String parentIdAttr, String parentDisplayNameAttr ,String footerCurSelectedId){
    // These pageFlowScope values feed the related fragment; parentId is the one setParentAttribute
    // later reads.
    String parentId = (String) AdfmfJavaUtilities.getELValue("#{bindings."+parentIdAttr+".inputValue}");
    String parentDisplayName = (String) AdfmfJavaUtilities.getELValue("#{bindings."+ parentDisplayNameAttr +".inputValue}");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}", parentId);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentDisplayName}", parentDisplayName);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}", footerCurSelectedId);
  }
  public void clearParentAction(){
    // Cleared to an empty string rather than null.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAction}","");
  }
  public String getCalculatedLeadName(){
    String calculatedLeadName="";
    try{
      String contactNameValue=(String)AdfmfJavaUtilities.getELValue("#{bindings.ContactName.inputValue}");
      // A null contact name concatenates as the text "null"; a non-String binding value throws and
      // "" is returned.
      calculatedLeadName=contactNameValue+" "+getFormattedTodayDate();
      return calculatedLeadName;
    }
    catch(Exception e){
      return "";
    }
    
  }
  public static String getFormattedTodayDate(){
    // Uses a 12-hour clock with an AM/PM marker in the default locale and time zone, so 15:05 is
    // shown as 03:05 PM.
    String df="MM/dd/yyyy hh:mm a";
    DateFormat sdf = new SimpleDateFormat(df);
    Calendar today=Calendar.getInstance();
    return sdf.format(today.getTime());
  }
}
