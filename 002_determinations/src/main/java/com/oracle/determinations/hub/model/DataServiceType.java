package com.oracle.determinations.hub.model;

/**
 * Enum-like class to enumerate the different types of data services.
 */
public final class DataServiceType
{

  // ------------------------ enum constants --------------------------------

  /**
   * Enum constant to indicate that the service is a Oracle Service Cloud type of web service.
   */
  public final static DataServiceType RIGHT_NOW             = new DataServiceType( "RightNow", new LocalizableMessage("Oracle Service Cloud"), false);
  
  /**
   * Enum constant to indicate that the service is a generic web service.
   */
  public final static DataServiceType WEB_SERVICE           = new DataServiceType( "WebService", new LocalizableMessage("Web service"),true);
  
  /**
   * Enum constant to distinguish services that have static metadata which can of course not be used
   * for obtaining data.
   */
  public final static DataServiceType METADATA_ONLY_SERVICE = new DataServiceType( "MetadataOnlyService", new LocalizableMessage("Static metadata"), true);


  // ------------------------ internal data ---------------------------------
  
  private final String        type;
  /**
   * The private constructor and the final class limit the instances to the three constants, so ==
   * comparisons, as in DataService, are reliable.
   */
  private final LocalizableMessage  description;
  /**
   * canCreate also controls deletion in DataService.canDelete.
   */
  private final boolean       canCreate;
  
  
  // ------------------------ interface -------------------------------------
  
  private DataServiceType(String type, LocalizableMessage description, boolean canCreate )
  {
    this.type           = type;
    this.description    = description;
    this.canCreate      = canCreate;
  }

  /**
   * Retrieves the description of this data service type.
   * @return the description (for presentation purposes to an end user).
   */
  public LocalizableMessage getDescription()
  {
    return description;
  }
  
  public boolean canCreate()
  {
    return canCreate;
  }

  /**
   * @return A String representation of the data service type: "RightNow", "WebService" or "MetadataOnlyService".
   */
  public String toString()
  {
    return type;
  }
  
  /**
   * Converts a database string representation to a {@link DataServiceType}.
   * @param typeStr - the database string representation of the data service type.
   * @return {@link #RIGHT_NOW} if <code>typeStr</code> is equal to <code>"RightNow"</code>,
   *             {@link #WEB_SERVICE} if it is equal to <code>"WebService"</code> or
   *             {@link #METADATA_ONLY_SERVICE} if it is equal to <code>"MetadataOnlyService"</code>.
   * @throws IllegalArgumentException if <code>typeStr</code> matches none of the known types.
   */
  public static DataServiceType fromString(String typeStr)
  {
    // Matching is exact and case-sensitive. A null typeStr throws NullPointerException rather than
    // IllegalArgumentException.
    if (typeStr.equals(RIGHT_NOW.type))
    {
      return RIGHT_NOW;
    }
    else if (typeStr.equals(WEB_SERVICE.type))
    {
      return WEB_SERVICE;
    }
    else if (typeStr.equals(METADATA_ONLY_SERVICE.type))
    {
      return METADATA_ONLY_SERVICE;
    }
    else
    {
      throw new IllegalArgumentException("Invalid data service type: " + typeStr);
    }
  }

}
