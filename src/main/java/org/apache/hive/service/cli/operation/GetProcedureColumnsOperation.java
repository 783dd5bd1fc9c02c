/*
 * Answers a procedure-columns metadata request by walking the metastore: each database that
 * matches the schema pattern, then each function in it that matches the procedure pattern. Each
 * function's stored definition is deserialized with Kryo, and one row is emitted for every
 * parameter whose name matches the column pattern. runInternal fills rowSet once and moves the
 * operation to FINISHED or ERROR. getResultSetSchema and getNextRowSet work only after FINISHED
 * and page through the rows collected.
 */
package org.apache.hive.service.cli.operation;

import com.esotericsoftware.kryo.KryoException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Function;
import org.apache.hadoop.hive.metastore.api.FunctionType;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.pl.blk.PLFunctionBlk;
import org.apache.hadoop.hive.ql.pl.parse.PLScope;
import org.apache.hadoop.hive.ql.pl.var.PLParam;
import org.apache.hadoop.hive.serde2.typeinfo.BaseCharTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.VarcharTypeInfo;
import org.apache.hadoop.hive.service.HiveServerException;
import org.apache.hive.service.cli.FetchOrientation;
import org.apache.hive.service.cli.HiveSQLException;
import org.apache.hive.service.cli.OperationState;
import org.apache.hive.service.cli.OperationType;
import org.apache.hive.service.cli.RowSet;
import org.apache.hive.service.cli.RowSetFactory;
import org.apache.hive.service.cli.TableSchema;
import org.apache.hive.service.cli.Type;
import org.apache.hive.service.cli.session.HiveSession;

/**
 * Lists the parameters of the stored procedures matching the given patterns.
 */
public class GetProcedureColumnsOperation extends MetadataOperation {

	/**
	 * Twenty columns in a fixed order; the row arrays built in runInternal are positional against
	 * this schema, so their values must follow the same order, with Short for SMALLINT and Integer
	 * for INT columns.
	 */
	private static final TableSchema RESULT_SET_SCHEMA = new TableSchema()
			.addPrimitiveColumn("PROCEDURE_CAT", Type.STRING_TYPE,
					"Procedure catalog identifier (may be null)")
			.addPrimitiveColumn("PROCEDURE_SCHEM", Type.STRING_TYPE,
					"Procedure schema identifier (may be null)")
			.addPrimitiveColumn("PROCEDURE_NAME", Type.STRING_TYPE,
					"Procedure identifier (not null)")
			.addPrimitiveColumn("COLUMN_NAME", Type.STRING_TYPE,
					"Procedure column name (not null)")
			.addPrimitiveColumn("COLUMN_TYPE", Type.SMALLINT_TYPE,
					"Defines the procedure column as a parameter or a result set column (not null)")
			.addPrimitiveColumn("DATA_TYPE", Type.SMALLINT_TYPE,
					"SQL data type. This can be an ODBC SQL data type or a driver-specific SQL data type")
			.addPrimitiveColumn("TYPE_NAME", Type.STRING_TYPE,
					"Data source–dependent data type name")
			.addPrimitiveColumn("COLUMN_SIZE", Type.INT_TYPE,
					"The column size of the procedure column on the data source")
			.addPrimitiveColumn(
					"BUFFER_LENGTH",
					Type.INT_TYPE,
					"The length in bytes of data transferred on an SQLGetData or SQLFetch operation")
			.addPrimitiveColumn("DECIMAL_DIGITS", Type.SMALLINT_TYPE,
					"The decimal digits of the procedure column on the data source")
			.addPrimitiveColumn("NUM_PREC_RADIX", Type.SMALLINT_TYPE,
					"For numeric data types, either 10 or 2")
			.addPrimitiveColumn("NULLABLE", Type.SMALLINT_TYPE,
					"Whether the procedure column accepts a NULL value")
			.addPrimitiveColumn("REMARKS", Type.STRING_TYPE,
					"A description of the procedure column")
			.addPrimitiveColumn("COLUMN_DEF", Type.STRING_TYPE,
					"The default value of the column")
			.addPrimitiveColumn(
					"SQL_DATA_TYPE",
					Type.SMALLINT_TYPE,
					"The value of the SQL data type as it appears in the SQL_DESC_TYPE field of the descriptor")
			.addPrimitiveColumn("SQL_DATETIME_SUB", Type.SMALLINT_TYPE,
					"The subtype code for datetime and interval data types")
			.addPrimitiveColumn("CHAR_OCTET_LENGTH", Type.INT_TYPE,
					"The maximum length in bytes of a character or binary data type column")
			.addPrimitiveColumn("ORDINAL_POSITION", Type.INT_TYPE,
					"For input and output parameters, the ordinal position of the parameter in the procedure definition"
							+ "For a return value (if any), 0 is returned. For result-set columns, the ordinal position of the"
							+ "column in the result set, with the first column in the result set being number 1. If there are multiple result sets,"
							+ "column ordinal positions are returned in a driver-specific manner.")
			.addPrimitiveColumn("IS_NULLABLE", Type.STRING_TYPE,
					"indicate if the column can include NULLs. ")
			.addPrimitiveColumn("SPECIFIC_NAME", Type.STRING_TYPE,
					"Defines the specific name");

	private final String catalogName;

	private final String schemaName;

	private final String procedureName;

	private final String columnName;

	/**
	 * Filled once by runInternal and then read in pages by getNextRowSet, which moves its start
	 * offset.
	 */
	private final RowSet rowSet;

	private static final String remarks = "";
	/**
	 * COLUMN_TYPE codes; unknown stays in place when a parameter's direction matches none of the
	 * three direction cases.
	 */
	private static final Short procedureColumnUnknown = 0;
	private static final Short procedureColumnIn = 1;
	private static final Short procedureColumnInOut = 2;
	private static final Short procedureColumnOut = 3;
	private static final int reserved = 0;

	protected GetProcedureColumnsOperation(HiveSession parentSession,
			String catalogName, String schemaName, String procedureName,
			String columnName) {
		super(parentSession, OperationType.GET_PROCEDURECOLUMNS);
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.procedureName = procedureName;
		this.columnName = columnName;
		// The row set layout follows the session's protocol version, so rows come back in the
		// format the client negotiated.
		this.rowSet = RowSetFactory.create(RESULT_SET_SCHEMA,
				getProtocolVersion());
	}

	@Override
	public void runInternal() throws HiveSQLException {
		// Any exception raised after this point reaches the outer catch, which sets ERROR and
		// rethrows it as HiveSQLException.
		setState(OperationState.RUNNING);
		try {
			IMetaStoreClient metastoreClient = getParentSession()
					.getMetaStoreClient();
			// get databases for schema pattern
			String schemaPattern = convertSchemaPattern(schemaName);
			// Compiled once for all databases; matches() is used later, so the pattern must cover
			// the whole parameter name, not just part of it.
			Pattern columnPattern = Pattern.compile(convertIdentifierPattern(columnName, false));
			for (String dbName : metastoreClient.getDatabases(schemaPattern)) {
				// get functions for procedure pattern
				String procedurePattern = convertProcedurePattern(dbName,
						procedureName);
				List<String> procedureQueryResults = metastoreClient
						.getFunctions(dbName, procedurePattern);
				for (String name : procedureQueryResults) {
					// A name listed a moment ago can be gone by the time it is fetched; a null
					// result skips it.
					Function func = metastoreClient.getFunction(dbName, name);
					if (func == null) {
						continue; // this function is deleted
					} else {
						LOG.debug("getProcedureColumns: getFunction returns schema: "
								+ dbName + ", procedure: " + name);
						byte[] storedBuffer = func.getCreateFuncDesc();
						try {
							// The function's create description holds a Kryo-serialized
							// PLFunctionBlk; a KryoException only logs and skips this function,
							// while other exceptions abort the whole operation.
							PLFunctionBlk blk = (PLFunctionBlk) Utilities
									.deserializeObjectFromKryo(storedBuffer,
											PLFunctionBlk.class);
							PLScope scope = blk.getScope();
							// plain SQL functions are not procedures
							if ((blk.getDecl().getType() == FunctionType.SQL_FUNC)) {
								continue;
							}
							// Numbering restarts at 1 for each function and follows the iteration
							// order of the scope's parameter map.
							Integer ordinalPosition = 1;
							for (Iterator iter = scope.getParamMap()
									.entrySet().iterator(); iter.hasNext();) {

								Map.Entry entry = (Map.Entry) iter.next();
								PLParam param = (PLParam) entry.getValue();
								String funcName = blk.getDecl().getFuncName();
								String columnName = param.getName();
								Short columnType = procedureColumnUnknown;
								if (param.getAttrInOut() == PLParam.AttrInOut.ATTR_IN) {
									columnType = procedureColumnIn;
								} else if (param.getAttrInOut() == PLParam.AttrInOut.ATTR_OUT) {
									columnType = procedureColumnOut;
								} else if (param.getAttrInOut() == PLParam.AttrInOut.ATTR_INOUT) {
									columnType = procedureColumnInOut;
								}
								// The Hive type name is mapped to a SQL type code, and TYPE_NAME
								// is derived from that code, so it reports the SQL name and not
								// the Hive name.
								int dataType = Utilities
										.hiveTypeToSqlType(param.getType()
												.getTypeInfo().getTypeName());
								String typeName = Utilities
										.sqlTypeToSqlName(dataType);
								// 22 is the default precision for non-decimal types. For
								// decimal(10,2), precision and length both become 10 and the
								// scale, written into DECIMAL_DIGITS below, becomes 2.
								Integer precision = 22;
								Integer scale = 0;
								Integer length = null;
								// Decimal sets precision, scale and length; varchar sets only
								// length, leaving precision at 22 and scale at 0.
								if (param.getType().getTypeInfo()
										.getTypeName().startsWith("decimal")) {
									DecimalTypeInfo decimalTypeInfo = (DecimalTypeInfo) param
											.getType().getTypeInfo();
									precision = decimalTypeInfo.getPrecision();
									scale = decimalTypeInfo.getScale();
									length = precision;
								} else if (param.getType().getTypeInfo()
										.getTypeName().startsWith("varchar")) {
									VarcharTypeInfo varcharTypeInfo = (VarcharTypeInfo) param
											.getType().getTypeInfo();
									length = varcharTypeInfo.getLength();
								}
								// 0 when the parameter is declared NOT NULL, otherwise 1;
								// IS_NULLABLE below reports the same flag as "NO" or "YES".
								Integer nullable = param.isNotNull() ? 0 : 1;
								// A parameter with no default is reported as the literal text
								// "null", not as a SQL NULL.
								String defaultValue = (param.getDefaultValue() == null ? "null"
										: (param.getDefaultValue().toString()));
								Integer charOctetLength = null;
								// A binary type without a length keeps the absent value.
								if ((param.getType().getTypeInfo().getTypeName()
										.startsWith("binary")
										|| param.getType().getTypeInfo()
												.getTypeName()
												.startsWith("blob"))
										&& param.getType().getTypeInfo() instanceof BaseCharTypeInfo) {
									BaseCharTypeInfo charTypeInfo = (BaseCharTypeInfo) param
											.getType().getTypeInfo();
									charOctetLength = charTypeInfo.getLength();
								}
								String isNullable = param.isNotNull() ? "NO"
										: "YES";
								String specificName = blk.getDecl()
										.getFuncName();

								// Positional against RESULT_SET_SCHEMA: an absent length or char
								// octet length becomes 0, NUM_PREC_RADIX is always 10, and scale
								// is narrowed to short. For decimal(10,2) the row holds
								// COLUMN_SIZE 10, BUFFER_LENGTH 10 and DECIMAL_DIGITS 2.
								Object[] rowData = new Object[] {
										remarks,
										dbName,
										funcName,
										columnName,
										columnType,
										(short) dataType,
										typeName,
										precision,
										length == null ? 0 : length,
										(short) scale.intValue(),
										(short) 10,
										(short) (nullable == null ? 0 : nullable
												.intValue()),
										"",
										defaultValue,
										// SQL_DATA_TYPE and SQL_DATETIME_SUB are not filled in
										(short) 0,
										(short) 0,
										charOctetLength == null ? 0
												: charOctetLength,
										ordinalPosition,
										isNullable,
										specificName

								};
								// A row is built for every parameter but added only when the full
								// name matches the column pattern.
								if (columnPattern.matcher(columnName).matches()) {
									rowSet.addRow(rowData);
								}
								// The ordinal advances for every parameter, so it stays the
								// parameter's position in the procedure definition.
								ordinalPosition++;
							}
						} catch (KryoException ke) {
							LOG.error("Couldn't deserialize PLSQL function "
									+ name
									+ " from metastore. "
									+ "This is normally caused by TDH version upgrade. Please re-create it.");
						} catch (Exception e) {
							// The original exception is kept as the cause; the outer catch then
							// wraps it again and marks the operation ERROR.
							throw (HiveServerException) new HiveServerException(
									"Failed to get procedure data", 0, "").initCause(e);
						}
					}
				}
			}
			setState(OperationState.FINISHED);
		} catch (Exception e) {
			setState(OperationState.ERROR);
			throw new HiveSQLException(e);
		}

	}

	@Override
	public TableSchema getResultSetSchema() throws HiveSQLException {
		// The schema is served only after a successful run; any other state makes assertState
		// throw.
		assertState(OperationState.FINISHED);
		return RESULT_SET_SCHEMA;
	}

	@Override
	public RowSet getNextRowSet(FetchOrientation orientation, long maxRows)
			throws HiveSQLException {
		assertState(OperationState.FINISHED);
		validateDefaultFetchOrientation(orientation);
		// FETCH_FIRST rewinds to the first row, and any other allowed orientation continues from
		// where the last page ended. maxRows is cast to int, so counts above Integer.MAX_VALUE
		// wrap around.
		if (orientation.equals(FetchOrientation.FETCH_FIRST)) {
			rowSet.setStartOffset(0);
		}
		return rowSet.extractSubset((int) maxRows);
	}
}
