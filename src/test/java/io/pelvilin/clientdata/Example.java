/*
 * Shows the layer end to end: it creates a books table from the Book enum, inserts three rows,
 * then reads back the books published after 1970, newest first, and prints each as id, title and
 * year. A path in the first argument opens a file database instead of an in-memory one.
 */
package io.pelvilin.clientdata;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

/**
 * A short example: creates a table, inserts a few rows and prints some of them.
 */
public class Example {

    enum Book implements Field {
        ID(FieldType.PRIMARY_KEY), TITLE(FieldType.TEXT), YEAR(FieldType.INTEGER);

        private final FieldType type;

        Book(FieldType type) {
            this.type = type;
        }

        public String getTableName() {
            return "books";
        }

        public String getColumnName() {
            // Column names come from the constant names in lower case, so TITLE is stored as
            // title.
            return this.name().toLowerCase();
        }

        public FieldType getType() {
            return this.type;
        }

        public boolean isUnique() {
            return this == TITLE;
        }
    }

    public static void main(String[] args) throws Exception {
        String url = "jdbc:sqlite:" + (args.length > 0 ? args[0] : ":memory:");
        DatabaseLayer db = new DatabaseLayer(DriverManager.getConnection(url));
        db.createTable("books").fields(List.of(Book.ID, Book.TITLE, Book.YEAR)).execute();
        // title is unique, so on a file database a rerun skips the titles already stored instead
        // of failing.
        db.insert("books").bulkValuesRaw(List.of(
                Map.of(Book.TITLE, "Dune", Book.YEAR, 1965),
                Map.of(Book.TITLE, "Neuromancer", Book.YEAR, 1984),
                Map.of(Book.TITLE, "Hyperion", Book.YEAR, 1989)))
                .onConflict(DatabaseLayer.ConflictMode.IGNORE).execute();
        // Dune is filtered out; on a new database this prints 3 Hyperion 1989, then 2 Neuromancer
        // 1984.
        try (ResultSet rows = db.select(List.of(Book.ID, Book.TITLE, Book.YEAR)).from("books")
                .where(List.of(new DatabaseLayer.BinaryOperandField(Book.YEAR, ">", 1970)))
                .orderBy(Book.YEAR, DatabaseLayer.Order.DESC).execute()) {
            while (rows.next()) {
                System.out.println(rows.getInt(1) + " " + rows.getString(2) + " " + rows.getInt(3));
            }
        }
        db.shutdown();
    }
}
