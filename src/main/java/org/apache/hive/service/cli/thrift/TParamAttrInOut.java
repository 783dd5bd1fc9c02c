package org.apache.hive.service.cli.thrift;

import org.apache.thrift.TEnum;

/**
 * Thrift enum of a parameter's direction; the integer codes are the values sent on the wire.
 */
public enum TParamAttrInOut implements TEnum {
  INTYPE(0),
  OUTTYPE(1),
  IOTYPE(2);

  private final int value;

  private TParamAttrInOut(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  @Override
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static TParamAttrInOut findByValue(int value) {
    switch (value) {
      case 0:
        return INTYPE;
      case 1:
        return OUTTYPE;
      case 2:
        return IOTYPE;
      default:
        return null;
    }
  }
}
