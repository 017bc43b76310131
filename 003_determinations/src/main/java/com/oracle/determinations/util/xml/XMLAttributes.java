package com.oracle.determinations.util.xml;

import java.util.ArrayList;

/**
 * Class to store pairs of Strings representing attr/val combinations for an XML node.
 */
public final class XMLAttributes 
{
  /**
   * The two lists are kept in parallel: index i of attrs pairs with index i of vals, so they must
   * always be changed together.
   */
  private ArrayList <String> attrs;
  private ArrayList <String> vals;
  
  /**
   * Construct a instance of XMLAttributres object.
   */
  public XMLAttributes()
  {
    this.attrs = new ArrayList<String>();
    this.vals = new ArrayList<String>();
  }
  
  /**
   * Construct a instance of XMLAttributes object setting the intial capacity to the specified value.
   * @param c Initial size of collection.
   */
  public XMLAttributes(int c)
  {
    this.attrs = new ArrayList<String>(c);
    this.vals = new ArrayList<String>(c);
  }
  
  /**
   * Add a new attribute-value pair to the XMLAttributes.
   * @param attribute String - attribute name
   * @param value String - attribute value
   */
  public void add(String attribute, String value)
  {
    // Duplicates are not checked, so adding the same name twice produces two entries; use setValue
    // to replace an existing one.
    this.attrs.add(attribute);
    this.vals.add(value);
  }
  
  /**
   * Add a new attribute-value pair to the XMLAttributes.
   * @param attribute String - attribute name
   * @param value boolean - attribute value
   */
  public void add(String attribute, boolean value)
  {
    this.attrs.add(attribute);
    this.vals.add(value ? "true" : "false");
  }
  
  /**
   * Add a new attribute-value pair to the XMLAttributes.
   * @param attribute String - attribute name
   * @param value int - attribute value
   */
  public void add(String attribute, int value)
  {
    this.attrs.add(attribute);
    this.vals.add(Integer.toString(value));
  }
  
  /**
   * Only the first matching name is updated; when no name matches, the pair is appended at the
   * end. A null attribute name already in the list would throw here.
   */
  public void setValue(String attribute, String value)
  {
    for (int i = 0; i < this.attrs.size() ; i++)
    {
      if (this.attrs.get(i).equals(attribute))
      {
        this.vals.set(i, value);
        return;
      }
    }

    // if we got here we haven't actually found the attribut in the existing attrs so 
    // need to add it
    add(attribute, value);
  }
  
  /**
   * Return the array of attribute names.
   * @return String[] array of attribute names.
   */
  public String[] getAttrArray()
  {
    // Both arrays are copies in insertion order, so the same index refers to the same pair.
    String[] a = new String[this.attrs.size()];
    this.attrs.toArray(a);
    return a;
  }
  
  /**
   * Return the array of attribute values.
   * @return String[] of values.
   */
  public String[] getValArray()
  {
    String[] a = new String[this.vals.size()];
    this.vals.toArray(a);
    return a;
  }
}
