/*
 * Defines a fixed set of three security-use values, each pairing a byte code with a localizable
 * description; fromType maps a stored byte back to the matching shared instance.
 */
package com.oracle.determinations.hub.model;

public class WSSecurityUseType {
  public static WSSecurityUseType NONE = new WSSecurityUseType((byte)0, new LocalizableMessage("None"));
  public static WSSecurityUseType ALL = new WSSecurityUseType((byte)1, new LocalizableMessage("All"));
  public static WSSecurityUseType METADATA_ONLY = new WSSecurityUseType((byte)2, new LocalizableMessage("Metadata only"));

  private final byte type;
  private final LocalizableMessage description;
  private WSSecurityUseType(byte type, LocalizableMessage description) {
    this.type = type;
    this.description = description;
  }

  public byte getType() {
    return type;
  }

  public LocalizableMessage getDescription() {
    return description;
  }

  @Override
  public String toString() {
    return description.getMessageUnformatted();
  }
  
  /**
   * Codes 0, 1 and 2 map to NONE, ALL and METADATA_ONLY; any other byte throws
   * IllegalArgumentException.
   */
  public static WSSecurityUseType fromType(byte type) {
    switch (type) {
    case 0: return NONE;
    case 1: return ALL;
    case 2: return METADATA_ONLY;
    default: throw new IllegalArgumentException("Invalid type:" + type);
    }
  }
}
