/*
 * Maps each SQLite column type to the text written in a column definition and to the JDBC setter
 * used to bind a value of that type; Field delegates both jobs to the constant returned by its
 * getType.
 */
package io.pelvilin.clientdata;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The SQLite column types. Each one names its SQL type in a column definition and binds values
 * with its own setter.
 */
public enum FieldType {

    /**
     * PRIMARY_KEY is SQLite's rowid alias, bound as an integer.
     */
    INTEGER("INTEGER"), REAL("REAL"), TEXT("TEXT"), BLOB("BLOB"), PRIMARY_KEY("INTEGER PRIMARY KEY");

    private final String sqlType;

    private FieldType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getSqlType() {
        return this.sqlType;
    }

    /**
     * Bind a value as this type.
     * @param pstmt the statement to bind the value to
     * @param index the 1-based position of the placeholder
     * @param value the value to bind, {@code null} for SQL NULL of this type
     * @throws SQLException if the value cannot be bound
     */
    public void set(PreparedStatement pstmt, int index, Object value) throws SQLException {
        // Every constant has a case, so no type leaves a value unbound.
        switch (this) {
            case INTEGER, PRIMARY_KEY -> {
                if (value == null) {
                    pstmt.setNull(index, Types.INTEGER);
                } else {
                    // Any Number is accepted; longValue drops a fraction, so 2.7 binds as 2, and a
                    // value that is not a Number throws ClassCastException.
                    pstmt.setLong(index, ((Number) value).longValue());
                }
            }
            case REAL -> {
                if (value == null) {
                    pstmt.setNull(index, Types.REAL);
                } else {
                    // A Float or Integer widens to double here, so 3 binds as 3.0.
                    pstmt.setDouble(index, ((Number) value).doubleValue());
                }
            }
            // Any object binds as its toString text, so the Integer 7 binds as the text 7.
            case TEXT -> pstmt.setString(index, value == null ? null : value.toString());
            case BLOB -> pstmt.setBytes(index, (byte[]) value);
        }
    }
}
