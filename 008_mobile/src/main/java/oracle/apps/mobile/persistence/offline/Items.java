/*
 * Turns offline-cache entries into lists of Item for recents, favourites and suggestions. Each
 * getter rebuilds its list from a fresh OfflineCache on every call, stores it in the public field
 * without firing a change event, and returns it. Recents and favourites also log one read to
 * UsageMonitor when usage tracking is on. Suggestions come instead from a JSON request held in the
 * page flow scope value relatedData, which names a base type, an unknown target type, relationship
 * values and the attributes to show. The setters are the only path that notifies
 * PropertyChangeListeners.
 */
package oracle.apps.mobile.persistence.offline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.mobile.persistence.offline.cache.ObjectDescrip;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.usage.UsageConstants;
import oracle.apps.mobile.usage.UsageMonitor;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Bean exposing the recent, favourite and suggested items from the offline cache.
 */
public class Items {

  public Items()
  {

  }


  public void setRecents(ArrayList<Item> recents) 
  {
    ArrayList<Item> oldValue = this.recents;
    this.recents = recents;
    _propertyChangeSupport.firePropertyChange("recents", oldValue, recents);
    
  }

  public void setFavourites(ArrayList<Item> favourites) 
  {
    ArrayList<Item> oldValue = this.favourites;
    this.favourites = favourites;
    _propertyChangeSupport.firePropertyChange("favourites", oldValue, favourites);
    
  }

  public void setSuggestions(ArrayList<Item> suggestions) 
  {
    ArrayList<Item> oldValue = this.suggestions;
    this.suggestions = suggestions;
    _propertyChangeSupport.firePropertyChange("suggestions", oldValue, suggestions);
    
  }

  public ArrayList<Item> getRecents() 
  {
    // Every call replaces the field with a new list, so a caller holding an earlier list never
    // sees later cache contents.
    recents = new ArrayList<Item>();
    
    OfflineCache cache = new OfflineCache();
    List<ObjectDescrip> objectDescrips = cache.getRecents();
    
      for (ObjectDescrip objectDescrip : objectDescrips) {
        Item recent = new Item(objectDescrip);
        recents.add(recent);
      }
    
    // Logged after the list is built, once for each read, so every binding refresh counts as a
    // read.
    if(Utility.isUsageTrackingEnabled()){
      //Usage Tracking for getting recents 
      Map<String, String> usageLog = new HashMap<String, String>();
      usageLog.put("viewName", "Recents");
      usageLog.put("action", UsageConstants.Action.READ.getValue());
      usageLog.put("objectType", "Recents");
      UsageMonitor.logMapInfo(usageLog);
    }
    return recents;
  }

  public ArrayList<Item> getFavourites() 
  {
    favourites = new ArrayList<Item>();
    OfflineCache cache = new OfflineCache();
    List<ObjectDescrip> objectDescrips= cache.getFavorites();
    
      for (ObjectDescrip objectDescrip : objectDescrips) {
        Item favourite = new Item(objectDescrip);
        favourites.add(favourite);
      }
      
    if(Utility.isUsageTrackingEnabled()){
      //Usage Tracking for getting favourites
      Map<String, String> usageLog = new HashMap<String, String>();
      usageLog.put("viewName", "Favorites");
      usageLog.put("action", UsageConstants.Action.READ.getValue());
      usageLog.put("objectType", "Favorites");
      UsageMonitor.logMapInfo(usageLog);
    }
      return favourites;
  }

  public ArrayList<Item> getSuggestions() 
  {
    // Starts empty, so every early return and every caught failure below still returns a non-null
    // list.
    suggestions = new ArrayList<Item>();
    OfflineCache cache = new OfflineCache();

    try
    {
      String relatedData = "#{pageFlowScope.relatedData}";
  
      // The EL value is parsed from its string form; if the scope holds nothing, the empty list is
      // returned.
      Object obj = AdfmfJavaUtilities.getELValue(relatedData);
      if (obj != null)
      {
        JSONObject suggestionObject = new JSONObject(obj.toString());
        // All three keys are required; if any one is missing, no suggestions are made.
        if (suggestionObject.has("unknownType")
            && suggestionObject.has("baseType") && suggestionObject.has("relatedData"))
        {
          String unknownType = suggestionObject.getString("unknownType");
          String baseType = suggestionObject.getString("baseType");
          JSONObject relationshipData = suggestionObject.getJSONObject("relatedData");
  
          HashMap<String, Object> relationshipMap = new HashMap<String, Object>();
          // Copies each relationship value under its JSON key into the map that the cache's
          // recommendation lookup takes.
          for (String key : JSONObject.getNames(relationshipData))
          {
            relationshipMap.put(key, relationshipData.get(key));
          }
  
          List<JSONObject> objectsToReport = cache.getRecommendations(baseType, relationshipMap, unknownType);
  
          // Without unknownTypeAttributes the recommendations are still fetched, but no Item is
          // built from them.
          if (suggestionObject.has("unknownTypeAttributes"))
          {
            String attributes = suggestionObject.getString("unknownTypeAttributes");
            // The pipe is escaped because split takes a regular expression. Trailing empty pieces
            // are dropped, so "Name||" gives one field.
            String[] strArray = attributes.split("\\|");
            int length = strArray.length;
            String primaryField = null;
            String secondaryField = null;
            String tertiaryField = null;
  
            String primaryKeyField = Utility.getChildPrimaryKeyField(baseType, unknownType);
            // Up to three display attributes are supported
            switch (length)
            {
            case 1:
              break;
            // Case 3 falls through into case 2. For "Name|Status|Owner" it sets tertiary Owner,
            // then secondary Status, and primary Name is set after the switch.
            case 3:
              tertiaryField = strArray[2];
            case 2:
              secondaryField = strArray[1];
              break;
            // Four or more attributes end the call and return the list, still empty.
            default:
              return suggestions;
            }
            primaryField = strArray[0];
  
            for (JSONObject object : objectsToReport)
            {
              Item item = new Item();
              // An attribute missing from a recommendation leaves that Item field null; values of
              // any JSON type are stored by their toString.
              if (primaryField != null && object.has(primaryField))
                item.primaryField = object.get(primaryField).toString();
              if (secondaryField != null && object.has(secondaryField))
                item.secondaryField = object.get(secondaryField).toString();
              if (tertiaryField != null && object.has(tertiaryField))
                item.tertiaryField = object.get(tertiaryField).toString();
              item.objectType = unknownType;
              // The key field comes from the base and target types; if it is unknown or absent,
              // the suggestion has no primary key.
              if (primaryKeyField != null && object.has(primaryKeyField))
                item.primaryKey = object.get(primaryKeyField).toString();
  
              suggestions.add(item);
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      // Suggestions are optional; return whatever was collected
    }
    
    return suggestions;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    _propertyChangeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    _propertyChangeSupport.removePropertyChangeListener(listener);
  }


  public ArrayList<Item> recents;
  public ArrayList<Item> favourites;
  public ArrayList<Item> suggestions;
    
  private PropertyChangeSupport _propertyChangeSupport = 
    new PropertyChangeSupport(this);
}
