/*
 * Keeps the attained value and compliant flag of manual condition rows in the
 * __ORACO__ConditionComplHist_cIterator binding up to date as the user edits them. One handler
 * copies an edited value into the current row's persistence object. Another, given a condition id,
 * scans the iterator for that row and sets its compliant flag by comparing the attained value with
 * the row's target using the row's operator. A third clears that row's attained value. Each write
 * fires a property change on the row's persistence object so bound components refresh; the
 * id-based handlers log any exception instead of throwing.
 */
package oracle.apps.crm.vertical.cg.ui.bean.manualconditioncompliance;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.PersistenceObject;

public class ManualConditionComplianceBean {
    /**
     * getClass() gives the runtime class, so a subclass logs under its own name.
     */
    private final Class LOG_CLASS = this.getClass();

    /**
     * Holds listeners for this bean's own properties, filled and emptied by the two methods below.
     */
    private PropertyChangeSupport _propertyChangeSupport =
    new PropertyChangeSupport(this);

    public ManualConditionComplianceBean() {
        super();
    }

    public void addPropertyCha323ngeListener(PropertyChangeListener l) {
        _propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Fetches the iterator binding and updates the attained value of its current row's persistence object.
     */
    public void manualConditionValChangeList(ValueChangeEvent vce) {
        AmxIteratorBinding ib = null ;
        // Uses the iterator's current row, so this handler relies on the edited row being the
        // current one when the event arrives.
        ib = (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ConditionComplHist_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();
        po.put("__ORACO__AttainedValue_c", vce.getNewValue());
        // Fires on the persistence object's own change support, so components bound to that row
        // see the new value; the flush then pushes the queued change to the page.
        po.propertyChangeSupport.firePropertyChange("__ORACO__AttainedValue_c", vce.getOldValue(), vce.getNewValue());
        AdfmfJavaUtilities.flushDataChangeEvent();
    }

    /**
     * Returns a constant empty string; the handling for this name is done by the method below that
     * takes an item key.
     */
    public String getManualConditionAttainedValueChangeListner() {
        return "";
    }

    /**
     * Finds the row whose condition id matches the given key and updates its compliant flag
     * by comparing the attained value against the target value with the target operation.
     */
    public void manualConditionAttainedValueChangeListner(Object itemKey) {
        final String LOG_METHOD = "manualConditionAttainedValueChangeListner()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PersistenceObject po = null;
        AmxIteratorBinding ib = null;
        BasicIterator iter = null;
        String targetVal = "";
        String targetOperation = "";
        Boolean status = false;
        String newVal ="";
        Boolean partialAccrual = false;
        try{
            ib = (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ConditionComplHist_cIterator}");
            iter = ib.getIterator();
            iter.first();
           
            // Walks at most getTotalRowCount() rows from the first, matching each row's condition
            // id against itemKey.toString(); on a match the loop breaks, leaving the iterator on
            // that row.
            for(int i=0;i<iter.getTotalRowCount();i++)
                {
                    ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
                    PersistenceObject po1 = (PersistenceObject)object.getInstance();
                    
                    if(po1.get("__ORACO__Condition_Id_c").equals(itemKey.toString())){
                        po = po1;
                       break;
                    }
                    // Advances to the next row only when the current one did not match.
                    ib.getIterator().next();
                    }
                
            
        
                // If no row matched, po is still null and this line throws; the catch below logs
                // it and nothing is written.
                targetVal = (String)po.get("targetValue");
                targetOperation = (String)po.get("targetOperation");
                
                //Fetching Value from attained field
                
                newVal = (String)po.get("__ORACO__AttainedValue_c");
                partialAccrual =(Boolean) po.get("partialAccrual");
                
                // Rows with partial accrual keep their existing compliant flag; a missing
                // partialAccrual value fails to unbox and ends in the catch.
                if(partialAccrual){
                    return;
                    }
                
                // Both values are parsed as ints, so a non-numeric or empty string throws
                // NumberFormatException and the flag is left as it was; for example attained "5",
                // target "3" with ">=" gives true, with "<" gives false.
                switch (targetOperation) {
                case "=":
                   status = Integer.parseInt(newVal) == Integer.parseInt(targetVal);
                    break;
                case ">":
                    status = Integer.parseInt(newVal) > Integer.parseInt(targetVal);
                    break;
                case ">=":
                    status = Integer.parseInt(newVal) >= Integer.parseInt(targetVal);
                    break;
                case "<":
                    status = Integer.parseInt(newVal) < Integer.parseInt(targetVal);
                    break;

                case "<=":
                    status = Integer.parseInt(newVal) <= Integer.parseInt(targetVal);
                    break;
                // An unknown operator leaves status false, and that false is still stored below.
                default:
                    System.out.println("Not in any case");
                    break;
                }
                // The old flag may be stored as a String or a Boolean, so it is read through its
                // string form.
                Object oldStatus =  po.get("__ORACO__Compliant_c");
                System.out.print(status);
                po.put("__ORACO__Compliant_c", status);
                // A null old flag becomes the string "null" and so reads as false in the event.
                po.propertyChangeSupport.firePropertyChange("__ORACO__Compliant_c", Boolean.valueOf(String.valueOf(oldStatus)), status);
            }catch(Exception e){
                CommonLoggingUtils.logException(this.getClass(), "manualConditionAttainedValueChangeListner()", e);
                }

      }

    public String getManualConditionComplaintValueChangeListner() {
        return "";
    }

    public void manualConditionComplaintValueChangeListner(Object itemKey) {
        final String LOG_METHOD = "manualConditionComplaintValueChangeListner()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PersistenceObject po = null;
        AmxIteratorBinding ib = null;
        BasicIterator iter = null;
        String targetVal = "";
        String targetOperation = "";
        Boolean status = false;
        String newVal ="";
        try{
            ib = (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ConditionComplHist_cIterator}");
            iter = ib.getIterator();
            iter.first();
            for(int i=0;i<iter.getTotalRowCount();i++)
                {

                    ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
                    PersistenceObject po1 = (PersistenceObject)object.getInstance();
                    if(po1.get("__ORACO__Condition_Id_c").equals(itemKey.toString())){
                        po = po1;
                       break;
                    }
                    ib.getIterator().next();
                    }
                // Clears the attained value of the row found above and announces the change with
                // null as both old and new value; an unmatched id fails here and is logged.
                String attained = null;
                po.put("__ORACO__AttainedValue_c", null);
                po.propertyChangeSupport.firePropertyChange("__ORACO__AttainedValue_c", attained, attained);
                return;
            } catch(Exception e){
                CommonLoggingUtils.logException(this.getClass(), "manualConditionComplaintValueChangeListner()", e);
                }

    }

    public void addProviderChangeListener(ProviderChangeListener l) {
        providerChangeSupport.addProviderChangeListener(l);
    }

    public void removeProviderChangeListener(ProviderChangeListener l) {
        providerChangeSupport.removeProviderChangeListener(l);
    }

    /**
     * Field initializers run during construction whatever their position in the class, so the
     * provider listener methods above always find this set.
     */
    private ProviderChangeSupport providerChangeSupport =
        new ProviderChangeSupport(this);
   
}
