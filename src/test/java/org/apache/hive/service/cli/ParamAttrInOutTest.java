package org.apache.hive.service.cli;

import static org.junit.Assert.assertEquals;

import org.apache.hive.service.cli.thrift.TParamAttrInOut;
import org.junit.Test;

public class ParamAttrInOutTest {

  @Test
  public void eachDirectionPairsWithItsThriftValue() {
    assertEquals(TParamAttrInOut.IOTYPE, ParamAttrInOut.INOUT.getTParamAttrInOut());
    for (ParamAttrInOut attr : ParamAttrInOut.values()) {
      assertEquals(attr, ParamAttrInOut.getParamAttrInOut(attr.getTParamAttrInOut()));
    }
    for (TParamAttrInOut tAttr : TParamAttrInOut.values()) {
      assertEquals(tAttr, ParamAttrInOut.getParamAttrInOut(tAttr).getTParamAttrInOut());
    }
  }
}
