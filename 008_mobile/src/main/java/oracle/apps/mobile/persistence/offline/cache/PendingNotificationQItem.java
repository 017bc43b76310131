package oracle.apps.mobile.persistence.offline.cache;

import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;

/**
 * A single pending notification item for display.
 */
public class PendingNotificationQItem {
	/**
	 * Package-private fields are filled directly by PendingNotificationQItems, which is why there
	 * are no setters.
	 */
	int seqNo;
	String message;
	long timestamp;
	String objectType;
	String primaryKey;
	String displayTimestamp;
	boolean selected;
	/**
	 * SimpleDateFormat is not thread-safe, and this static instance is shared by every item, so
	 * formatting from several threads at once can give garbled text.
	 */
	private static final SimpleDateFormat iso8601SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
	 // The support framework lets me attach listeners, and fire events.
	 private PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);
    public PendingNotificationQItem() {
    }

    public String getPrimaryKey() {
        return primaryKey;
    }


    public String getObjectType() {
        return objectType;
    }


    public long getTimestamp() {
        return timestamp;
    }

	public int getSeqNo() {
		return seqNo;
	}
 
    public String getMessage() {
    	return message;
    }
    
    /**
     * Listeners receive the old and new value under the name "selected"; PropertyChangeSupport may
     * skip the event when both are equal.
     */
    public void setSelected(boolean selected) {
    	boolean oldSelected = this.selected;
		this.selected = selected;
		  // Notify any listeners on Java bean that property has changed
		  this._propertyChangeSupport.firePropertyChange("selected", oldSelected, selected);
	}
    public boolean isSelected() {
		return selected;
	}
    
	/**
	 * Formats the millisecond timestamp as ISO 8601 with the zone offset. Any formatting error
	 * yields an empty string instead of an exception.
	 */
	public String getDisplayTimestamp()
	  {
	    this.displayTimestamp = "";
	    try
	     {
	     // Now convert ms since epoch to a 'Date' object to format for display.
	     Date nowDate = new Date(this.timestamp);
	     this.displayTimestamp = iso8601SDF.format(nowDate);
	     }
	    catch ( Exception e )
	      {
	        // Intentionally blank
	      }
	    return displayTimestamp;
	  }
	
	/**
	 * Add the PropertyChangeListener listener.
	 * @param l
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
	  this._propertyChangeSupport.addPropertyChangeListener(l);
	}

	/**
	 * Remove the PropertyChangeListener listener.
	 * @param l
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
	  this._propertyChangeSupport.removePropertyChangeListener(l);
	}

}
