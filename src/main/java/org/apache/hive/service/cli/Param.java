/*
 * Holds one stored-procedure parameter (type, name, value and in/out direction) and converts it
 * between the Thrift TParam form and the PL variable and value forms. getParam builds a Param from
 * a TParam, and toPLVar turns it into a scalar PL variable whose default value assigns the
 * parameter's constant. After a call, fromPLVal copies a scalar result back into value, and
 * toTParam sends it back over Thrift. Only value can change after construction, through setValue
 * or fromPLVal.
 */
package org.apache.hive.service.cli;

import java.sql.Date;
import java.sql.Timestamp;

import org.apache.hadoop.hive.common.type.HiveIntervalDayTime;
import org.apache.hadoop.hive.common.type.HiveIntervalYearMonth;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.pl.blk.PLAssignBlk;
import org.apache.hadoop.hive.ql.pl.blk.PLIdBlk;
import org.apache.hadoop.hive.ql.pl.blk.PLLateralBlk;
import org.apache.hadoop.hive.ql.pl.type.PLScalarType;
import org.apache.hadoop.hive.ql.pl.type.PLType;
import org.apache.hadoop.hive.ql.pl.val.PLGenericVal;
import org.apache.hadoop.hive.ql.pl.val.PLScalarVal;
import org.apache.hadoop.hive.ql.pl.var.PLScalarVar;
import org.apache.hadoop.hive.ql.pl.var.PLVar;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hive.service.cli.thrift.TParam;

public class Param {
  private Type type;
  private String name;
  /**
   * Raw Java value of the parameter, or null when the Thrift value was absent; the date, interval
   * and timestamp branches of toPLVar call toString() on it, so it must be non-null for those
   * types.
   */
  private Object value;
  private ParamAttrInOut attrInOut;

  public Param(Type type, String name, Object value, ParamAttrInOut attrInOut) {
    this.type = type;
    this.name = name;
    this.value = value;
    this.attrInOut = attrInOut;
  }

  public Type getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public ParamAttrInOut getAttrInOut() {
    return attrInOut;
  }

  /**
   * Picks the PL scalar type that matches type and wraps value in a constant expression block. It
   * returns a PLScalarVar named after the parameter whose default value assigns that constant to
   * an identifier with the same name and type. Any type not listed in the switch throws
   * SemanticException.
   */
  public PLVar toPLVar() throws SemanticException {
    PLType plt;
    PLLateralBlk blk = null;
    switch (this.type) {
      case BOOLEAN_TYPE:
        plt = PLScalarType.getInstance(PLScalarType.ScalarType.SCALAR_TYPE_BOOLEAN, null);
        blk = new PLLateralBlk(new ExprNodeConstantDesc(plt.getTypeInfo(), this.value));
        break;
      case TINYINT_TYPE:
        plt = PLScalarType.getInstance(PLScalarType.ScalarType.SCALAR_TYPE_TINYINT, null);
        blk = new PLLateralBlk(new ExprNodeConstantDesc(plt.getTypeInfo(), this.value));
        break;
      case SMALLINT_TYPE:
        plt = PLScalarType.getInstance(PLScalarType.ScalarType.SCALAR_TYPE_SMALLINT, null);
        blk = new PLLateralBlk(new ExprNodeConstantDesc(plt.getTypeInfo(), this.value));
        break;
      case INT_TYPE:
        plt = PLScalarType.getInstance(PLScalarType.ScalarType.SCALAR_TYPE_INT, null);
        blk = new PLLateralBlk(new ExprNodeConstantDesc(plt.getTypeInfo(), this.value));
        break;
      case BIGINT_TYPE:
        plt = PLScalarType.getInstance(PLScalarType.ScalarType.SCALAR_TYPE_BIGINT, null);
        blk = new PLLateralBlk(new ExprNodeConstantDesc(plt.getTypeInfo(), this.value));
        break;
      case FLOAT_TYPE:
        plt = PLScalarType.getInstance(PLScalarType.ScalarType.SCALAR_TYPE_FLOAT, null);
        blk = new PLLateralBlk(new ExprNodeConstantDesc(plt.getTypeInfo(), this.value));
        break;
      case DOUBLE_TYPE:
        plt = PLScalarType.getInstance(PLScalarType.ScalarType.SCALAR_TYPE_DOUBLE, null);
        blk = new PLLateralBlk(new ExprNodeConstantDesc(plt.getTypeInfo(), this.value));
        break;
      // The four character and binary types all map to the PL string type, and the value is passed
      // through unchanged.
      case STRING_TYPE:
      case CHAR_TYPE:
      case BINARY_TYPE:
      case VARCHAR_TYPE:
        plt = PLScalarType.getInstance(PLScalarType.ScalarType.SCALAR_TYPE_STRING, null);
        blk = new PLLateralBlk(new ExprNodeConstantDesc(plt.getTypeInfo(), this.value));
        break;
      // The value is parsed from its string form by Date.valueOf, so it must be in yyyy-[m]m-[d]d
      // form or an IllegalArgumentException is thrown.
      case DATE_TYPE:
        plt = PLScalarType.getInstance(PLScalarType.ScalarType.SCALAR_TYPE_DATE, null);
        blk = new PLLateralBlk(new ExprNodeConstantDesc(plt.getTypeInfo(),
            Date.valueOf(this.value.toString())));
        break;
      case INTERVAL_YEAR_TO_MONTH:
        plt = PLScalarType.getInstance(PLScalarType.ScalarType.SCALAR_TYPE_INTERVAL_YEAR_MONTH, null);
        blk = new PLLateralBlk(new ExprNodeConstantDesc(plt.getTypeInfo(),
            HiveIntervalYearMonth.valueOf(this.value.toString())));
        break;
      case INTERVAL_DAY_TO_SECOND:
        plt = PLScalarType.getInstance(PLScalarType.ScalarType.SCALAR_TYPE_INTERVAL_DAY_TIME, null);
        blk = new PLLateralBlk(new ExprNodeConstantDesc(plt.getTypeInfo(),
            HiveIntervalDayTime.valueOf(this.value.toString())));
        break;
      // Timestamp.valueOf needs the yyyy-[m]m-[d]d hh:mm:ss[.f...] form; other text throws
      // IllegalArgumentException.
      case TIMESTAMP_TYPE:
        plt = PLScalarType.getInstance(PLScalarType.ScalarType.SCALAR_TYPE_TIMESTAMP, null);
        blk = new PLLateralBlk(new ExprNodeConstantDesc(plt.getTypeInfo(),
            Timestamp.valueOf(this.value.toString())));
        break;
      default:
        throw new SemanticException("Unsupported param type " + this.type.getName());
    }
    // The variable and the assignment target share this name and PL type, so running the
    // default-value assignment initialises this variable.
    PLVar var = new PLScalarVar(this.name, plt);
    PLAssignBlk assign = new PLAssignBlk(new PLIdBlk(name, plt.getTypeInfo(), plt), blk);
    var.setDefaultValue(assign);
    return var;
  }

  /**
   * The checks run left to right, so a null OI is rejected before getWritableObjectInspector sees
   * it; non-scalar values are also rejected. An accepted value is copied into a standard Java
   * object through its OI, and that copy replaces value.
   */
  public void fromPLVal(PLGenericVal val) {
    if ((val.getOI() == null) || (ObjectInspectorUtils.getWritableObjectInspector(val.getOI()) == null) || !(val instanceof PLScalarVal)) {
      throw new RuntimeException("Invalid PLVal OI.");
    }
    this.value = ObjectInspectorUtils.copyToStandardJavaObject(val.getValue(), val.getOI());
  }

  /**
   * Maps the Thrift type and direction to their enums and converts the value only when one is
   * present, so an absent Thrift value gives a null value.
   */
  public static Param getParam(TParam tParam) {
    Type paramType = Type.getType(tParam.getType());
    String paramName = tParam.getName();
    Object paramValue = null;
    if (tParam.getValue() != null) {
      paramValue = ColumnValue.toColumnValue(tParam.getValue());
    }
    ParamAttrInOut paramAttrInOut = ParamAttrInOut.getParamAttrInOut(tParam.getAttrInOut());
    return new Param(paramType, paramName, paramValue, paramAttrInOut);
  }

  /**
   * Reverse of getParam; attrInOut must be non-null here, and the value is encoded according to
   * type.
   */
  public TParam toTParam() {
    TParam tParam = new TParam(this.type.toTType(), this.name);
    tParam.setAttrInOut(this.attrInOut.getTParamAttrInOut());
    tParam.setValue(ColumnValue.toTColumnValue(type, value));
    return tParam;
  }
}
