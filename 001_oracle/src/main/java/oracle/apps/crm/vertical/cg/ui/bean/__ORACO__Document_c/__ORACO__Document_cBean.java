/*
 * Handles the document edit page. docTypeChange stores a newly chosen document type in page flow
 * scope, runs the filterDocuments action and sets a refresh flag.
 * availabilityChangedForDocumentLine finds the DocumentsIterator row whose Id matches the key. It
 * sets that row's showReason to Yes when the row is marked not available, otherwise No, and fires
 * a property change for it.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Document_c;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.PersistenceObject;

/*This is the bean used on Document edit page.
 */
public class __ORACO__Document_cBean 
{
    /**
     * Passed with the method name to CommonLoggingUtils when an exception is caught.
     */
    private final Class LOG_CLASS = getClass();
    
    private PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);
    
    public void docTypeChange(ValueChangeEvent vce) {
        
        String oldVal = (String) vce.getOldValue();
        String newVal = (String) vce.getNewValue();
        
        // A null new value skips all three steps, leaving the previous type, filter result and
        // refresh flag untouched.
        if(null!= newVal){
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedDocType}",newVal);
            MethodExpression method =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.filterDocuments.execute}", 
                                                                              null, new Class[] { });
            ELContext context = AdfmfJavaUtilities.getELContext();

            method.invoke(context, null);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}","Y");
        }
        
    }
    
    /*
     @param* itemKey:itemKey is actually Data Line Id
     */
    public void availabilityChangedForDocumentLine(Object itemKey) {
        final String LOG_METHOD = "availabilityChangedForDocumentLine()";
        try 
        {
					// A null key does nothing.
					if (null != itemKey)
					{
						PersistenceObject po = null;
						AmxIteratorBinding ib =
										(AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.DocumentsIterator}");
						BasicIterator iter = ib.getIterator();
						// Walks forward from the first row, reading each row through the binding's
						// current row, for at most getTotalRowCount steps.
						iter.first();
						for (int i = 0; i < iter.getTotalRowCount(); i++) 
						{
							ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
							PersistenceObject po1 =
									(PersistenceObject)object.getInstance();
							// Compares the row's Id with the key's string form; the first match
							// ends the search, and no match leaves po null.
							if (po1.get("Id").equals(itemKey.toString()))
							{
								po = po1;
								break;
							}
							ib.getIterator().next();
						}
			
						if (null != po) 
						{
							String availableCodeTxt = (String)po.get("__ORACO__Available_c");
							// A row with no availability code is treated as available, so it gets
							// showReason No.
							if (null == availableCodeTxt) 
							{
								availableCodeTxt = "ORA_ACO_AVAILABLE_YES";
							}
							// For example, ORA_ACO_AVAILABLE_NO gives showReason Yes, while
							// ORA_ACO_AVAILABLE_YES, null or any other code gives No. The old
							// value is read first so the change event carries both old and new
							// values.
							if(availableCodeTxt.equals("ORA_ACO_AVAILABLE_NO"))
							{
								    Object showReason = po.getXXX("showReason");
								    po.putXXX("showReason", "Yes");
								    po.propertyChangeSupport.firePropertyChange("showReason", showReason,  "Yes");
							}
						    else
						    {
								    Object showReason = po.getXXX("showReason");
								    po.putXXX("showReason", "No");
								    po.propertyChangeSupport.firePropertyChange("showReason", showReason,  "No");
						    }
							
				    }
				}    
        }
         catch (Exception e)
         {
            // Any exception during the lookup or update is logged and not rethrown, so the caller
            // sees no error.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

         }
                
    }
    
}
