package valvirel.core.env;

/**
 * The names of the agent's own packages and classes as they appear in the built jars. Code that
 * matches class names by string reads them from here, so the names stay in one place.
 * Packages end with '.', directories with '/'; class names are binary names ("a.b.C").
 */
public final class ProGuardNames {

    public static final String COM_OBNONEX_DIRECTORY = "com/obnonex/";
    public static final String RENLERA_PACKAGE = "renlera.";
    public static final String SYLARA_DIRECTORY = "sylara/";
    public static final String SYLARA_PACKAGE = "sylara.";
    public static final String SYLARA_UNSAFE_PACKAGE = "sylara.unsafe.";
    public static final String VALVIREL_CORE_PACKAGE = "valvirel.core.";
    public static final String VALVIREL_CORE_TRAMPOLINES_PACKAGE = "valvirel.core.trampolines.";
    public static final String VALVIREL_DIRECTORY = "valvirel/";
    public static final String VALVIREL_HANDLE_JAF_PACKAGE = "valvirel.handle.jaf.";
    public static final String VALVIREL_HANDLE_PACKAGE = "valvirel.handle.";
    public static final String VALVIREL_HOST_PACKAGE = "valvirel.host.";
    public static final String VALVIREL_PACKAGE = "valvirel.";
    public static final String VALVIREL_UNSAFE_PACKAGE = "valvirel.unsafe.";
    public static final String sylara_unsafe_Inaccessible = "sylara.unsafe.Inaccessible";
    public static final String sylara_unsafe_PrivilegedAccessor = "sylara.unsafe.PrivilegedAccessor";
    public static final String valvirel_core_trampolines_BootstrapTrampoline = "valvirel.core.trampolines.BootstrapTrampoline";
    public static final String valvirel_core_trampolines_ProfilerTrampoline = "valvirel.core.trampolines.ProfilerTrampoline";
    public static final String valvirel_core_trampolines_TaintTrampoline = "valvirel.core.trampolines.TaintTrampoline";
    public static final String valvirel_handle_VC = "valvirel.handle.VC";
    public static final String valvirel_handle_VCBootHelper = "valvirel.handle.VCBootHelper";
    public static final String valvirel_handle_VCBootInfo = "valvirel.handle.VCBootInfo";
    public static final String valvirel_handle_awt_AwtSysNativeTrapsJava5Plus = "valvirel.handle.awt.AwtSysNativeTrapsJava5Plus";
    public static final String valvirel_handle_awt_FontHooksJava4 = "valvirel.handle.awt.FontHooksJava4";
    public static final String valvirel_handle_awt_PCMMHooks = "valvirel.handle.awt.PCMMHooks";
    public static final String valvirel_handle_awt_TextLayoutHooksJava6Plus = "valvirel.handle.awt.TextLayoutHooksJava6Plus";
    public static final String valvirel_handle_lang_AnnotationHooks = "valvirel.handle.lang.AnnotationHooks";
    public static final String valvirel_handle_lang_AnnotationHooksJava8Plus = "valvirel.handle.lang.AnnotationHooksJava8Plus";
    public static final String valvirel_handle_lang_CharacterHandleJava4 = "valvirel.handle.lang.CharacterHandleJava4";
    public static final String valvirel_handle_lang_CharacterHandleJava5Plus = "valvirel.handle.lang.CharacterHandleJava5Plus";
    public static final String valvirel_handle_lang_CharacterHandleJava7Plus = "valvirel.handle.lang.CharacterHandleJava7Plus";
    public static final String valvirel_handle_lang_GuestThrowable = "valvirel.handle.lang.GuestThrowable";
    public static final String valvirel_handle_lang_JavaAgentImplJava5Plus = "valvirel.handle.lang.JavaAgentImplJava5Plus";
    public static final String valvirel_handle_lang_StringHooksForLunicore = "valvirel.handle.lang.StringHooksForLunicore";
    public static final String valvirel_handle_lang_ThrowableHooks = "valvirel.handle.lang.ThrowableHooks";
    public static final String valvirel_handle_lang_ToStringHooks = "valvirel.handle.lang.ToStringHooks";
    public static final String valvirel_handle_lang_reflect_ExecutableHooks = "valvirel.handle.lang.reflect.ExecutableHooks";
    public static final String valvirel_handle_lunicore_CharSequenceHooks = "valvirel.handle.lunicore.CharSequenceHooks";
    public static final String valvirel_handle_lunicore_DefaultAnnotatedElementMethodHooks = "valvirel.handle.lunicore.DefaultAnnotatedElementMethodHooks";
    public static final String valvirel_handle_lunicore_DefaultCharSequenceMethodHooks = "valvirel.handle.lunicore.DefaultCharSequenceMethodHooks";
    public static final String valvirel_handle_lunicore_LunicoreHelper = "valvirel.handle.lunicore.LunicoreHelper";
    public static final String valvirel_handle_lunicore_UnsupportedLunicoreHooks = "valvirel.handle.lunicore.UnsupportedLunicoreHooks";
    public static final String valvirel_handle_net_ssl_SSLSocketHandleJava6Plus = "valvirel.handle.net.ssl.SSLSocketHandleJava6Plus";
    public static final String valvirel_handle_nio_channels_DatagramChannelImplJava4Plus = "valvirel.handle.nio.channels.DatagramChannelImplJava4Plus";
    public static final String valvirel_handle_nio_channels_DatagramChannelImplJava7Plus = "valvirel.handle.nio.channels.DatagramChannelImplJava7Plus";
    public static final String valvirel_handle_nio_channels_ServerSocketChannelImplJava4Plus = "valvirel.handle.nio.channels.ServerSocketChannelImplJava4Plus";
    public static final String valvirel_handle_nio_channels_ServerSocketChannelImplJava7Plus = "valvirel.handle.nio.channels.ServerSocketChannelImplJava7Plus";
    public static final String valvirel_handle_nio_channels_SocketChannelImplJava4Plus = "valvirel.handle.nio.channels.SocketChannelImplJava4Plus";
    public static final String valvirel_handle_nio_channels_SocketChannelImplJava7Plus = "valvirel.handle.nio.channels.SocketChannelImplJava7Plus";
    public static final String valvirel_host_lang_ProcessHelper = "valvirel.host.lang.ProcessHelper";
    public static final String valvirel_host_lang_reflect_ExecutableBackend = "valvirel.host.lang.reflect.ExecutableBackend";
    public static final String valvirel_host_nio_channels_ServerSocketChannelBackend = "valvirel.host.nio.channels.ServerSocketChannelBackend";
    public static final String valvirel_host_nio_channels_SocketChannelBackend = "valvirel.host.nio.channels.SocketChannelBackend";

    private ProGuardNames() {
    }

    /**
     * Called early by the host so that this class is initialised before any name is matched.
     * The names are constants, so there is nothing else to set up.
     */
    public static void initialize() {
    }
}
