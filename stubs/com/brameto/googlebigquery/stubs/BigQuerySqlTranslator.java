/*
 * Rewrites GoogleSQL text into SQL for an embedded H2 database, token by token. split cuts a
 * script at top-level semicolons, keeping a procedure's BEGIN ... END body whole. translate
 * tokenizes one statement, takes its type from the leading words and copies the tokens to H2 text,
 * while a few flags decide how each name, type and literal is rewritten: an expected type, the
 * column-list depth, open CAST depths and the previous two words. CREATE FUNCTION and PROCEDURE go
 * to routine instead, which fills a Routine model and yields no H2 statement; transaction control
 * yields none either.
 */
package com.brameto.googlebigquery.stubs;

import com.google.api.services.bigquery.model.Argument;
import com.google.api.services.bigquery.model.Routine;
import com.google.api.services.bigquery.model.RoutineReference;
import com.google.api.services.bigquery.model.StandardSqlDataType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for BigQuery's GoogleSQL front end, used because Google's servers cannot be reached from the machines
 * that build and test this driver: a small rewriter from GoogleSQL to the SQL of the embedded H2 database that holds
 * the stand-in's data. It is not a GoogleSQL parser; it handles, token by token:
 * <ul>
 * <li>names: {@code `project.dataset.table`}, {@code `project`.`dataset`.`table`}, {@code project.dataset.table}
 *     (also with a hyphenated project) and {@code dataset.table} become the H2 {@code "dataset"."table"} (one H2
 *     schema per dataset); a project other than the held one is a 404 "Not found: Project x"; backticks become
 *     double quotes;</li>
 * <li>literals: '...' and "..." strings with backslash escapes, r'...' raw and triple-quoted strings, b'...' bytes
 *     (as X'..'), DATE/TIME/DATETIME/TIMESTAMP/NUMERIC/BIGNUMERIC '...' typed literals (TIMESTAMP without a zone is
 *     UTC), TRUE/FALSE/NULL (the same in H2), # comments;</li>
 * <li>types, in CREATE TABLE column lists, ALTER TABLE ADD COLUMN / SET DATA TYPE and CAST/SAFE_CAST (SAFE_CAST
 *     becomes a plain CAST): INT64 -> BIGINT, FLOAT64 -> DOUBLE PRECISION, NUMERIC -> NUMERIC(38,9),
 *     BIGNUMERIC -> NUMERIC(76,38), BOOL -> BOOLEAN, STRING -> VARCHAR, BYTES -> VARBINARY, TIME -> TIME(6),
 *     DATETIME -> TIMESTAMP(6), TIMESTAMP -> TIMESTAMP(6) WITH TIME ZONE;</li>
 * <li>statements: INSERT/MERGE without INTO, DELETE without FROM, CREATE OR REPLACE TABLE (a DROP TABLE IF EXISTS
 *     first), CREATE TEMP TABLE (a LOCAL TEMPORARY one), OPTIONS(...) and NOT ENFORCED dropped, CURRENT_DATE() and
 *     the like without their parentheses; BEGIN/COMMIT/ROLLBACK [TRANSACTION] are recognised, not translated;
 *     CREATE FUNCTION / PROCEDURE are read into the routine BigQuery keeps (not run in H2), a procedure's
 *     BEGIN ... END body staying one statement;</li>
 * <li>[project:dataset.table] names of legacy SQL, and the INFORMATION_SCHEMA key views (KEY_COLUMN_USAGE,
 *     TABLE_CONSTRAINTS, CONSTRAINT_COLUMN_USAGE) of a dataset or region, made from H2's.</li>
 * </ul>
 * Everything else passes through unchanged: what H2 cannot run fails with H2's error message.
 * ARRAY, STRUCT, named (@) parameters, BEGIN...END blocks and procedural statements are not handled.
 */
final class BigQuerySqlTranslator {
    /** The words after which a name is a table (or, after SCHEMA, a dataset, after FUNCTION/PROCEDURE a routine). */
    private static final Set<String> TABLE_KEYWORDS = new HashSet<>(Arrays.asList(
        "FROM", "JOIN", "INTO", "UPDATE", "TABLE", "INSERT", "DELETE", "MERGE", "EXISTS", "VIEW", "USING",
        "REFERENCES", "SCHEMA", "FUNCTION", "PROCEDURE"));
    /** The words after END that close a block other than BEGIN or CASE. */
    private static final Set<String> BLOCK_END_WORDS = new HashSet<>(Arrays.asList(
        "IF", "LOOP", "WHILE", "REPEAT", "FOR"));
    /** The type kinds of routine arguments and results, by the type names (and aliases) of GoogleSQL. */
    private static final Map<String, String> TYPE_KINDS = new HashMap<>();
    /** Words that are no table name even where one may stand. */
    private static final Set<String> NON_TABLE_WORDS = new HashSet<>(Arrays.asList(
        "SELECT", "FROM", "WHERE", "INTO", "TABLE", "IF", "NOT", "EXISTS", "SET", "VALUES", "WITH", "AS", "ON",
        "USING", "JOIN", "LEFT", "RIGHT", "INNER", "OUTER", "FULL", "CROSS", "UNNEST", "LATERAL", "ORDER", "GROUP",
        "LIMIT", "UNION", "ALL", "DISTINCT", "OR", "REPLACE", "TEMP", "TEMPORARY", "VIEW", "SCHEMA", "FUNCTION",
        "BY", "HAVING", "WINDOW", "QUALIFY", "MATERIALIZED", "SNAPSHOT", "EXTERNAL", "WHEN", "ROW", "CURRENT_DATE",
        "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_DATETIME"));
    /** Words that start a table constraint rather than a column in a CREATE TABLE list. */
    private static final Set<String> CONSTRAINT_WORDS = new HashSet<>(Arrays.asList(
        "PRIMARY", "FOREIGN", "CONSTRAINT", "UNIQUE", "CHECK"));
    /** Statement types that write a table named in the statement. */
    private static final Set<String> TARGET_STATEMENTS = new HashSet<>(Arrays.asList(
        "INSERT", "UPDATE", "DELETE", "MERGE", "CREATE_TABLE", "CREATE_TABLE_AS_SELECT", "CREATE_VIEW",
        "DROP_TABLE", "DROP_VIEW", "ALTER_TABLE", "TRUNCATE_TABLE"));
    /** GoogleSQL functions written with parentheses that H2 writes without. */
    private static final Map<String, String> NO_PAREN_FUNCTIONS = new HashMap<>();

    static {
        for (String alias : new String[] {"INT64", "INT", "INTEGER", "SMALLINT", "BIGINT", "TINYINT", "BYTEINT"}) {
            TYPE_KINDS.put(alias, "INT64");
        }
        TYPE_KINDS.put("DECIMAL", "NUMERIC");
        TYPE_KINDS.put("BIGDECIMAL", "BIGNUMERIC");
        TYPE_KINDS.put("BOOLEAN", "BOOL");
        for (String kind : new String[] {"FLOAT64", "NUMERIC", "BIGNUMERIC", "BOOL", "STRING", "BYTES", "DATE", "TIME",
            "DATETIME", "TIMESTAMP", "JSON", "INTERVAL", "GEOGRAPHY", "ARRAY", "STRUCT", "RANGE"}) {
            TYPE_KINDS.put(kind, kind);
        }
        NO_PAREN_FUNCTIONS.put("CURRENT_TIMESTAMP", "CURRENT_TIMESTAMP");
        NO_PAREN_FUNCTIONS.put("CURRENT_DATE", "CURRENT_DATE");
        NO_PAREN_FUNCTIONS.put("CURRENT_TIME", "LOCALTIME");
        NO_PAREN_FUNCTIONS.put("CURRENT_DATETIME", "LOCALTIMESTAMP");
    }

    /** A table a statement names: dataset null for a one-part name (the default dataset). */
    static final class TableName {
        final String dataset;
        final String table;

        TableName(String dataset, String table) {
            this.dataset = dataset;
            this.table = table;
        }
    }

    /** One GoogleSQL statement made ready for H2. */
    static final class Translation {
        String statementType;
        final List<String> h2Statements = new ArrayList<>();
        int parameterCount;
        TableName target;
        List<String> insertColumns;
        /** CREATE FUNCTION / PROCEDURE: the routine (its dataset null for a one-part name), not run in H2. */
        Routine routine;
        boolean orReplace;
        boolean ifNotExists;

        boolean isTransactionControl() {
            return statementType.endsWith("_TRANSACTION");
        }

        boolean isDml() {
            return "INSERT".equals(statementType) || "UPDATE".equals(statementType)
                || "DELETE".equals(statementType) || "MERGE".equals(statementType);
        }
    }

    private enum Kind { SPACE, WORD, QUOTED, STRING, BYTES, NUMBER, PARAM, SYMBOL, SEMI }

    private static final class Token {
        final Kind kind;
        final String text;
        final int start;
        String value;
        byte[] bytes;

        Token(Kind kind, String text, int start) {
            this.kind = kind;
            this.text = text;
            this.start = start;
        }

        boolean isName() {
            return kind == Kind.WORD || kind == Kind.QUOTED;
        }

        boolean isSymbol(String s) {
            return kind == Kind.SYMBOL && text.equals(s);
        }

        String upper() {
            return kind == Kind.WORD ? text.toUpperCase(Locale.ROOT) : null;
        }
    }

    private final String m_projectId;

    BigQuerySqlTranslator(String projectId) {
        m_projectId = projectId;
    }

    /**
     * @return The statements of a query or script, split at top-level semicolons; pieces with only blanks and
     *         comments are left out.
     */
    List<String> split(String sql) throws GoogleApiException {
        List<Token> tokens = tokenize(sql, false);
        List<String> statements = new ArrayList<>();
        int start = 0;
        boolean significant = false;
        int words = 0;
        boolean procedure = false;
        int block = 0;
        for (int k = 0; k < tokens.size(); k++) {
            Token t = tokens.get(k);
            if (t.kind == Kind.SEMI && 0 == block) {
                if (significant) {
                    statements.add(sql.substring(start, t.start).trim());
                }
                start = t.start + 1;
                significant = false;
                words = 0;
                procedure = false;
            } else if (t.kind != Kind.SPACE) {
                significant = true;
                String u = t.upper();
                if (null == u) {
                    continue;
                }
                // The body of CREATE PROCEDURE, BEGIN ... END, holds semicolons of its own.
                procedure |= words++ < 6 && u.equals("PROCEDURE");
                int n = nextSignificant(tokens, k + 1);
                String next = n < tokens.size() ? tokens.get(n).upper() : null;
                if (procedure && (u.equals("CASE") || (u.equals("BEGIN") && !"TRANSACTION".equals(next)
                    && !(n < tokens.size() && tokens.get(n).kind == Kind.SEMI)))) {
                    block++;
                } else if (procedure && u.equals("END") && block > 0 && !BLOCK_END_WORDS.contains(next)) {
                    block--;
                }
            }
        }
        if (significant) {
            statements.add(sql.substring(start).trim());
        }
        return statements;
    }

    /**
     * @return One statement (no top-level semicolon) translated for H2.
     * @throws GoogleApiException 404 for a project not held, 400 for text it cannot read.
     */
    Translation translate(String statement, boolean legacySql) throws GoogleApiException {
        List<Token> tokens = new ArrayList<>();
        for (Token t : tokenize(statement, legacySql)) {
            if (t.kind != Kind.SEMI) {
                tokens.add(t);
            }
        }
        Translation tr = new Translation();
        tr.statementType = statementType(tokens);
        if (tr.isTransactionControl()) {
            return tr;
        }
        if (tr.statementType.equals("CREATE_FUNCTION") || tr.statementType.equals("CREATE_PROCEDURE")) {
            routine(statement, tokens, tr);
            return tr;
        }
        boolean createTable = tr.statementType.startsWith("CREATE_TABLE");
        boolean ddl = tr.statementType.startsWith("CREATE_") || tr.statementType.startsWith("ALTER_");
        boolean schemaStatement = tr.statementType.endsWith("_SCHEMA");

        StringBuilder out = new StringBuilder(statement.length() + 32);
        int depth = 0;
        Deque<Integer> castDepths = new ArrayDeque<>();
        boolean expectType = false;
        int columnListDepth = -1;
        boolean elementStart = false;
        boolean columnNamePending = false;
        boolean replaceTable = false;
        boolean targetSeen = false;
        String targetH2 = null;
        String prevWord = null;
        String prevPrevWord = null;

        int i = 0;
        while (i < tokens.size()) {
            Token t = tokens.get(i);
            String wordNow = null;
            switch (t.kind) {
                case SPACE:
                    out.append(t.text);
                    i++;
                    continue;
                case PARAM:
                    out.append('?');
                    tr.parameterCount++;
                    i++;
                    break;
                case STRING:
                    out.append(h2String(t.value));
                    i++;
                    break;
                case BYTES:
                    out.append(h2Bytes(t.bytes));
                    i++;
                    break;
                case NUMBER:
                    out.append(t.text);
                    i++;
                    break;
                case SYMBOL:
                    if (t.text.equals("(")) {
                        depth++;
                    } else if (t.text.equals(")")) {
                        if (!castDepths.isEmpty() && castDepths.peek() == depth) {
                            castDepths.pop();
                        }
                        if (depth == columnListDepth) {
                            columnListDepth = -1;
                        }
                        depth--;
                    } else if (t.text.equals(",") && depth == columnListDepth) {
                        elementStart = true;
                    }
                    out.append(t.text);
                    i++;
                    break;
                default: {
                    // A name: one or more parts joined by dots.
                    int end = pathEnd(tokens, i);
                    List<String> parts = new ArrayList<>();
                    boolean quoted = false;
                    StringBuilder original = new StringBuilder();
                    for (int k = i; k < end; k++) {
                        Token p = tokens.get(k);
                        original.append(p.text);
                        if (p.kind == Kind.WORD) {
                            parts.add(p.text);
                        } else if (p.kind == Kind.QUOTED) {
                            quoted = true;
                            parts.addAll(Arrays.asList(p.value.split("\\.", -1)));
                        }
                    }
                    boolean single = (end == i + 1) && t.kind == Kind.WORD;
                    String upper = single ? t.upper() : null;
                    int next = nextSignificant(tokens, end);
                    Token nextToken = next < tokens.size() ? tokens.get(next) : null;
                    boolean callFollows = null != nextToken && nextToken.isSymbol("(");

                    if (depth == columnListDepth && elementStart) {
                        elementStart = false;
                        if (!(single && CONSTRAINT_WORDS.contains(upper))) {
                            out.append(quoteParts(parts));
                            expectType = true;
                            i = end;
                            break;
                        }
                    }
                    if (expectType) {
                        expectType = false;
                        String h2Type = single ? BigQueryTypes.toH2(upper, callFollows) : null;
                        if (null != h2Type) {
                            out.append(h2Type);
                            i = end;
                            wordNow = upper;
                            break;
                        }
                    }
                    if (columnNamePending) {
                        if (single && (upper.equals("IF") || upper.equals("NOT") || upper.equals("EXISTS"))) {
                            out.append(t.text);
                            i = end;
                            wordNow = upper;
                            break;
                        }
                        columnNamePending = false;
                        out.append(quoteParts(parts));
                        expectType = true;
                        i = end;
                        break;
                    }
                    // Dropping NOT ENFORCED leaves H2 to enforce the key, so an insert that breaks
                    // a primary or foreign key fails here, while BigQuery, which does not enforce
                    // these keys, accepts the row.
                    if (single && ddl && upper.equals("NOT") && null != nextToken
                        && "ENFORCED".equals(nextToken.upper())) {
                        i = next + 1;
                        continue;
                    }
                    // OPTIONS lists are skipped unread, so settings such as a description or an
                    // expiration have no effect here and are not checked.
                    if (single && ddl && upper.equals("OPTIONS") && callFollows) {
                        i = matchingParen(tokens, next) + 1;
                        continue;
                    }
                    if (single && null != nextToken && nextToken.kind == Kind.STRING) {
                        String literal = typedLiteral(upper, nextToken.value);
                        if (null != literal) {
                            out.append(literal);
                            i = next + 1;
                            break;
                        }
                    }
                    // Because SAFE_CAST becomes CAST, a value that cannot be converted makes H2
                    // raise an error, where BigQuery's SAFE_CAST gives NULL.
                    if (single && (upper.equals("CAST") || upper.equals("SAFE_CAST")) && callFollows) {
                        out.append("CAST");
                        castDepths.push(depth + 1);
                        i = end;
                        wordNow = upper;
                        break;
                    }
                    if (single && upper.equals("AS") && !castDepths.isEmpty() && castDepths.peek() == depth) {
                        out.append(t.text);
                        expectType = true;
                        i = end;
                        wordNow = upper;
                        break;
                    }
                    // H2 evaluates CURRENT_DATE, LOCALTIME and LOCALTIMESTAMP in its session time
                    // zone, whereas BigQuery uses UTC unless a zone is passed. Only an empty () is
                    // removed, so a call with a zone argument keeps its parentheses and argument
                    // in the H2 text.
                    if (single && NO_PAREN_FUNCTIONS.containsKey(upper)) {
                        out.append(NO_PAREN_FUNCTIONS.get(upper));
                        i = end;
                        if (callFollows) {
                            int close = nextSignificant(tokens, next + 1);
                            if (close < tokens.size() && tokens.get(close).isSymbol(")")) {
                                i = close + 1;
                            }
                        }
                        wordNow = upper;
                        break;
                    }
                    if (single && upper.equals("OR") && "CREATE".equals(prevWord) && null != nextToken
                        && "REPLACE".equals(nextToken.upper()) && createTable) {
                        replaceTable = true;
                        i = next + 1;
                        continue;
                    }
                    if (single && (upper.equals("TEMP") || upper.equals("TEMPORARY")) && "CREATE".equals(prevWord)) {
                        out.append("LOCAL TEMPORARY");
                        i = end;
                        wordNow = upper;
                        break;
                    }
                    if (single && upper.equals("COLUMN") && "ADD".equals(prevWord)) {
                        columnNamePending = true;
                    }
                    if (single && upper.equals("TYPE") && "DATA".equals(prevWord) && "SET".equals(prevPrevWord)) {
                        expectType = true;
                    }
                    // After FROM/JOIN/USING/EXISTS a name with "(" is a function; after TABLE, INTO, ... a table.
                    boolean functionPosition = null != prevWord && (prevWord.equals("FROM") || prevWord.equals("JOIN")
                        || prevWord.equals("USING") || prevWord.equals("EXISTS"));
                    boolean tablePosition = null != prevWord && TABLE_KEYWORDS.contains(prevWord)
                        && !(single && NON_TABLE_WORDS.contains(upper))
                        && !(single && callFollows && functionPosition);
                    if (tablePosition) {
                        if (prevWord.equals("INSERT") || prevWord.equals("MERGE")) {
                            out.append("INTO ");
                        } else if (prevWord.equals("DELETE")) {
                            out.append("FROM ");
                        }
                        if (parts.size() >= 3 && parts.get(parts.size() - 2).equalsIgnoreCase("INFORMATION_SCHEMA")) {
                            out.append(informationSchemaView(parts));
                            i = end;
                            break;
                        }
                        boolean datasetPosition = prevWord.equals("SCHEMA")
                            || (schemaStatement && prevWord.equals("EXISTS"));
                        List<String> resolved = datasetPosition ? resolveDataset(parts) : resolveTable(parts);
                        String h2Name = quoteParts(resolved);
                        out.append(h2Name);
                        if (!targetSeen && !datasetPosition && TARGET_STATEMENTS.contains(tr.statementType)) {
                            targetSeen = true;
                            targetH2 = h2Name;
                            tr.target = new TableName(resolved.size() >= 2 ? resolved.get(resolved.size() - 2) : null,
                                resolved.get(resolved.size() - 1));
                            if (tr.statementType.equals("INSERT") && callFollows) {
                                tr.insertColumns = columnList(tokens, next);
                            }
                            if (createTable && callFollows) {
                                columnListDepth = depth + 1;
                                elementStart = true;
                            }
                        }
                        i = end;
                        break;
                    }
                    if (parts.size() >= 3 && parts.get(0).equals(m_projectId)) {
                        out.append(quoteParts(parts.subList(1, parts.size())));
                    } else if (quoted) {
                        out.append(quoteParts(parts));
                    } else {
                        out.append(original);
                    }
                    i = end;
                    wordNow = upper;
                    break;
                }
            }
            prevPrevWord = prevWord;
            prevWord = wordNow;
        }
        String h2 = out.toString().trim();
        if (replaceTable && null != targetH2) {
            tr.h2Statements.add("DROP TABLE IF EXISTS " + targetH2);
        }
        tr.h2Statements.add(h2);
        return tr;
    }

    /**
     * Reads CREATE [OR REPLACE] [TEMP] FUNCTION|PROCEDURE [IF NOT EXISTS] name ([[IN|OUT|INOUT] name type, ...])
     * [RETURNS type] [LANGUAGE language] [OPTIONS (...)] AS (expression) | AS "body" | BEGIN ... END
     * into the routine BigQuery keeps.
     */
    private void routine(String statement, List<Token> all, Translation tr) throws GoogleApiException {
        List<Token> tokens = new ArrayList<>();
        for (Token t : all) {
            if (t.kind != Kind.SPACE) {
                tokens.add(t);
            }
        }
        boolean procedure = tr.statementType.equals("CREATE_PROCEDURE");
        int k = 1;
        while (!"FUNCTION".equals(tokens.get(k).upper()) && !"PROCEDURE".equals(tokens.get(k).upper())) {
            tr.orReplace |= "REPLACE".equals(tokens.get(k++).upper());
        }
        k++;
        if ("IF".equals(tokens.get(k).upper())) {
            tr.ifNotExists = true;
            k += 3;
        }
        List<String> parts = new ArrayList<>();
        int nameEnd = pathEnd(tokens, k);
        for (; k < nameEnd; k++) {
            Token p = tokens.get(k);
            if (p.isName()) {
                parts.addAll(p.kind == Kind.QUOTED ? Arrays.asList(p.value.split("\\.", -1)) : Arrays.asList(p.text));
            }
        }
        List<String> name = resolveTable(parts);
        if (nameEnd >= tokens.size() || !tokens.get(nameEnd).isSymbol("(")) {
            throw GoogleApiException.invalidQuery("Syntax error: Expected \"(\" after the routine name");
        }
        List<Argument> arguments = new ArrayList<>();
        int close = matchingParen(tokens, nameEnd);
        int from = nameEnd + 1;
        int depth = 0;
        for (k = from; k <= close; k++) {
            Token t = tokens.get(k);
            if (t.isSymbol("(") || t.isSymbol("<")) {
                depth++;
            } else if (t.isSymbol(">") || t.isSymbol(">>") || (t.isSymbol(")") && k < close)) {
                depth -= t.text.length();
            } else if ((t.isSymbol(",") && 0 == depth) || k == close) {
                if (k > from) {
                    arguments.add(argument(tokens, from, procedure));
                }
                from = k + 1;
            }
        }
        // The body is kept as text and is neither parsed nor run, so a function or procedure body
        // that BigQuery would reject is stored here without error. Every function is recorded as
        // SCALAR_FUNCTION.
        Routine routine = new Routine().setRoutineType(procedure ? "PROCEDURE" : "SCALAR_FUNCTION")
            .setLanguage("SQL").setArguments(arguments)
            .setRoutineReference(new RoutineReference().setProjectId(m_projectId)
                .setDatasetId(name.size() > 1 ? name.get(0) : null).setRoutineId(name.get(name.size() - 1)));
        for (k = close + 1; k < tokens.size(); k++) {
            String word = tokens.get(k).upper();
            if ("RETURNS".equals(word)) {
                routine.setReturnType(dataType(tokens, ++k));
            } else if ("LANGUAGE".equals(word)) {
                String language = tokens.get(++k).text.toUpperCase(Locale.ROOT);
                routine.setLanguage(language.equals("JS") ? "JAVASCRIPT" : language);
            } else if ("OPTIONS".equals(word)) {
                k = matchingParen(tokens, k + 1);
            } else if ("AS".equals(word) && k + 1 < tokens.size()) {
                Token body = tokens.get(++k);
                if (body.isSymbol("(")) {
                    k = matchingParen(tokens, k);
                    routine.setDefinitionBody(statement.substring(body.start + 1, tokens.get(k).start).trim());
                } else {
                    routine.setDefinitionBody(body.kind == Kind.STRING ? body.value : body.text);
                }
            } else if ("BEGIN".equals(word)) {
                routine.setDefinitionBody(statement.substring(tokens.get(k).start).trim());
                break;
            }
        }
        if (null == routine.getDefinitionBody()) {
            throw GoogleApiException.invalidQuery("Syntax error: The routine has no body (AS ... or BEGIN ... END)");
        }
        tr.routine = routine;
    }

    /** @return The argument whose tokens start at the index: [mode] name type, or name ANY TYPE. */
    private static Argument argument(List<Token> tokens, int k, boolean procedure) throws GoogleApiException {
        Argument argument = new Argument().setArgumentKind("FIXED_TYPE");
        String word = tokens.get(k).upper();
        if (procedure) {
            boolean mode = "IN".equals(word) || "OUT".equals(word) || "INOUT".equals(word);
            argument.setMode(mode ? word : "IN");
            k += mode ? 1 : 0;
        }
        Token name = tokens.get(k);
        argument.setName(name.kind == Kind.QUOTED ? name.value : name.text);
        if ("ANY".equals(tokens.get(k + 1).upper())) {
            return argument.setArgumentKind("ANY_TYPE");
        }
        return argument.setDataType(dataType(tokens, k + 1));
    }

    /** @return The type named at the index (ARRAY with its element type). */
    private static StandardSqlDataType dataType(List<Token> tokens, int k) throws GoogleApiException {
        String name = k < tokens.size() ? tokens.get(k).text : "";
        String kind = TYPE_KINDS.get(name.toUpperCase(Locale.ROOT));
        if (null == kind) {
            throw GoogleApiException.invalidQuery("Type not found: " + name);
        }
        StandardSqlDataType type = new StandardSqlDataType().setTypeKind(kind);
        if (kind.equals("ARRAY") && k + 2 < tokens.size() && tokens.get(k + 1).isSymbol("<")) {
            type.setArrayElementType(dataType(tokens, k + 2));
        }
        return type;
    }

    /**
     * @return A derived table with the columns of BigQuery's INFORMATION_SCHEMA key views, made from H2's, for
     *         [project.]dataset.INFORMATION_SCHEMA.VIEW or [project.]region-x.INFORMATION_SCHEMA.VIEW (all
     *         datasets). Constraint names are BigQuery's "table.name", "table.pk$" for a primary key.
     */
    private String informationSchemaView(List<String> parts) throws GoogleApiException {
        if (parts.size() > 4 || (parts.size() == 4 && !parts.get(0).equals(m_projectId))) {
            throw GoogleApiException.projectNotFound(parts.get(0));
        }
        String view = parts.get(parts.size() - 1).toUpperCase(Locale.ROOT);
        String scope = parts.get(parts.size() - 3);
        String project = h2String(m_projectId);
        String name = "c.TABLE_NAME || '.' || CASE c.CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'pk$'"
            + " ELSE c.CONSTRAINT_NAME END AS CONSTRAINT_NAME";
        String keys = " WHERE c.CONSTRAINT_TYPE IN ('PRIMARY KEY', 'FOREIGN KEY')"
            + (scope.toLowerCase(Locale.ROOT).startsWith("region-") ? "" : " AND c.TABLE_SCHEMA = " + h2String(scope));
        String constraintColumns = " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_SCHEMA = ";
        switch (view) {
            case "TABLE_CONSTRAINTS":
                return "(SELECT " + project + " AS CONSTRAINT_CATALOG, c.CONSTRAINT_SCHEMA, " + name + ", " + project
                    + " AS TABLE_CATALOG, c.TABLE_SCHEMA, c.TABLE_NAME, c.CONSTRAINT_TYPE, 'NO' AS IS_DEFERRABLE,"
                    + " 'NO' AS INITIALLY_DEFERRED, 'NO' AS ENFORCED FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c"
                    + keys + ")";
            case "KEY_COLUMN_USAGE":
                return "(SELECT " + project + " AS CONSTRAINT_CATALOG, c.CONSTRAINT_SCHEMA, " + name + ", " + project
                    + " AS TABLE_CATALOG, c.TABLE_SCHEMA, c.TABLE_NAME, k.COLUMN_NAME, k.ORDINAL_POSITION,"
                    + " k.POSITION_IN_UNIQUE_CONSTRAINT FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c" + constraintColumns
                    + "c.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = c.CONSTRAINT_NAME" + keys + ")";
            case "CONSTRAINT_COLUMN_USAGE":
                // The columns of a primary key, and for a foreign key those of the key it references.
                return "(SELECT " + project + " AS TABLE_CATALOG, k.TABLE_SCHEMA, k.TABLE_NAME, k.COLUMN_NAME, "
                    + project + " AS CONSTRAINT_CATALOG, c.CONSTRAINT_SCHEMA, " + name
                    + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c"
                    + " LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r"
                    + " ON r.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA AND r.CONSTRAINT_NAME = c.CONSTRAINT_NAME"
                    + constraintColumns
                    + "COALESCE(r.UNIQUE_CONSTRAINT_SCHEMA, c.CONSTRAINT_SCHEMA)"
                    + " AND k.CONSTRAINT_NAME = COALESCE(r.UNIQUE_CONSTRAINT_NAME, c.CONSTRAINT_NAME)" + keys + ")";
            default:
                throw GoogleApiException.invalidQuery("INFORMATION_SCHEMA." + view
                    + " is not served by the BigQuery stand-in");
        }
    }

    /** @return A table name without the held project: [dataset, table] or [table]. */
    private List<String> resolveTable(List<String> parts) throws GoogleApiException {
        if (parts.size() >= 3) {
            if (!parts.get(0).equals(m_projectId)) {
                throw GoogleApiException.projectNotFound(parts.get(0));
            }
            return parts.subList(1, parts.size());
        }
        return parts;
    }

    /** @return A dataset name without the held project. */
    private List<String> resolveDataset(List<String> parts) throws GoogleApiException {
        if (parts.size() == 2) {
            if (!parts.get(0).equals(m_projectId)) {
                throw GoogleApiException.projectNotFound(parts.get(0));
            }
            return parts.subList(1, 2);
        }
        return parts;
    }

    /** @return The statement type BigQuery reports (SELECT, INSERT, CREATE_TABLE, BEGIN_TRANSACTION, ...). */
    private static String statementType(List<Token> tokens) throws GoogleApiException {
        List<String> words = new ArrayList<>();
        boolean asSelect = false;
        int depth = 0;
        String previous = null;
        for (Token t : tokens) {
            if (t.kind == Kind.SPACE) {
                continue;
            }
            if (t.isSymbol("(")) {
                if (words.isEmpty()) {
                    return "SELECT";
                }
                if (0 == depth && "AS".equals(previous)) {
                    asSelect = true;
                }
                depth++;
            } else if (t.isSymbol(")")) {
                depth--;
            }
            String u = t.upper();
            if (0 == depth && "AS".equals(previous) && ("SELECT".equals(u) || "WITH".equals(u))) {
                asSelect = true;
            }
            if (null != u && words.size() < 8) {
                words.add(u);
            }
            previous = (0 == depth) ? u : previous;
        }
        if (words.isEmpty()) {
            throw GoogleApiException.invalidQuery("Syntax error: Unexpected end of script");
        }
        String first = words.get(0);
        switch (first) {
            case "SELECT":
            case "WITH":
                return "SELECT";
            case "INSERT":
            case "UPDATE":
            case "DELETE":
            case "MERGE":
                return first;
            case "TRUNCATE":
                return "TRUNCATE_TABLE";
            case "BEGIN":
            case "START":
                if (words.size() == 1 || (words.size() == 2 && words.get(1).equals("TRANSACTION"))) {
                    return "BEGIN_TRANSACTION";
                }
                throw GoogleApiException.invalidQuery("BEGIN ... END blocks are not supported by the BigQuery stand-in");
            case "COMMIT":
                return "COMMIT_TRANSACTION";
            case "ROLLBACK":
                return "ROLLBACK_TRANSACTION";
            case "CREATE":
            case "DROP":
            case "ALTER": {
                String kind = null;
                for (int k = 1; k < words.size() && null == kind; k++) {
                    String w = words.get(k);
                    if (w.equals("TABLE") || w.equals("VIEW") || w.equals("SCHEMA") || w.equals("FUNCTION")
                        || w.equals("PROCEDURE")) {
                        kind = w;
                        if (k > 1 && words.get(k - 1).equals("MATERIALIZED")) {
                            kind = "MATERIALIZED_VIEW";
                        }
                    }
                }
                if (null == kind) {
                    return first;
                }
                if (first.equals("CREATE") && kind.equals("TABLE") && asSelect) {
                    return "CREATE_TABLE_AS_SELECT";
                }
                return first + "_" + kind;
            }
            default:
                return first;
        }
    }

    /** @return The names in the parenthesised list that starts at the given token. */
    private static List<String> columnList(List<Token> tokens, int open) {
        List<String> names = new ArrayList<>();
        int close = matchingParen(tokens, open);
        for (int k = open + 1; k < close; k++) {
            Token t = tokens.get(k);
            if (t.kind == Kind.WORD) {
                names.add(t.text);
            } else if (t.kind == Kind.QUOTED) {
                names.add(t.value);
            }
        }
        return Collections.unmodifiableList(names);
    }

    private static int matchingParen(List<Token> tokens, int open) {
        int depth = 0;
        for (int k = open; k < tokens.size(); k++) {
            Token t = tokens.get(k);
            if (t.isSymbol("(")) {
                depth++;
            } else if (t.isSymbol(")")) {
                depth--;
                if (0 == depth) {
                    return k;
                }
            }
        }
        return tokens.size() - 1;
    }

    private static int nextSignificant(List<Token> tokens, int from) {
        int k = from;
        while (k < tokens.size() && tokens.get(k).kind == Kind.SPACE) {
            k++;
        }
        return k;
    }

    /** @return The index after the name parts (and dots between them, without blanks) that start at the index. */
    private static int pathEnd(List<Token> tokens, int start) {
        int k = start + 1;
        while (k + 1 < tokens.size() && tokens.get(k).isSymbol(".") && tokens.get(k + 1).isName()) {
            k += 2;
        }
        return k;
    }

    /** @return An H2 literal for DATE/TIME/DATETIME/TIMESTAMP/NUMERIC/BIGNUMERIC 'text', or null. */
    private static String typedLiteral(String upper, String text) throws GoogleApiException {
        switch (upper) {
            case "DATE":
                return "DATE " + h2String(text.trim());
            case "TIME":
                return "TIME " + h2String(text.trim());
            case "DATETIME":
                return "TIMESTAMP " + h2String(text.trim().replace('T', ' '));
            case "TIMESTAMP": {
                OffsetDateTime ts;
                try {
                    ts = BigQueryTypes.parseTimestamp(text);
                } catch (RuntimeException e) {
                    throw GoogleApiException.invalidQuery("Invalid TIMESTAMP literal: '" + text + "'");
                }
                return "TIMESTAMP WITH TIME ZONE " + h2String(
                    ts.toLocalDate() + " " + BigQueryTypes.timeText(ts.toLocalTime()) + "+00:00");
            }
            case "NUMERIC":
            case "DECIMAL":
                return "CAST(" + h2String(text.trim()) + " AS NUMERIC(38,9))";
            case "BIGNUMERIC":
            case "BIGDECIMAL":
                return "CAST(" + h2String(text.trim()) + " AS NUMERIC(76,38))";
            default:
                return null;
        }
    }

    private static String h2String(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    private static String h2Bytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2 + 3).append("X'");
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.append('\'').toString();
    }

    private static String quoteParts(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append('"').append(p.replace("\"", "\"\"")).append('"');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------------------------
    // Tokenizer

    /**
     * @param legacySql Whether [project:dataset.table] is a name (legacy SQL), rather than the symbols "[" and "]".
     */
    private static List<Token> tokenize(String sql, boolean legacySql) throws GoogleApiException {
        List<Token> tokens = new ArrayList<>();
        int n = sql.length();
        int i = 0;
        Token lastSignificant = null;
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            Token token;
            if (Character.isWhitespace(c)) {
                while (i < n && Character.isWhitespace(sql.charAt(i))) {
                    i++;
                }
                token = new Token(Kind.SPACE, sql.substring(start, i), start);
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                i = lineEnd(sql, i);
                token = new Token(Kind.SPACE, sql.substring(start, i), start);
            } else if (c == '#') {
                i = lineEnd(sql, i);
                token = new Token(Kind.SPACE, "--" + sql.substring(start + 1, i), start);
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int close = sql.indexOf("*/", i + 2);
                i = (close < 0) ? n : close + 2;
                token = new Token(Kind.SPACE, sql.substring(start, i), start);
            } else if (c == '`') {
                int close = sql.indexOf('`', i + 1);
                if (close < 0) {
                    // The position is reported as [1:offset+1], counted over the whole text, which
                    // is also the form used for unclosed strings below. For text with line breaks
                    // this differs from BigQuery's [line:column].
                    throw GoogleApiException.invalidQuery("Syntax error: Unclosed identifier literal at [1:" + (start + 1) + "]");
                }
                i = close + 1;
                token = new Token(Kind.QUOTED, sql.substring(start, i), start);
                token.value = sql.substring(start + 1, close);
            } else if (legacySql && c == '[' && sql.indexOf(']', i) > 0) {
                i = sql.indexOf(']', i) + 1;
                token = new Token(Kind.QUOTED, sql.substring(start, i), start);
                token.value = sql.substring(start + 1, i - 1).replace(':', '.');
            } else if (isStringStart(sql, i)) {
                int prefix = 0;
                boolean raw = false;
                boolean bytes = false;
                while (sql.charAt(i + prefix) != '\'' && sql.charAt(i + prefix) != '"') {
                    char p = Character.toLowerCase(sql.charAt(i + prefix));
                    raw |= p == 'r';
                    bytes |= p == 'b';
                    prefix++;
                }
                i += prefix;
                char quote = sql.charAt(i);
                boolean triple = sql.startsWith("" + quote + quote + quote, i);
                int contentStart = i + (triple ? 3 : 1);
                int k = contentStart;
                int contentEnd = -1;
                while (k < n) {
                    char ch = sql.charAt(k);
                    if (ch == '\\' && !raw) {
                        k += 2;
                        continue;
                    }
                    if (ch == '\\' && raw) {
                        k += 2;
                        continue;
                    }
                    if (triple ? sql.startsWith("" + quote + quote + quote, k) : ch == quote) {
                        contentEnd = k;
                        break;
                    }
                    k++;
                }
                if (contentEnd < 0) {
                    throw GoogleApiException.invalidQuery("Syntax error: Unclosed string literal at [1:" + (start + 1) + "]");
                }
                i = contentEnd + (triple ? 3 : 1);
                String content = sql.substring(contentStart, contentEnd);
                if (bytes) {
                    token = new Token(Kind.BYTES, sql.substring(start, i), start);
                    token.bytes = unescape(content, raw, true);
                } else {
                    token = new Token(Kind.STRING, sql.substring(start, i), start);
                    token.value = new String(unescape(content, raw, false), StandardCharsets.UTF_8);
                }
            } else if (Character.isDigit(c) && !afterDot(tokens)
                || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)) && !afterName(tokens))) {
                if (c == '0' && i + 1 < n && (sql.charAt(i + 1) == 'x' || sql.charAt(i + 1) == 'X')) {
                    i += 2;
                    while (i < n && Character.digit(sql.charAt(i), 16) >= 0) {
                        i++;
                    }
                } else {
                    while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                        i++;
                    }
                    if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
                        int e = i + 1;
                        if (e < n && (sql.charAt(e) == '+' || sql.charAt(e) == '-')) {
                            e++;
                        }
                        if (e < n && Character.isDigit(sql.charAt(e))) {
                            i = e;
                            while (i < n && Character.isDigit(sql.charAt(i))) {
                                i++;
                            }
                        }
                    }
                }
                token = new Token(Kind.NUMBER, sql.substring(start, i), start);
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                boolean hyphens = null != lastSignificant && lastSignificant.kind == Kind.WORD
                    && TABLE_KEYWORDS.contains(lastSignificant.upper());
                while (i < n) {
                    char ch = sql.charAt(i);
                    if (Character.isLetterOrDigit(ch) || ch == '_') {
                        i++;
                    } else if (hyphens && ch == '-' && i + 1 < n && Character.isLetterOrDigit(sql.charAt(i + 1))) {
                        i++;
                    } else {
                        break;
                    }
                }
                token = new Token(Kind.WORD, sql.substring(start, i), start);
            } else if (c == '@' && i + 1 < n && (Character.isLetter(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
                // BigQuery accepts named @ parameters. Here any @ followed by a letter or
                // underscore ends tokenizing with this error, so such a statement is never
                // translated.
                throw GoogleApiException.invalidQuery("Named query parameters (@name) are not supported by the BigQuery"
                    + " stand-in: use positional parameters (?)");
            } else if (c == '?') {
                i++;
                token = new Token(Kind.PARAM, "?", start);
            } else if (c == ';') {
                i++;
                token = new Token(Kind.SEMI, ";", start);
            } else {
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=")
                    || two.equals("||") || two.equals("<<") || two.equals(">>") || two.equals("=>")) {
                    i += 2;
                } else {
                    i++;
                }
                token = new Token(Kind.SYMBOL, sql.substring(start, i), start);
            }
            tokens.add(token);
            if (token.kind != Kind.SPACE) {
                lastSignificant = token;
            }
        }
        return tokens;
    }

    /** Whether the last token is a dot right after a name, so digits here start a name part (ds.2020_t). */
    private static boolean afterDot(List<Token> tokens) {
        int size = tokens.size();
        return size >= 2 && tokens.get(size - 1).isSymbol(".") && tokens.get(size - 2).isName();
    }

    /** Whether the last token is a name, so a dot here separates name parts. */
    private static boolean afterName(List<Token> tokens) {
        return !tokens.isEmpty() && tokens.get(tokens.size() - 1).isName();
    }

    private static boolean isStringStart(String sql, int i) {
        int n = sql.length();
        char c = sql.charAt(i);
        if (c == '\'' || c == '"') {
            return true;
        }
        for (int len = 1; len <= 2 && i + len < n; len++) {
            String prefix = sql.substring(i, i + len).toLowerCase(Locale.ROOT);
            boolean valid = len == 1 ? (prefix.equals("r") || prefix.equals("b"))
                : (prefix.equals("rb") || prefix.equals("br"));
            if (!valid) {
                return false;
            }
            char q = sql.charAt(i + len);
            if (q == '\'' || q == '"') {
                return i == 0 || !(Character.isLetterOrDigit(sql.charAt(i - 1)) || sql.charAt(i - 1) == '_');
            }
        }
        return false;
    }

    private static int lineEnd(String sql, int from) {
        int nl = sql.indexOf('\n', from);
        return nl < 0 ? sql.length() : nl;
    }

    /** @return The bytes of a literal's content, its backslash escapes resolved unless raw. */
    private static byte[] unescape(String content, boolean raw, boolean bytesLiteral) throws GoogleApiException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length());
        int n = content.length();
        int i = 0;
        while (i < n) {
            char c = content.charAt(i);
            if (c != '\\' || raw) {
                int cp = content.codePointAt(i);
                writeUtf8(out, cp);
                i += Character.charCount(cp);
                continue;
            }
            if (i + 1 >= n) {
                throw GoogleApiException.invalidQuery("Syntax error: Illegal escape sequence: \\");
            }
            char e = content.charAt(i + 1);
            i += 2;
            switch (e) {
                case 'a': out.write(7); break;
                case 'b': out.write(8); break;
                case 'f': out.write(12); break;
                case 'n': out.write(10); break;
                case 'r': out.write(13); break;
                case 't': out.write(9); break;
                case 'v': out.write(11); break;
                case '\\': case '?': case '"': case '\'': case '`': out.write(e); break;
                case 'x': case 'X': {
                    int v = Integer.parseInt(content.substring(i, Math.min(n, i + 2)), 16);
                    i += 2;
                    if (bytesLiteral) {
                        out.write(v);
                    } else {
                        writeUtf8(out, v);
                    }
                    break;
                }
                case 'u': {
                    writeUtf8(out, Integer.parseInt(content.substring(i, i + 4), 16));
                    i += 4;
                    break;
                }
                case 'U': {
                    writeUtf8(out, Integer.parseInt(content.substring(i, i + 8), 16));
                    i += 8;
                    break;
                }
                default:
                    if (e >= '0' && e <= '7' && i + 1 < n) {
                        int v = Integer.parseInt(content.substring(i - 1, i + 2), 8);
                        i += 2;
                        if (bytesLiteral) {
                            out.write(v);
                        } else {
                            writeUtf8(out, v);
                        }
                        break;
                    }
                    throw GoogleApiException.invalidQuery("Syntax error: Illegal escape sequence: \\" + e);
            }
        }
        return out.toByteArray();
    }

    private static void writeUtf8(ByteArrayOutputStream out, int codePoint) {
        byte[] b = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
    }
}
