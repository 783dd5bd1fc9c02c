/*
 * Checks that every ActionType value maps back to itself through findByValue, that EXECUTE is sent
 * as 2, and that codes 0 and 4 give null.
 */
package org.apache.hadoop.hive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ActionTypeTest {

  @Test
  public void wireCodesMapBothWaysAndUnknownCodesGiveNull() {
    for (ActionType type : ActionType.values()) {
      assertEquals(type, ActionType.findByValue(type.getValue()));
    }
    assertEquals(2, ActionType.EXECUTE.getValue());
    assertNull(ActionType.findByValue(0));
    assertNull(ActionType.findByValue(4));
  }
}
