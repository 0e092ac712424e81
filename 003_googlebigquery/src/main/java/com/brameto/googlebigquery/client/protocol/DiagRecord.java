/*
 * Holds one diagnostic: row, column, native error code, SQL state, message, whether it is an
 * error, and a diagnostic state. It converts in both directions: it is built from an
 * ErrorException, and it can rebuild an ErrorException or post a Warning to a listener. The two
 * constructors differ only in how the diagnostic state is found: from the SQL state string, or
 * from an integer value.
 */
package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.support.IMessageSource;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.Warning;
import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Locale;

public class DiagRecord
{
    public final long m_row;
    public final int m_column;
    public final int m_nativeErrorCode;
    public final String m_sqlState;
    public final String m_message;
    public final boolean m_isError;
    public final DiagState m_diagState;
    
    public DiagRecord(long row, int column, int nativeErrorCode, String sqlState, String message, boolean isError)
    {
        m_row = row;
        m_column = column;
        m_nativeErrorCode = nativeErrorCode;
        m_sqlState = sqlState;
        m_message = message;
        m_isError = isError;
        
        // The diagnostic state is looked up from the SQL state text, so it depends on that string
        // being one that DiagState recognises.
        m_diagState = DiagState.getDiagStateFromString(m_sqlState);
    }
    
    public DiagRecord(long row, int column, int nativeErrorCode, String sqlState, String message, boolean isError, int diagStateValue)
    {
        m_row = row;
        m_column = column;
        m_nativeErrorCode = nativeErrorCode;
        m_sqlState = sqlState;
        m_message = message;
        m_isError = isError;
        
        // The caller supplies the state as an integer, so it does not have to match the SQL state
        // string.
        m_diagState = DiagState.getDiagState(diagStateValue);
    }
    
    /**
     * Passes the exception's state ordinal to the integer constructor rather than deriving the
     * state again from its SQL state string.
     */
    public static DiagRecord buildDiagRecordFromException(ErrorException exception, boolean isError, IMessageSource messageSource, Locale locale)
    {
        return new DiagRecord(
                exception.getRowNumber(),
                exception.getColumnNumber(),
                exception.getNativeErrorCode(messageSource, locale),
                exception.getDiagState().getSqlState(),
                exception.getMessage(),
                isError,
                exception.getDiagState().ordinal());
    }
    
    /**
     * The row is cast from long to int, so only row numbers within int range carry over unchanged.
     */
    public ErrorException generateException()
    {
        return new ErrorException(
                m_diagState, 
                m_sqlState, 
                m_message,
                m_nativeErrorCode, 
                (int)m_row, 
                m_column);
    }
    
    /**
     * Unlike generateException, the warning keeps the full long row number.
     */
    public void postWarning(IWarningListener warningListener)
    {
        warningListener.postWarning(new Warning(
                m_sqlState,
                m_message,
                m_nativeErrorCode,
                m_row,
                m_column,
                m_diagState));
    }
}
