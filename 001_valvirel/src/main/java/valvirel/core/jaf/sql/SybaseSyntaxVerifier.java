package valvirel.core.jaf.sql;

import java.util.Map;

/**
 * Tokenizer for Sybase ASE query text: the Transact-SQL dialect it shares with SQL Server, except
 * that block comments do not nest.
 */
public class SybaseSyntaxVerifier extends TransactSQLSyntaxVerifier
{
    SybaseSyntaxVerifier(boolean quotedIdentifier)
    {
        super(quotedIdentifier);
    }

    @Override
    protected boolean hasNestedComments()
    {
        return false;
    }

    @Override
    public DatabaseVendor getDatabaseVendor()
    {
        return DatabaseVendor.SYBASE;
    }

    static final class Factory extends TransactSQLSyntaxVerifier.Factory
    {
        static SybaseSyntaxVerifier create(Map<String, String> settings)
        {
            return new SybaseSyntaxVerifier(isSettingOn(settings, ANSI_QUOTES));
        }
    }
}
