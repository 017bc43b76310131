/*
 * Loads lists of values for attributes of ADF BC type definitions, run as a Runnable. A loader is
 * built in one of two modes. Package mode holds configured Lov entries; typed mode holds attribute
 * names of one base type plus child-type attributes named by ChildLOV. run acts only when the
 * offline settings contain an objectTraversal entry: if that entry allows LOV traversal, only the
 * typed lists are loaded, otherwise only the configured entries. Each load finds the link for the
 * attribute's LOV through the first element of its resource path and passes the link's href to
 * PersistenceObject.fetchLOV.
 */
package oracle.apps.mobile.persistence.offline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.apps.mobile.persistence.Attribute;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCLov;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.sync.Traversal;
import oracle.apps.mobile.persistence.offline.sync.TraversalInterruptException;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * Retrieves LOV for single attribute of attribute list of type
 */
public class LOVLoader implements Runnable
{
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(LOVLoader.class);
  
  /**
   * LOV queue to be loaded when package updates
   * @param typeLib
   * @param lovs
   */
  public LOVLoader(TypeLibrary typeLib, List<ApplicationConfiguration.Lov> lovs)
  {
    // Package mode: _typeName and both typed lists stay null, so when LOV traversal is on, run
    // loads nothing.
    _typeLib = typeLib;
    _configLOVs = lovs;
  }
  

  public LOVLoader(TypeLibrary typeLib, List<String> lovAttributes,
                   String typeName)
  {
    // Typed mode with attributes of the base type only; the child LOV list stays null.
    init(typeLib, typeName, lovAttributes, null);
  }


  public LOVLoader(TypeLibrary typeLib, String typeName,
                   List<String> lovAttributes,
                   List<ChildLOV> lovs)
  {
    init(typeLib, typeName, lovAttributes, lovs);
  }

  /**
   * Overwrites all typed-mode state but leaves any configured Lov list as it was.
   */
  public void init(TypeLibrary typeLib, String typeName,
                   List<String> lovAttributes,
                   List<ChildLOV> lovs)
  {
    _typeLib = typeLib;
    _lovAttributeNames = lovAttributes;
    _childLovs = lovs;
    _typeName = typeName;  
  }

    public void run()
    {
      try
      {
            // Without an objectTraversal setting, the run ends without loading anything.
            Map offlineSettings = ApplicationConfiguration.offlineSettings;  
            if (null != offlineSettings && 
                offlineSettings.containsKey("objectTraversal"))
            {
              ApplicationConfiguration.ObjectTraversal objectTraversal = (ApplicationConfiguration.ObjectTraversal)offlineSettings.get("objectTraversal");
              if ( objectTraversal.isTraverseLOV())
              {
                if (null != _lovAttributeNames)
                {
                  for( String lov : _lovAttributeNames)
                  {
                    // Checked before every load, so an interruption ends the loop between LOV
                    // fetches and lands in the TraversalInterruptException handler.
                    Traversal.stopThreadIfInterrupted();
                    // A failure for one attribute is caught and logged inside
                    // loadLOVByAttributeName, so the remaining attributes still load.
                    loadLOVByAttributeName(_typeName, lov, null);
                  }
                }
                
                if (null != _childLovs)
                {
                  // The child definition is looked up by the ChildLOV defName among the base
                  // type's child types, and the attribute by its name.
                  AdfBCTypeDefinition baseDef =
                    (AdfBCTypeDefinition)_typeLib.getTypeDefinition(_typeName);
                  Map<String, AdfBCTypeDefinition> childTypes =
                    baseDef.getChildTypes();

                  for (ChildLOV lov : _childLovs)
                  {
                    Traversal.stopThreadIfInterrupted();
                    AdfBCTypeDefinition childDef =
                      childTypes.get(lov.getDefName());
                    Attribute attribute =
                      childDef.getAttributes().get(lov.getName());
                    // This call has no handler for each entry. An exception here, including one
                    // from a child type that is not found, ends all remaining loads through the
                    // catch below.
                    loadLOV(childDef, attribute, null);
                  }
                }
              }
              else if (null != _configLOVs)
              {
                for (ApplicationConfiguration.Lov lov : _configLOVs)
                {
                  Traversal.stopThreadIfInterrupted();
                  loadPackageLOV(lov);
                }
              }
            }
      }
      catch (TraversalInterruptException ex)
      {
        logger.info("Shutdown thread interrupted Load LOV");
      }
      catch (Exception ex)
      {
        logger.info("Thread terminated unexpectedly: " + ex.getMessage());
      }
    }

    private void loadPackageLOV(ApplicationConfiguration.Lov lov)
    {
      // Entries without a child definition name target an attribute of the named type itself and
      // pass their dependent attribute along; child entries load with no dependency.
      if (null == lov.getChildDefName())
      {
        loadLOVByAttributeName(lov.getTypeName(), lov.getName(),
                               lov.getDependent());
      }
      else
      {
        AdfBCTypeDefinition baseDef =
          (AdfBCTypeDefinition)_typeLib.getTypeDefinition(lov.getTypeName());
        AdfBCTypeDefinition childDef =
          baseDef.getChildTypes().get(lov.getChildDefName());
        Attribute attribute =
          childDef.getAttributes().get(lov.getName());

        // A missing child attribute is skipped, but a missing base or child definition throws out
        // to run and stops the rest of the queue.
        if (null != attribute)
        {
          try
          {
            loadLOV(childDef, attribute, null);
          }
          catch (Exception ex)
          {
            if (logger.isLoggable(Level.INFO))
              logger.info("Cannot load Child LOV: " + lov.getName());
          }
        }
      }
    }
    
    /**
     * Errors are swallowed, with a stack trace logged only at FINE level, so one bad attribute
     * does not stop the caller's loop.
     */
    private void loadLOVByAttributeName(String typeName, String lovAttributeName, String lovItDependsOn)
    {
      try
      {
        AdfBCTypeDefinition definition = (AdfBCTypeDefinition)_typeLib.getTypeDefinition(typeName);
        Attribute kAttr = definition.getAttribute(lovAttributeName);
        loadLOV(definition, kAttr, lovItDependsOn);
      }
      catch (Exception ex)
      {
        if (logger.isLoggable(Level.FINE))
          logger.stackTrace(ex);
      }
    }
    
    private void loadLOV(AdfBCTypeDefinition definition,
                           Attribute kAttr, String lovItDependsOn)
    {
      // Does nothing unless every step resolves: an LOV on the attribute, LOV links on the
      // definition, a resource path, and a link matching that path's first element.
      if (null != kAttr && null != kAttr.getLov())
      {
        Map<String, AdfBCLink> lovLinks = definition.getLovLinks();
  
        if (null != lovLinks)
        {
          ArrayList<AdfBCLov.LovResourcePath> resourcePath = kAttr.getLov().getLovResourcePath();
          if (null != resourcePath)
          {
            // Only the first resource path element selects the link; an empty path throws from
            // get(0).
            AdfBCLink lovLink = lovLinks.get(resourcePath.get(0).getResource());

            if (null != lovLink)
            {
              String href = lovLink.getHref();

              if (logger.isLoggable(Level.INFO))
              {
                logger.info("Found LOV reference: " + href);
              }

              // The dependent attribute name is passed with the fetch; it is null for child
              // entries and for traversal loads.
              PersistenceObject.fetchLOV(definition, href, kAttr, lovItDependsOn);
            }
          }
        }
      }
    }

    /**
     * Names one LOV attribute on a child type by the child definition name and the attribute name.
     */
    public static class ChildLOV
    {
      public ChildLOV(String defName, String name)
      {
        this.defName = defName;
        this.name = name;
        // The hash code is fixed here, at construction, from defName followed by name.
        String hash = defName + name;
        if (null != hash)
          _hashCode = hash.hashCode();
      }

      public String getDefName()
      {
        return defName;
      }
      
      public String getName()
      {
        return name;
      }
      
      public boolean equals(ChildLOV lov)
      {
        return defName.equalsIgnoreCase(lov.getDefName()) && name.equalsIgnoreCase(lov.getName());
      }
  
      public int hashCode()
      {
        return _hashCode;
      }
      
      private String defName;
      private String name;
      private int _hashCode = 0;
      
      
    }

    /**
     * Configured entries for package mode; null in typed mode.
     */
    private List<ApplicationConfiguration.Lov> _configLOVs = null;
    private List<String> _lovAttributeNames = null;
    private List<ChildLOV> _childLovs = null;
    private TypeLibrary _typeLib;
    /**
     * Base type for typed mode; null in package mode.
     */
    private String _typeName;
  

}
