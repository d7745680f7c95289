package io.pelvilin.clientdata;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The actual database layer accessing the SQLite database.
 */
public class DatabaseLayer {

    private static final Logger LOG = Logger.getLogger(DatabaseLayer.class.getName());
    /**
     * Both flags are read once, when the class loads, from the system properties storage.debug and
     * storage.debug.explain. They must be set before this class is first used; changing them later
     * has no effect.
     */
    private static final boolean DEBUG = Boolean.getBoolean("storage.debug");
    private static final boolean DEBUG_EXPLAIN = Boolean.getBoolean("storage.debug.explain");
    /**
     * Static, so setDebugStream changes the output for every DatabaseLayer instance at once.
     */
    private static PrintStream DEBUG_STREAM = System.err;
    private Connection connection;
    private final ExecutorService executor;

    /**
     * Create a new database layer instance.
     * @param connection the JDBC connection to be used
     */
    public DatabaseLayer(Connection connection) {
        // Statement builders ask this layer for its connection when they execute, not when they
        // are built. A setConnection call therefore also affects statements built before it.
        this.connection = connection;
        // One worker thread, so every statement submitted to this executor runs one at a time,
        // whichever thread the call came from.
        this.executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Set the output stream for debugging. Defaults are {@code System.err}.
     * @param debugStream the output stream for debugging
     */
    public static void setDebugStream(PrintStream debugStream) {
        DEBUG_STREAM = debugStream;
    }

    /**
     * Shutdown the database layer.
     */
    public void shutdown() {
        // The executor is shut down, so its worker thread ends, and the connection is closed. A
        // failure to close is logged at WARNING and not rethrown.
        this.executor.shutdown();
        try {
            LOG.log(Level.INFO, "Closing down SQLite connection.");
            this.connection.close();
            LOG.log(Level.INFO, "SQLite connection closed.");
        } catch (SQLException ex) {
            LOG.log(Level.WARNING, "Something went wrong while closing the database connection.", ex);
        }
    }

    /**
     * Get the current database connection.
     * @return the current database connection
     */
    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Set a new database connection.
     * @param newConnection the new database connection
     */
    public void setConnection(Connection newConnection) {
        this.connection = newConnection;
    }

    /**
     * Package-private, so the nested statement classes can reach the shared single-thread executor
     * through SqlStatement.
     */
    ExecutorService getExecutor() {
        return this.executor;
    }

    /**
     * Start a new database transaction.
     * @throws SQLException if the transaction cannot be started
     */
    public void beginTransaction() throws SQLException {
        // Intended order: beginTransaction, the statements, closeTransaction to commit, then
        // endTransaction to return to auto-commit.
        this.connection.setAutoCommit(false);
    }

    /**
     * Close an open database transaction.
     * @throws SQLException if the transaction cannot be closed
     */
    public void closeTransaction() throws SQLException {
        // Commits but leaves auto-commit off. Later statements open a new transaction, which lasts
        // until the next commit or endTransaction.
        this.connection.commit();
    }

    /**
     * Terminate an open database transaction.
     * @throws SQLException if the transaction cannot be terminated
     */
    public void endTransaction() throws SQLException {
        // Turning auto-commit back on in JDBC commits any pending work. Calling this without
        // closeTransaction still commits.
        this.connection.setAutoCommit(true);
    }

    /**
     * Get a list of all table names.
     * @return list of all table names
     * @throws SQLException if the query fails
     */
    public List<String> getTableNames() throws SQLException {
        List<String> tableNames = new ArrayList<>();
        // Closing this ResultSet also closes its statement, because ExecutableSelect.execute marks
        // the statement closeOnCompletion.
        try (ResultSet result = this.selectRaw(List.of("name"))
                .from("sqlite_schema")
                .where("type = 'table' AND name NOT LIKE 'sqlite_%'")
                .execute()) {
            while (result.next()) {
                tableNames.add(result.getString(1));
            }
        }
        return tableNames;
    }

    /**
     * Start a {@code CREATE TABLE} statement.
     * @param tableName the table which should be created
     * @return the instance for building the statement
     */
    public CreateTable createTable(String tableName) {
        return new CreateTable(this, tableName);
    }

    /**
     * Start a {@code CREATE INDEX} statement.
     * @param tableName the table for which an index is created
     * @return the instance for building the statement
     */
    public CreateIndex createIndex(String tableName) {
        return new CreateIndex(this, tableName);
    }

    /**
     * Start a {@code CREATE VIRTUAL TABLE} statement.
     * @param tableName the virtual table which should be created
     * @return the instance for building the statement
     */
    public CreateVirtualTable createVirtualTable(String tableName) {
        return new CreateVirtualTable(this, tableName);
    }

    /**
     * Start a {@code DROP TABLE} statement.
     * @param tableName the table which should be dropped
     * @return the instance for building the statement
     */
    public DropTable dropTable(String tableName) {
        return new DropTable(this, tableName);
    }

    /**
     * Start a {@code DROP INDEX} statement.
     * @param tableName the table of the index which should be dropped
     * @return the instance for building the statement
     */
    public DropIndex dropIndex(String tableName) {
        return new DropIndex(this, tableName);
    }

    /**
     * Start a {@code ALTER TABLE} statement.
     * @param tableName The table that should be altered
     * @return the instance for building the statement
     */
    public AlterTable alterTable(String tableName) {
        return new AlterTable(this, tableName);
    }

    /**
     * Start a {@code SELECT} statement.
     * @param fields list of fields for this selection
     * @return the instance for building the statement
     */
    public Select select(List<Field> fields) {
        // Fields are selected by their full name. selectRaw passes the given strings through
        // unchanged.
        return new Select(this, fields.stream().map(Field::getFullName).collect(Collectors.toList()));
    }

    /**
     * Start a {@code SELECT} statement.
     * @param fields list of field names for this selection
     * @return the instance for building the statement
     */
    public Select selectRaw(List<String> fields) {
        return new Select(this, fields);
    }

    /**
     * Start a {@code INSERT} statement.
     * @param tableName name of the table which should be inserted
     * @return the instance for building the statement
     */
    public Insert insert(String tableName) {
        return new Insert(this, tableName);
    }

    /**
     * Start a {@code UPDATE} statement.
     * @param tableName name of the table which should be updated
     * @return the instance for building the statement
     */
    public Update update(String tableName) {
        return new Update(this, tableName);
    }

    /**
     * Start a {@code DELETE} statement.
     * @param tableName name of the table from which rows will be deleted
     * @return the instance for building the statement
     */
    public ExecutableDelete delete(String tableName) {
        return new Delete(this).from(tableName);
    }

    /**
     * Execute a raw query. Failures during execution are rethrown wrapped in a {@code RuntimeException}.
     * @param query the query to execute
     * @throws SQLException if the statement cannot be created or closed
     */
    public void executeQuery(String query) throws SQLException {
        // The statement is created on the calling thread but executed on the executor thread.
        // try-with-resources closes it only after get() returns, so it is never closed while the
        // query is still running.
        try (Statement stmt = this.connection.createStatement()) {
            if (DEBUG) {
                DEBUG_STREAM.println(query);
            }
            // A SQLException is wrapped in a RuntimeException inside the task. It then reaches the
            // caller as a RuntimeException whose cause is the ExecutionException, not as the
            // declared SQLException.
            this.executor.submit(() -> {
                try {
                    stmt.execute(query);
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            }).get();
        } catch (InterruptedException | ExecutionException ex) {
            throw new RuntimeException(ex);
        }
    }



    /**
     * Base class for SQL statements. Mainly used to give a uniform way of getting the
     * database layer, the database connection, and the executor.
     */
    public abstract static class SqlStatement {

        /**
         * Statements keep only the layer and look up the connection and executor through it on
         * each call.
         */
        private final DatabaseLayer databaseLayer;

        public SqlStatement(DatabaseLayer databaseLayer) {
            this.databaseLayer = databaseLayer;
        }

        public DatabaseLayer getDatabaseLayer() {
            return databaseLayer;
        }

        public Connection getConnection() {
            return this.databaseLayer.getConnection();
        }

        public ExecutorService getExecutor() {
            return this.databaseLayer.getExecutor();
        }
    }

    /* DDL statements */

    /** Instance for building a {@code CREATE TABLE} statement. */
    public static class CreateTable extends SqlStatement {

        private final String tableName;

        public CreateTable(DatabaseLayer databaseLayer, String tableName) {
            super(databaseLayer);
            this.tableName = tableName;
        }

        /**
         * Set the fields for this {@code CREATE TABLE} statement.
         * @param fields list of all fields
         * @return the instance for creating the statement
         */
        public ExecutableCreateTable fields(List<Field> fields) {
            return new ExecutableCreateTable(this, fields);
        }

        public String getTableName() {
            return this.tableName;
        }
        
    }

    /** Instance for executing a {@code CREATE TABLE} statement. */
    public static class ExecutableCreateTable {

        private final CreateTable createTable;
        private final List<Field> fields;

        public ExecutableCreateTable(CreateTable createTable, List<Field> fields) {
            this.createTable = createTable;
            this.fields = fields;
        }

        /**
         * Execute the statement.
         * @throws SQLException if the statement could not be executed
         */
        public void execute() throws SQLException {
            String fields = this.fields.stream()
                    .map(Field::createColumnDefinition)
                    .collect(Collectors.joining(", "));
            // IF NOT EXISTS means an existing table is left as it is, even when this field list
            // differs from its columns.
            String query = String.format("CREATE TABLE IF NOT EXISTS %s (%s)",
                    this.createTable.getTableName(), fields);
            // DDL statements run directly on the calling thread, not through the single-thread
            // executor used by queries and DML.
            try (Statement stmt = this.createTable.getConnection().createStatement()) {
                if (DEBUG) {
                    DEBUG_STREAM.println(query);
                }
                stmt.execute(query);
            }
        }
        
    }

    /** Instance for building a {@code CREATE VIRTUAL TABLE} statement. */
    public static class CreateVirtualTable extends SqlStatement {

        private final String tableName;
        private String moduleName;

        public CreateVirtualTable(DatabaseLayer databaseLayer, String tableName) {
            super(databaseLayer);
            this.tableName = tableName;
        }

        /**
         * Set the module name of the virtual table.
         * @param moduleName name of the module to use
         * @return the instance for building the statement
         */
        public CreateVirtualTable using(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        /**
         * Set the content for this table and including the unique {@code rowid}.
         * @param content table from which the contents are used
         * @param contentRowId field containing the unique row ID
         * @return the instance for building the statement
         */
        public CreateVirtualTableWithContent content(String content, String contentRowId) {
            return new CreateVirtualTableWithContent(this, content, contentRowId);
        }

        public String getTableName() {
            return this.tableName;
        }

        public String getModuleName() {
            return this.moduleName;
        }
        
    }

    /** Instance for building a {@code CREATE VIRTUAL TABLE} statement with the table contents. */
    public static class CreateVirtualTableWithContent {

        private final CreateVirtualTable createVirtualTable;
        private final String content;
        private final String contentRowId;

        public CreateVirtualTableWithContent(CreateVirtualTable createVirtualTable, String content, String contentRowId) {
            this.createVirtualTable = createVirtualTable;
            this.content = content;
            this.contentRowId = contentRowId;
        }

        public CreateVirtualTable getCreateVirtualTable() {
            return this.createVirtualTable;
        }

        public String getContent() {
            return this.content;
        }

        public String getContentRowId() {
            return this.contentRowId;
        }

        /**
         * Set the fields for this {@code CREATE VIRTUAL TABLE} statement.
         * @param fields list of all columns for this table
         * @return the instance for creating the statement
         */
        public ExecutableCreateVirtualTable fields(List<Field> fields) {
            return new ExecutableCreateVirtualTable(this, fields);
        }
        
    }

    /** Instance for executing a {@code CREATE VIRTUAL TABLE} statement. */
    public static class ExecutableCreateVirtualTable {

        private final CreateVirtualTableWithContent createVirtualTableWithContent;
        private final List<Field> fields;

        public ExecutableCreateVirtualTable(CreateVirtualTableWithContent createVirtualTableWithContent, List<Field> fields) {
            this.createVirtualTableWithContent = createVirtualTableWithContent;
            this.fields = fields;
        }

        /**
         * Execute the statement.
         * @throws SQLException if the statement could not be executed
         */
        public void execute() throws SQLException {
            String fields = this.fields.stream()
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            // The content and content_rowid options go inside the parentheses after the column
            // names. Columns appear by name only, without types. Example: CREATE VIRTUAL TABLE IF
            // NOT EXISTS v USING mod (a, b, content=t, content_rowid=id).
            fields += ", content=" + this.createVirtualTableWithContent.getContent();
            fields += ", content_rowid=" + this.createVirtualTableWithContent.getContentRowId();
            String query = String.format("CREATE VIRTUAL TABLE IF NOT EXISTS %s USING %s (%s)",
                    this.createVirtualTableWithContent.getCreateVirtualTable().getTableName(), 
                    this.createVirtualTableWithContent.getCreateVirtualTable().getModuleName(),
                    fields);
            try (Statement stmt = this.createVirtualTableWithContent.getCreateVirtualTable().getConnection().createStatement()) {
                if (DEBUG) {
                    DEBUG_STREAM.println(query);
                }
                stmt.execute(query);
            }
        }
        
    }

    /** Instance for building a {@code DROP TABLE} statement. */
    public static class DropTable extends SqlStatement {

        private final String tableName;

        public DropTable(DatabaseLayer databaseLayer, String tableName) {
            super(databaseLayer);
            this.tableName = tableName;
        }

        /**
         * Execute the statement.
         * @throws SQLException if the statement could not be executed
         */
        public void execute() throws SQLException {
            String query = String.format("DROP TABLE IF EXISTS %s",
                    this.tableName);
            try (Statement stmt = this.getConnection().createStatement()) {
                if (DEBUG) {
                    DEBUG_STREAM.println(query);
                }
                stmt.execute(query);
            }
        }
        
    }

    /** Instance for building a {@code DROP INDEX} statement. */
    public static class DropIndex extends SqlStatement {

        private final String tableName;

        public DropIndex(DatabaseLayer databaseLayer, String tableName) {
            super(databaseLayer);
            this.tableName = tableName;
        }

        /**
         * Set the index name to be dropped.
         * @param name the index name to be dropped
         * @return the instance for creating the statement
         */
        public DropIndexWithName withName(String name) {
            return new DropIndexWithName(this, name);
        }

        public String getTableName() {
            return this.tableName;
        }
        
    }

    /** Instance for executing a {@code DROP INDEX} statement. */
    public static class DropIndexWithName {

        private final DropIndex dropIndex;
        private final String name;

        public DropIndexWithName(DropIndex dropIndex, String name) {
            this.dropIndex = dropIndex;
            this.name = name;
        }

        /**
         * Execute the statement.
         * @throws SQLException if the statement could not be executed
         */
        public void execute() throws SQLException {
            String query = String.format("DROP INDEX IF EXISTS %s",
                    this.name);
            try (Statement stmt = this.dropIndex.getConnection().createStatement()) {
                if (DEBUG) {
                    DEBUG_STREAM.println(query);
                }
                stmt.execute(query);
            }
        }
        
    }

    /**
     * Instance for building a {@code ALTER TABLE} statement.
     */
    public static class AlterTable extends SqlStatement {

        private final String tableName;

        public AlterTable(DatabaseLayer databaseLayer, String tableName) {
            super(databaseLayer);
            this.tableName = tableName;
        }

        public AlterTableWithAddColumn addColumn(Field newField) {
            return new AlterTableWithAddColumn(this, newField);
        }

        public AlterTableWithDropColumn dropColumn(String columnName) {
            return new AlterTableWithDropColumn(this, columnName);
        }

        public AlterTableWithRenameTo renameTo(String newTableName) {
            return new AlterTableWithRenameTo(this, newTableName);
        }

        public String getTableName() {
            return tableName;
        }
        
    }

    /** Instance for building a {@code ALTER TABLE ADD COLUMN} statement. */
    public static class AlterTableWithAddColumn {

        private final AlterTable alterTable;
        private final Field newField;

        public AlterTableWithAddColumn(AlterTable alterTable, Field newField) {
            this.alterTable = alterTable;
            this.newField = newField;
        }

        public void execute() throws SQLException {
            String query = String.format("ALTER TABLE %s ADD COLUMN %s",
                    this.alterTable.getTableName(),
                    this.newField.createColumnDefinition(true));
            try (Statement stmt = this.alterTable.getConnection().createStatement()) {
                if (DEBUG) {
                    DEBUG_STREAM.println(query);
                }
                stmt.execute(query);
            }
            // unique columns get their uniqueness through a separate index
            if (this.newField.isUnique()) {
                // The index is named idx_<table>_<column>, e.g. idx_users_email for column email
                // on table users. The index statement uses IF NOT EXISTS, so this step does
                // nothing when the index already exists. The ADD COLUMN above has no such guard
                // and fails if the column exists.
                this.alterTable.getDatabaseLayer()
                        .createIndex(this.alterTable.getTableName())
                        .withUnique(true)
                        .withName(String.format("idx_%s_%s", this.alterTable.getTableName(), this.newField.getColumnName()))
                        .addColumn(this.newField).execute();
            }
        }
        
    }

    /** Instance for building a {@code ALTER TABLE DROP COLUMN} statement. */
    public static class AlterTableWithDropColumn {

        private final AlterTable alterTable;
        private final String columnName;

        public AlterTableWithDropColumn(AlterTable alterTable, String columnName) {
            this.alterTable = alterTable;
            this.columnName = columnName;
        }

        public void execute() throws SQLException {
            String query = String.format("ALTER TABLE %s DROP COLUMN %s",
                    this.alterTable.getTableName(),
                    this.columnName);
            try (Statement stmt = this.alterTable.getConnection().createStatement()) {
                if (DEBUG) {
                    DEBUG_STREAM.println(query);
                }
                stmt.execute(query);
            }
        }
        
    }

    /** Instance for building a {@code ALTER TABLE RENAME TO} statement. */
    public static class AlterTableWithRenameTo {

        private final AlterTable alterTable;
        private final String newTableName;

        public AlterTableWithRenameTo(AlterTable alterTable, String newTableName) {
            this.alterTable = alterTable;
            this.newTableName = newTableName;
        }

        public void execute() throws SQLException {
            String query = String.format("ALTER TABLE %s RENAME TO %s",
                    this.alterTable.getTableName(),
                    this.newTableName);
            try (Statement stmt = this.alterTable.getConnection().createStatement()) {
                if (DEBUG) {
                    DEBUG_STREAM.println(query);
                }
                stmt.execute(query);
            }
        }
        
    }

    /** Instance for building a {@code CREATE INDEX} statement. */
    public static class CreateIndex extends SqlStatement {

        private final String tableName;
        private boolean unique = false;

        public CreateIndex(DatabaseLayer databaseLayer, String tableName) {
            super(databaseLayer);
            this.tableName = tableName;
        }

        public CreateIndex withUnique(boolean unique) {
            this.unique = unique;
            return this;
        }

        public CreateIndexWithName withName(String name) {
            return new CreateIndexWithName(this, name);
        }

        public String getTableName() {
            return this.tableName;
        }

        public boolean isUnique() {
            return this.unique;
        }
        
    }

    /** Instance for building a {@code CREATE INDEX} statement with the index name. */
    public static class CreateIndexWithName {

        private final CreateIndex createIndex;
        private final String name;

        private final List<Field> columns = new ArrayList<>();

        public CreateIndexWithName(CreateIndex createIndex, String name) {
            this.createIndex = createIndex;
            this.name = name;
        }

        public CreateIndexWithName addColumn(Field column) {
            this.columns.add(column);
            return this;
        }

        public void execute() throws SQLException {
            String columnNames = this.columns.stream()
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            // IF NOT EXISTS is matched on the index name only. An existing index with this name is
            // kept even if its columns or uniqueness differ.
            String query = String.format("CREATE %s IF NOT EXISTS %s ON %s (%s)",
                    this.createIndex.isUnique() ? "UNIQUE INDEX" : "INDEX",
                    this.name,
                    this.createIndex.getTableName(),
                    columnNames);
            try (Statement stmt = this.createIndex.getConnection().createStatement()) {
                if (DEBUG) {
                    DEBUG_STREAM.println(query);
                }
                stmt.execute(query);
            }
        }
        
    }

    /* DQL statements */

    /** Instance for building a {@code SELECT} statement. */
    public static class Select extends SqlStatement {

        private final List<String> fields;

        public Select(DatabaseLayer databaseLayer, List<String> fields) {
            super(databaseLayer);
            this.fields = fields;
        }

        /**
         * Set the table from which this {@code SELECT} will read.
         * @param tableName name of the table from which rows will be selected
         * @return the instance for creating the statement
         */
        public ExecutableSelect from(String tableName) {
            return new ExecutableSelect(this, tableName);
        }

        public String createQueryPart() {
            return this.fields.stream().collect(Collectors.joining(", "));
        }
        
    }

    /**
     * Holds one WHERE condition in one of three forms: raw text, raw text plus a binding callback,
     * or operand fields that render and bind themselves.
     */
    public static class WhereClause {

        private String where;
        private TryConsumer<PreparedStatement> statementConsumer;
        private List<? extends OperandField> whereFields;

        public WhereClause(String where) {
            this.where = where;
        }

        public WhereClause(String where, TryConsumer<PreparedStatement> statementConsumer) {
            this.where = where;
            this.statementConsumer = statementConsumer;
        }

        public WhereClause(List<? extends OperandField> whereFields) {
            this.whereFields = whereFields;
            // Operand conditions are joined with AND. Each binary or combined condition already
            // wraps itself in parentheses in its own createStatement.
            this.where = this.whereFields.stream()
                    .map(OperandField::createStatement)
                    .collect(Collectors.joining(" AND "));
        }

        public String getClause() {
            // The leading space lets the clause be appended directly after the table name or the
            // SET list.
            return " WHERE " + where;
        }

        /**
         * baseIndex is the number of placeholders already bound before the WHERE text, not a JDBC
         * position. Each operand gets index + 1, the 1-based position of its first placeholder,
         * and returns how many it bound. Example: an UPDATE with two SET values and two value
         * operands passes 2, so the operands bind positions 3 and 4.
         */
        public void applyStatement(PreparedStatement pstmt, int baseIndex) throws SQLException {
            if (this.whereFields != null) {
                int index = baseIndex;
                for (int i = 0; i < whereFields.size(); i++) {
                    OperandField field = whereFields.get(i);
                    // An operand may bind zero, one or several placeholders, so the offset grows
                    // by what each one returns rather than by one per operand.
                    index += field.applyStatement(pstmt, index + 1);
                }
            }
            if (this.statementConsumer != null) {
                // The consumer gets no offset. It must bind absolute positions itself, counting
                // any placeholders before the WHERE text, such as SET values in an UPDATE. It runs
                // once per applyStatement call.
                this.statementConsumer.accept(pstmt);
            }
        }
        
    }

    /** Instance for executing a {@code SELECT} statement. */
    public static class ExecutableSelect {

        private final Select select;
        private final String tableName;
        private List<Join> joins = new ArrayList<>();
        private WhereClause whereClause;
        private List<OrderBy> orderBys = new ArrayList<>();
        private int limit = -1;
        private int offset = -1;

        public ExecutableSelect(Select select, String tableName) {
            this.select = select;
            this.tableName = tableName;
        }

        /**
         * Add a join to this {@code SELECT} statement.
         * @param join join to add to this statement
         * @return the instance for creating the statement
         */
        public ExecutableSelect join(Join join) {
            this.joins.add(join);
            return this;
        }

        /**
         * Set the {@code WHERE} clause for this {@code SELECT} statement. Unsafe; use {@code where(List<? extends OperandField>)} instead.
         * @param where textual representation of the {@code WHERE} statement
         * @return the instance for creating the statement
         */
        public ExecutableSelect where(String where) {
            // Each where call replaces any clause set before; conditions are not combined. Joins
            // and orderBy entries, by contrast, accumulate.
            this.whereClause = new WhereClause(where);
            return this;
        }

        /**
         * Set the {@code WHERE} clause for this {@code SELECT} statement. Unsafe; use {@code where(List<? extends OperandField>)} instead.
         * @param where textual representation of the {@code WHERE} statement
         * @param statementConsumer this function is called to provide the necessary data for the {@code PreparedStatement}
         * @return the instance for creating the statement
         */
        public ExecutableSelect where(String where, TryConsumer<PreparedStatement> statementConsumer) {
            this.whereClause = new WhereClause(where, statementConsumer);
            return this;
        }

        /**
         * Set the {@code WHERE} clause for this {@code SELECT} statement.
         * @param whereFields the list of {@code OperandField} for this {@code WHERE} statement
         * @return the instance for creating the statement
         */
        public ExecutableSelect where(List<? extends OperandField> whereFields) {
            this.whereClause = new WhereClause(whereFields);
            return this;
        }

        /**
         * Add a field to the {@code ORDER BY} part of this statement.
         * @param column field name for the {@code ORDER BY} statement
         * @param order {@code ASC} or {@code DESC}
         * @return the instance for creating the statement
         */
        public ExecutableSelect orderBy(String column, Order order) {
            // A plain column name is qualified with the FROM table. A column of a joined table has
            // to be passed as a Field instead.
            this.orderBys.add(new OrderBy(this.tableName + "." + column, order));
            return this;
        }

        /**
         * Add a field to the {@code ORDER BY} part of this statement.
         * @param field field for the {@code ORDER BY} statement
         * @param order {@code ASC} or {@code DESC}
         * @return the instance for creating the statement
         */
        public ExecutableSelect orderBy(Field field, Order order) {
            this.orderBys.add(new OrderBy(field.getTableName() + "." + field.getColumnName(), order));
            return this;
        }

        /**
         * Set the limit for this {@code SELECT} statement to stop after {@code limit} rows.
         * @param limit the maximum amount of rows
         * @return the instance for creating the statement
         */
        public ExecutableSelect limit(int limit) {
            this.limit = limit;
            return this;
        }

        /**
         * Skip N rows and continue after those rows.
         * @param offset amount of rows to offset the row selection
         * @return the instance for creating the statement
         */
        public ExecutableSelect offset(int offset) {
            this.offset = offset;
            return this;
        }

        public WhereClause getWhereClause() {
            return this.whereClause;
        }

        /**
         * Parts are appended in the order SQL requires: joins, WHERE, ORDER BY, LIMIT, OFFSET. A
         * negative limit or offset (the -1 default) leaves that part out. limit(0) yields LIMIT 0,
         * which returns no rows.
         */
        public String generateQuery() {
            String query = String.format("SELECT %s FROM %s",
                    this.select.createQueryPart(), this.tableName);
            for (Join join : this.joins) {
                query += " " + join.createStatement();
            }
            if (this.whereClause != null) {
                query += this.whereClause.getClause();
            }
            if (!this.orderBys.isEmpty()) {
                query += " ORDER BY";
                query += " " + this.orderBys.stream()
                        .map(OrderBy::createStatement)
                        .collect(Collectors.joining(", "));
            }
            if (this.limit >= 0) {
                query += " LIMIT " + this.limit;
            }
            if (this.offset >= 0) {
                query += " OFFSET " + this.offset;
            }
            return query;
        }

        public ResultSet execute() throws SQLException {
            String query = this.generateQuery();
            // The plan is fetched with a separate statement that binds the same parameters. With
            // this flag set, a WHERE consumer therefore runs twice per execute.
            if (DEBUG_EXPLAIN) {
                String queryExplain = "EXPLAIN QUERY PLAN " + query;
                try (PreparedStatement stmt = this.select.getConnection().prepareStatement(queryExplain)) {
                    if (this.whereClause != null) {
                        this.whereClause.applyStatement(stmt, 0);
                    }
                    DEBUG_STREAM.println(queryExplain);
                    ResultSet results = stmt.executeQuery();
                    while (results.next()) {
                        // Each plan row carries the node id in column 1, its parent in column 2
                        // and the description in column 4. Column 3 is skipped.
                        int nodeId = results.getInt(1);
                        int parentId = results.getInt(2);
                        String description = results.getString(4);
                        DEBUG_STREAM.println(nodeId + "; " + parentId + "; " + description);
                    }
                }
            }
            if (DEBUG) {
                DEBUG_STREAM.println(query);
            }
            // This statement can't go in try-with-resources, because its ResultSet is returned to
            // the caller.
            PreparedStatement stmt = this.select.getConnection().prepareStatement(query);
            // The statement closes itself once the returned ResultSet is closed. Callers must
            // close what they get back, as getTableNames does.
            stmt.closeOnCompletion();
            try {
                // Parameters are bound on the calling thread; only the execution itself is handed
                // to the executor.
                if (this.whereClause != null) {
                    this.whereClause.applyStatement(stmt, 0);
                }
                // The caller blocks in get() until the single executor thread has run the query.
                // Errors arrive wrapped twice, as in executeQuery.
                return this.select.getExecutor().submit(() -> {
                    try {
                        return stmt.executeQuery();
                    } catch (SQLException ex) {
                        throw new RuntimeException(ex);
                    }
                }).get();
            } catch (ExecutionException | InterruptedException ex) {
                // No ResultSet reaches the caller on an error path, so the statement is closed here.
                stmt.close();
                throw new RuntimeException(ex);
            } catch (SQLException | RuntimeException ex) {
                stmt.close();
                throw ex;
            }
        }

    }

    /** Type of a {@code JOIN} statement. */
    public enum JoinType {
        INNER, LEFT
    }

    /** Type-safe representation for creating a {@code JOIN} statement. */
    public record Join(JoinType joinType, Field joinField, String rightField) {

        public static Join inner(Field joinField, Field rightField) {
            return new Join(JoinType.INNER, joinField, rightField.getFullName());
        }

        public static Join inner(Field joinField, String rightField) {
            return new Join(JoinType.INNER, joinField, rightField);
        }

        public static Join left(Field joinField, Field rightField) {
            return new Join(JoinType.LEFT, joinField, rightField.getFullName());
        }

        public String createStatement() {
            // The joined table is taken from joinField, so joinField must belong to the table
            // being joined. rightField is inserted verbatim: a String is used as given, a Field as
            // its full name. Shape: "<type> JOIN <joinField table> ON <joinField full name> =
            // <rightField>".
            return String.format("%s JOIN %s ON %s = %s",
                    this.joinType.name(), this.joinField.getTableName(), this.joinField.getFullName(), this.rightField);
        }
    }

    /** Helper class for representing an {@code ORDER BY} part. */
    private static record OrderBy(String column, Order order) {
        public String createStatement() {
            return String.format("%s %s", this.column, this.order.name());
        }
    }

    /** Enum for {@code ORDER BY} */
    public static enum Order {
        ASC, DESC
    }

    /* DML statements */

    /** Instance for creating a {@code INSERT} statement. */
    public static class Insert extends SqlStatement {

        private final String tableName;

        public Insert(DatabaseLayer databaseLayer, String tableName) {
            super(databaseLayer);
            this.tableName = tableName;
        }

        public ValuesInsert values(List<InsertableField> values) {
            // The single row is wrapped in a list so single and bulk inserts share one execute
            // path.
            return new ValuesInsert(this, List.of(values));
        }

        public ValuesInsert values(Map<Field, Object> values) {
            List<InsertableField> insertableValues = values.entrySet().stream()
                    .map(entry -> new InsertableField(entry.getKey(), entry.getValue()))
                    .sorted()
                    .collect(Collectors.toList());
            return new ValuesInsert(this, List.of(insertableValues));
        }

        public ValuesInsert bulkValues(List<List<InsertableField>> bulkValues) {
            return new ValuesInsert(this, bulkValues);
        }

        public ValuesInsert bulkValuesRaw(List<Map<Field, Object>> bulkValues) {
            List<List<InsertableField>> insertableValues = bulkValues.stream()
                    .map(values -> values.entrySet().stream()
                            .map(entry -> new InsertableField(entry.getKey(), entry.getValue()))
                            .sorted()
                            .collect(Collectors.toList()))
                    .collect(Collectors.toList());
            return new ValuesInsert(this, insertableValues);
        }

        public SelectInsert select(ExecutableSelect select) {
            return new SelectInsert(this, select);
        }

        public String getTableName() {
            return this.tableName;
        }
        
    }

    /** Instance for executing a {@code INSERT INTO ... VALUES (...)} statement. */
    public static class ValuesInsert {

        private final Insert insert;
        private final List<List<InsertableField>> bulkValues;
        private ConflictMode conflictMode = ConflictMode.NONE;
        private boolean returningId = false;

        public ValuesInsert(Insert insert, List<List<InsertableField>> bulkValues) {
            this.insert = insert;
            this.bulkValues = bulkValues;
        }

        public ValuesInsert onConflict(ConflictMode conflictMode) {
            // Null falls back to NONE, so getValue() in execute is never called on null.
            this.conflictMode = conflictMode == null ? ConflictMode.NONE : conflictMode;
            return this;
        }

        public ValuesInsert returningId() {
            this.returningId = true;
            return this;
        }

        public List<Integer> execute() throws SQLException {
            // NONE has an empty value, so the conflict clause and its space are both left out.
            // IGNORE, for example, gives "INSERT OR IGNORE INTO".
            String insertKeyword = "INSERT" + (this.conflictMode.getValue().isEmpty() ? "" : " " + this.conflictMode.getValue()) + " INTO";
            // Only the first row names the columns. An empty bulkValues list makes get(0) throw
            // IndexOutOfBoundsException.
            String fields = this.bulkValues.get(0).stream()
                    .map(value -> value.getField().getColumnName())
                    .collect(Collectors.joining(", "));
            String bulkValues = this.bulkValues.stream()
                    .map(rowValues -> rowValues.stream()
                            .map(value -> value instanceof RawInsertableField raw ? raw.getRawValue() : "?")
                            .collect(Collectors.joining(", ", "(", ")")))
                    .collect(Collectors.joining(", "));
            // Generated keys are collected only when returningId was requested: SQLite's RETURNING
            // gives one row per inserted row, and none for a row that OR IGNORE skipped.
            String query = String.format("%s %s (%s) VALUES %s%s",
                    insertKeyword, this.insert.getTableName(), fields, bulkValues,
                    this.returningId ? " RETURNING rowid" : "");
            try (PreparedStatement stmt = this.insert.getConnection().prepareStatement(query)) {
                int index = 1;
                for (int i = 0; i < this.bulkValues.size(); i++) {
                    List<InsertableField> values = this.bulkValues.get(i);
                    for (int j = 0; j < values.size(); j++) {
                        InsertableField field = values.get(j);
                        // Placeholders are numbered row by row; a raw value is written inline and
                        // binds none, so the next one starts after those bound so far. Every row
                        // must list the same fields in the same order as row 0.
                        index += field.applyStatement(stmt, index);
                    }
                }
                if (DEBUG) {
                    DEBUG_STREAM.println(query);
                }
                try {
                    // executeUpdate refuses a statement that returns rows, so execute runs it;
                    // without RETURNING the row count is then read with getUpdateCount.
                    int rowCount = this.insert.getExecutor().submit(() -> {
                        try {
                            return stmt.execute() ? 0 : stmt.getUpdateCount();
                        } catch (SQLException ex) {
                            throw new RuntimeException(ex);
                        }
                    }).get();
                    // With returningId the list holds one generated key per inserted row, read as
                    // int. Otherwise it holds a single element, the affected row count.
                    if (this.returningId) {
                        List<Integer> generatedKeys = new ArrayList<>();
                        // The keys are read after execute has finished on the executor, while the
                        // statement is still open inside the try.
                        try (ResultSet results = stmt.getResultSet()) {
                            while (results.next()) {
                                generatedKeys.add(results.getInt(1));
                            }
                        }
                        return generatedKeys;
                    } else {
                        return Arrays.asList(rowCount);
                    }
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        
    }

    /** Instance for creating a {@code INSERT INTO ... SELECT ... FROM ...} statement. */
    public static class SelectInsert {

        private final Insert insert;
        private final ExecutableSelect select;

        public SelectInsert(Insert insert, ExecutableSelect select) {
            this.insert = insert;
            this.select = select;
        }

        public ExecutableSelectInsert columns(List<Field> columns) {
            return new ExecutableSelectInsert(this, columns);
        }

        public Insert getInsert() {
            return this.insert;
        }

        public ExecutableSelect getSelect() {
            return this.select;
        }
        
    }

    /** Instance for executing a {@code INSERT INTO ... SELECT ... FROM ...} statement. */
    public static class ExecutableSelectInsert {

        private final SelectInsert selectInsert;
        private final List<Field> columns;
        private ConflictMode conflictMode = ConflictMode.NONE;

        public ExecutableSelectInsert(SelectInsert selectInsert, List<Field> columns) {
            this.selectInsert = selectInsert;
            this.columns = columns;
        }

        public ExecutableSelectInsert onConflict(ConflictMode conflictMode) {
            // Null falls back to NONE, as in ValuesInsert.
            this.conflictMode = conflictMode == null ? ConflictMode.NONE : conflictMode;
            return this;
        }

        public int execute() throws SQLException {
            // INSERT ... SELECT matches columns by position. This list must follow the order of
            // the select's fields.
            String fields = this.columns.stream()
                    .map(field -> field.getColumnName())
                    .collect(Collectors.joining(", "));
            String selectQuery = this.selectInsert.getSelect().generateQuery();
            // With NONE, the empty value leaves two spaces after INSERT, which SQL accepts.
            String query = String.format("INSERT %s INTO %s (%s) %s",
                    this.conflictMode.getValue(), this.selectInsert.getInsert().getTableName(), fields, selectQuery);
            try (PreparedStatement stmt = this.selectInsert.getInsert().getConnection().prepareStatement(query)) {
                if (this.selectInsert.getSelect().getWhereClause() != null) {
                    // The INSERT part has no placeholders, so the select's WHERE parameters start
                    // at offset 0. Only the WHERE clause is bound here; joins carry no parameters.
                    this.selectInsert.getSelect().getWhereClause().applyStatement(stmt, 0);
                }
                if (DEBUG) {
                    DEBUG_STREAM.println(query);
                }
                try {
                    return this.selectInsert.getInsert().getExecutor().submit(() -> {
                        try {
                            return stmt.executeUpdate();
                        } catch (SQLException ex) {
                            throw new RuntimeException(ex);
                        }
                    }).get();
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

    }

    /** Instance for creating a {@code UPDATE} statement. */
    public static class Update extends SqlStatement {

        private final String tableName;

        public Update(DatabaseLayer databaseLayer, String tableName) {
            super(databaseLayer);
            this.tableName = tableName;
        }

        public ExecutableUpdate values(List<InsertableField> values) {
            return new ExecutableUpdate(this, values);
        }

        public ExecutableUpdate values(Map<Field, Object> values) {
            List<InsertableField> insertableValues = values.entrySet().stream()
                    .map(entry -> new InsertableField(entry.getKey(), entry.getValue()))
                    .sorted()
                    .collect(Collectors.toList());
            return new ExecutableUpdate(this, insertableValues);
        }

        public String getTableName() {
            return this.tableName;
        }
        
    }

    /** Instance for building a {@code UPDATE} statement with a {@code WHERE} clause. */
    public static class ExecutableUpdate {

        private final Update update;
        private final List<InsertableField> values;
        private WhereClause whereClause;

        public ExecutableUpdate(Update update, List<InsertableField> values) {
            this.update = update;
            this.values = values;
        }

        /**
         * Set the {@code WHERE} clause for this {@code UPDATE} statement. Unsafe; use {@code where(List<? extends OperandField>)} instead.
         * @param where textual representation of the {@code WHERE} statement
         * @return the instance for creating the statement
         */
        public ExecutableUpdate where(String where) {
            this.whereClause = new WhereClause(where);
            return this;
        }

        /**
         * Set the {@code WHERE} clause for this {@code UPDATE} statement. Unsafe; use {@code where(List<? extends OperandField>)} instead.
         * @param where textual representation of the {@code WHERE} statement
         * @param statementConsumer this function is called to provide the necessary data for the {@code PreparedStatement}
         * @return the instance for creating the statement
         */
        public ExecutableUpdate where(String where, TryConsumer<PreparedStatement> statementConsumer) {
            this.whereClause = new WhereClause(where, statementConsumer);
            return this;
        }

        /**
         * Set the {@code WHERE} clause for this {@code UPDATE} statement.
         * @param whereFields the list of {@code OperandField} for this {@code WHERE} statement
         * @return the instance for creating the statement
         */
        public ExecutableUpdate where(List<? extends OperandField> whereFields) {
            this.whereClause = new WhereClause(whereFields);
            return this;
        }

        public int execute() throws SQLException {
            String values = this.values.stream()
                    .map(InsertableField::createStatement)
                    .collect(Collectors.joining(", "));
            // Without a WHERE clause, every row in the table is updated.
            String query = String.format("UPDATE %s SET %s",
                    this.update.getTableName(), values);
            if (this.whereClause != null) {
                query += this.whereClause.getClause();
            }
            try (PreparedStatement stmt = this.update.getConnection().prepareStatement(query)) {
                // SET placeholders are numbered from 1 in list order. A raw value has none, so each
                // value starts after the placeholders the ones before it bound.
                int setIndices = 0;
                for (int i = 0; i < this.values.size(); i++) {
                    InsertableField field = this.values.get(i);
                    setIndices += field.applyStatement(stmt, setIndices + 1);
                }
                if (this.whereClause != null) {
                    // WHERE placeholders come after the SET placeholders, so their offset is the
                    // number of bound SET values.
                    this.whereClause.applyStatement(stmt, setIndices);
                }
                if (DEBUG) {
                    DEBUG_STREAM.println(query);
                }
                try {
                    return this.update.getExecutor().submit(() -> {
                        try {
                            return stmt.executeUpdate();
                        } catch (SQLException ex) {
                            throw new RuntimeException(ex);
                        }
                    }).get();
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        
    }

    /** Instance for building a {@code DELETE} statement. */
    public static class Delete extends SqlStatement {

        public Delete(DatabaseLayer databaseLayer) {
            super(databaseLayer);
        }

        public ExecutableDelete from(String tableName) {
            return new ExecutableDelete(this, tableName);
        }
        
    }

    /** Instance for executing a {@code DELETE} statement. */
    public static class ExecutableDelete {

        private final Delete delete;
        private final String tableName;
        private WhereClause whereClause;

        public ExecutableDelete(Delete delete, String tableName) {
            this.delete = delete;
            this.tableName = tableName;
        }

        /**
         * Set the {@code WHERE} clause for this {@code DELETE} statement. Unsafe; use {@code where(List<? extends OperandField>)} instead.
         * @param where textual representation of the {@code WHERE} statement
         * @return the instance for creating the statement
         */
        public ExecutableDelete where(String where) {
            this.whereClause = new WhereClause(where);
            return this;
        }

        /**
         * Set the {@code WHERE} clause for this {@code DELETE} statement. Unsafe; use {@code where(List<? extends OperandField>)} instead.
         * @param where textual representation of the {@code WHERE} statement
         * @param statementConsumer this function is called to provide the necessary data for the {@code PreparedStatement}
         * @return the instance for creating the statement
         */
        public ExecutableDelete where(String where, TryConsumer<PreparedStatement> statementConsumer) {
            this.whereClause = new WhereClause(where, statementConsumer);
            return this;
        }

        /**
         * Set the {@code WHERE} clause for this {@code DELETE} statement.
         * @param whereFields the list of {@code OperandField} for this {@code WHERE} statement
         * @return the instance for creating the statement
         */
        public ExecutableDelete where(List<? extends OperandField> whereFields) {
            this.whereClause = new WhereClause(whereFields);
            return this;
        }

        public int execute() throws SQLException {
            // Without a WHERE clause, every row in the table is deleted.
            String query = String.format("DELETE FROM %s",
                    this.tableName);
            if (this.whereClause != null) {
                query += this.whereClause.getClause();
            }
            try (PreparedStatement stmt = this.delete.getConnection().prepareStatement(query)) {
                if (this.whereClause != null) {
                    // DELETE has no placeholders before WHERE, so binding starts at offset 0.
                    this.whereClause.applyStatement(stmt, 0);
                }
                if (DEBUG) {
                    DEBUG_STREAM.println(query);
                }
                try {
                    return this.delete.getExecutor().submit(() -> {
                        try {
                            return stmt.executeUpdate();
                        } catch (SQLException ex) {
                            throw new RuntimeException(ex);
                        }
                    }).get();
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

    }

    /* helper classes */

    public static class InsertableField implements Comparable<InsertableField> {

        private final Field field;
        private final Object value;
        
        public InsertableField(Field field, Object value) {
            this.field = field;
            this.value = value;
        }

        public Field getField() {
            return this.field;
        }

        public Object getValue() {
            return this.value;
        }

        /**
         * Renders "column = ?". The value is bound later by applyStatement, at the position the
         * caller computes.
         */
        public String createStatement() {
            return String.format("%s = ?", this.getField().getColumnName());
        }

        public int applyStatement(PreparedStatement pstmt, int index) throws SQLException {
            this.getField().setValue(pstmt, index, this.getValue());
            return 1;
        }

        @Override
        public int compareTo(InsertableField other) {
            // Sorts by the field's ordinal(), with ties broken by column name. This gives
            // map-based inserts and updates a fixed column order.
            return Comparator.comparingInt((InsertableField field) -> field.getField().ordinal())
                    .thenComparing(field -> field.getField().getColumnName())
                    .compare(this, other);
        }
        
    }

    /**
     * A column whose value is written into the SQL text itself instead of being bound.
     */
    public static class RawInsertableField extends InsertableField {

        public RawInsertableField(Field field, String rawValue) {
            super(field, rawValue);
        }

        public String getRawValue() {
            return (String) this.getValue();
        }

        @Override
        public String createStatement() {
            // The raw value is inserted as-is, with no "?", so nothing is bound for it.
            return String.format("%s = %s", this.getField().getColumnName(), this.getRawValue());
        }

        @Override
        public int applyStatement(PreparedStatement pstmt, int index) throws SQLException {
            // do nothing, because raw input
            return 0;
        }
        
    }

    /**
     * A WHERE condition that renders its own SQL and binds its own placeholders. applyStatement
     * returns how many it bound, so the caller can place the next operand.
     */
    public interface OperandField {
        String createStatement();
        int applyStatement(PreparedStatement pstmt, int baseIndex) throws SQLException;
        FieldType getType();

        public static OperandField or(List<OperandField> operands) {
            // Joins the operands with OR.
            return new CombinedOperandField(Combinator.OR, operands);
        }
    }

    public static class UnaryOperandField implements OperandField {

        private final Field field;

        public UnaryOperandField(Field field) {
            this.field = field;
        }

        @Override
        public String createStatement() {
            return this.field.getFullName();
        }

        @Override
        public int applyStatement(PreparedStatement pstmt, int baseIndex) throws SQLException {
            // A bare field renders no placeholder, so it binds nothing and reports 0.
            return 0;
        }

        @Override
        public FieldType getType() {
            return this.field.getType();
        }
        
    }

    /**
     * Compares a left operand with exactly one of: another operand, a field, or a value. The
     * unused right-side members stay null, and createStatement and applyStatement check them in
     * that order.
     */
    public static class BinaryOperandField implements OperandField {

        private final OperandField left;
        private final String operator;
        private final OperandField right;
        private final Field rightField;
        private final Object rightValue;
        private final FieldType rightType;

        public BinaryOperandField(Field leftField, String operator, OperandField right) {
            this(new UnaryOperandField(leftField), operator, right);
        }

        public BinaryOperandField(Field leftField, String operator, Field rightField) {
            this(new UnaryOperandField(leftField), operator, rightField);
        }

        public BinaryOperandField(Field leftField, Object rightValue) {
            // The two-argument form is an equality test against a value typed like the field.
            this(new UnaryOperandField(leftField), "=", rightValue, leftField.getType());
        }

        public BinaryOperandField(Field leftField, String operator, Object rightValue) {
            this(new UnaryOperandField(leftField), operator, rightValue, leftField.getType());
        }

        public BinaryOperandField(Field leftField, String operator, Object rightValue, FieldType rightType) {
            this(new UnaryOperandField(leftField), operator, rightValue, rightType);
        }

        public BinaryOperandField(OperandField left, String operator, OperandField right) {
            this.left = left;
            this.right = right;
            this.rightField = null;
            this.rightValue = null;
            this.rightType = null;
            this.operator = operator;
        }

        public BinaryOperandField(OperandField left, String operator, Field rightField) {
            this.left = left;
            this.right = null;
            this.rightField = rightField;
            this.rightValue = null;
            this.rightType = rightField.getType();
            this.operator = operator;
        }

        public BinaryOperandField(OperandField left, String operator, Object rightValue, FieldType rightType) {
            this.left = left;
            this.right = null;
            this.rightField = null;
            this.rightValue = rightValue;
            this.rightType = rightType;
            this.operator = operator;
        }

        @Override
        public String createStatement() {
            if (this.right != null) {
                return String.format("(%s %s %s)",
                        this.left.createStatement(), this.operator, this.right.createStatement());
            } else if (this.rightField != null) {
                return String.format("(%s %s %s)",
                        this.left.createStatement(), this.operator, this.rightField.getFullName());
            } else {
                // Only the value form emits a "?". Comparisons with an operand or a field put
                // their text inline.
                return String.format("(%s %s ?)", this.left.createStatement(), this.operator);
            }
        }

        @Override
        public int applyStatement(PreparedStatement pstmt, int baseIndex) throws SQLException {
            // Here baseIndex is already the 1-based position of this operand's first placeholder.
            // The left side binds first because its text comes first; the right side starts after
            // whatever the left used.
            int totalIndices = this.left.applyStatement(pstmt, baseIndex);
            if (this.right != null) {
                totalIndices += this.right.applyStatement(pstmt, baseIndex + totalIndices);
            } else if (this.rightField == null) {
                // A value, null included, binds exactly one placeholder, using rightType, which
                // defaults to the left field's type.
                this.rightType.set(pstmt, baseIndex + totalIndices, this.rightValue);
                totalIndices++;
            }
            return totalIndices;
        }

        @Override
        public FieldType getType() {
            return this.left.getType();
        }
        
    }

    public static enum Combinator {
        AND, OR;
    }

    public static class CombinedOperandField implements OperandField {
        
        private Combinator combinator;
        private List<OperandField> operands;

        public CombinedOperandField(Combinator combinator, List<OperandField> operands) {
            this.combinator = combinator;
            this.operands = operands;
        }

        @Override
        public String createStatement() {
            return this.operands.stream()
                    .map(OperandField::createStatement)
                    .collect(Collectors.joining(" " + this.combinator.name() + " ", "(", ")"));
        }

        @Override
        public int applyStatement(PreparedStatement pstmt, int baseIndex) throws SQLException {
            int totalIndices = 0;
            for (int i = 0; i < this.operands.size(); i++) {
                OperandField operand = this.operands.get(i);
                // Each operand starts right after the placeholders of the ones before it, in the
                // same order createStatement joins their text.
                totalIndices += operand.applyStatement(pstmt, baseIndex + totalIndices);
            }
            return totalIndices;
        }

        @Override
        public FieldType getType() {
            // A combination of operands has no single type, so this returns null.
            return null;
        }

    }

    public static enum ConflictMode {

        /**
         * Each non-empty value is the SQLite conflict clause placed between INSERT and INTO.
         */
        ABORT("OR ABORT"), FAIL("OR FAIL"), IGNORE("OR IGNORE"), NONE(""), REPLACE("OR REPLACE"), ROLLBACK("OR ROLLBACK");

        private final String value;

        private ConflictMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Method for throwing exceptions inside consumers.
     * @param <T> type of the operand
     */
    @FunctionalInterface
    public static interface TryConsumer<T> {
        /**
         * Lets a WHERE consumer call PreparedStatement setters, which throw the checked
         * SQLException.
         */
        void accept(T t) throws SQLException;
    }
}
