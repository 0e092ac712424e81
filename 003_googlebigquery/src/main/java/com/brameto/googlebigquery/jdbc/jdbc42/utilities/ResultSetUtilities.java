/*
 * Registers getters that read a column from an IndexedJDBCDataSource and return it as a java.time
 * type. addGetters puts six anonymous Getter instances into the caller's map, keyed by target
 * class. Each getter later reads a date, timestamp or string at a zero-based column index,
 * converts it, and returns null when the source value is null. Offset and zoned results are
 * normalized to UTC, and the source timestamp's local fields are read in the JVM default zone.
 */
package com.brameto.googlebigquery.jdbc.jdbc42.utilities;

import com.brameto.googlebigquery.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.jdbc.interfaces.IndexedJDBCDataSource;

import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * Provides utilities methods that retrieve data from JDBC result sets.
 */
public class ResultSetUtilities {
    /**
     * Zone for ZonedDateTime results; being a region id, results carry the zone "UTC" rather than
     * the bare "Z" offset.
     */
    private static final ZoneId s_utcZoneId = ZoneId.of("UTC");

    /**
     * Map.put replaces any getter already registered for these six classes, so whichever registrar
     * runs last decides the getter for each java.time type.
     */
    public static void addGetters(Map<Class<?>, com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<?>> getters) {
        getters.put(LocalDate.class, s_localDateGetter);
        getters.put(LocalDateTime.class, s_localDateTimeGetter);
        getters.put(LocalTime.class, s_localTimeGetter);
        getters.put(OffsetDateTime.class, s_offsetDateTimeGetter);
        getters.put(ZonedDateTime.class, s_zonedDateTimeGetter);
        getters.put(Instant.class, s_instantGetter);
    }

    private static com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<LocalDate> s_localDateGetter = new com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<LocalDate>() {
        @Override
        public LocalDate get(IndexedJDBCDataSource dataSource, int zeroBasedColumnIndex, Class<LocalDate> dataType) throws SQLException {
            // Checked only when assertions are enabled; addGetters registers this getter under
            // LocalDate.class, which keeps it true for map lookups.
            assert dataType == LocalDate.class;
            java.sql.Date date = dataSource.getDate(zeroBasedColumnIndex);
            // SQL NULL stays null; any other value goes through the shared date conversion helper.
            return (date == null) ? null : NonTrivialJDBCConversions.sqlDateToLocalDate(date);
        }
    };

    private static com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<LocalDateTime> s_localDateTimeGetter = new com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<LocalDateTime>() {
        @Override
        public LocalDateTime get(IndexedJDBCDataSource dataSource, int zeroBasedColumnIndex, Class<LocalDateTime> dataType) throws SQLException {
            assert dataType == LocalDateTime.class;
            // Reads the timestamp form, so the data source's own timestamp conversion runs before
            // the LocalDateTime conversion.
            java.sql.Timestamp timestamp = dataSource.getTimestamp(zeroBasedColumnIndex);
            return (timestamp == null) ? null : NonTrivialJDBCConversions.timestampToLocalDateTime(timestamp);
        }
    };

    private static com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<LocalTime> s_localTimeGetter = new com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<LocalTime>() {
        @Override
        public LocalTime get(IndexedJDBCDataSource dataSource, int zeroBasedColumnIndex, Class<LocalTime> dataType) throws SQLException {
            assert dataType == LocalTime.class;
            // The time is parsed from the column's string form rather than read as a
            // java.sql.Time.
            String stringToParse = dataSource.getString(zeroBasedColumnIndex);
            try {
                return (stringToParse == null) ? null : NonTrivialJDBCConversions.stringToLocalTime(stringToParse, 9, null);
            } catch (ConversionFailed ex) {
                throw ExceptionConverter.getInstance().createConversionException(ex, LocalTime.class.getName(), dataSource.getWarningListener());
            }
        }
    };

    private static com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<OffsetDateTime> s_offsetDateTimeGetter = new com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<OffsetDateTime>() {
        @Override
        public OffsetDateTime get(IndexedJDBCDataSource dataSource, int zeroBasedColumnIndex, Class<OffsetDateTime> dataType) throws SQLException {
            assert dataType == OffsetDateTime.class;
            java.sql.Timestamp timestamp = dataSource.getTimestamp(zeroBasedColumnIndex);
            // The local fields are taken as JVM-default-zone time and then shifted to UTC: with a
            // default zone of UTC+02:00, 10:00 local becomes 08:00Z. In a DST overlap atZone picks
            // the earlier offset, and in a gap the time moves forward.
            return (timestamp == null) ? null :
                    NonTrivialJDBCConversions.timestampToLocalDateTime(timestamp).atZone(ZoneId.systemDefault()).toOffsetDateTime().withOffsetSameInstant(ZoneOffset.UTC);
        }
    };

    private static com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<ZonedDateTime> s_zonedDateTimeGetter = new com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<ZonedDateTime>() {
        @Override
        public ZonedDateTime get(IndexedJDBCDataSource dataSource, int zeroBasedColumnIndex, Class<ZonedDateTime> dataType) throws SQLException {
            assert dataType == ZonedDateTime.class;
            java.sql.Timestamp timestamp = dataSource.getTimestamp(zeroBasedColumnIndex);
            // Same default-zone interpretation as the OffsetDateTime getter, but the result keeps
            // the UTC region from s_utcZoneId.
            return (timestamp == null) ? null :
                    NonTrivialJDBCConversions.timestampToLocalDateTime(timestamp).atZone(ZoneId.systemDefault()).withZoneSameInstant(s_utcZoneId);
        }
    };


    private static com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<Instant> s_instantGetter = new com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<Instant>() {
        @Override
        public Instant get(IndexedJDBCDataSource dataSource, int zeroBasedColumnIndex, Class<Instant> dataType) throws SQLException {
            assert dataType == Instant.class;
            java.sql.Timestamp sqlTimestamp = dataSource.getTimestamp(zeroBasedColumnIndex);
            // Unlike the two getters above, this skips timestampToLocalDateTime and takes the
            // timestamp's instant directly, so the default zone plays no part.
            return (sqlTimestamp == null) ? null : sqlTimestamp.toInstant();
        }
    };
}
