/*
 * An immutable name, type and mandatory flag. toString joins them as name:type and adds "
 * (mandatory)" when the flag is set, for example Amount:number (mandatory).
 */
package oracle.apps.mobile.persistence;

/**
 * A named, typed parameter of an action, as the describe lists it.
 */
public class Parameter {
  private final String name;
  private final String type;
  private final boolean mandatory;

  public Parameter(String name, String type, boolean mandatory) {
    this.name = name;
    this.type = type;
    this.mandatory = mandatory;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public boolean isMandatory() {
    return mandatory;
  }

  @Override
  public String toString() {
    return name + ":" + type + (mandatory ? " (mandatory)" : "");
  }
}
