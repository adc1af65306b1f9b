package valvirel.core.config;

/**
 * Value type of an option, shown in the flags table.
 */
public enum FlagValueType {
    BOOLEAN, INT, STRING
}
