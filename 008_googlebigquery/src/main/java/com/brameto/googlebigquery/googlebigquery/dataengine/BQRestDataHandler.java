package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.util.Data;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.TableCell;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * This class contains the common functionality to facilitate data retrieval via
 * Rest API
 *
 */
public class BQRestDataHandler
{
   /**
    * Row index within the current page of results. It starts at -1 so that the first call to
    * moveToNextRow increments it to 0.
    */
   private int m_currPageRowNum;

   private BQBufferManager m_bufferManager;

   /**
    * Logger to use.
    */
   private final ILogger m_logger;

   /**
    * Warning listener for generating warnings.
    */
   private IWarningListener m_warningListener;

   /**
    * Query results for the active buffer.
    */
   private GetQueryResultsResponse m_bqResults = null;

   /**
    * Collection of row data.
    */
   private List<TableCell> m_rowData;

   public BQRestDataHandler(BQBufferManager bufferManager, GetQueryResultsResponse firstBuffer, ILogger logger, IWarningListener warningListener)
   {
      LogUtilities.logFunctionEntrance(logger);
      m_bqResults = firstBuffer;
      m_bufferManager = bufferManager;
      m_currPageRowNum = -1; // set the first Page Index to -1
      m_logger = logger;
      m_warningListener = warningListener;
   }
   
   /**
    * Sets up the data handler to move to the next row of the active buffer of
    * results.
    *
    * @return A boolean indicating whether the move was successful.
    */
   public boolean moveToNextRow() throws ErrorException
   {
      //There is no active buffer yet, go to the next buffer.
      if(null == m_bqResults)
      {
         // Large result sets start with no buffer, so the first page is fetched here. The row
         // index is still -1, so the check below selects row 0 of that page.
         m_bqResults = m_bufferManager.getNextBuffer();
      }
      // If its not the last row in the current buffer, increment the row index.
      if ((m_currPageRowNum + 1) < m_bqResults.getRows().size())
      {
         ++m_currPageRowNum;
      }
      /*
       * If it is, move to the next buffer.
       */
      else
      {
         // The current page is used up, so reading resumes at row 0 of the next page from the
         // buffer manager.
         m_bqResults = m_bufferManager.getNextBuffer();
         m_currPageRowNum = 0;
      }

      // retrieveData reads only these cells, so moveToNextRow must run before any column is read.
      m_rowData = m_bqResults.getRows().get(m_currPageRowNum).getF();

      // Always true. The caller detects the end of the results by comparing its own overall row
      // count with the total.
      return true;
   }

   /**
    * Retrieves the data that is requested by the application
    * 
    * @param p_column
    *           is the currCol indicating which column to retrieve data from
    * @param p_colMetadata
    *           The column meta data for that column
    * @param p_writeOffset
    *           offset to write the data to
    * @param p_length
    *           the length of the data in the column
    * @param p_out
    *           the DSI DataWrapper that will have the data of that column
    * @param p_parsedColType
    *           the SQL type of the column
    * @param p_typeMetadata
    *           the type metadata of the column
    * @return false if the value is null, otherwise the result of writing the
    *         value into p_out
    * @throws ErrorException
    */
   public boolean retrieveData(int p_column, BQColumnMetadata p_colMetadata, long p_writeOffset, long p_length, DataWrapper p_out,
         short p_parsedColType, TypeMetadata p_typeMetadata) throws ErrorException
   {
      Object fieldData = null;
      // p_column is a 0-based index into the cells of the current row.
      fieldData = m_rowData.get(p_column).getV();
      // If the value is SQL null, mark it as such.
      if (null == fieldData || Data.isNull(fieldData))
      {
         p_out.setNull(p_parsedColType);
         // false here means SQL NULL. The null type is set on p_out first.
         return false;
      }
      
      // Get the actual data from the column cell.
      String data = fieldData.toString();

      // Struct processing
      if ((p_colMetadata.isRecord() && null != p_colMetadata.getNestedTypes() && !p_colMetadata.isRepeated()))
      {
         // This branch handles a non-repeated record. It is written as {"v":{"f":[...]}} text and
         // returned as VARCHAR.
         StringBuilder strBuilder = new StringBuilder();
         BQRestParser.structToString(p_column,p_colMetadata,strBuilder, m_rowData);
         data = strBuilder.toString();
         return DSITypeUtilities.outputVarCharStringData(data, p_out, p_writeOffset, p_length);
      }
      else if (p_colMetadata.isRepeated())
      {
         // Repeated columns, including repeated records, are written as {"v":[...]} text and
         // returned as VARCHAR.
         StringBuilder strBuilder = new StringBuilder();
         BQRestParser.arrayToString(p_column,p_colMetadata,strBuilder, m_rowData);
         data = strBuilder.toString();
         return DSITypeUtilities.outputVarCharStringData(data, p_out, p_writeOffset, p_length);
      }
      // Scalar columns are converted from the cell's string form according to the parsed SQL type.
      return BQRestParser.getDataOldAPI(p_parsedColType, p_typeMetadata.getTypeName(), p_writeOffset, p_length, p_out, data, 
    		  m_logger, m_warningListener);

   }
}
