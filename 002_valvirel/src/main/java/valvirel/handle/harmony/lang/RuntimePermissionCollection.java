package valvirel.handle.harmony.lang;

/**
 * The RuntimePermissions checked by the thread and runtime hooks, made once and shared.
 */
public final class RuntimePermissionCollection {
    public static final RuntimePermission GET_STACK_TRACE_PERMISSION = new RuntimePermission("getStackTrace");
    public static final RuntimePermission MODIFY_THREAD_GROUP_PERMISSION = new RuntimePermission("modifyThreadGroup");
    public static final RuntimePermission MODIFY_THREAD_PERMISSION = new RuntimePermission("modifyThread");
    public static final RuntimePermission SET_CONTEXT_CLASS_LOADER_PERMISSION = new RuntimePermission("setContextClassLoader");
    public static final RuntimePermission SET_DEFAULT_UNCAUGHT_EXCEPTION_HANDLER_PERMISSION = new RuntimePermission("setDefaultUncaughtExceptionHandler");
    public static final RuntimePermission SHUTDOWN_HOOKS_PERMISSION = new RuntimePermission("shutdownHooks");
    public static final RuntimePermission STOP_THREAD_PERMISSION = new RuntimePermission("stopThread");

    private RuntimePermissionCollection() {
    }
}
