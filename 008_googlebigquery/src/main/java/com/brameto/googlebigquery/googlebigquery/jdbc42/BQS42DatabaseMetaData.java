/*
 * Database metadata for JDBC 4.2 that fills in a missing schema for table and column lookups. It
 * uses the connection's default dataset, but only when the connection settings enable filtering on
 * that dataset. The default is read once at construction, and both result-building overrides are
 * synchronized on this instance.
 */
package com.brameto.googlebigquery.googlebigquery.jdbc42;

import com.google.api.services.bigquery.model.DatasetReference;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.jdbc.common.SConnection;
import com.brameto.googlebigquery.jdbc.jdbc42.S42DatabaseMetaData;
import com.brameto.googlebigquery.support.ILogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class BQS42DatabaseMetaData extends S42DatabaseMetaData {
  /**
   * A null value means no schema is substituted; it is assigned only in the constructor.
   */
  DatasetReference m_defaultDataSet = null;

  protected BQS42DatabaseMetaData(SConnection connection, ILogger logger) throws SQLException {
    super(connection, logger);
    BQConnection dsiConnection = (BQConnection) connection.getDSIConnection();
    m_defaultDataSet = dsiConnection.getSettings().m_defaultDataSet;
    // A configured default dataset is discarded unless the filter flag is on, which turns off
    // substitution for this object's lifetime.
    if (false == dsiConnection.getSettings().m_filterTablesOnDefaultDataset) {
      m_defaultDataSet = null;
    }
  }

  protected synchronized ResultSet createMetaDataResult(MetadataSourceID metadataSourceID,
      List<String> arguments) throws SQLException {
    // Use the default dataset when no schema argument is given
    switch (metadataSourceID) {
      case TABLES:
      case COLUMNS:
        // Index 1 is treated as the schema argument, and only a null entry is replaced, so an
        // explicit schema is kept. For example, a tables lookup with a null schema and a default
        // dataset "sales" proceeds with schema "sales". The list is changed in place, so it must
        // be mutable and hold at least two entries.
        if (null != m_defaultDataSet && null == arguments.get(1)) {
          arguments.set(1, m_defaultDataSet.getDatasetId());
        }
        break;
      default:
        break;
    }
    return super.createMetaDataResult(metadataSourceID, arguments);
  }

  /**
   * Only delegates; declaring it synchronized makes it share this object's lock with
   * createMetaDataResult.
   */
  protected synchronized ResultSet createUnorderedMetaDataResult(MetadataSourceID metadataSourceID,
      List<String> arguments) throws SQLException {
    return super.createUnorderedMetaDataResult(metadataSourceID, arguments);
  }
}
