/*
 * Describes one table column for the database layer: its table, column name, SQL type and whether
 * it is unique. The default methods derive the qualified name and the column definition from those
 * four values and hand value binding to the column's FieldType, so an implementing enum only has
 * to supply the getters.
 */
package io.pelvilin.clientdata;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A column of a table. A caller declares each table's columns as an enum implementing this
 * interface; the enum order is the column order of map-based inserts and updates.
 */
public interface Field {

    String getTableName();

    String getColumnName();

    FieldType getType();

    boolean isUnique();

    /** Supplied by the implementing enum. */
    int ordinal();

    /**
     * Get the name of this column qualified with its table.
     * @return the name in the form {@code table.column}
     */
    default String getFullName() {
        // For table users and column name this gives users.name.
        return this.getTableName() + "." + this.getColumnName();
    }

    /**
     * Create the definition of this column for a {@code CREATE TABLE} statement.
     * @return the column name, its SQL type and {@code UNIQUE} for a unique column
     */
    default String createColumnDefinition() {
        return this.createColumnDefinition(false);
    }

    /**
     * Create the definition of this column.
     * @param withoutUnique leave out the {@code UNIQUE} constraint, which SQLite refuses in
     *        {@code ALTER TABLE ADD COLUMN}
     * @return the column name, its SQL type and, unless left out, {@code UNIQUE} for a unique column
     */
    default String createColumnDefinition(boolean withoutUnique) {
        // A unique TEXT column email gives email TEXT UNIQUE, or email TEXT when withoutUnique is
        // true; a PRIMARY_KEY column id gives id INTEGER PRIMARY KEY.
        return String.format("%s %s%s", this.getColumnName(), this.getType().getSqlType(),
                this.isUnique() && !withoutUnique ? " UNIQUE" : "");
    }

    /**
     * Bind a value the way this field's type does.
     * @param pstmt the statement to bind the value to
     * @param index the 1-based position of the placeholder
     * @param value the value to bind, {@code null} for SQL NULL
     * @throws SQLException if the value cannot be bound
     */
    default void setValue(PreparedStatement pstmt, int index, Object value) throws SQLException {
        // The setter is chosen by getType, so two fields of the same type bind values the same
        // way.
        this.getType().set(pstmt, index, value);
    }
}
