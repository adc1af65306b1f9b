/*
 * Pairs an entity with the string parameter, such as a path, whose file permissions it checks.
 * Read and write checks go to a FileRuleCachedSecurityInterceptor created once per wrapper for
 * that parameter. A separate legacy file-execution check starts as the shared NOOP interceptor,
 * which allows everything, until addLegacyInterceptor installs a real one for FILE_EXEC.
 */
package valvirel.host.jaf;

import renlera.api.filesystem.ArmrFileSystemOperation;

import valvirel.core.armr.file.cache.FileRuleCachedSecurityInterceptor;
import valvirel.core.jaf.RuleType;

public class FileEntitySecurityWrapper<T> extends EntitySecurityWrapper<T> {

    private final FileRuleCachedSecurityInterceptor interceptor;
    private final String parameterToIntercept;

    /**
     * Until replaced, isAllowedFileExec returns true because the NOOP interceptor always allows.
     */
    private LegacyCachedSecurityInterceptor legacyinterceptorFileExec = LegacyCachedSecurityInterceptor.NOOP;

    public FileEntitySecurityWrapper(final T entity,
                                     final String parameterToIntercept) {
        super(entity);

        this.parameterToIntercept = parameterToIntercept;
        // Built once, so every check on this wrapper goes through the same interceptor instance.
        this.interceptor = new FileRuleCachedSecurityInterceptor(parameterToIntercept);
    }

    //------------------------------------------------------------------------------------------
    // Checks.
    //------------------------------------------------------------------------------------------

    public boolean canRead() {
        return interceptor.isOperationAllowed(ArmrFileSystemOperation.READ);
    }

    public boolean canWrite() {
        return interceptor.isOperationAllowed(ArmrFileSystemOperation.WRITE);
    }


    //------------------------------------------------------------------------------------------
    // Deprecated.
    //------------------------------------------------------------------------------------------

    @Deprecated
    public void addLegacyInterceptor(final RuleType type) {
        // Only FILE_EXEC is accepted; a second call replaces the earlier interceptor, and any
        // other type throws UnsupportedOperationException.
        switch (type) {
            case FILE_EXEC: {
                legacyinterceptorFileExec = new LegacyCachedSecurityInterceptor(type, parameterToIntercept);
                break;
            }
            default:  throw new UnsupportedOperationException("Invalid type " + type);
        }
    }

    @Deprecated
    public boolean isAllowedFileExec() {
        return legacyinterceptorFileExec.isAllowed();
    }

}
