/*
 * Exercises DatabaseLayer against a fresh in-memory SQLite database in every test. setUp creates
 * users and posts from the Column enum and seeds four users and three posts. Each test then builds
 * statements through the fluent builders and checks the rows it reads back through the rows
 * helper, and tearDown shuts the layer down. Debug output goes to a buffer so that the SQL and the
 * query plan can be checked.
 */
package io.pelvilin.clientdata;

import static io.pelvilin.clientdata.DatabaseLayerTest.Column.*;
import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.DatabaseLayer.BinaryOperandField;
import io.pelvilin.clientdata.DatabaseLayer.ConflictMode;
import io.pelvilin.clientdata.DatabaseLayer.InsertableField;
import io.pelvilin.clientdata.DatabaseLayer.Join;
import io.pelvilin.clientdata.DatabaseLayer.OperandField;
import io.pelvilin.clientdata.DatabaseLayer.Order;
import io.pelvilin.clientdata.DatabaseLayer.RawInsertableField;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabaseLayerTest {

    /**
     * Holds the columns of both users and posts in one enum; getTableName tells them apart, so ID
     * and POST_ID are both named id.
     */
    enum Column implements Field {
        ID("users", "id", FieldType.PRIMARY_KEY), NAME("users", "name", FieldType.TEXT),
        AGE("users", "age", FieldType.INTEGER), EMAIL("users", "email", FieldType.TEXT),
        POST_ID("posts", "id", FieldType.PRIMARY_KEY), USER_ID("posts", "user_id", FieldType.INTEGER),
        TITLE("posts", "title", FieldType.TEXT);

        private final String tableName;
        private final String columnName;
        private final FieldType type;

        Column(String tableName, String columnName, FieldType type) {
            this.tableName = tableName;
            this.columnName = columnName;
            this.type = type;
        }

        public String getTableName() {
            return this.tableName;
        }

        public String getColumnName() {
            return this.columnName;
        }

        public FieldType getType() {
            return this.type;
        }

        public boolean isUnique() {
            // NAME gets UNIQUE in users; EMAIL is only added later through alterTable, where its
            // uniqueness is checked.
            return this == NAME || this == EMAIL;
        }
    }

    private DatabaseLayer db;
    private final ByteArrayOutputStream debug = new ByteArrayOutputStream();

    @BeforeEach
    void setUp() throws SQLException {
        // The setter is static, so it is called on the class; autoflush makes each line reach the
        // buffer at once.
        DatabaseLayer.setDebugStream(new PrintStream(this.debug, true));
        // Each in-memory connection opens a new empty database, so every test starts from the same
        // seeded rows.
        this.db = new DatabaseLayer(DriverManager.getConnection("jdbc:sqlite::memory:"));
        this.db.createTable("users").fields(List.of(ID, NAME, AGE)).execute();
        this.db.createTable("posts").fields(List.of(POST_ID, USER_ID, TITLE)).execute();
        // The key column is left out, so SQLite assigns ids 1 to 4 in list order: ann, bob, cy,
        // di.
        this.db.insert("users").bulkValuesRaw(List.of(Map.of(NAME, "ann", AGE, 30), Map.of(NAME, "bob", AGE, 25),
                Map.of(NAME, "cy", AGE, 40), Map.of(NAME, "di", AGE, 35))).execute();
        // USER_ID refers to user ids: ann wrote posts 1 and 3, bob wrote post 2, and cy and di
        // wrote none.
        this.db.insert("posts").bulkValuesRaw(List.of(Map.of(USER_ID, 1, TITLE, "hello sqlite"),
                Map.of(USER_ID, 2, TITLE, "java streams"), Map.of(USER_ID, 1, TITLE, "sqlite fts"))).execute();
    }

    @AfterEach
    void tearDown() {
        this.db.shutdown();
    }

    private static List<String> rows(ResultSet result) throws SQLException {
        List<String> rows = new ArrayList<>();
        // Closing the result here lets callers pass execute() straight in without their own try
        // block.
        try (result) {
            while (result.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    // getString gives null for SQL NULL, and String.join turns it into the text
                    // null, as in gus null.
                    row.add(result.getString(i));
                }
                rows.add(String.join(" ", row));
            }
        }
        return rows;
    }

    private List<String> users() throws SQLException {
        return rows(this.db.select(List.of(NAME, AGE)).from("users").orderBy(ID, Order.ASC).execute());
    }

    private List<String> indexes() throws SQLException {
        // Reads index names from SQLite's schema table to check what createIndex, dropIndex and
        // alterTable produced.
        return rows(this.db.selectRaw(List.of("name")).from("sqlite_schema").where("type = 'index'").execute());
    }

    @Test
    void createTableMakesUniqueColumnsAndListsTables() throws SQLException {
        assertEquals(List.of("users", "posts"), this.db.getTableNames());
        // ann already exists and name is UNIQUE, so the insert fails; the layer reports the
        // failure as a RuntimeException.
        assertThrows(RuntimeException.class, () -> this.db.insert("users").values(Map.of(NAME, "ann")).execute());
    }

    @Test
    void createAndDropIndexes() throws SQLException {
        this.db.createIndex("users").withName("idx_age").addColumn(AGE).execute();
        assertTrue(this.indexes().contains("idx_age"));
        this.db.dropIndex("users").withName("idx_age").execute();
        assertFalse(this.indexes().contains("idx_age"));
        // The seeded ages 30, 25, 40 and 35 are distinct, so the unique index builds, and eve's
        // age 30 then collides with ann's.
        this.db.createIndex("users").withUnique(true).withName("idx_age").addColumn(AGE).execute();
        assertThrows(RuntimeException.class, () -> this.db.insert("users").values(Map.of(NAME, "eve", AGE, 30)).execute());
    }

    @Test
    void ftsTableMatchesContentRows() throws SQLException {
        // An external-content FTS5 table over posts keyed by id; its index stays empty until the
        // rebuild command below reads the rows from posts.
        this.db.createVirtualTable("posts_fts").using("fts5").content("posts", "id").fields(List.of(TITLE)).execute();
        this.db.executeQuery("INSERT INTO posts_fts(posts_fts) VALUES('rebuild')");
        // Only posts 1 (hello sqlite) and 3 (sqlite fts) contain the token sqlite.
        assertEquals(List.of("1", "3"), rows(this.db.selectRaw(List.of("rowid")).from("posts_fts")
                .where("posts_fts MATCH 'sqlite'").orderBy("rowid", Order.ASC).execute()));
    }

    @Test
    void dropTable() throws SQLException {
        this.db.dropTable("posts").execute();
        assertEquals(List.of("users"), this.db.getTableNames());
    }

    @Test
    void alterTableAddsDropsAndRenames() throws SQLException {
        this.db.alterTable("users").addColumn(EMAIL).execute();
        // SQLite refuses UNIQUE in ADD COLUMN, so the uniqueness of EMAIL shows up as a separate
        // index named idx_users_email.
        assertTrue(this.indexes().contains("idx_users_email"));
        this.db.update("users").values(Map.of(EMAIL, "x@y")).where("name = 'ann'").execute();
        // Without a where clause all four rows would get x@y, which the unique index on email
        // rejects.
        assertThrows(RuntimeException.class, () -> this.db.update("users").values(Map.of(EMAIL, "x@y")).execute());
        this.db.alterTable("users").dropColumn("age").execute();
        assertEquals(List.of("id", "name", "email"),
                rows(this.db.selectRaw(List.of("name")).from("pragma_table_info('users')").execute()));
        this.db.alterTable("users").renameTo("people").execute();
        assertEquals(List.of("people", "posts"), this.db.getTableNames());
    }

    @Test
    void selectWithJoinsWhereOrderLimitAndOffset() throws SQLException {
        // Ordered by title: hello sqlite by ann, java streams by bob, sqlite fts by ann.
        assertEquals(List.of("ann hello sqlite", "bob java streams", "ann sqlite fts"),
                rows(this.db.select(List.of(NAME, TITLE)).from("users").join(Join.inner(USER_ID, ID))
                        .orderBy(TITLE, Order.ASC).execute()));
        // A left join keeps cy and di with NULL post columns, and the IS NULL test keeps just
        // those two.
        assertEquals(List.of("cy", "di"), rows(this.db.selectRaw(List.of("name")).from("users")
                .join(Join.left(USER_ID, ID)).where("posts.title IS NULL").orderBy("name", Order.ASC).execute()));
        // The consumer binds 30 at the only placeholder; ages 40 and 35 pass and come out in id
        // order, cy then di.
        assertEquals(List.of("cy", "di"), rows(this.db.selectRaw(List.of("name")).from("users")
                .where("age > ?", pstmt -> pstmt.setInt(1, 30)).orderBy("id", Order.ASC).execute()));
        assertEquals(List.of("ann 30", "bob 25"), rows(this.db.select(List.of(NAME, AGE)).from("users")
                .where(List.of(new BinaryOperandField(AGE, "<", 35))).orderBy("age", Order.DESC).execute()));
        // Ages ascending are bob 25, ann 30, di 35, cy 40; offset 1 skips bob and limit 2 keeps
        // ann and di.
        assertEquals(List.of("ann", "di"), rows(this.db.select(List.of(NAME)).from("users")
                .orderBy(AGE, Order.ASC).limit(2).offset(1).execute()));
    }

    @Test
    void insertListMapAndBulkValuesWithConflictMode() throws SQLException {
        // Without returningId, execute gives a one-element list holding the affected-row count.
        assertEquals(List.of(1), this.db.insert("users")
                .values(List.of(new InsertableField(NAME, "eve"), new InsertableField(AGE, 20))).execute());
        // Map.of has no fixed order, yet the row binds correctly, since map-based inserts follow
        // the enum's column order.
        assertEquals(List.of(1), this.db.insert("users").values(Map.of(AGE, 21, NAME, "fay")).execute());
        assertEquals(List.of(2), this.db.insert("users").bulkValues(List.of(
                List.of(new InsertableField(NAME, "gus")), List.of(new InsertableField(NAME, "hal")))).execute());
        // RawInsertableField writes its text as SQL, so SQLite evaluates 20 + 2 and ivy is stored
        // with age 22.
        assertEquals(List.of(2), this.db.insert("users").bulkValues(List.of(
                List.of(new RawInsertableField(AGE, "20 + 2"), new InsertableField(NAME, "ivy")),
                List.of(new RawInsertableField(AGE, "23"), new InsertableField(NAME, "jo")))).execute());
        // OR IGNORE skips the duplicate ann, so the count is 0 and ann keeps age 30.
        assertEquals(List.of(0), this.db.insert("users").values(Map.of(NAME, "ann", AGE, 99))
                .onConflict(ConflictMode.IGNORE).execute());
        assertEquals(List.of("ann 30", "bob 25", "cy 40", "di 35", "eve 20", "fay 21", "gus null", "hal null",
                "ivy 22", "jo 23"),
                this.users());
    }

    @Test
    void bulkInsertReturnsTheIdOfEveryInsertedRow() throws SQLException {
        // returningId makes execute list the key of each inserted row; after the four seeded rows
        // these are 5 and 6.
        assertEquals(List.of(5, 6), this.db.insert("users").bulkValuesRaw(List.of(
                Map.of(NAME, "eve", AGE, 20), Map.of(NAME, "fay", AGE, 21))).returningId().execute());
        assertEquals(List.of("5", "6"), rows(this.db.select(List.of(ID)).from("users")
                .where("name IN ('eve', 'fay')").orderBy(ID, Order.ASC).execute()));
        // OR IGNORE skips ann, so only gus gets a key
        assertEquals(List.of(7), this.db.insert("users").bulkValuesRaw(List.of(Map.of(NAME, "ann"), Map.of(NAME, "gus")))
                .onConflict(ConflictMode.IGNORE).returningId().execute());
    }

    @Test
    void insertSelectCopiesMatchingRows() throws SQLException {
        this.db.createTable("old_users").fields(List.of(ID, NAME, AGE)).execute();
        // Here execute returns a plain count: cy 40 and di 35 meet age >= 35.
        assertEquals(2, this.db.insert("old_users").select(this.db.select(List.of(NAME, AGE)).from("users")
                .where(List.of(new BinaryOperandField(AGE, ">=", 35)))).columns(List.of(NAME, AGE)).execute());
        assertEquals(List.of("cy 40", "di 35"),
                rows(this.db.selectRaw(List.of("name", "age")).from("old_users").orderBy("id", Order.ASC).execute()));
    }

    @Test
    void updateWithConsumerBindsAfterSetValues() throws SQLException {
        // SET age = ? takes placeholder 1, so the where consumer binds its value at index 2.
        assertEquals(1, this.db.update("users").values(Map.of(AGE, 31))
                .where("name = ?", pstmt -> pstmt.setString(2, "ann")).execute());
        assertEquals(List.of("ann 31", "bob 25", "cy 40", "di 35"), this.users());
    }

    @Test
    void updateWithRawValueBindsAtThePlaceholdersThere() throws SQLException {
        // The raw age + 1 has no placeholder, so ann2 binds at 1 and the where value ann at 2; the
        // where still sees the old name, so ann's age goes from 30 to 31.
        assertEquals(1, this.db.update("users")
                .values(List.of(new RawInsertableField(AGE, "age + 1"), new InsertableField(NAME, "ann2")))
                .where(List.of(new BinaryOperandField(NAME, "ann"))).execute());
        assertEquals(List.of("ann2 31", "bob 25", "cy 40", "di 35"), this.users());
    }

    @Test
    void deleteWithAndWithoutWhere() throws SQLException {
        // Only bob, at 25, is younger than 30.
        assertEquals(1, this.db.delete("users").where(List.of(new BinaryOperandField(AGE, "<", 30))).execute());
        assertEquals(List.of("ann 30", "cy 40", "di 35"), this.users());
        // With no where clause every remaining row is deleted, so the count is 3.
        assertEquals(3, this.db.delete("users").execute());
        assertEquals(List.of(), this.users());
    }

    @Test
    void executeQueryRunsRawSqlAndWrapsErrors() throws SQLException {
        this.db.executeQuery("UPDATE users SET age = 0 WHERE name = 'bob'");
        assertEquals(List.of("ann 30", "bob 0", "cy 40", "di 35"), this.users());
        // The missing table makes SQLite fail, and executeQuery rethrows the error unchecked.
        assertThrows(RuntimeException.class, () -> this.db.executeQuery("UPDATE nowhere SET x = 1"));
    }

    @Test
    void transactionCommitsOnCloseAndEndsInAutoCommit() throws SQLException {
        this.db.beginTransaction();
        this.db.delete("users").where("name = 'bob'").execute();
        // closeTransaction commits bob's delete but leaves auto-commit off, so the rollback below
        // undoes cy's delete and cy stays; endTransaction then restores auto-commit.
        this.db.closeTransaction();
        this.db.delete("users").where("name = 'cy'").execute();
        this.db.getConnection().rollback();
        assertEquals(List.of("ann 30", "cy 40", "di 35"), this.users());
        this.db.endTransaction();
        assertTrue(this.db.getConnection().getAutoCommit());
    }

    @Test
    void debugPrintsSqlAndQueryPlan() throws SQLException {
        rows(this.db.select(List.of(NAME)).from("users").where(List.of(new BinaryOperandField(AGE, ">", 1))).execute());
        String output = this.debug.toString();
        // The bound value shows as ?, and each condition is wrapped in parentheses.
        assertTrue(output.contains("\nSELECT users.name FROM users WHERE (users.age > ?)\n"), output);
        assertTrue(output.contains("EXPLAIN QUERY PLAN SELECT users.name FROM users"), output);
        // age has no index, so the plan is a full scan of users.
        assertTrue(output.contains("SCAN users"), output);
    }

    @Test
    void orGroupStaysOneCondition() throws SQLException {
        for (int age : List.of(100, 20)) {
            List<String> names = rows(this.db.select(List.of(NAME)).from("users").where(List.of(
                    new BinaryOperandField(AGE, ">", age),
                    OperandField.or(List.of(new BinaryOperandField(NAME, "ann"), new BinaryOperandField(NAME, "bob")))))
                    .orderBy(ID, Order.ASC).execute());
            // No one is older than 100, so age 100 must return nothing; that holds only because
            // the OR group is bracketed as one condition joined by AND, since otherwise bob alone
            // would match.
            assertEquals(age == 100 ? List.of() : List.of("ann", "bob"), names);
        }
    }

    /**
     * ID < AGE holds for every seeded row; age + 5 gives 35, 30, 45 and 40, and only cy's 45
     * exceeds 40, while swapped bindings, age + 40 > 5, would match all four rows.
     */
    @Test
    void operandsBindInTextOrder() throws SQLException {
        // the field comparison binds nothing; the nested left side binds before the right value
        assertEquals(List.of("cy"), rows(this.db.select(List.of(NAME)).from("users").where(List.of(
                new BinaryOperandField(ID, "<", AGE),
                new BinaryOperandField(new BinaryOperandField(AGE, "+", 5), ">", 40, FieldType.INTEGER))).execute()));
    }

    @Test
    void shutdownClosesConnectionAndExecutor() throws SQLException {
        this.db.shutdown();
        assertTrue(this.db.getConnection().isClosed());
        // tearDown calls shutdown again after this check.
        assertTrue(this.db.getExecutor().isShutdown());
    }
}
