package com.brameto.googlebigquery.googlebigquery.utils;

/**
 * The {@code BQRegexUtils} class provides utility methods for building Regex patters.
 */

public class BQRegexUtils {

    /**
     * Keywords are written in upper case. The (?i) at the end of REGEX_PREFIX makes every pattern
     * built after it match them case-insensitively.
     */
    public static final String REGEX_ALTER_PATTERN = "ALTER";
    public static final String REGEX_BEGIN_PATTERN = "BEGIN";

    public static final String REGEX_CALL_PATTERN = "CALL";

    public static final String REGEX_CREATE_PATTERN = "CREATE";

    public static final String REGEX_DECLARE_PATTERN = "DECLARE";

    public static final String REGEX_DELETE_PATTERN = "DELETE";
    public static final String REGEX_DROP_PATTERN = "DROP";



    public static final String REGEX_FUNC_PATTERN = "FUNCTION";
    public static final String REGEX_IF_PATTERN = "IF";
    /**
     * The words are joined by exactly one literal space, so "IF" and "EXISTS" separated by other
     * whitespace do not match this literal.
     */
    public static final String REGEX_IFEXISTS_PATTERN = REGEX_IF_PATTERN + ' ' + "EXISTS";
    public static final String REGEX_INSERT_PATTERN = "INSERT";

    public static final String REGEX_LOOP_PATTERN = "LOOP";

    public static final String REGEX_LOOPBREAK_PATTERN = "BREAK";

    public static final String REGEX_LOOPCONTINUE_PATTERN = "CONTINUE";

    public static final String REGEX_LOOPITERATE_PATTERN = "ITERATE";

    public static final String REGEX_LOOPLEAVE_PATTERN = "LEAVE";

    public static final String REGEX_LOOPWHILE_PATTERN = "WHILE";

    public static final String REGEX_MERGE_PATTERN = "MERGE";
    public static final String REGEX_PROCEDURE_PATTERN = "PROCEDURE";

    public static final String REGEX_RAISE_PATTERN = "RAISE";
    public static final String REGEX_RETURN_PATTERN = "RETURN";
    public static final String REGEX_SET_PATTERN = "SET";
    public static final String REGEX_SETOPTIONS_PATTERN = REGEX_SET_PATTERN + ' ' + "OPTIONS";
    public static final String REGEX_TABLE_PATTERN = "TABLE";
    public static final String REGEX_UPDATE_PATTERN = "UPDATE";
    public static final String REGEX_VIEW_PATTERN = "VIEW";


    public static final String REGEX_COMMENT_PATTERN = "\\s*(?:\\/\\*(?s).*?\\*\\/)*\\s*";
    public static final String REGEX_WHITESPACEPLUS_PATTERN = "(\\s)+";
    /**
     * A keyword counts only at the start of input, or after ';' followed by at least one
     * whitespace character, then optional comments. For example, "x; INSERT" matches but
     * "x;INSERT" does not.
     */
    public static final String REGEX_PREFIX = "(^|;" + REGEX_WHITESPACEPLUS_PATTERN + ")"
            + REGEX_COMMENT_PATTERN + "(?i)";
    /**
     * Either one or more whitespace characters or the comment pattern. Since the comment pattern
     * can be empty, this separator can match nothing.
     */
    public static final String REGEX_COMMENTORWHITESPACE_PATTERN = '(' + REGEX_WHITESPACEPLUS_PATTERN
            + '|' + REGEX_COMMENT_PATTERN + ')';
    /**
     * "OR REPLACE" is optional and written with one literal space.
     */
    public static final String REGEX_CREATEORREPLACE_PATTERN = "CREATE"
            + REGEX_COMMENTORWHITESPACE_PATTERN + "(" + "OR REPLACE" + ")?";

    /**
     * Appends "(ALTER sep (TABLE|VIEW)(IF EXISTS)?(.+)(sep SET OPTIONS))", where sep is the
     * comment-or-whitespace pattern. The greedy .+ backtracks, so SET OPTIONS must appear
     * somewhere after the object name.
     */
    public static void buildAlterDdlRegex(StringBuilder regexBuilder) {
        // Surround the REGEX in parenthesis to association within groups of precedence
        regexBuilder.append("(");

        // "ALTER"
        String alter = REGEX_ALTER_PATTERN;

        // "TABLE|VIEW"
        String tableOrView = null;
        {
            StringBuilder tableOrViewBuilder = new StringBuilder();
            buildOrBlock(tableOrViewBuilder, REGEX_TABLE_PATTERN, REGEX_VIEW_PATTERN);
            tableOrView = tableOrViewBuilder.toString();
        }

        // "IF EXISTS"
        String ifExists = REGEX_IFEXISTS_PATTERN;

        // ".+"
        String allAndAny = ".+";

        // "SET OPTIONS"
        String setOptions = REGEX_SETOPTIONS_PATTERN;

        // Format query as alter pattern
        regexBuilder.append(alter)
                .append(REGEX_COMMENTORWHITESPACE_PATTERN)
                .append(tableOrView)
                .append('(' + ifExists + ")?")
                .append('(' + allAndAny + ')')
                .append('(' + REGEX_COMMENTORWHITESPACE_PATTERN + setOptions + ')');

        // Close group
        regexBuilder.append(")");
    }

    /**
     * Appends "((CREATE sep (OR REPLACE)?|DROP) sep (TABLE|VIEW) sep)". Only TABLE or VIEW
     * directly after the verb and separator is recognized.
     */
    public static void buildCreateDdlRegex(StringBuilder regexBuilder) {
        // Surround the REGEX in parenthesis to association within groups of precedence
        regexBuilder.append("(");

        // "CREATE OR REPLACE"
        String createOrReplace = REGEX_CREATEORREPLACE_PATTERN;

        // "DROP"
        String drop = REGEX_DROP_PATTERN;

        // "CREATE OR REPLACE"|"DROP"
        String createDrop = null;
        {
            StringBuilder createDropBuilder = new StringBuilder();
            buildOrBlock(createDropBuilder, createOrReplace, drop);

            createDrop = createDropBuilder.toString();
        }

        // "TABLE|VIEW"
        String tableOrView = null;

        {
            StringBuilder tableOrViewBuilder = new StringBuilder();
            buildOrBlock(tableOrViewBuilder, REGEX_TABLE_PATTERN, REGEX_VIEW_PATTERN);

            tableOrView = tableOrViewBuilder.toString();
        }

        // Format query as create pattern
        regexBuilder.append(createDrop)
                .append(REGEX_COMMENTORWHITESPACE_PATTERN)
                .append(tableOrView)
                .append(REGEX_COMMENTORWHITESPACE_PATTERN);

        // Close group
        regexBuilder.append(")");
    }


    /**
     * Builds a regex pattern for DDL queries.
     * @return Regex pattern as String
     */
    public static String buildDdlRegex() {
        // Create the builder using the prefix block.
        StringBuilder regexBuilder = new StringBuilder();
        // The result is the prefix, then (alter|create) as built above, then a trailing separator.
        regexBuilder.append(REGEX_PREFIX);

        // Build the create and alter blocks
        StringBuilder stringBuilderAlter = new StringBuilder();
        StringBuilder stringBuilderCreate = new StringBuilder();
        buildAlterDdlRegex(stringBuilderAlter);
        buildCreateDdlRegex(stringBuilderCreate);

        // group the two blocks
        buildOrBlock(regexBuilder, stringBuilderAlter.toString(), stringBuilderCreate.toString());
        regexBuilder.append(REGEX_COMMENTORWHITESPACE_PATTERN);

        // Return the result.
        return regexBuilder.toString();
    }

    /**
     * Builds a regex pattern for DML queries.
     * @return Regex pattern as String
     */
    public static String buildDmlRegex() {
        // Create the builder using the prefix block.
        StringBuilder regexBuilder = new StringBuilder();
        regexBuilder.append(REGEX_PREFIX);

        // "DELETE"
        String delete = REGEX_DELETE_PATTERN;

        // "INSERT"
        String insert = REGEX_INSERT_PATTERN;

        // "MERGE"
        String merge = REGEX_MERGE_PATTERN;

        // "UPDATE"
        String update = REGEX_UPDATE_PATTERN;

        // The result is the prefix, then (DELETE|INSERT|MERGE|UPDATE), then a separator.
        buildOrBlock(regexBuilder, delete, insert, merge, update);
        regexBuilder.append(REGEX_COMMENTORWHITESPACE_PATTERN);

        // Return the result.
        return regexBuilder.toString();
    }

    /**
     * Builds the prefix, then (CREATE [OR REPLACE]|DROP), a separator, (FUNCTION|PROCEDURE) and a
     * separator. There is no TABLE or VIEW branch, so it does not overlap buildCreateDdlRegex.
     */
    public static String buildFuncRegex() {
        // Create the builder using the prefix block.
        StringBuilder regexBuilder = new StringBuilder();
        regexBuilder.append(REGEX_PREFIX);

        // "CREATE OR REPLACE" or "DROP"
        String createOrReplace = REGEX_CREATEORREPLACE_PATTERN;
        String drop = REGEX_DROP_PATTERN;
        String createOrReplaceOrDrop;
        {
            StringBuilder schrodingerBuilder = new StringBuilder();
            buildOrBlock(schrodingerBuilder, createOrReplace, drop);

            createOrReplaceOrDrop = schrodingerBuilder.toString();
        }

        // "FUNCTION" or "PROCEDURE"
        String function = REGEX_FUNC_PATTERN;
        String procedure = REGEX_PROCEDURE_PATTERN;
        String functionOrProcedure;
        {
            StringBuilder schrodingerBuilder = new StringBuilder();
            buildOrBlock(schrodingerBuilder, function, procedure);

            functionOrProcedure = schrodingerBuilder.toString();
        }


        // Format query as function pattern
        regexBuilder.append(createOrReplaceOrDrop)
                .append(REGEX_COMMENTORWHITESPACE_PATTERN)
                .append(functionOrProcedure)
                .append(REGEX_COMMENTORWHITESPACE_PATTERN);

        // Return the result.
        return regexBuilder.toString();
    }

    /**
     * Appends a group to the provided {@link StringBuilder} in the form:
     * "(1st alternative|...|nth alternative)" for at least two alternatives, or an assertion error
     * will be thrown.
     *
     * @param stringBuilder the {@link StringBuilder} to append to
     * @param alternatives
     *        the alternatives for the group
     * @requires {@code stringBuilder != null && alternatives.length >= 2}
     */
    public static void buildOrBlock(final StringBuilder stringBuilder, final String... alternatives) {
        // The assert runs only with -ea. Otherwise a single alternative yields "(x)", and an empty
        // array throws ArrayIndexOutOfBoundsException.
        assert alternatives.length >= 2;

        // Open group and append first alternative
        stringBuilder.append('(' + alternatives[0]);

        // Append remaining alternative prepended with '|'
        for (int i = 1; alternatives.length > i; ++i) {
            // Alternatives are appended verbatim, not quoted, so they may themselves be regex
            // groups: ("TABLE", "VIEW") gives "(TABLE|VIEW)".
            stringBuilder.append('|' + alternatives[i]);
        }

        // Close group
        stringBuilder.append(')');
    }

    /**
     * Builds a regex for queries that should be modeled as scripts.
     *
     * @return Regex pattern that models queries as scripts.
     */
    public static String buildScriptRegex() {
        // Create the builder using the prefix block.
        StringBuilder regexBuilder = new StringBuilder();
        // The shape is the prefix, then a doubled group "((BEGIN|CALL|...|SET))" with no trailing
        // separator, so only the statement's leading word is tested.
        regexBuilder.append(REGEX_PREFIX);

        // Open group
        regexBuilder.append('(');

        // "BEGIN"
        String begin = REGEX_BEGIN_PATTERN;

        // "BREAK"
        String breaker = REGEX_LOOPBREAK_PATTERN;

        // "CALL"
        String call = REGEX_CALL_PATTERN;

        // "CONTINUE"
        String conitnue = REGEX_LOOPCONTINUE_PATTERN;

        // "DECLARE"
        String declare = REGEX_DECLARE_PATTERN;

        // "IF"
        String ifPattern = REGEX_IF_PATTERN;

        // "ITERATE"
        String iterate = REGEX_LOOPITERATE_PATTERN;

        // "LEAVE"
        String leave = REGEX_LOOPLEAVE_PATTERN;

        // "LOOP"
        String loop = REGEX_LOOP_PATTERN;

        // "RAISE"
        String raise = REGEX_RAISE_PATTERN;

        // "RETURN"
        String returnPattern = REGEX_RETURN_PATTERN;

        // "SET"
        String set = REGEX_SET_PATTERN;

        // "WHILE"
        String whilePattern = REGEX_LOOPWHILE_PATTERN;

        // Form regex for query modeled as scripts
        buildOrBlock(regexBuilder, begin, call, declare,
                ifPattern, loop, breaker, conitnue, iterate, leave,
                whilePattern, raise, returnPattern, set);

        // Close group
        regexBuilder.append(')');


        // Return the result.
        return regexBuilder.toString();
    }
}
