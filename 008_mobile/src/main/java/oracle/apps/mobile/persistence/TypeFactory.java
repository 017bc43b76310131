/*
 * Base for loaders that turn DOM configuration nodes into TypeDefinitions and register them in the
 * TypeLibrary singleton. Subclasses supply the load methods, and setDemoMode and setNormalMode are
 * empty hooks for them to override. createShapedDefinition derives a new definition that keeps
 * only selected attributes of an existing one, and it returns null on any failure.
 */
package oracle.apps.mobile.persistence;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;

import oracle.apps.mobile.util.ADFMobileLogger;

import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class TypeFactory
{
  static private ADFMobileLogger logger =
    ADFMobileLogger.createLogger(TypeFactory.class);
  public TypeFactory()
  {
  }  

  protected abstract int loadTypes(NodeList typeList);
  protected abstract int loadTypesOnPriority(List<String> priorityList,NodeList typeList);
  protected abstract int loadType(Node productsConfiguration);
  protected abstract int loadType(Node productsConfiguration, JSONObject filterValues, String connectionNames);
  
  protected void setDemoMode()
  {
      
  }

  protected void setNormalMode()
  {
      
  }

  protected void addDefinition(String tname,
                               TypeDefinition def)
  {
    // Registration goes through the shared TypeLibrary instance, so every factory's definitions
    // end up in one library.
    TypeLibrary.getInstance().addDefinition(tname, def);
  }

  protected void setRuntimeClass(TypeDefinition def,
                               String classname) throws ClassNotFoundException
  {
    // Because TypeFactory sits in the same package, this wrapper lets subclasses elsewhere reach
    // TypeDefinition's protected setRuntimeClass.
    def.setRuntimeClass(classname);
  }

  protected TypeDefinition createShapedDefinition(TypeDefinition source, 
                                      String name, 
                                      String classname,
                                      String[] fields,
                                      HashMap<String, String[]> childFields,
                                      String requestModifier,
                                      String aliasTypeName,
                                      String canonicalType)
  {
    try
    {
      // The source's concrete class needs a public constructor taking a String, so the new
      // definition has the same subclass as the source.
      Constructor<? extends TypeDefinition> constructor = source.getClass().getConstructor(String.class);
      TypeDefinition definition = (TypeDefinition) constructor.newInstance(name);
      definition.setRuntimeClass(classname);

      // Requested names absent from the source are skipped, so for fields {"Id","Name","X"} with
      // only Id and Name defined, the result holds two attributes, each rebuilt from the source's
      // getter values.
      for (int f = 0; f < fields.length; f++)
      {
        Attribute attribute = source.attributes.get(fields[f]);

        if (attribute != null)
          definition.attributes.put(fields[f], new Attribute(fields[f], attribute.getType(), attribute.getPrecision(),
                                    attribute.isMandatory(), attribute.isQueryable(), attribute.isUpdatable(),
                                    attribute.isSortable(), attribute.getLabel(), attribute.getLov(), 
                                    attribute.getDefaultValue(), attribute.getProperties(), 
                                    attribute.getDependencies(), attribute.isNullable(),
                                    attribute.isHasDefaultValueExpression(),
                                    attribute.getClientDefaultValue(),
                                    attribute.isMandatoryConditional()));
      }
      // A null childFields keeps the new definition's empty map.
      if(childFields!=null)
          definition.setChildFields(childFields);
      definition.setRequestModifier(requestModifier);
      definition.setAliasTypeName(aliasTypeName);
      definition.setCanonicalType(canonicalType);
      return(definition);
    }
    catch (Throwable t)
    {
      // Any failure, including an unknown class name, a missing constructor or a null fields
      // array, yields null, so callers must check the result.
      return(null);
    }
  }
  
}
