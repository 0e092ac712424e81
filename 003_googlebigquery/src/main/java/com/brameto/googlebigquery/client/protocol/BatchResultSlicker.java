package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.slick.IDeslicker;
import com.brameto.googlebigquery.client.protocol.slick.ISlickFactory;
import com.brameto.googlebigquery.client.protocol.slick.SlickUtils;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IBatchResult;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.support.Pair;
import com.brameto.googlebigquery.support.conv.ConverterConstants;
import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Deslicks batch execution results.
 */
public final class BatchResultSlicker
{
	private final ISerializer m_serializer;
	private final ISlickFactory m_slickFactory;
	
	public BatchResultSlicker(final ISerializer serializer,
							final ISlickFactory slickFactory)
	{
		m_serializer = serializer;
		m_slickFactory = slickFactory;
	}
	
	/**
	 * Both blocks come from the same buffer: the row-count block is read first and the error block
	 * second. Keep the calls in this order.
	 */
	public IBatchResult deslick(final ResizableByteBuffer serializedBytes) throws ErrorException
	{
		// Expect one column of row counts.
		final IDeslicker rowCountDeslicker = m_slickFactory.createDeslicker(SlickUtils.createSCColumns(Collections.singletonList(
																	  TypeMetadata.createTypeMetadata(Types.BIGINT, false))));
		m_serializer.deserializeDeslick(serializedBytes.getBuffer(), rowCountDeslicker);
		
		// Error rows.
		final IDeslicker errorDeslicker = m_slickFactory.createDeslicker(s_errorCols);
		m_serializer.deserializeDeslick(serializedBytes.getBuffer(), errorDeslicker);
		
		return new Results(rowCountDeslicker, errorDeslicker);
	}

	private final static class Results implements IBatchResult
	{
		private Iterator<Object> m_results;
		private Object m_current;
		
		public Results(final IDeslicker rowCountDeslicker,
					   final IDeslicker errorDeslicker) throws ErrorException
		{
			// Every row of both blocks is read here, in the constructor, so a malformed stream
			// fails before any result is handed out.
			m_results = getResults(rowCountDeslicker.getNumRows(), new RowCountIterator(rowCountDeslicker),
																   new MergedErrorIterator(errorDeslicker));
		}
		
		/**
		 * Each -1 row count is paired with the error whose parameter set equals its position in
		 * the output. For example, counts [5, -1, -1, 3] and errors keyed 1 and 2 give [5, error1,
		 * error2, 3]. With only an error keyed 2, position 1 gets UNKNOWN_BATCH_ERROR and position
		 * 2 gets that error. An error keyed below the current position means it was skipped, which
		 * is a communication error.
		 */
		private static Iterator<Object> getResults(final int numExpectedRows,
												   final RowCountIterator rowCountIt,
												   final MergedErrorIterator errorIt) throws ErrorException
		{
			final List<Object> results = new ArrayList<Object>(numExpectedRows);
			
			// Iterates through the rows of row counts and errors.
			Pair<Integer, ErrorException> nextError = getNextError(errorIt);
			while(rowCountIt.hasNext())
			{
				final Long rowCount = rowCountIt.next();
				// A count above the signed long range also arrives as -1, so it is matched against
				// the error rows like a null count.
				if(-1L == rowCount)
				{
					// -1 means that either..
					
					if(nextError == null || nextError.key() < results.size())
					{
						// ..we received fewer error rows than we should have.
						throw SCDriver.s_SCExceptionBuilder.createGeneralException(
								SCMessageKey.COMMUNICATION_ERROR.name());
					}
					else if(nextError.key() == results.size())
					{
						// ..we received a valid error result.
						results.add(nextError.value());
						nextError = getNextError(errorIt);
					}
					else
					{
						// ..we received the next error result but the previous error is missing.
						results.add(SCDriver.s_SCExceptionBuilder.createGeneralException(
								SCMessageKey.UNKNOWN_BATCH_ERROR.name()));
					}
				}
				else 
				{
					assert rowCount >= 0;
					
					// ..we received a valid row count.
					results.add(rowCount);
				}
			}
			
			// We received more error results than expected number of parameter sets.
			assert null == nextError;
			
			// Everything should be valid.
			assert results.size() == numExpectedRows;
			
			// The list cannot be modified, so callers see the results only in order, through
			// next().
			return Collections.unmodifiableList(results).listIterator();
		}

		/**
		 * If there is a remaining error, retrieve it. Else, return null.
		 * @param errorIt A MergedErrorIterator.
		 * @return The next error if there is one, else null.
		 */
		private static Pair<Integer, ErrorException> getNextError(final MergedErrorIterator errorIt)
		{
			final Pair<Integer, ErrorException> nextError;
			if(errorIt.hasNext())
			{
				nextError = errorIt.next();
			}
			else
			{
				nextError = null;
			}
			return nextError;
		}
		
		/**
		 * Sets m_current. getRowCount and getError are only meaningful after this returns ROWCOUNT
		 * or ERROR respectively. The wrong accessor fails its cast, and before the first call both
		 * return null.
		 */
		@Override
		public ResultType next() throws ErrorException
		{
			final ResultType result;
			if(m_results.hasNext())
			{
				m_current = m_results.next();
				if(m_current instanceof Long)
				{
					result = ResultType.ROWCOUNT;
				}
				else
				{
					assert m_current instanceof ErrorException;
					
					result = ResultType.ERROR;
				}
			}
			else
			{
				result = ResultType.NO_MORE_RESULTS;
			}
			return result;
		}

		@Override
		public Long getRowCount() throws ErrorException
		{
			return (Long)m_current;
		}

		@Override
		public ErrorException getError() throws ErrorException
		{
			return (ErrorException)m_current;
		}

		@Override
		public void close()
		{
			m_results = null;
			m_current = null;
		}
	}
	
	/**
	 * Iterates over the deslicked rows of row counts.
	 * A null row count is returned as -1.
	 */
	private final static class RowCountIterator extends DeslickIterator<Long>
	{
		private final DataWrapper m_dataWrapper;
		private final List<DataWrapper> m_dataWrapperList; 

		public RowCountIterator(final IDeslicker deslicker) throws ErrorException
		{
			super(deslicker);
			
			// One wrapper is reused for every row. Each deslickRow overwrites it, so its value
			// must be read before the next move.
			m_dataWrapper = new DataWrapper();
			m_dataWrapperList = Collections.singletonList(m_dataWrapper);
			
			// Reading ahead needs m_dataWrapperList, so init() runs only after the fields are
			// assigned, not in the base constructor.
			init();
		}
		
		@Override
		protected Long getNextValue(final IDeslicker deslicker) throws ErrorException
		{
			deslicker.deslickRow(m_dataWrapperList);
			final BigInteger rowCount;
			try
			{
				rowCount = m_dataWrapper.getBigInt();
			}
			catch (IncorrectTypeException e)
			{
				// Should not happen since the column is of type BIGINT.
				throw new RuntimeException(e);
			}
			
			// When the row count is null, this means that there is an error to be processed.
			// Return -1 as a marker, as it's an invalid row count.
			final Long result;
			if(null == rowCount)
			{
				result = -1L;
			}
			else if(rowCount.signum() < 0)
			{
				throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name());
			}
			else if(rowCount.compareTo(ConverterConstants.SIGNED_BIGINT_MAX) == 1)
			{
				// The driver can't represent numbers outside this range.
				result = -1L;
			}
			else
			{
				// Safe because the value was checked to be between 0 and the signed long maximum.
				result = rowCount.longValue();
			}
			return result;
		}
	}
	
	/**
	 * Retrieves errors ordered by parameter set and unions multiple errors for a single parameter set.
	 */
	private final static class MergedErrorIterator implements Iterator<Pair<Integer, ErrorException>>
	{
		private final ErrorIterator m_wrapped;
		private Pair<Integer, ErrorException> m_peeked;
		private Pair<Integer, ErrorException> m_nextResult;
		private int m_highestSeenParameterSet = -1;
		
		public MergedErrorIterator(final IDeslicker errorDeslicker) throws ErrorException
		{
			m_wrapped = new ErrorIterator(errorDeslicker);
			// Primes the first merged result so hasNext() works before any call to next().
			getNext();
		}
		
		@Override
		public boolean hasNext()
		{
			return null != m_nextResult;
		}

		/**
		 * Returns the next parameter set and error in the error result set.
		 * If multiple errors have the same parameter set, they are removed from the
		 * result set and instead added to a single exception by adding it as a suppressed
		 * exception.
		 */
		@Override
		public Pair<Integer, ErrorException> next()
		{
			if(!hasNext())
			{
				throw new NoSuchElementException();
			}
			
			final Pair<Integer, ErrorException> result = m_nextResult;
			getNext();
			return result;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Collapses consecutive rows with the same parameter set into one exception, with the
		 * later ones attached as suppressed. For example, keys (1,a), (1,b), (3,c) yield (1, a
		 * with b suppressed) and then (3, c). Between calls, m_peeked holds the first row of the
		 * next group. Merging relies on the rows arriving sorted by parameter set.
		 */
		private void getNext()
		{
			m_nextResult = null;
			
			if(null == m_peeked && !m_wrapped.hasNext())
			{
				return;
			}
			
			Label_Loop:
			while(true)
			{
				// The input is exhausted after at least one row was taken, so the current group is
				// complete.
				if(null == m_peeked && !m_wrapped.hasNext())
				{
					assert null != m_nextResult;
					return;
				}

				if(null == m_peeked)
				{
					m_peeked = m_wrapped.next();
				}

				if(null == m_nextResult)
				{
					m_nextResult = m_peeked;
					m_peeked = null;
				}
				else if(m_nextResult.key().equals(m_peeked.key()))
				{
					m_nextResult.value().addSuppressedCustom(m_peeked.value());
					m_peeked = null;
				}
				else
				{
					// A different key starts the next group. It stays in m_peeked for the
					// following call.
					break Label_Loop;
				}
			}
			
			// The error results should be ordered by error parameter set, and contain no duplicates.
			assert m_peeked.key() > m_highestSeenParameterSet;
			m_highestSeenParameterSet = m_peeked.key();
		}
		
	}
	
	/**
	 * Iterates over the deslicked rows of errors.
	 */
	private final static class ErrorIterator extends DeslickIterator<Pair<Integer, ErrorException>>
	{
		private final List<DataWrapper> m_dataWrapperList;

		public ErrorIterator(final IDeslicker errorDeslicker) throws ErrorException
		{
			super(errorDeslicker);
			
			m_dataWrapperList = SlickUtils.createDataWrappers(s_errorCols.size());
			
			// Must follow the assignment of m_dataWrapperList, because the first row is read here.
			init();
		}

		@Override
		protected Pair<Integer, ErrorException> getNextValue(final IDeslicker deslicker) throws ErrorException
		{
			deslicker.deslickRow(m_dataWrapperList);
			
			// Verify that all columns are non-null within this set of wrappers.
			for(final DataWrapper dataWrapper : m_dataWrapperList)
			{
				// A null in any column, including ones declared nullable, is rejected as a
				// communication error.
				if(dataWrapper.isNull())
				{
					throw SCDriver.s_SCExceptionBuilder.createGeneralException(
							SCMessageKey.COMMUNICATION_ERROR.name());
				}
			}
			
			final BigInteger parameterSetNumberBigInt;
			try
			{
				parameterSetNumberBigInt = m_dataWrapperList.get(PARAMSET_COL).getBigInt();
			}
			catch(final IncorrectTypeException e)
			{
				throw new RuntimeException(e);
			}
			if(parameterSetNumberBigInt.signum() < 0)
			{
				throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name());
			}
			else if(parameterSetNumberBigInt.compareTo(ConverterConstants.SIGNED_INT_MAX) == 1)
			{
				// Parameter set numbers must fit in a signed int.
				throw new ArithmeticException();
			}
			
			// intValue() cannot lose bits here, because the range 0 to Integer.MAX_VALUE was
			// checked above.
			return new Pair<>(parameterSetNumberBigInt.intValue(), createException());
		}

		/**
		 * Row and column are -1 because error rows carry only a parameter set, not a position.
		 */
		private ErrorException createException()
		{
			try
			{
				// Populate what we know from the columns.
				return new ErrorException(
						DiagState.getDiagState(m_dataWrapperList.get(DIAGSTATE_COL).getInteger()),
						m_dataWrapperList.get(SQLSTATE_COL).getVarChar(),
						m_dataWrapperList.get(MESSAGE_COL).getVarChar(),
						m_dataWrapperList.get(NATIVE_ERROR_COL).getInteger(),
						-1,
						-1);
			}
			catch (IncorrectTypeException e)
			{
				// Should not happen since the columns are correctly declared.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * A stateful iterator over a deslicker which reads one value ahead.
	 */
	private abstract static class DeslickIterator<T> implements Iterator<T>
	{
		private final IDeslicker m_deslicker;
		private T m_nextValue;
		
		public DeslickIterator(final IDeslicker deslicker) throws ErrorException
		{
			m_deslicker = deslicker;
		}

		@Override
		public boolean hasNext()
		{
			return null != m_nextValue;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public T next()
		{
			// Only an assertion guards this. With assertions off, calling past the end returns
			// null instead of throwing.
			assert hasNext();
			final T result = m_nextValue;
			try
			{
				getNext();
			}
			catch (ErrorException e)
			{
				// Iterator.next() cannot throw checked exceptions.
				throw new RuntimeException(e);
			}
			return result;
		}
		
		protected void init() throws ErrorException
		{
			getNext();
		}

		abstract protected T getNextValue(final IDeslicker deslicker) throws ErrorException;

		/**
		 * A null m_nextValue marks the end of the data, so getNextValue must never return null for
		 * a row that exists.
		 */
		private void getNext() throws ErrorException
		{
			m_nextValue = null;
			if(m_deslicker.move())
			{
				m_nextValue = getNextValue(m_deslicker);
				assert null != m_nextValue;
			}
		}
	}
	
	// Column order of the error rows.
	private static int PARAMSET_COL = 0;
	private static int NATIVE_ERROR_COL = 1;
	private static int SQLSTATE_COL = 2;
	private static int DIAGSTATE_COL = 3;
	private static int MESSAGE_COL = 4;
	/**
	 * The types must line up with the index constants above: 0 BIGINT parameter set, 1 INTEGER
	 * native error, 2 VARCHAR SQL state, 3 INTEGER diag state, 4 VARCHAR message.
	 */
	private static final List<SCColumn> s_errorCols;
	static
	{
		try
		{
			s_errorCols = Collections.unmodifiableList(SlickUtils.createSCColumns(
					Arrays.asList(TypeMetadata.createTypeMetadata(Types.BIGINT, false),
								  TypeMetadata.createTypeMetadata(Types.INTEGER, true),
								  TypeMetadata.createTypeMetadata(Types.VARCHAR),
								  TypeMetadata.createTypeMetadata(Types.INTEGER, true),
								  TypeMetadata.createTypeMetadata(Types.VARCHAR))));
		}
		catch (ErrorException e)
		{
			// Should not happen since the columns are correctly declared.
			throw new RuntimeException(e);
		}
	}
}
