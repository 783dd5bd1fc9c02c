package org.apache.hadoop.hive.service;

import org.apache.thrift.TEnum;

/**
 * Thrift enum for batch actions. The integer codes are the values sent on the wire, so they must
 * stay fixed and distinct.
 */
public enum ActionType implements TEnum {
  ADDBATCH(1),
  EXECUTE(2),
  EXECUTEBATCH(3);

  private final int value;

  private ActionType(int value) {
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
  public static ActionType findByValue(int value) { 
    // This maps wire codes back to constants. Any unknown code, such as 0 or 4, yields null rather
    // than an exception, so callers must check for null.
    switch (value) {
      case 1:
        return ADDBATCH;
      case 2:
        return EXECUTE;
      case 3:
        return EXECUTEBATCH;
      default:
        return null;
    }
  }
}
