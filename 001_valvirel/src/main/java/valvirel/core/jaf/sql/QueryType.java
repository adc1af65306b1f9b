package valvirel.core.jaf.sql;

/**
 * The JDBC call that carries the SQL. Prepared and callable statements may hold JDBC delimiters
 * ('?', and '{' '}' for the escape syntax) that no vendor lexer knows.
 */
public enum QueryType
{
    STATEMENT,
    PREPARED_STATEMENT,
    CALLABLE_STATEMENT
}
