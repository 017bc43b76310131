/*
 * Holds one displayable object reference: its primary key and object type, plus three display
 * slots (primary, secondary, tertiary), each with a value, prefix, suffix and display type. An
 * instance is either filled from a cached ObjectDescrip, where the stored text "null" leaves a
 * field unset, or built empty and filled field by field. Only the primaryKey and objectType
 * setters notify registered PropertyChangeListeners. The other setters, and direct writes to the
 * public fields, change values without any event.
 */
package oracle.apps.mobile.persistence.offline;

import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.mobile.persistence.offline.cache.ObjectDescrip;

public class Item {

  /**
   * Leaves every field null; suggestion building in Items fills the public fields directly after
   * this.
   */
  public Item()
  {
  }

  /**
   * Like every display setter here, assigns without firing a property change event, so bound
   * listeners are not told.
   */
  public void setPrimaryField(String primaryField) 
  {
    this.primaryField = primaryField;
  }

  public String getPrimaryField() 
  {
    return primaryField;
  }

  public void setSecondaryField(String secondaryField) 
  {
    this.secondaryField = secondaryField;
  }

  public String getSecondaryField() 
  {
    return secondaryField;
  }

  public void setTertiaryField(String tertiaryField) 
  {
    this.tertiaryField = tertiaryField;
  }

  public String getTertiaryField() 
  {
    return tertiaryField;
  }
  
  public void setPrimaryPrefixField(String primaryPrefixField) 
  {
    this.primaryPrefixField = primaryPrefixField;
  }

  public String getPrimaryPrefixField() 
  {
    return primaryPrefixField;
  }
  
  public void setPrimarySuffixField(String primarySuffixField) 
  {
    this.primarySuffixField = primarySuffixField;
  }

  public String getPrimarySuffixField() 
  {
    return primarySuffixField;
  }
  
  public void setPrimaryDisplayType(String primaryDisplayType)
  {
    this.primaryDisplayType = primaryDisplayType;
  }
  
  public String getPrimaryDisplayType()
  {
    return primaryDisplayType;
  }
  
  public void setSecondaryPrefixField(String secondaryPrefixField) 
  {
    this.secondaryPrefixField = secondaryPrefixField;
  }

  public String getSecondaryPrefixField() 
  {
    return secondaryPrefixField;
  }
  
  public void setSecondarySuffixField(String secondarySuffixField) 
  {
    this.secondarySuffixField = secondarySuffixField;
  }

  public String getSecondarySuffixField() 
  {
    return secondarySuffixField;
  }
  
  public void setSecondaryDisplayType(String secondaryDisplayType)
  {
    this.secondaryDisplayType = secondaryDisplayType;
  }
  
  public String getSecondaryDisplayType()
  {
    return secondaryDisplayType;
  }
  
  public void setTertiaryPrefixField(String tertiaryPrefixField) 
  {
    this.tertiaryPrefixField = tertiaryPrefixField;
  }

  public String getTertiaryPrefixField() 
  {
    return tertiaryPrefixField;
  }
  
  public void setTertiarySuffixField(String tertiarySuffixField) 
  {
    this.tertiarySuffixField = tertiarySuffixField;
  }

  public String getTertiarySuffixField() 
  {
    return tertiarySuffixField;
  }
  
  public void setTertiaryDisplayType(String tertiaryDisplayType)
  {
    this.tertiaryDisplayType = tertiaryDisplayType;
  }
  
  public String getTertiaryDisplayType()
  {
    return tertiaryDisplayType;
  }

  /**
   * Copies the descriptor values, skipping those stored as the text "null".
   */
  public Item(ObjectDescrip objectDescrip)
  {

    // Key and type are copied as they are, without the text "null" check that the display fields
    // below get.
    this.primaryKey = objectDescrip.primaryKey;
    this.objectType = objectDescrip.objectType;

      // The match ignores case, so "NULL" is also skipped. A field that is really null fails the
      // match, and null is copied, which leaves the field as it was.
      if (!"null".equalsIgnoreCase(objectDescrip.primaryField))
        this.primaryField = objectDescrip.primaryField;
      if (!"null".equalsIgnoreCase(objectDescrip.secondaryField))
        this.secondaryField = objectDescrip.secondaryField;
      if (!"null".equalsIgnoreCase(objectDescrip.tertiaryField))
        this.tertiaryField = objectDescrip.tertiaryField;
      if (!"null".equalsIgnoreCase(objectDescrip.primaryPrefixField))
        this.primaryPrefixField = objectDescrip.primaryPrefixField;
      if (!"null".equalsIgnoreCase(objectDescrip.secondaryPrefixField))
        this.secondaryPrefixField = objectDescrip.secondaryPrefixField;
      if (!"null".equalsIgnoreCase(objectDescrip.tertiaryPrefixField))
        this.tertiaryPrefixField = objectDescrip.tertiaryPrefixField;  
      if (!"null".equalsIgnoreCase(objectDescrip.primarySuffixField))
        this.primarySuffixField = objectDescrip.primarySuffixField;  
      if (!"null".equalsIgnoreCase(objectDescrip.secondarySuffixField))
        this.secondarySuffixField = objectDescrip.secondarySuffixField;  
      if (!"null".equalsIgnoreCase(objectDescrip.tertiarySuffixField))
        this.tertiarySuffixField = objectDescrip.tertiarySuffixField;
      if (!"null".equalsIgnoreCase(objectDescrip.primaryDisplayType))
        this.primaryDisplayType = objectDescrip.primaryDisplayType;
      if (!"null".equalsIgnoreCase(objectDescrip.secondaryDisplayType))
        this.secondaryDisplayType = objectDescrip.secondaryDisplayType;
      if (!"null".equalsIgnoreCase(objectDescrip.tertiaryDisplayType))
        this.tertiaryDisplayType = objectDescrip.tertiaryDisplayType;

  }
  
  public void setPrimaryKey(String primaryKey) 
  {
    String oldValue = this.primaryKey;  
    this.primaryKey = primaryKey;
    // Listeners receive the old and new key under the property name "primaryKey".
    _propertyChangeSupport.firePropertyChange("primaryKey", oldValue, primaryKey);
  }

  public String getPrimaryKey() 
  {
    return primaryKey;
  }

  public void setObjectType(String objectType) 
  {
    String oldValue = this.objectType;  
    this.objectType = objectType;
    _propertyChangeSupport.firePropertyChange("objectType", oldValue, objectType);
    
  }

  public String getObjectType() 
  {
    return objectType;
  }

  /**
   * Listeners registered here hear only primaryKey and objectType changes made through those two
   * setters.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    _propertyChangeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    _propertyChangeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Public fields are written directly by Items when it builds suggestions, which bypasses the
   * change events.
   */
  public String primaryKey;
  public String objectType;
  
  public String primaryField;
  public String primaryPrefixField;
  public String primarySuffixField;
  public String primaryDisplayType;
  
  public String secondaryField;
  public String secondaryPrefixField;
  public String secondarySuffixField;
  public String secondaryDisplayType;
  
  public String tertiaryField;
  public String tertiaryPrefixField;
  public String tertiarySuffixField;
  public String tertiaryDisplayType;
  
  /**
   * Uses this instance as the source of every fired change.
   */
  private PropertyChangeSupport _propertyChangeSupport = 
    new PropertyChangeSupport(this);
}
