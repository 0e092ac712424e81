package com.brameto.googlebigquery.stubs;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for BigQuery's type system, used because Google's servers cannot be reached from the machines that build
 * and test this driver. It maps the H2 types that hold the stand-in's data to BigQuery's schema types
 * (INT64/BIGINT, FLOAT64/DOUBLE PRECISION, NUMERIC/NUMERIC(38,9), BIGNUMERIC/NUMERIC(76,38), BOOL/BOOLEAN,
 * STRING/VARCHAR, BYTES/VARBINARY, DATE, TIME/TIME(6), DATETIME/TIMESTAMP(6), TIMESTAMP/TIMESTAMP(6) WITH TIME ZONE),
 * writes cell values as the REST API writes them (strings; TIMESTAMP as epoch seconds such as
 * {@code 1.700000000123456E9}) and converts the string values of query parameters back to Java values.
 */
final class BigQueryTypes {
    private static final BigDecimal SCIENTIFIC_ABOVE = new BigDecimal("1E7");
    private static final BigDecimal SCIENTIFIC_BELOW = new BigDecimal("1E-3");
    private static final Pattern TIMESTAMP_TEXT = Pattern.compile(
        "(\\d{4}-\\d{1,2}-\\d{1,2})(?:[Tt ](\\d{1,2}:\\d{2}(?::\\d{2}(?:\\.\\d{1,9})?)?))?\\s*(Z|z|UTC|[+-]\\d{1,2}(?::?\\d{2})?)?");

    private BigQueryTypes() {
    }

    /**
     * @return The BigQuery schema type (INTEGER, FLOAT, NUMERIC, BIGNUMERIC, BOOLEAN, STRING, BYTES, DATE, TIME,
     *         DATETIME, TIMESTAMP) of a JDBC type of H2's result or parameter metadata.
     */
    static String fromJdbc(int sqlType, int precision, int scale) {
        switch (sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.NULL:
                return "INTEGER";
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return "FLOAT";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return (precision > 38 || scale > 9) ? "BIGNUMERIC" : "NUMERIC";
            case Types.BOOLEAN:
            case Types.BIT:
                return "BOOLEAN";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "BYTES";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return "TIME";
            case Types.TIMESTAMP:
                return "DATETIME";
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP";
            default:
                return "STRING";
        }
    }

    /**
     * @return The BigQuery schema type of a column as H2's INFORMATION_SCHEMA.COLUMNS.DATA_TYPE names it.
     */
    static String fromH2DataType(String dataType, long precision, long scale) {
        String t = dataType.toUpperCase(Locale.ROOT);
        if (t.equals("BIGINT") || t.equals("INTEGER") || t.equals("SMALLINT") || t.equals("TINYINT")) {
            return "INTEGER";
        }
        if (t.equals("DOUBLE PRECISION") || t.equals("REAL") || t.equals("FLOAT") || t.equals("DECFLOAT")) {
            return "FLOAT";
        }
        if (t.equals("NUMERIC") || t.equals("DECIMAL")) {
            return (precision > 38 || scale > 9) ? "BIGNUMERIC" : "NUMERIC";
        }
        if (t.equals("BOOLEAN")) {
            return "BOOLEAN";
        }
        if (t.startsWith("BINARY") || t.equals("BLOB") || t.equals("BINARY LARGE OBJECT")) {
            return "BYTES";
        }
        if (t.equals("DATE")) {
            return "DATE";
        }
        if (t.startsWith("TIME") && !t.startsWith("TIMESTAMP")) {
            return "TIME";
        }
        if (t.equals("TIMESTAMP")) {
            return "DATETIME";
        }
        if (t.equals("TIMESTAMP WITH TIME ZONE")) {
            return "TIMESTAMP";
        }
        return "STRING";
    }

    /**
     * @return The GoogleSQL name (INT64, FLOAT64, BOOL, ...) of a schema type, as query parameter types are named.
     */
    static String standardSqlName(String schemaType) {
        switch (schemaType) {
            case "INTEGER": return "INT64";
            case "FLOAT": return "FLOAT64";
            case "BOOLEAN": return "BOOL";
            default: return schemaType;
        }
    }

    /**
     * @return The H2 type of a GoogleSQL type name, or null when the name is not a scalar BigQuery type.
     * @param hasParameters Whether "(...)" follows the name, as in NUMERIC(10, 2) or STRING(20).
     */
    static String toH2(String bigQueryType, boolean hasParameters) {
        switch (bigQueryType.toUpperCase(Locale.ROOT)) {
            case "INT64":
            case "INT":
            case "INTEGER":
            case "BIGINT":
            case "SMALLINT":
            case "TINYINT":
            case "BYTEINT":
                return "BIGINT";
            case "FLOAT64":
            case "FLOAT":
                return "DOUBLE PRECISION";
            case "NUMERIC":
            case "DECIMAL":
                return hasParameters ? "NUMERIC" : "NUMERIC(38,9)";
            case "BIGNUMERIC":
            case "BIGDECIMAL":
                return hasParameters ? "NUMERIC" : "NUMERIC(76,38)";
            case "BOOL":
            case "BOOLEAN":
                return "BOOLEAN";
            case "STRING":
                return "VARCHAR";
            case "BYTES":
                return "VARBINARY";
            case "DATE":
                return "DATE";
            case "TIME":
                return "TIME(6)";
            case "DATETIME":
                return "TIMESTAMP(6)";
            case "TIMESTAMP":
                return "TIMESTAMP(6) WITH TIME ZONE";
            default:
                return null;
        }
    }

    /**
     * @return The value of a result cell as BigQuery's REST API writes it, or null for SQL NULL.
     */
    static String cellValue(ResultSet rs, int column, String schemaType) throws SQLException {
        switch (schemaType) {
            case "INTEGER": {
                Object o = rs.getObject(column);
                if (null == o) {
                    return null;
                }
                return (o instanceof BigDecimal) ? ((BigDecimal) o).toPlainString() : o.toString();
            }
            case "FLOAT": {
                double d = rs.getDouble(column);
                return rs.wasNull() ? null : Double.toString(d);
            }
            case "NUMERIC":
            case "BIGNUMERIC": {
                BigDecimal d = rs.getBigDecimal(column);
                return (null == d) ? null : plainDecimal(d);
            }
            case "BOOLEAN": {
                boolean b = rs.getBoolean(column);
                return rs.wasNull() ? null : Boolean.toString(b);
            }
            case "BYTES": {
                byte[] bytes = rs.getBytes(column);
                return (null == bytes) ? null : Base64.getEncoder().encodeToString(bytes);
            }
            case "DATE": {
                LocalDate d = rs.getObject(column, LocalDate.class);
                return (null == d) ? null : d.toString();
            }
            case "TIME": {
                LocalTime t = rs.getObject(column, LocalTime.class);
                return (null == t) ? null : timeText(t);
            }
            case "DATETIME": {
                LocalDateTime t = rs.getObject(column, LocalDateTime.class);
                return (null == t) ? null : t.toLocalDate() + "T" + timeText(t.toLocalTime());
            }
            case "TIMESTAMP": {
                OffsetDateTime t = rs.getObject(column, OffsetDateTime.class);
                return (null == t) ? null : epochSecondsText(t.toInstant());
            }
            default:
                return rs.getString(column);
        }
    }

    /** @return A decimal without exponent and without trailing fraction zeros, e.g. "123.456". */
    static String plainDecimal(BigDecimal d) {
        if (0 == d.signum()) {
            return "0";
        }
        return d.stripTrailingZeros().toPlainString();
    }

    /** @return HH:mm:ss, with .ffffff when the time has microseconds. */
    static String timeText(LocalTime t) {
        StringBuilder sb = new StringBuilder(15);
        sb.append(String.format(Locale.ROOT, "%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond()));
        int micros = t.getNano() / 1000;
        if (0 != micros) {
            sb.append(String.format(Locale.ROOT, ".%06d", micros));
        }
        return sb.toString();
    }

    /**
     * @return The instant as seconds since the epoch, with microseconds, written as BigQuery writes TIMESTAMP cells:
     *         like Java's Double.toString (scientific from 10^7 on) but exact, e.g. "1.700000000123456E9".
     */
    static String epochSecondsText(Instant instant) {
        BigDecimal value = BigDecimal.valueOf(instant.getEpochSecond())
            .add(BigDecimal.valueOf(instant.getNano() / 1000, 6));
        if (0 == value.signum()) {
            return "0.0";
        }
        String sign = value.signum() < 0 ? "-" : "";
        BigDecimal abs = value.abs().stripTrailingZeros();
        if (abs.compareTo(SCIENTIFIC_ABOVE) >= 0 || abs.compareTo(SCIENTIFIC_BELOW) < 0) {
            String digits = abs.unscaledValue().toString();
            int exponent = digits.length() - 1 - abs.scale();
            String fraction = digits.length() > 1 ? digits.substring(1) : "0";
            return sign + digits.charAt(0) + "." + fraction + "E" + exponent;
        }
        String plain = abs.toPlainString();
        return sign + (plain.contains(".") ? plain : plain + ".0");
    }

    /** @return The java.sql.Types code of a GoogleSQL or schema type name, for binding a NULL. */
    static int jdbcType(String type) {
        switch (type.toUpperCase(Locale.ROOT)) {
            case "INT64": case "INTEGER": return Types.BIGINT;
            case "FLOAT64": case "FLOAT": return Types.DOUBLE;
            case "NUMERIC": case "BIGNUMERIC": return Types.NUMERIC;
            case "BOOL": case "BOOLEAN": return Types.BOOLEAN;
            case "BYTES": return Types.VARBINARY;
            case "DATE": return Types.DATE;
            case "TIME": return Types.TIME;
            case "DATETIME": return Types.TIMESTAMP;
            case "TIMESTAMP": return Types.TIMESTAMP_WITH_TIMEZONE;
            default: return Types.VARCHAR;
        }
    }

    /**
     * Binds a positional query parameter, converting its string value by its type as BigQuery does.
     * @throws GoogleApiException 400 invalidQuery when the value does not fit the type, or the type is not scalar.
     */
    static void bind(PreparedStatement ps, int index, String type, String value) throws SQLException, GoogleApiException {
        String t = (null == type) ? "STRING" : type.toUpperCase(Locale.ROOT);
        if (null == value) {
            ps.setNull(index, jdbcType(t));
            return;
        }
        try {
            switch (t) {
                case "INT64":
                case "INTEGER":
                    ps.setLong(index, parseLong(value.trim()));
                    break;
                case "FLOAT64":
                case "FLOAT":
                    ps.setDouble(index, Double.parseDouble(value.trim()));
                    break;
                case "NUMERIC":
                case "BIGNUMERIC":
                    ps.setBigDecimal(index, new BigDecimal(value.trim()));
                    break;
                case "BOOL":
                case "BOOLEAN":
                    ps.setBoolean(index, parseBoolean(value.trim()));
                    break;
                case "STRING":
                    ps.setString(index, value);
                    break;
                case "BYTES":
                    ps.setBytes(index, Base64.getMimeDecoder().decode(value));
                    break;
                case "DATE":
                    ps.setObject(index, LocalDate.parse(value.trim()));
                    break;
                case "TIME":
                    ps.setObject(index, LocalTime.parse(value.trim()));
                    break;
                case "DATETIME":
                    ps.setObject(index, LocalDateTime.parse(value.trim().replace(' ', 'T')));
                    break;
                case "TIMESTAMP":
                    ps.setObject(index, parseTimestamp(value));
                    break;
                // Every type outside the scalar names above is refused here, ARRAY and STRUCT
                // included, though BigQuery itself accepts ARRAY and STRUCT query parameters.
                default:
                    throw GoogleApiException.invalidQuery(
                        "Query parameter type " + type + " is not supported by the BigQuery stand-in");
            }
        } catch (RuntimeException e) {
            throw GoogleApiException.invalidQuery(
                "Invalid " + t + " value for query parameter " + index + ": " + value);
        }
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return new BigDecimal(text).longValueExact();
        }
    }

    private static boolean parseBoolean(String text) {
        if (text.equalsIgnoreCase("true") || text.equals("1")) {
            return true;
        }
        if (text.equalsIgnoreCase("false") || text.equals("0")) {
            return false;
        }
        throw new IllegalArgumentException(text);
    }

    /**
     * @return A TIMESTAMP text ("2020-01-02 03:04:05.123456+00", "...T...Z", "... UTC", or without zone, which means
     *         UTC) as an OffsetDateTime in UTC.
     */
    static OffsetDateTime parseTimestamp(String text) {
        Matcher m = TIMESTAMP_TEXT.matcher(text.trim());
        // Only Z, UTC and numeric offsets are read as zones. BigQuery also takes time zone names
        // such as America/Los_Angeles in TIMESTAMP text, which this stub rejects as not matching.
        if (!m.matches()) {
            throw new IllegalArgumentException(text);
        }
        String[] ymd = m.group(1).split("-");
        LocalDate date = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
        LocalTime time = LocalTime.MIDNIGHT;
        if (null != m.group(2)) {
            String timePart = m.group(2);
            if (timePart.indexOf(':') == timePart.lastIndexOf(':')) {
                timePart = timePart + ":00";
            }
            if (timePart.indexOf(':') == 1) {
                timePart = "0" + timePart;
            }
            time = LocalTime.parse(timePart);
        }
        ZoneOffset offset = ZoneOffset.UTC;
        String zone = m.group(3);
        if (null != zone && !zone.equalsIgnoreCase("Z") && !zone.equals("UTC")) {
            offset = ZoneOffset.of(normalizeOffset(zone));
        }
        return OffsetDateTime.of(date, time, offset).withOffsetSameInstant(ZoneOffset.UTC);
    }

    /** @return "+H", "+HH", "+HHMM" or "+HH:MM" as "+HH:MM". */
    static String normalizeOffset(String zone) {
        String sign = zone.substring(0, 1);
        String rest = zone.substring(1).replace(":", "");
        String hours;
        String minutes = "00";
        if (rest.length() <= 2) {
            hours = rest;
        } else {
            hours = rest.substring(0, rest.length() - 2);
            minutes = rest.substring(rest.length() - 2);
        }
        if (hours.length() == 1) {
            hours = "0" + hours;
        }
        return sign + hours + ":" + minutes;
    }
}
