/*
 * Answers the JDBC database metadata questions for one connection in two ways: fixed facts about
 * the driver and its SQL are returned as constants, while catalog questions become result sets
 * built through the DSI layer. Each result-set method packs its JDBC arguments, in order, into a
 * mutable string list and calls getMetadata. getMetadata picks ordered or unordered rows from the
 * kind's order-by columns and ends in makeMetadataResult. That method checks the connection is
 * open, makes a new DSI statement and data engine, and hands a future engine the raw arguments or
 * any other engine a restriction map that makeRestrictions builds from the static per-kind
 * argument rules. Version numbers are parsed out of DSI connection and driver properties by
 * getVersionPart.
 */
package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.dsi.core.impl.DSIConnection;
import com.brameto.googlebigquery.dsi.core.impl.DSIDriver;
import com.brameto.googlebigquery.dsi.core.impl.DSIEnvironment;
import com.brameto.googlebigquery.dsi.core.interfaces.IConnection;
import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.googlebigquery.dsi.dataengine.impl.future.DSIMetadataOnlyResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataColumnFactory;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.dsi.dataengine.utilities.OrderType;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The JDBC database metadata of a connection. Every method that returns a result set asks the DSI data
 * engine for the matching kind of metadata ({@link MetadataSourceID}) through
 * {@link #createMetaDataResult} or {@link #createUnorderedMetaDataResult}, with the arguments of the JDBC
 * method in order; the other methods give the facts of the driver and of BigQuery standard SQL.
 * <p>
 * Abstract so that the subclass of a JDBC version is the concrete class; it has no abstract methods.
 */
public abstract class SDatabaseMetaData implements DatabaseMetaData
{
    /** The escape character of the search patterns given to the data engine. */
    private static final String ESCAPE_CHAR = "\\";

    /**
     * BigQuery standard SQL reserved keywords that are not SQL:2003 keywords.
     */
    private static final String SQL_KEYWORDS = "ASC,ASSERT_ROWS_MODIFIED,CONTAINS,DEFINE,DESC,ENUM,EXCLUDE,"
        + "FOLLOWING,GROUPS,HASH,IF,IGNORE,LIMIT,LOOKUP,NULLS,PRECEDING,PROTO,QUALIFY,RESPECT,STRUCT,UNBOUNDED";

    /** The numeric functions of the JDBC escape {fn ...} that the driver rewrites. */
    private static final String NUMERIC_FUNCTIONS = "ABS,ACOS,ASIN,ATAN,CEILING,COS,EXP,FLOOR,LOG,LOG10,MOD,"
        + "POWER,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";

    /** The string functions of the JDBC escape {fn ...} that the driver rewrites. */
    private static final String STRING_FUNCTIONS = "CHAR_LENGTH,CHARACTER_LENGTH,CONCAT,LCASE,LTRIM,"
        + "OCTET_LENGTH,REPLACE,RTRIM,SUBSTRING,UCASE";

    /** The time and date functions of the JDBC escape {fn ...} that the driver rewrites. */
    private static final String TIME_DATE_FUNCTIONS = "CURRENT_TIMESTAMP,EXTRACT,NOW";

    /** The system functions of the JDBC escape {fn ...} that the driver rewrites. */
    private static final String SYSTEM_FUNCTIONS = "IFNULL";

    /**
     * How an argument of a JDBC metadata method becomes a restriction.
     */
    private enum ArgumentKind
    {
        /** A catalog name: matched exactly; "" stays "" (no catalog restriction for the data engine). */
        CATALOG,

        /** A schema or table name that is not a pattern: matched exactly; "" matches only "". */
        IDENTIFIER,

        /** A LIKE pattern: passed as it is; "" matches only "". */
        PATTERN,

        /** Table types joined with ",": a list of exact values. */
        TYPE_LIST
    }

    /**
     * The restriction that one argument of a kind of metadata fills.
     */
    private static final class ArgumentRule
    {
        /**
         * Chooses the conversion branch in makeRestrictions: exact escaping, a pattern passed as
         * it is, or a split list of types.
         */
        private final ArgumentKind m_kind;

        /**
         * The key under which the converted argument is stored in the restriction map given to the
         * data engine.
         */
        private final MetadataSourceColumnTag m_tag;

        /**
         * Private and only reached through rule(), so every rule is built once in the static block
         * and never changed afterwards.
         */
        private ArgumentRule(ArgumentKind in_kind, MetadataSourceColumnTag in_tag)
        {
            m_kind = in_kind;
            m_tag = in_tag;
        }
    }

    /** By kind of metadata, the restriction each argument (by index) fills; kinds not here have none. */
    private static final Map<MetadataSourceID, ArgumentRule[]> s_argumentRules =
        new EnumMap<>(MetadataSourceID.class);

    /**
     * Builds the rule table once, when the class loads. Each array is positional: index i
     * describes the i-th string a public method puts into arguments(), so reordering a method's
     * arguments without reordering its array would put values under the wrong tags. Single rules
     * are shared between kinds because ArgumentRule has only final fields.
     */
    static
    {
        // Every kind treats its catalog argument as CATALOG: escaped to match only itself, with ""
        // left as a plain "" rather than a list.
        ArgumentRule catalog = rule(ArgumentKind.CATALOG, MetadataSourceColumnTag.CATALOG_NAME);
        // Schema, table, column and procedure arguments of the search methods are PATTERN, so
        // getTables(null, "a_b", null, null) lets "_" match any single character in the dataset
        // name.
        ArgumentRule schemaPattern = rule(ArgumentKind.PATTERN, MetadataSourceColumnTag.SCHEMA_NAME);
        ArgumentRule tablePattern = rule(ArgumentKind.PATTERN, MetadataSourceColumnTag.TABLE_NAME);
        ArgumentRule columnPattern = rule(ArgumentKind.PATTERN, MetadataSourceColumnTag.COLUMN_NAME);
        ArgumentRule procedurePattern = rule(ArgumentKind.PATTERN, MetadataSourceColumnTag.PROCEDURE_NAME);
        // The key methods take exact names, not patterns, so schema and table are IDENTIFIER:
        // getPrimaryKeys(null, "a_b", "t") is escaped to a\_b and matches only that dataset.
        ArgumentRule[] primaryKeyTable = {
            rule(ArgumentKind.CATALOG, MetadataSourceColumnTag.PRIMARY_KEY_CATALOG_NAME),
            rule(ArgumentKind.IDENTIFIER, MetadataSourceColumnTag.PRIMARY_KEY_SCHEMA_NAME),
            rule(ArgumentKind.IDENTIFIER, MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME) };
        // The foreign key table gets the same three rules under its own tags; FOREIGN_KEYS below
        // puts them at indexes 3 to 5.
        ArgumentRule[] foreignKeyTable = {
            rule(ArgumentKind.CATALOG, MetadataSourceColumnTag.FOREIGN_KEY_CATALOG_NAME),
            rule(ArgumentKind.IDENTIFIER, MetadataSourceColumnTag.FOREIGN_KEY_SCHEMA_NAME),
            rule(ArgumentKind.IDENTIFIER, MetadataSourceColumnTag.FOREIGN_KEY_TABLE_NAME) };

        // Two rules, matching the two arguments of getSchemas; the no-argument getSchemas passes
        // two nulls, which add no restriction.
        s_argumentRules.put(MetadataSourceID.CATALOG_SCHEMA_ONLY, new ArgumentRule[] { catalog, schemaPattern });
        // The fourth TABLES argument is the comma-joined table types string that getTables builds,
        // split back into a list by TYPE_LIST.
        s_argumentRules.put(MetadataSourceID.TABLES, new ArgumentRule[] {
            catalog, schemaPattern, tablePattern, rule(ArgumentKind.TYPE_LIST, MetadataSourceColumnTag.TABLE_TYPE) });
        // Four rules for getColumns: catalog, then schema, table and column patterns.
        s_argumentRules.put(MetadataSourceID.COLUMNS,
            new ArgumentRule[] { catalog, schemaPattern, tablePattern, columnPattern });
        // getPrimaryKeys passes three arguments, which line up with the primary key triplet used
        // as the whole array.
        s_argumentRules.put(MetadataSourceID.PRIMARY_KEYS, primaryKeyTable);
        // The three key methods give six arguments: the primary key table, then the foreign key table.
        s_argumentRules.put(MetadataSourceID.FOREIGN_KEYS, new ArgumentRule[] {
            primaryKeyTable[0], primaryKeyTable[1], primaryKeyTable[2],
            foreignKeyTable[0], foreignKeyTable[1], foreignKeyTable[2] });
        // getProcedures passes catalog, schema pattern and procedure pattern, filling these three
        // rules in that order.
        s_argumentRules.put(MetadataSourceID.PROCEDURES,
            new ArgumentRule[] { catalog, schemaPattern, procedurePattern });
        // The fourth argument of getProcedureColumns is a column pattern stored under COLUMN_NAME.
        s_argumentRules.put(MetadataSourceID.PROCEDURE_COLUMNS,
            new ArgumentRule[] { catalog, schemaPattern, procedurePattern, columnPattern });
        // Function methods reuse the procedure rule, so the function name pattern is stored under
        // PROCEDURE_NAME.
        s_argumentRules.put(MetadataSourceID.FUNCTIONS_JDBC4,
            new ArgumentRule[] { catalog, schemaPattern, procedurePattern });
        // Same layout as procedure columns: the fourth argument of getFunctionColumns becomes a
        // COLUMN_NAME pattern.
        s_argumentRules.put(MetadataSourceID.FUNCTION_COLUMNS_JDBC4,
            new ArgumentRule[] { catalog, schemaPattern, procedurePattern, columnPattern });
    }

    /**
     * The connection every metadata call goes back to for its DSI connection, its warning listener
     * and the open check; getConnection returns it too.
     */
    private final SConnection m_connection;

    /**
     * Passed to each SResultSet built here and to the exception converter, besides logging
     * entrances.
     */
    private final ILogger m_logger;

    /**
     * @param in_connection The connection the metadata is of.
     * @param in_logger     The logger.
     */
    protected SDatabaseMetaData(SConnection in_connection, ILogger in_logger) throws SQLException
    {
        LogUtilities.logFunctionEntrance(in_logger, in_connection);
        // Stored as given; nothing here checks it for null, so a null connection fails on the
        // first metadata call instead.
        m_connection = in_connection;
        m_logger = in_logger;
    }

    /**
     * Shorthand that keeps the rule table in the static block short; it adds nothing beyond the
     * constructor.
     */
    private static ArgumentRule rule(ArgumentKind in_kind, MetadataSourceColumnTag in_tag)
    {
        return new ArgumentRule(in_kind, in_tag);
    }

    // ---------------------------------------------------------------------------------------------
    // Metadata results
    // ---------------------------------------------------------------------------------------------

    /**
     * Makes the result of a kind of metadata, its rows in the order JDBC gives.
     *
     * @param in_id        The kind of metadata.
     * @param in_arguments The arguments of the JDBC method in order (a mutable list that may hold nulls);
     *                     the three key methods give six: the primary key table's catalog, schema and
     *                     table, then the foreign key table's.
     * @return The result set.
     */
    protected synchronized ResultSet createMetaDataResult(MetadataSourceID in_id, List<String> in_arguments)
        throws SQLException
    {
        // Differs from createUnorderedMetaDataResult only in OrderType.JDBC; both are synchronized
        // on this object, so concurrent metadata calls through the same instance run one at a
        // time.
        return makeMetadataResult(in_id, in_arguments, OrderType.JDBC);
    }

    /**
     * Makes the result of a kind of metadata, its rows in the order of the metadata source; for the kinds
     * that JDBC gives no order for.
     *
     * @param in_id        The kind of metadata.
     * @param in_arguments The arguments of the JDBC method in order (a mutable list that may hold nulls).
     * @return The result set.
     */
    protected synchronized ResultSet createUnorderedMetaDataResult(MetadataSourceID in_id, List<String> in_arguments)
        throws SQLException
    {
        // OrderType.NONE leaves the rows in whatever order the metadata source gives them.
        return makeMetadataResult(in_id, in_arguments, OrderType.NONE);
    }

    /**
     * Asks for a kind of metadata through the method that fits its order.
     */
    private ResultSet getMetadata(MetadataSourceID in_id, List<String> in_arguments) throws SQLException
    {
        // A kind whose getOrderBy() returns an empty array goes unordered; any other kind is
        // sorted in the JDBC order. Both routes go through the protected methods, so a subclass
        // that overrides them also sees every public metadata call.
        return 0 == in_id.getOrderBy().length
            ? createUnorderedMetaDataResult(in_id, in_arguments)
            : createMetaDataResult(in_id, in_arguments);
    }

    /**
     * Shared body of both create methods. It builds the restrictions, makes a new DSI statement
     * and data engine for this call, and wraps the engine's result in an SResultSet.
     * ErrorException and runtime exceptions close the statement, when one was made, and come back
     * as SQLException.
     */
    private ResultSet makeMetadataResult(MetadataSourceID in_id, List<String> in_arguments, OrderType in_order)
        throws SQLException
    {
        // Logs the kind, the argument list and the order before any check, so even calls on a
        // closed connection leave a trace.
        LogUtilities.logFunctionEntrance(m_logger, in_id, in_arguments, in_order);
        // A closed connection fails here, before any restriction or DSI object is made.
        m_connection.checkIfOpen();
        // Built before the engine type is known; only the last return uses the map, while a future
        // engine gets the raw argument list instead.
        Map<MetadataSourceColumnTag, Object> restrictions = makeRestrictions(in_id, in_arguments);
        IStatement statement = null;
        try
        {
            // A new DSI statement for every metadata call; it is only closed in this method when
            // an exception is caught.
            statement = m_connection.getDSIConnection().createStatement();
            // Registered before the engine is made, so warnings raised while the metadata is
            // produced reach the connection's warning listener.
            statement.registerWarningListener(m_connection.getWarningListener());
            IDataEngine dataEngine = statement.createDataEngine();
            // The future interface shares its simple name with the imported IDataEngine, hence the
            // full names. It receives the raw arguments, the backslash escape, the backtick quote
            // string from getIdentifierQuoteString, false and the order. For client info
            // properties the result holds only the columns that MetadataColumnFactory makes for
            // that kind.
            if (dataEngine instanceof com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IDataEngine)
            {
                // A future data engine serves no client info properties: its result is empty.
                return new SResultSet(MetadataSourceID.CLIENT_INFO_PROPERTIES == in_id
                    ? new DSIMetadataOnlyResultSet(MetadataColumnFactory.createMetadataColumns(statement, in_id))
                    : ((com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IDataEngine) dataEngine)
                        .makeNewMetadataResult(new com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IDataEngine
                            .MetadataParameters(in_id, in_arguments, ESCAPE_CHAR, getIdentifierQuoteString(), false, in_order)),
                    null, m_connection.getWarningListener(), m_logger, 0);
            }
            // Any other engine gets the restriction map, the escape character and the order; the
            // result set is made through the same SResultSet constructor as in the future branch.
            return new SResultSet(dataEngine.makeNewMetadataResult(in_id, restrictions, ESCAPE_CHAR, in_order), null,
                m_connection.getWarningListener(), m_logger, 0);
        }
        catch (ErrorException | RuntimeException e)
        {
            // The statement is null when createStatement itself failed, so there is nothing to
            // close then.
            if (null != statement)
            {
                statement.close();
            }
            // Runtime exceptions are converted as well as ErrorException, so callers of metadata
            // methods only see SQLException from this path.
            throw ExceptionConverter.getInstance().toSQLException(e, m_connection.getWarningListener(), m_logger);
        }
    }

    /**
     * @return The restrictions that the arguments give for the kind of metadata; null arguments give none.
     */
    private static Map<MetadataSourceColumnTag, Object> makeRestrictions(
        MetadataSourceID in_id,
        List<String> in_arguments)
    {
        // An EnumMap keyed by tag, so each tag holds one restriction and the map iterates in tag
        // declaration order.
        Map<MetadataSourceColumnTag, Object> restrictions = new EnumMap<>(MetadataSourceColumnTag.class);
        // Kinds with no rules (type info, special columns, statistics, privileges and others) get
        // an empty map whatever their arguments are.
        ArgumentRule[] rules = s_argumentRules.get(in_id);
        // A null argument list is treated like a kind with no rules: an empty map, not an
        // exception.
        if (null == rules || null == in_arguments)
        {
            return restrictions;
        }
        // Stops at the shorter of rules and arguments: extra arguments are ignored, and missing
        // ones simply give no restriction.
        for (int i = 0; i < rules.length && i < in_arguments.size(); ++i)
        {
            // Positional: the argument at index i is converted with rule i.
            String argument = in_arguments.get(i);
            // A null argument means no narrowing in JDBC, so its tag stays out of the map;
            // getImportedKeys relies on this to leave the whole primary key triplet unset.
            if (null == argument)
            {
                continue;
            }
            // Each branch assigns it, so the compiler sees a value on every path before the put
            // below.
            Object restriction;
            switch (rules[i].m_kind)
            {
                // An empty catalog stays the plain string "" instead of a list, so the engine does
                // not apply a catalog restriction; any other catalog such as "my_proj" is escaped
                // to my\_proj.
                case CATALOG:
                    restriction = argument.isEmpty() ? "" : escapeIdentifier(argument);
                    break;
                // An empty schema or table name becomes a one-element list holding "", which
                // matches only an empty name; a non-empty one is escaped so "_" and "%" match
                // themselves.
                case IDENTIFIER:
                    restriction = argument.isEmpty() ? Collections.singletonList("") : escapeIdentifier(argument);
                    break;
                // Patterns are passed without escaping, so "t%" finds every name starting with t;
                // "" again becomes a list that matches only "".
                case PATTERN:
                    restriction = argument.isEmpty() ? Collections.singletonList("") : argument;
                    break;
                // Reached for TYPE_LIST, and also for any kind added to the enum later without its
                // own case, which would then be split on commas.
                default:
                {
                    // Every type is escaped and kept as an exact value in a list.
                    List<String> types = new ArrayList<>();
                    // The limit of -1 keeps empty pieces: "TABLE," gives "TABLE" and "", and ""
                    // from an empty types array gives a list holding only "".
                    for (String type : argument.split(",", -1))
                    {
                        types.add(escapeIdentifier(type));
                    }
                    restriction = types;
                    break;
                }
            }
            // A later rule with the same tag would replace an earlier value; the rule arrays in
            // the static block never repeat a tag.
            restrictions.put(rules[i].m_tag, restriction);
        }
        return restrictions;
    }

    /**
     * @return The identifier as a pattern that matches only itself: the escape character, % and _ are
     *         escaped.
     */
    private static String escapeIdentifier(String in_identifier)
    {
        // The +8 is only a first capacity guess; the builder grows when more characters need
        // escaping.
        StringBuilder escaped = new StringBuilder(in_identifier.length() + 8);
        for (int i = 0; i < in_identifier.length(); ++i)
        {
            char c = in_identifier.charAt(i);
            // Escapes the same three characters the engine treats specially in patterns: "a_b%"
            // becomes a\_b\%, and "x\y" becomes x\\y. The backslash here must stay the same as
            // ESCAPE_CHAR.
            if ('\\' == c || '%' == c || '_' == c)
            {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * @return A mutable list of the arguments, nulls kept.
     */
    private static List<String> arguments(String... in_arguments)
    {
        // Arrays.asList is fixed-size, so the copy into an ArrayList gives the mutable list the
        // create methods promise; nulls are kept in their positions, and no arguments give an
        // empty list.
        return new ArrayList<>(Arrays.asList(in_arguments));
    }

    /**
     * Turns the JDBC type codes of getUDTs into one comma-joined string argument; null stays null.
     */
    private static String join(int[] in_values)
    {
        if (null == in_values)
        {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < in_values.length; ++i)
        {
            // No separator before the first value: {2002, 2001} gives "2002,2001", and an empty
            // array gives "".
            joined.append(0 == i ? "" : ",").append(in_values[i]);
        }
        return joined.toString();
    }

    /**
     * No arguments, so catalogs are not narrowed; CATALOG_ONLY has no rules either.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return getMetadata(MetadataSourceID.CATALOG_ONLY, arguments());
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        // Same as getSchemas(null, null): both arguments are null and add no restriction.
        LogUtilities.logFunctionEntrance(m_logger);
        return getMetadata(MetadataSourceID.CATALOG_SCHEMA_ONLY, arguments(null, null));
    }

    @Override
    public ResultSet getSchemas(String in_catalog, String in_schemaPattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern);
        // A null catalog or pattern adds nothing; "" as the schema pattern matches only an empty
        // schema name.
        return getMetadata(MetadataSourceID.CATALOG_SCHEMA_ONLY, arguments(in_catalog, in_schemaPattern));
    }

    @Override
    public ResultSet getTableTypes() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Like getCatalogs, an empty argument list and no rules for TABLETYPE_ONLY.
        return getMetadata(MetadataSourceID.TABLETYPE_ONLY, arguments());
    }

    @Override
    public ResultSet getTables(String in_catalog, String in_schemaPattern, String in_tableNamePattern, String[] in_types)
        throws SQLException
    {
        // The types array is logged through Arrays.toString, so the log shows its elements and not
        // the array's identity.
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern, in_tableNamePattern,
            null == in_types ? null : Arrays.toString(in_types));
        // The types travel as one comma-joined string that TYPE_LIST splits again, so each array
        // element becomes one exact value; for example {"TABLE", "VIEW"} becomes the list TABLE,
        // VIEW under TABLE_TYPE.
        return getMetadata(MetadataSourceID.TABLES, arguments(in_catalog, in_schemaPattern, in_tableNamePattern,
            null == in_types ? null : String.join(",", in_types)));
    }

    @Override
    public ResultSet getColumns(
        String in_catalog,
        String in_schemaPattern,
        String in_tableNamePattern,
        String in_columnNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern, in_tableNamePattern,
            in_columnNamePattern);
        // Four arguments, filling the catalog, schema, table and column rules of COLUMNS in that
        // order.
        return getMetadata(MetadataSourceID.COLUMNS,
            arguments(in_catalog, in_schemaPattern, in_tableNamePattern, in_columnNamePattern));
    }

    @Override
    public ResultSet getPrimaryKeys(String in_catalog, String in_schema, String in_table) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schema, in_table);
        // Three exact names; a null schema or table adds no restriction rather than failing.
        return getMetadata(MetadataSourceID.PRIMARY_KEYS, arguments(in_catalog, in_schema, in_table));
    }

    /**
     * The foreign keys of the table: asked with the table in the foreign key arguments.
     */
    @Override
    public ResultSet getImportedKeys(String in_catalog, String in_schema, String in_table) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schema, in_table);
        // The three leading nulls leave the primary key tags unset, so only the foreign key table
        // at indexes 3 to 5 narrows the rows.
        return getMetadata(MetadataSourceID.FOREIGN_KEYS,
            arguments(null, null, null, in_catalog, in_schema, in_table));
    }

    /**
     * The foreign keys that reference the table: asked with the table in the primary key arguments.
     */
    @Override
    public ResultSet getExportedKeys(String in_catalog, String in_schema, String in_table) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schema, in_table);
        // The trailing nulls leave the foreign key tags unset, so only the referenced table
        // narrows the rows.
        return getMetadata(MetadataSourceID.FOREIGN_KEYS,
            arguments(in_catalog, in_schema, in_table, null, null, null));
    }

    @Override
    public ResultSet getCrossReference(
        String in_parentCatalog,
        String in_parentSchema,
        String in_parentTable,
        String in_foreignCatalog,
        String in_foreignSchema,
        String in_foreignTable) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_parentCatalog, in_parentSchema, in_parentTable,
            in_foreignCatalog, in_foreignSchema, in_foreignTable);
        // All six arguments are passed, so both tables can narrow the rows; any null among them
        // adds nothing.
        return getMetadata(MetadataSourceID.FOREIGN_KEYS, arguments(in_parentCatalog, in_parentSchema,
            in_parentTable, in_foreignCatalog, in_foreignSchema, in_foreignTable));
    }

    @Override
    public ResultSet getProcedures(String in_catalog, String in_schemaPattern, String in_procedureNamePattern)
        throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern, in_procedureNamePattern);
        // Catalog, schema pattern and procedure name pattern, matched to PROCEDURES rules by
        // position.
        return getMetadata(MetadataSourceID.PROCEDURES,
            arguments(in_catalog, in_schemaPattern, in_procedureNamePattern));
    }

    @Override
    public ResultSet getProcedureColumns(
        String in_catalog,
        String in_schemaPattern,
        String in_procedureNamePattern,
        String in_columnNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern, in_procedureNamePattern,
            in_columnNamePattern);
        // The column name pattern is fourth, matching the COLUMN_NAME rule of PROCEDURE_COLUMNS.
        return getMetadata(MetadataSourceID.PROCEDURE_COLUMNS,
            arguments(in_catalog, in_schemaPattern, in_procedureNamePattern, in_columnNamePattern));
    }

    @Override
    public ResultSet getFunctions(String in_catalog, String in_schemaPattern, String in_functionNamePattern)
        throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern, in_functionNamePattern);
        // The function name pattern sits where the procedure pattern does, and is stored under
        // PROCEDURE_NAME.
        return getMetadata(MetadataSourceID.FUNCTIONS_JDBC4,
            arguments(in_catalog, in_schemaPattern, in_functionNamePattern));
    }

    @Override
    public ResultSet getFunctionColumns(
        String in_catalog,
        String in_schemaPattern,
        String in_functionNamePattern,
        String in_columnNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern, in_functionNamePattern,
            in_columnNamePattern);
        // Four arguments like getProcedureColumns, under the FUNCTION_COLUMNS_JDBC4 rules.
        return getMetadata(MetadataSourceID.FUNCTION_COLUMNS_JDBC4,
            arguments(in_catalog, in_schemaPattern, in_functionNamePattern, in_columnNamePattern));
    }

    /**
     * TYPE_INFO has no rules, so the "0" adds no map entry; it reaches the data engine only
     * through a future engine's argument list.
     */
    @Override
    public ResultSet getTypeInfo() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The data type asked for: 0, every type.
        return getMetadata(MetadataSourceID.TYPE_INFO, arguments("0"));
    }

    @Override
    public ResultSet getBestRowIdentifier(
        String in_catalog,
        String in_schema,
        String in_table,
        int in_scope,
        boolean in_nullable) throws SQLException
    {
        // For scope bestRowSession (2) and nullable true the list is "1", catalog, schema, table,
        // "2", "1".
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schema, in_table, in_scope, in_nullable);
        // The identifier type first (1: best row identifier, 2: version columns), the nullable flag as 0 or 1.
        return getMetadata(MetadataSourceID.SPECIAL_COLUMNS, arguments("1", in_catalog, in_schema, in_table,
            String.valueOf(in_scope), in_nullable ? "1" : "0"));
    }

    @Override
    public ResultSet getVersionColumns(String in_catalog, String in_schema, String in_table) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schema, in_table);
        // Version columns take the identifier type "2"; the scope is bestRowTemporary, which gives
        // "0", and the nullable flag is always "1".
        return getMetadata(MetadataSourceID.SPECIAL_COLUMNS, arguments("2", in_catalog, in_schema, in_table,
            String.valueOf(bestRowTemporary), "1"));
    }

    @Override
    public ResultSet getIndexInfo(
        String in_catalog,
        String in_schema,
        String in_table,
        boolean in_unique,
        boolean in_approximate) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schema, in_table, in_unique, in_approximate);
        // The booleans go through String.valueOf and so arrive as "true" or "false", not as the
        // "1" or "0" that getBestRowIdentifier uses.
        return getMetadata(MetadataSourceID.STATISTICS, arguments(in_catalog, in_schema, in_table,
            String.valueOf(in_unique), String.valueOf(in_approximate)));
    }

    @Override
    public ResultSet getTablePrivileges(String in_catalog, String in_schemaPattern, String in_tableNamePattern)
        throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern, in_tableNamePattern);
        // TABLE_PRIVILEGES has no rules, so these three arguments only reach a future engine.
        return getMetadata(MetadataSourceID.TABLE_PRIVILEGES,
            arguments(in_catalog, in_schemaPattern, in_tableNamePattern));
    }

    @Override
    public ResultSet getColumnPrivileges(
        String in_catalog,
        String in_schema,
        String in_table,
        String in_columnNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schema, in_table, in_columnNamePattern);
        // The schema and table here are exact names in JDBC, yet like every kind without rules
        // they are not converted.
        return getMetadata(MetadataSourceID.COLUMN_PRIVILEGES,
            arguments(in_catalog, in_schema, in_table, in_columnNamePattern));
    }

    @Override
    public ResultSet getUDTs(String in_catalog, String in_schemaPattern, String in_typeNamePattern, int[] in_types)
        throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern, in_typeNamePattern,
            join(in_types));
        // The type codes arrive as one comma-joined string, built by join; a null array gives a
        // null argument.
        return getMetadata(MetadataSourceID.UDT,
            arguments(in_catalog, in_schemaPattern, in_typeNamePattern, join(in_types)));
    }

    @Override
    public ResultSet getSuperTypes(String in_catalog, String in_schemaPattern, String in_typeNamePattern)
        throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern, in_typeNamePattern);
        // Three arguments, passed on without rules.
        return getMetadata(MetadataSourceID.SUPERTYPES, arguments(in_catalog, in_schemaPattern, in_typeNamePattern));
    }

    @Override
    public ResultSet getSuperTables(String in_catalog, String in_schemaPattern, String in_tableNamePattern)
        throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern, in_tableNamePattern);
        // Same shape as getSuperTypes, with a table name pattern in third place.
        return getMetadata(MetadataSourceID.SUPERTABLES,
            arguments(in_catalog, in_schemaPattern, in_tableNamePattern));
    }

    @Override
    public ResultSet getAttributes(
        String in_catalog,
        String in_schemaPattern,
        String in_typeNamePattern,
        String in_attributeNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern, in_typeNamePattern,
            in_attributeNamePattern);
        // Four arguments ending with the attribute name pattern.
        return getMetadata(MetadataSourceID.ATTRIBUTES,
            arguments(in_catalog, in_schemaPattern, in_typeNamePattern, in_attributeNamePattern));
    }

    @Override
    public ResultSet getPseudoColumns(
        String in_catalog,
        String in_schemaPattern,
        String in_tableNamePattern,
        String in_columnNamePattern) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_catalog, in_schemaPattern, in_tableNamePattern,
            in_columnNamePattern);
        // Four arguments like getColumns, but PSEUDO_COLUMNS_JDBC41 has no rules, so nothing is
        // converted.
        return getMetadata(MetadataSourceID.PSEUDO_COLUMNS_JDBC41,
            arguments(in_catalog, in_schemaPattern, in_tableNamePattern, in_columnNamePattern));
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Goes through getMetadata like the others; the special answer for a future engine is made
        // in makeMetadataResult.
        return getMetadata(MetadataSourceID.CLIENT_INFO_PROPERTIES, arguments());
    }

    // ---------------------------------------------------------------------------------------------
    // Product and driver
    // ---------------------------------------------------------------------------------------------

    /**
     * @return A connection property of the DSI connection as text; null when it is not set.
     */
    private String getConnectionProperty(int in_key) throws SQLException
    {
        // ErrorException from the DSI connection is converted here, so callers see SQLException.
        try
        {
            Variant value = m_connection.getDSIConnection().getProperty(in_key);
            // A property that is unset gives null, not an empty string.
            return null == value ? null : value.getString();
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_connection.getWarningListener(), m_logger);
        }
    }

    /**
     * @return A property of the DSI driver the connection was made by, as text; null when it cannot be
     *         reached or is not set.
     */
    private String getDriverProperty(int in_key)
    {
        // Throws nothing checked, so the driver version methods declared without SQLException can
        // use it.
        IConnection connection = m_connection.getDSIConnection();
        // A DSI connection of another class gives null for every driver property.
        if (!(connection instanceof DSIConnection))
        {
            return null;
        }
        DSIEnvironment environment = ((DSIConnection) connection).getParentEnvironment();
        // Each link of the connection, environment and driver chain may be null; a null anywhere
        // gives null instead of a NullPointerException.
        DSIDriver driver = null == environment ? null : environment.getParentDriver();
        Variant value = null == driver ? null : driver.getProperty(in_key);
        return null == value ? null : value.getString();
    }

    /**
     * @param in_version A version text, numbers separated by dots ("01.06.00.1000").
     * @param in_part    The 0-based part.
     * @return The number of the part; 0 when there is none.
     */
    private static int getVersionPart(String in_version, int in_part)
    {
        if (null == in_version)
        {
            return 0;
        }
        // Trimmed first, so " 2.1 " still yields 2 for part 0.
        String[] parts = in_version.trim().split("\\.");
        // Asking for a part past the end, such as part 1 of "3", gives 0.
        if (in_part >= parts.length)
        {
            return 0;
        }
        String part = parts[in_part];
        // Only the leading digits count: "06" gives 6, "1b" gives 1, and "beta" gives 0.
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end)))
        {
            ++end;
        }
        try
        {
            // No leading digits gives 0 without parsing.
            return 0 == end ? 0 : Integer.parseInt(part.substring(0, end));
        }
        catch (NumberFormatException e)
        {
            // Catches digit runs too long for an int, such as "99999999999", which also give 0.
            return 0;
        }
    }

    @Override
    public String getDatabaseProductName() throws SQLException
    {
        // Null when the DSI connection has no DBMS name property set.
        return getConnectionProperty(DSIConnection.DSI_CONN_DBMS_NAME);
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException
    {
        // Also the source of the database major and minor versions below.
        return getConnectionProperty(DSIConnection.DSI_CONN_DBMS_VER);
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException
    {
        // For "2.0.1" this is 2; null or non-numeric versions give 0.
        return getVersionPart(getDatabaseProductVersion(), 0);
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException
    {
        // For "2.0.1" this is 0; a version with one part also gives 0.
        return getVersionPart(getDatabaseProductVersion(), 1);
    }

    /**
     * @return The DSI driver's name property.
     */
    @Override
    public String getDriverName() throws SQLException
    {
        return getDriverProperty(DSIDriver.DSI_DRIVER_DRIVER_NAME);
    }

    /**
     * @return The DSI driver's version property.
     */
    @Override
    public String getDriverVersion() throws SQLException
    {
        return getDriverProperty(DSIDriver.DSI_DRIVER_VER);
    }

    /**
     * @return The first number of the DSI driver's version property.
     */
    @Override
    public int getDriverMajorVersion()
    {
        // For a driver version "01.06.00.1000" this gives 1.
        return getVersionPart(getDriverProperty(DSIDriver.DSI_DRIVER_VER), 0);
    }

    /**
     * @return The second number of the DSI driver's version property.
     */
    @Override
    public int getDriverMinorVersion()
    {
        // For "01.06.00.1000" this gives 6.
        return getVersionPart(getDriverProperty(DSIDriver.DSI_DRIVER_VER), 1);
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException
    {
        // Fixed, together with the minor version 2, at JDBC 4.2.
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException
    {
        return 2;
    }

    @Override
    public String getURL() throws SQLException
    {
        // Whatever URL the connection holds; nothing is rebuilt here.
        return m_connection.getURL();
    }

    @Override
    public String getUserName() throws SQLException
    {
        // Always null; the user name is not looked up.
        return null;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        // The SConnection given to the constructor.
        return m_connection;
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        // Returns false without asking the connection.
        return false;
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException
    {
        // Both callable and selectable flags are false: not every listed object is promised to be
        // usable by the current user.
        return false;
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException
    {
        return false;
    }

    @Override
    public boolean usesLocalFiles() throws SQLException
    {
        // No local files are used, so the per-table flag is false too.
        return false;
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException
    {
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // SQL: names, keywords, functions
    // ---------------------------------------------------------------------------------------------

    /**
     * NULL sorts before every value in ascending order and after every value in descending order.
     */
    @Override
    public boolean nullsAreSortedHigh() throws SQLException
    {
        return false;
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException
    {
        // The only one of the four null ordering flags that returns true; they describe one rule
        // and should change together.
        return true;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException
    {
        return false;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        return false;
    }

    /**
     * Dataset and table names are case sensitive and kept as written, quoted or not.
     */
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        // In JDBC terms, true here means unquoted mixed-case names are case sensitive and stored
        // as written.
        return true;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        // All three stores flags are false, as none of them describes case-sensitive storage kept
        // as written.
        return false;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        // Quoted names follow the same rule as unquoted ones.
        return true;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        // False for the same reason as the unquoted stores flags.
        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException
    {
        // The backtick is also passed to a future data engine for metadata results.
        return "`";
    }

    @Override
    public String getSQLKeywords() throws SQLException
    {
        // A comma-separated list of keywords, read from the constant without any lookup.
        return SQL_KEYWORDS;
    }

    @Override
    public String getNumericFunctions() throws SQLException
    {
        // These lists name the escape functions the constants describe; they are kept in sync with
        // the rewriting by hand.
        return NUMERIC_FUNCTIONS;
    }

    @Override
    public String getStringFunctions() throws SQLException
    {
        return STRING_FUNCTIONS;
    }

    @Override
    public String getSystemFunctions() throws SQLException
    {
        return SYSTEM_FUNCTIONS;
    }

    @Override
    public String getTimeDateFunctions() throws SQLException
    {
        return TIME_DATE_FUNCTIONS;
    }

    @Override
    public String getSearchStringEscape() throws SQLException
    {
        // Must stay the same character that escapeIdentifier inserts before backslash, % and _.
        return ESCAPE_CHAR;
    }

    @Override
    public String getExtraNameCharacters() throws SQLException
    {
        // No characters beyond letters, digits and underscore are reported for unquoted names.
        return "";
    }

    @Override
    public String getSchemaTerm() throws SQLException
    {
        // The JDBC schema term is the dataset, so schema arguments of the metadata methods are
        // dataset names.
        return "dataset";
    }

    @Override
    public String getProcedureTerm() throws SQLException
    {
        return "procedure";
    }

    @Override
    public String getCatalogTerm() throws SQLException
    {
        // With isCatalogAtStart and the "." separator, fully qualified names read
        // project.dataset.table.
        return "project";
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException
    {
        return true;
    }

    @Override
    public String getCatalogSeparator() throws SQLException
    {
        return ".";
    }

    // ---------------------------------------------------------------------------------------------
    // SQL: features
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        // Columns can be both added and dropped with ALTER TABLE.
        return true;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException
    {
        return true;
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        // Adding NULL to a value gives NULL.
        return true;
    }

    /**
     * The escape {fn CONVERT(...)} is not rewritten.
     */
    @Override
    public boolean supportsConvert() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsConvert(int in_fromType, int in_toType) throws SQLException
    {
        // False for every type pair, in line with supportsConvert().
        return false;
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        // False: correlation names need not differ from the table names they replace.
        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException
    {
        // Ordering and grouping may use columns not in the select list.
        return true;
    }

    @Override
    public boolean supportsGroupBy() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        return true;
    }

    /**
     * LIKE has no ESCAPE clause; a backslash escapes in the pattern.
     */
    @Override
    public boolean supportsLikeEscapeClause() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException
    {
        // One statement gives at most one result set.
        return false;
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        // Only the minimum ODBC grammar level is claimed; core and extended return false.
        return true;
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        // Entry level SQL-92 is claimed; intermediate and full are not.
        return true;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException
    {
        return false;
    }

    /**
     * Primary and foreign keys are not enforced.
     */
    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException
    {
        // All three outer join flags are true, full outer joins included.
        return true;
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        // Every schema flag is true: a dataset can qualify names in data manipulation, procedure
        // calls and table, index and privilege definitions.
        return true;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        // The catalog flags match the schema ones, so a project can qualify names in the same
        // places.
        return true;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException
    {
        // Neither positioned delete nor positioned update is offered, and SELECT FOR UPDATE is not
        // either.
        return false;
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException
    {
        return false;
    }

    /**
     * The stored procedure escape {call ...} is not rewritten.
     */
    @Override
    public boolean supportsStoredProcedures() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        // Subqueries are allowed in comparisons, EXISTS and IN; quantified ones are not.
        return true;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException
    {
        return true;
    }

    /**
     * Comparisons with ANY, SOME or ALL and a subquery are not supported.
     */
    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        // Correlated subqueries are allowed.
        return true;
    }

    @Override
    public boolean supportsUnion() throws SQLException
    {
        // Both UNION and UNION ALL are claimed.
        return true;
    }

    @Override
    public boolean supportsUnionAll() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        // Cursors do not stay open across commit or rollback, matching the CLOSE_CURSORS_AT_COMMIT
        // holdability below.
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        // Statements, unlike cursors, stay open across commit and rollback.
        return true;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Limits: 0, no limit or not known
    // ---------------------------------------------------------------------------------------------

    @Override
    public int getMaxBinaryLiteralLength() throws SQLException
    {
        // Each limit in this section is a constant 0; none is read from the DSI connection or
        // driver.
        return 0;
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxConnections() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxIndexLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxRowSize() throws SQLException
    {
        return 0;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        // False, and with getMaxRowSize at 0 no row size limit is reported anyway.
        return false;
    }

    @Override
    public int getMaxStatementLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxStatements() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxTableNameLength() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException
    {
        return 0;
    }

    @Override
    public int getMaxUserNameLength() throws SQLException
    {
        return 0;
    }

    // ---------------------------------------------------------------------------------------------
    // Transactions
    // ---------------------------------------------------------------------------------------------

    /**
     * Transactions run in snapshot isolation, which JDBC names SERIALIZABLE.
     */
    @Override
    public int getDefaultTransactionIsolation() throws SQLException
    {
        // The only isolation level supportsTransactionIsolationLevel accepts, so the two must
        // change together.
        return Connection.TRANSACTION_SERIALIZABLE;
    }

    /**
     * Transactions are run with BEGIN, COMMIT and ROLLBACK TRANSACTION.
     */
    @Override
    public boolean supportsTransactions() throws SQLException
    {
        return true;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int in_level) throws SQLException
    {
        // Only TRANSACTION_SERIALIZABLE gives true; every other level, including TRANSACTION_NONE,
        // gives false.
        return Connection.TRANSACTION_SERIALIZABLE == in_level;
    }

    /**
     * A transaction holds data manipulation statements (and temporary tables), not other data definition.
     */
    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        // The only true one of the data definition transaction flags: transactions hold data
        // manipulation only.
        return true;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        // Data definition neither commits a transaction nor is silently ignored in one.
        return false;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsSavepoints() throws SQLException
    {
        // Returns false whatever savepoint calls the connection passes on.
        return false;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        // False: a failed auto-commit is not reported to close open result sets.
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Result sets and statements
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean supportsResultSetType(int in_type) throws SQLException
    {
        // Only forward-only result sets are claimed; scrollable types give false.
        return ResultSet.TYPE_FORWARD_ONLY == in_type;
    }

    @Override
    public boolean supportsResultSetConcurrency(int in_type, int in_concurrency) throws SQLException
    {
        // True only for the one pair forward-only and read-only.
        return ResultSet.TYPE_FORWARD_ONLY == in_type && ResultSet.CONCUR_READ_ONLY == in_concurrency;
    }

    @Override
    public boolean supportsResultSetHoldability(int in_holdability) throws SQLException
    {
        // Kept in step with getResultSetHoldability, which returns the same value.
        return ResultSet.CLOSE_CURSORS_AT_COMMIT == in_holdability;
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean ownUpdatesAreVisible(int in_type) throws SQLException
    {
        // Every visibility and detection flag below returns false whatever type is given.
        return false;
    }

    @Override
    public boolean ownDeletesAreVisible(int in_type) throws SQLException
    {
        return false;
    }

    @Override
    public boolean ownInsertsAreVisible(int in_type) throws SQLException
    {
        return false;
    }

    @Override
    public boolean othersUpdatesAreVisible(int in_type) throws SQLException
    {
        return false;
    }

    @Override
    public boolean othersDeletesAreVisible(int in_type) throws SQLException
    {
        return false;
    }

    @Override
    public boolean othersInsertsAreVisible(int in_type) throws SQLException
    {
        return false;
    }

    @Override
    public boolean updatesAreDetected(int in_type) throws SQLException
    {
        return false;
    }

    @Override
    public boolean deletesAreDetected(int in_type) throws SQLException
    {
        return false;
    }

    @Override
    public boolean insertsAreDetected(int in_type) throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException
    {
        // Batches are claimed, though named parameters and multiple open results are not.
        return true;
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        // Generated keys are not returned, so generatedKeyAlwaysReturned is false as well.
        return false;
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        return false;
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException
    {
        // No statement pooling, and function calls through the call escape are not claimed.
        return false;
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        return false;
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException
    {
        return false;
    }

    @Override
    public int getSQLStateType() throws SQLException
    {
        // SQLSTATE values follow the SQL standard codes rather than X/Open.
        return DatabaseMetaData.sqlStateSQL;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        // Row ids are not offered at all.
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public boolean supportsSharding() throws SQLException
    {
        // Sharding is not claimed.
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Wrapper
    // ---------------------------------------------------------------------------------------------

    @Override
    public <T> T unwrap(Class<T> in_iface) throws SQLException
    {
        // Only this object can be unwrapped; a null interface is not checked before isInstance is
        // called.
        if (in_iface.isInstance(this))
        {
            return in_iface.cast(this);
        }
        // Any interface this object does not implement raises INVALID_ARGUMENT naming the
        // interface; the connection is never asked.
        throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_ARGUMENT,
            m_connection.getWarningListener(), ExceptionType.DEFAULT, in_iface.getName(), "unwrap");
    }

    @Override
    public boolean isWrapperFor(Class<?> in_iface) throws SQLException
    {
        // Answers from this object alone, matching unwrap: true exactly when unwrap would return
        // this.
        return in_iface.isInstance(this);
    }
}
