/*
 * Lists the three parameter directions, each paired one-to-one with its Thrift TParamAttrInOut
 * constant, so a direction can be converted either way when parameters cross the Thrift boundary.
 */
package org.apache.hive.service.cli;

import org.apache.hive.service.cli.thrift.TParamAttrInOut;

public enum ParamAttrInOut {
  IN("IN", TParamAttrInOut.INTYPE),
  OUT("OUT", TParamAttrInOut.OUTTYPE),
  INOUT("INOUT", TParamAttrInOut.IOTYPE);

  private final String name;
  private final TParamAttrInOut tParamAttrInOut;

  ParamAttrInOut(String name, TParamAttrInOut tParamAttrInOut) {
    this.name = name;
    this.tParamAttrInOut = tParamAttrInOut;
  }

  public String getName() {
    return name;
  }

  /**
   * Linear search over the three constants; an unmatched value throws IllegalArgumentException,
   * and a null argument fails on equals with a NullPointerException.
   */
  public static ParamAttrInOut getParamAttrInOut(TParamAttrInOut tParamAttrInOut) {
    for (ParamAttrInOut paramAttrInOut : ParamAttrInOut.values()) {
      if (tParamAttrInOut.equals(paramAttrInOut.tParamAttrInOut)) {
        return paramAttrInOut;
      }
    }
    throw new IllegalArgumentException("Unregonized Thrift TParamAttrInOut value: " + tParamAttrInOut);
  }

  public TParamAttrInOut getTParamAttrInOut() {
    return tParamAttrInOut;
  }
}
