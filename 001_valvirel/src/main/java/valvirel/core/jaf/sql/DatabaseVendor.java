package valvirel.core.jaf.sql;

import java.util.Locale;

/**
 * The databases whose SQL dialect has a syntax verifier.
 */
public enum DatabaseVendor
{
    MYSQL("mysql", "MySQL"),
    MARIADB("mariadb", "MariaDB"),
    MSSQL("mssql", "Microsoft SQL Server"),
    SYBASE("sybase", "Adaptive Server", "Sybase", "ASE"),
    ORACLE("oracle", "Oracle"),
    DB2("db2", "DB2"),
    POSTGRES("postgres", "PostgreSQL");

    private final String parameter;

    /**
     * Prefixes of the names JDBC drivers report from DatabaseMetaData.getDatabaseProductName.
     */
    private final String[] productNamePrefixes;

    private DatabaseVendor(String parameter, String... productNamePrefixes)
    {
        this.parameter = parameter;
        this.productNamePrefixes = productNamePrefixes;
    }

    /**
     * The vendor named in a rule parameter, case-insensitively, or null for any other name
     * (including "any", which asks for auto-detection).
     */
    public static DatabaseVendor fromParameter(String parameter)
    {
        if (parameter != null) {
            for (DatabaseVendor vendor : values()) {
                if (vendor.parameter.equalsIgnoreCase(parameter.trim())) {
                    return vendor;
                }
            }
        }
        return null;
    }

    /**
     * The vendor of a JDBC database product name such as "MySQL", "PostgreSQL" or "DB2/LINUXX8664",
     * or null when it is none of the supported ones.
     */
    public static DatabaseVendor fromProductName(String productName)
    {
        if (productName != null) {
            String name = productName.trim().toLowerCase(Locale.ROOT);

            for (DatabaseVendor vendor : values()) {
                for (String prefix : vendor.productNamePrefixes) {
                    if (name.startsWith(prefix.toLowerCase(Locale.ROOT))) {
                        return vendor;
                    }
                }
            }
        }
        return null;
    }
}
