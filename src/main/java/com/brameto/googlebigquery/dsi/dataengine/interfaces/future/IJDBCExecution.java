package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

/**
 * An execution whose output parameters are registered the JDBC way (CallableStatement.registerOutParameter):
 * the registration of a parameter is checked against its source (see the sources' supportsRegistration).
 */
public interface IJDBCExecution extends IExecution
{
    /**
     * The outcomes of registering an output parameter.
     */
    enum RegistrationResult
    {
        /** The parameter can be read as the registered type. */
        REGISTRATION_SUCEEDED,

        /** The registered type is not one the driver knows. */
        REGISTERED_TYPE_NOT_SUPPORTED,

        /** The value of the parameter cannot be converted to the registered type. */
        CONVERSION_TO_REGISTERED_TYPE_NOT_SUPPORTED
    }

    /**
     * The type an output parameter is registered as, with the arguments of the registerOutParameter
     * call that registered it.
     */
    final class OutputParameterRegistration
    {
        /**
         * Kept as Object because a type comes either as an Integer code or as a SQLType; readers
         * must check which one it holds.
         */
        private final Object m_sqlType;

        /**
         * Boxed so that a missing scale (null) differs from a scale of 0; set only by the scale
         * constructor.
         */
        private final Integer m_scale;

        /**
         * Set only by the type-name constructor, so a registration never carries both a scale and
         * a type name.
         */
        private final String m_typeName;

        /**
         * @param in_sqlType The type: an Integer holding a java.sql.Types code, or a java.sql.SQLType.
         */
        public OutputParameterRegistration(Object in_sqlType)
        {
            this(in_sqlType, null, null);
        }

        /**
         * @param in_sqlType The type: an Integer holding a java.sql.Types code, or a java.sql.SQLType.
         * @param in_scale   The number of digits after the decimal point.
         */
        public OutputParameterRegistration(Object in_sqlType, int in_scale)
        {
            this(in_sqlType, Integer.valueOf(in_scale), null);
        }

        /**
         * @param in_sqlType  The type: an Integer holding a java.sql.Types code, or a java.sql.SQLType.
         * @param in_typeName The fully-qualified name of a user-defined or REF type.
         */
        public OutputParameterRegistration(Object in_sqlType, String in_typeName)
        {
            this(in_sqlType, null, in_typeName);
        }

        /**
         * The only constructor that sets the fields; each public one passes null for what it does
         * not take.
         */
        private OutputParameterRegistration(Object in_sqlType, Integer in_scale, String in_typeName)
        {
            m_sqlType = in_sqlType;
            m_scale = in_scale;
            m_typeName = in_typeName;
        }

        /**
         * @return An Integer holding a java.sql.Types code, or a java.sql.SQLType.
         */
        public Object getSqlType()
        {
            return m_sqlType;
        }

        /**
         * @return The scale given; null when none was.
         */
        public Integer getScale()
        {
            return m_scale;
        }

        /**
         * @return The type name given; null when none was.
         */
        public String getTypeName()
        {
            return m_typeName;
        }
    }
}
