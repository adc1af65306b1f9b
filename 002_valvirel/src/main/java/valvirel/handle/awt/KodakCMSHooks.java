/*
 * Redirects the JRE's internal color-management calls, for both the sun/awt/color and
 * sun/java2d/cmm/kcms package layouts, to one shared host backend. The annotations pick the target
 * by OS and JRE, and each hook pair funnels into one shared helper. A hooked ICC_Profile
 * constructor stores deferral info and registers a proxy activator. When the JRE activates the
 * profile, the deferral file name is mapped to a built-in color space constant, and the backend
 * handle for it is stored on the profile. Transforms carry backend handles in their ID field, and
 * every status code returned is read from the JRE's own CMM static fields, so callers compare
 * against the values they expect. The backend is attached lazily by cmmInit or by the first
 * activation, and every other hook dereferences it.
 */
package valvirel.handle.awt;

import static sylara.misc.VMLog.__assert;
import static java.awt.color.ColorSpace.CS_CIEXYZ;
import static java.awt.color.ColorSpace.CS_GRAY;
import static java.awt.color.ColorSpace.CS_LINEAR_RGB;
import static java.awt.color.ColorSpace.CS_PYCC;
import static java.awt.color.ColorSpace.CS_sRGB;
import static valvirel.core.config.BuiltInSelfTest.AWT;
import static valvirel.core.recompiler.ReturnAction.RETURN_VOID;
import static valvirel.host.awt.CMMBackend.DEBUG_BUILD;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.color.ICC_Profile;
import java.awt.color.ProfileDataException;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.awt.CMMBackend;
import valvirel.host.awt.CMSBackendImpl;

/**
 * <p>
 * Hooks that route the Kodak CMS calls of Java AWT to the host CMS backend.
 * </p>
 * <p>
 * Options are read from the following system properties:<br>
 * <code>valvirel.cmm.useGuestProfiles</code> - activate deferred profiles with the JRE's own code<br>
 * <code>valvirel.cmm.obfuscateIDs</code><br>
 * <code>valvirel.cmm.disableLoadProfiles</code><br>
 * <code>valvirel.cmm.disableWriteTagData</code><br>
 * </p>
 */
@Inaccessible
public final class KodakCMSHooks {

	/**
	 * When true, activateDeferredProfile hands activation to ICC_Profile's own code instead of the
	 * backend; set from the valvirel.cmm.useGuestProfiles system property in __post_init_class.
	 */
	private static boolean useGuestProfiles;
	private static boolean obfuscateIDs;
	/**
	 * Set in __post_init_class; Boolean.getBoolean makes it true only when the system property
	 * exists and equals "true" ignoring case, otherwise false.
	 */
	private static boolean disableLoadProfiles;
	private static boolean disableWriteTagData;
	
	/**
	 * Shared backend, null until cmmInit or activateDeferredProfile attaches it; the other hooks
	 * call it without a null check, so they rely on one of those having run first.
	 */
	private static CMSBackendImpl cmmBackend;
	

	/**
	 * Reflective handle on ICC_Profile.cmmProfile, the storage used for the profile handle when
	 * ICC_Profile has no ID field on this JRE.
	 */
	private final static FieldAccess CMM_PROFILE =
		new FieldAccess(AWT, "java/awt/color/ICC_Profile.cmmProfile");
	/**
	 * Reflective handle on ICC_Profile.ID; whether it resolves decides which storage hasID, getID
	 * and setID use for profiles.
	 */
	private final static FieldAccess PROFILE_ID =
		new FieldAccess(AWT, "java/awt/color/ICC_Profile.ID");
	/**
	 * The Profile(long) constructor, used by setID to wrap a backend handle into a cmmProfile
	 * object.
	 */
	private final static ConstructorAccess PROFILE_CONSTRUCTOR =
			new ConstructorAccess(AWT, "sun/java2d/cmm/Profile.<init>(J)V");
	/**
	 * Profile.getNativePtr, used to read a backend handle back out of a cmmProfile object.
	 */
	private final static MethodAccess GET_NATIVE_POINTER =
			new MethodAccess(AWT, "sun/java2d/cmm/Profile.getNativePtr()J");
	/**
	 * Field written by ICC_Profile_init and read back by activateDeferredProfile to find the
	 * deferral file name.
	 */
	private final static FieldAccess ICC_PROFILE_DEFERRAL_INFO =
			new FieldAccess(AWT, "java/awt/color/ICC_Profile.deferralInfo");
	/**
	 * Field that receives the proxy activator built in ICC_Profile_init.
	 */
	private final static FieldAccess ICC_PROFILE_PROFILE_ACTIVATOR =
			new FieldAccess(AWT, "java/awt/color/ICC_Profile.profileActivator");
	
	// the CMM classes moved between packages across JRE versions
	private final static String CMM_PACKAGE = !new ObjectAccess("sun/java2d/cmm/ProfileActivator").isSupported() ?
			"sun/awt/color/" : "sun/java2d/cmm/";
	/**
	 * Resolved the same way as CMM_PACKAGE: if sun/java2d/cmm/kcms/CMM exists it is used, else
	 * sun/awt/color/; for example, with the kcms class present, TRANSFORM_ID resolves to
	 * sun/java2d/cmm/kcms/ICC_Transform.ID.
	 */
	private final static String KCMS_PACKAGE = !new ObjectAccess("sun/java2d/cmm/kcms/CMM").isSupported() ?
			"sun/awt/color/" : "sun/java2d/cmm/kcms/";
			
	/**
	 * File name stored in the deferral info object; activateDeferredProfile maps it to a color
	 * space constant.
	 */
	private static final FieldAccess<String> DEFERRAL_INFO_FILENAME =
			new FieldAccess(AWT, CMM_PACKAGE + "ProfileDeferralInfo.filename");
	/**
	 * Static ProfileDeferralMgr.registerDeferral, which takes the ProfileActivator interface of
	 * the same package; it is invoked with a null receiver.
	 */
	private final static MethodAccess REGISTER_DEFERRAL =
			new MethodAccess(AWT, CMM_PACKAGE + "ProfileDeferralMgr.registerDeferral(L" + CMM_PACKAGE + "ProfileActivator;)V");

	/**
	 * Gives the ProfileActivator interface type at run time, which ICC_Profile_init needs to build
	 * its proxy because the interface's package differs by JRE.
	 */
	private final static ObjectAccess PROFILE_ACTIVATOR_OBJECT =
		new ObjectAccess(AWT, CMM_PACKAGE + "ProfileActivator");
	private final static ConstructorAccess PROFILE_ACTIVATOR_CONSTRUCTOR =
		new ConstructorAccess(AWT, CMM_PACKAGE + "ProfileActivator.<init>()V");
	/**
	 * Long ID field of the JRE's ICC_Transform; it holds the backend transform handle written by
	 * setID and read by getID.
	 */
	private final static FieldAccess TRANSFORM_ID =
			new FieldAccess(AWT, KCMS_PACKAGE + "ICC_Transform.ID");
	/**
	 * Besides supplying the success code, this field's presence decides isKCMSSupported in
	 * __post_init_class.
	 */
	private final static FieldAccess CMM_STAT_SUCCESS =
			new FieldAccess(AWT, KCMS_PACKAGE + "CMM.cmmStatSuccess");
	/**
	 * Status constants like this one are static fields, so the helpers below read them with a null
	 * receiver on every call.
	 */
	private final static FieldAccess CMM_STAT_BAD_PROFILE =
			new FieldAccess(AWT, KCMS_PACKAGE + "CMM.cmmStatBadProfile");
	private final static FieldAccess CMM_STAT_BAD_TAG_DATA =
			new FieldAccess(AWT, KCMS_PACKAGE + "CMM.cmmStatBadTagData");
	private final static FieldAccess CMM_STAT_BAD_TAG_TYPE =
			new FieldAccess(AWT, KCMS_PACKAGE + "CMM.cmmStatBadTagType");
	private final static FieldAccess CMM_STAT_BAD_TAG_ID =
			new FieldAccess(AWT, KCMS_PACKAGE + "CMM.cmmStatBadTagId");
	private final static FieldAccess CMM_STAT_BAD_XFORM =
			new FieldAccess(AWT, KCMS_PACKAGE + "CMM.cmmStatBadXform");
	private final static FieldAccess CMM_STAT_XFORM_NOT_ACTIVE =
			new FieldAccess(AWT, KCMS_PACKAGE + "CMM.cmmStatXformNotActive");
	private final static FieldAccess CMM_STAT_OUT_OF_RANGE =
			new FieldAccess(AWT, KCMS_PACKAGE + "CMM.cmmStatOutOfRange");
	private final static FieldAccess CMM_STAT_TAG_NOT_FOUND =
			new FieldAccess(AWT, KCMS_PACKAGE + "CMM.cmmStatTagNotFound");
	
	
	@KeepClassMember
	private static void __post_init_class() {
		useGuestProfiles =
			Boolean.getBoolean("valvirel.cmm.useGuestProfiles");
		obfuscateIDs =
			Boolean.getBoolean("valvirel.cmm.obfuscateIDs");
		disableLoadProfiles =
			Boolean.getBoolean("valvirel.cmm.disableLoadProfiles");
		disableWriteTagData =
			Boolean.getBoolean("valvirel.cmm.disableWriteTagData");
		// True only when CMM.cmmStatSuccess resolves under KCMS_PACKAGE; both constructor hooks
		// check this before taking over construction.
		isKCMSSupported = CMM_STAT_SUCCESS.isSupported();
	}
	

	/**
	 * False until __post_init_class runs; while false, the constructor hooks return NOP and the
	 * JRE's own constructor body runs.
	 */
	private static boolean isKCMSSupported;

	
	// ------------------------------ Init profile ------------------------------
	
	@EnterHookFor(
			override=false,
			method="java/awt/color/ICC_Profile.<init>(Lsun/awt/color/ProfileDeferralInfo;)V",
			os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
	)
	public static Action ICC_Profile_init1(Tag tag, final ICC_Profile profileFinal, Object info) {
		// Enter hook for the constructor that takes sun/awt/color deferral info; when supported,
		// ICC_Profile_init does the whole construction and RETURN_VOID skips the JRE's body,
		// otherwise NOP lets the JRE's body run.
		if (isKCMSSupported) {
			ICC_Profile_init(profileFinal, info);
			return RETURN_VOID;
		}
		else {
			return Action.NOP;
		}
	}

	/**
	 * Same as ICC_Profile_init1, but for the constructor whose deferral info type is in
	 * sun/java2d/cmm.
	 */
	@EnterHookFor(
			override=false,
			method="java/awt/color/ICC_Profile.<init>(Lsun/java2d/cmm/ProfileDeferralInfo;)V",
			os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
	)
	public static Action ICC_Profile_init2(Tag tag,
			final ICC_Profile profileFinal, Object info) {
		if (isKCMSSupported) {
			ICC_Profile_init(profileFinal, info);
			return RETURN_VOID;
		}
		else {
			return Action.NOP;
		}
	}

	/**
	 * Sets the deferral info first, because activateDeferredProfile reads it back once the JRE
	 * triggers activation. It then builds a proxy that implements this JRE's ProfileActivator,
	 * stores it on the profile and registers it with the deferral manager, so the profile gets its
	 * handle lazily on first use.
	 */
	public static void ICC_Profile_init(final ICC_Profile profileFinal, Object info) {
		setDeferralInfo(profileFinal, info);
		
		// the ProfileActivator type depends on the JRE, so it is implemented by a proxy
		Object activator = Proxy.newProxyInstance(ICC_Profile.class.getClassLoader(),
	              new Class[] {PROFILE_ACTIVATOR_OBJECT.getType()},
	              new InvocationHandler() {
	        	// Handles only calls named "activate" and returns null because activate is void;
	        	// every other method, including hashCode, equals and toString, which a proxy also
	        	// routes here, throws RuntimeException.
	        	@Override
	        	@KeepClassMember
		         public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		         {
	        		 if (method.getName().equals("activate")) {
	        			 activateDeferredProfile(profileFinal);
	        			 return null;
	        		 }
	        		 else {
	        			 throw new RuntimeException("no method found");
	        		 }
		         }
	         });
		// Stored before registration so the profile already refers to its activator when the
		// manager may call it.
		setProfileActivator(profileFinal, activator);
		// Static method, hence the null receiver; the activator is the only argument.
		REGISTER_DEFERRAL.invoke(null, new Object[] {activator});
	}
	
	/**
	 * Used only when useGuestProfiles is set, to run ICC_Profile's own activateDeferredProfile on
	 * the guest side instead of asking the backend.
	 */
	@Inaccessible
	static final class PrivilegedAccessor
	extends sylara.unsafe.PrivilegedAccessor
	{
		  static void activateDeferredProfile(ICC_Profile profile) {
			  profile.activateDeferredProfile();
		  }
	}

	
	/**
	 * Called through the proxy's activate. A profile that already has a nonzero ID returns at
	 * once, so repeated activation asks the backend only once. Otherwise the deferral file name
	 * picks a built-in color space, and the backend handle for it becomes the profile ID. For
	 * example, "GRAY.pf" gives CS_GRAY, then cmmBackend.getProfile(CS_GRAY), then setID(profile,
	 * handle).
	 */
	public static void activateDeferredProfile(ICC_Profile profile)
            throws ProfileDataException
    {
		if (useGuestProfiles) {
			PrivilegedAccessor.activateDeferredProfile(profile);
			return;
		}
			
		
        // Check if this profile has already been activated
        if (hasID(profile)) {
            return;
        }

        // Activation can come before the JRE calls cmmInit, so the backend is attached here if
        // needed.
        if (cmmBackend == null) {
        	cmmInit();
        }
        
		int index = 0;

        Object deferralInfo = getDeferralInfo(profile);
        // The deferral info was stored by ICC_Profile_init; only the file name is used to choose
        // the color space.
        String filename = (String) DEFERRAL_INFO_FILENAME.getObject(deferralInfo);
        
        int profileId;
        
        // Only the five built-in profile file names are recognised; names are matched exactly, and
        // a null name falls through to the exception.
        if ("sRGB.pf".equals(filename)) {
        	profileId = CS_sRGB;
        }
        else if ("CIEXYZ.pf".equals(filename)) {
        	profileId = CS_CIEXYZ;
        }
        else if ("PYCC.pf".equals(filename)) {
        	profileId = CS_PYCC;
        }
        else if ("GRAY.pf".equals(filename)) {
        	profileId = CS_GRAY;
        }
        else if ("LINEAR_RGB.pf".equals(filename)) {
        	profileId = CS_LINEAR_RGB;
        }
        else {
        	// Debug builds assert first; every build then throws ProfileDataException without
        	// setting an ID, so hasID stays false for this profile.
        	if (DEBUG_BUILD)
        		__assert(false, "unknown profile type=" + filename);
        	throw new ProfileDataException("Unknown color space");
        }
        
        // The backend returns an opaque handle for the color space constant; setID stores it in ID
        // or in a new cmmProfile object, depending on the JRE.
        long id = cmmBackend.getProfile(profileId);
        setID(profile, id);
        
    }

    
	// --------------------------- CMM implementation ---------------------------

    // ---------------------------- Init&Term ---------------------------------

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmInit()I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmInit1(Tag tag, Class<?> cls) {
        	// Hook for the sun/awt/color layout; it delegates to cmmInit and returns the JRE's own
        	// success code.
        	return cmmInit();
        }
        
        /**
         * The same init hook for the sun/java2d/cmm/kcms layout.
         */
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmInit()I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmInit2(Tag tag, Class<?> cls) {
        	return cmmInit();
        }

        /**
         * Idempotent: the first call attaches the backend and later calls keep it. The attached
         * object is cast to CMSBackendImpl, so a backend of another class would fail here with
         * ClassCastException.
         */
        private static int cmmInit() {
            if (cmmBackend == null) {
                cmmBackend = (CMSBackendImpl) (Object) CMMBackend.attachToPrime(
                        CMMBackend.CMS_IMPL.KODAK_CMS);
            }
            return cmmStatSuccess();
        }

        /**
         * Terminate hook for the sun/awt/color layout; cmmTerminate2 covers the kcms layout.
         */
        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmTerminate()I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmTerminate1(Tag tag, Class<?> cls) {
        	return cmmTerminate();
        }
        
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmTerminate()I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmTerminate2(Tag tag, Class<?> cls) {
        	return cmmTerminate();
        }

        /**
         * Asks the backend to unload everything, but keeps cmmBackend set, so a later cmmInit
         * reuses the same backend instead of attaching again.
         */
        public static int cmmTerminate() {
            cmmBackend.unloadAll();
            return cmmStatSuccess();
        }

    // --------------------------- Profile calls ------------------------------

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmLoadProfile([B[J)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmLoadProfile1(Tag tag, Class<?> cls, byte[] data, long[] handle)
        {
        	return cmmLoadProfile(data,handle);
        }
        
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmLoadProfile([B[J)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmLoadProfile2(Tag tag, Class<?> cls, byte[] data, long[] handle)
        {
        	return cmmLoadProfile(data,handle);
        }
        
        /**
         * Writes the backend's new profile handle into handle[0], the JRE's out parameter. The
         * null and empty checks throw the exceptions that writing handle[0] would throw, but
         * before the backend loads anything, so a failing call creates no backend profile.
         * Example: with handle = new long[1], handle[0] receives the handle and the success code
         * is returned.
         */
        public static int cmmLoadProfile(byte[] data, long[] handle)
        {
    		if (handle == null) {
    			throw new NullPointerException();
    		}
    		if (handle.length == 0) {
    			throw new ArrayIndexOutOfBoundsException();
    		}
    		handle[0] = cmmBackend.loadProfile(data);
            return cmmStatSuccess();
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmFreeProfile(J)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmFreeProfile1(Tag tag, Class<?> cls, long handle)
        {
        	return cmmFreeProfile(handle);
        }
        
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmFreeProfile(J)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmFreeProfile2(Tag tag, Class<?> cls, long handle)
        {
        	return cmmFreeProfile(handle);
        }
        
        /**
         * Releases the backend profile for this handle and reports success; no check is made here
         * that the handle is known.
         */
        public static int cmmFreeProfile(long handle)
        {
        	cmmBackend.freeProfile(handle);
        	return cmmStatSuccess();
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmGetProfileSize(J[I)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmGetProfileSize1(Tag tag, Class<?> cls, long handle, int[] size)
        {
        	return cmmGetProfileSize(handle, size);
        }
        
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmGetProfileSize(J[I)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmGetProfileSize2(Tag tag, Class<?> cls, long handle, int[] size)
        {
        	return cmmGetProfileSize(handle, size);
        }
        
        /**
         * Same out-parameter pattern as cmmLoadProfile: size[0] receives the profile's byte size
         * after the null and length checks.
         */
        public static int cmmGetProfileSize(long handle, int[] size)
        {
        	if (size == null) {
        		throw new NullPointerException();
        	}
        	if (size.length == 0) {
        		throw new ArrayIndexOutOfBoundsException();
        	}
    		size[0] = cmmBackend.getProfileSize(handle);
            return cmmStatSuccess();
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmGetProfileData(J[B)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmGetProfileData1(Tag tag, Class<?> cls, long handle, byte[] data)
        {
        	// The caller's buffer goes straight to the backend, which fills it; unlike
        	// cmmGetTagData, no null check is made here.
        	cmmBackend.getProfileData(handle, data);
            return cmmStatSuccess();
        }
        
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmGetProfileData(J[B)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmGetProfileData2(Tag tag, Class<?> cls, long handle, byte[] data)
        {
        	cmmBackend.getProfileData(handle, data);
            return cmmStatSuccess();
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmGetTagSize(JI[I)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmGetTagSize1(Tag tag, Class<?> cls, long handle, int tagSignature, int[] size)
        {
        	return cmmGetTagSize(handle, tagSignature, size);
        }
        
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmGetTagSize(JI[I)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmGetTagSize2(Tag tag, Class<?> cls, long handle, int tagSignature, int[] size)
        {
        	return cmmGetTagSize(handle, tagSignature, size);
        }
        
        /**
         * Out-parameter pattern again: size[0] receives the byte size of the tag named by
         * tagSignature for this profile handle.
         */
        public static int cmmGetTagSize(long handle, int tagSignature, int[] size)
        {
        	if (size == null) {
        		throw new NullPointerException();
        	}
        	if (size.length == 0) {
        		throw new ArrayIndexOutOfBoundsException();
        	}
    		size[0] = cmmBackend.getTagSize(handle, tagSignature);
            return cmmStatSuccess();
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmGetTagData(JI[B)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmGetTagData1(Tag tag, Class<?> cls, long handle, int tagSignature, byte[] data)
        {
        	return cmmGetTagData(handle, tagSignature, data);
        }
        
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmGetTagData(JI[B)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmGetTagData2(Tag tag, Class<?> cls, long handle, int tagSignature, byte[] data)
        {
        	return cmmGetTagData(handle, tagSignature, data);
        }
        
        /**
         * Only null is rejected here; whether data is large enough for the tag is left to the
         * backend.
         */
        public static int cmmGetTagData(long handle, int tagSignature, byte[] data)
        {
        	if (data == null) {
        		throw new NullPointerException();
        	}
        	cmmBackend.getTagData(handle, tagSignature, data);
            return cmmStatSuccess();
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmSetTagData(JI[B)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmSetTagData1(Tag tag, Class<?> cls, long handle, int tagSignature, byte[] data)
        {
        	// Handle, tag signature and bytes are forwarded unchanged to the backend, and the
        	// success code is returned.
        	cmmBackend.setTagData(handle, tagSignature, data);
            return cmmStatSuccess();
        }
        
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmSetTagData(JI[B)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmSetTagData2(Tag tag, Class<?> cls, long handle, int tagSignature, byte[] data)
        {
        	cmmBackend.setTagData(handle, tagSignature, data);
            return cmmStatSuccess();
        }
        
    // ------------------------- Transform calls ------------------------------

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmGetTransform(Ljava/awt/color/ICC_Profile;IILsun/awt/color/ICC_Transform;)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmGetTransform1(Tag tag, Class<?> cls, ICC_Profile profile, int renderingIntent,
        		int transformType, Object transform)
        {
            // getID(profile) resolves to the ICC_Profile overload because of the parameter type,
            // so the profile must already be activated; setID(transform, ...) resolves to the
            // Object overload and writes the ICC_Transform ID field.
            long id = cmmBackend.createTransform(
                    getID(profile), renderingIntent, transformType);
            setID(transform, id);
            return cmmStatSuccess();
        }
        
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmGetTransform(Ljava/awt/color/ICC_Profile;IILsun/java2d/cmm/kcms/ICC_Transform;)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmGetTransform2(Tag tag, Class<?> cls, ICC_Profile profile, int renderingIntent,
        		int transformType, Object transform)
        {
            // Same body as cmmGetTransform1, for the kcms package's ICC_Transform type.
            long id = cmmBackend.createTransform(
                    getID(profile), renderingIntent, transformType);
            setID(transform, id);
            return cmmStatSuccess();
        }

        /**
         * The older layout passes raw backend handles, so this goes to the long[] overload.
         */
        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmCombineTransforms([JLsun/awt/color/ICC_Transform;)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmCombineTransforms1(Tag tag, Class<?> cls, long[] inHandles,
        		Object transform)
        {
        	return cmmCombineTransforms(inHandles, transform);
        }

        /**
         * The kcms layout passes transform objects, so this goes to the Object[] overload, which
         * reads each object's ID first.
         */
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmCombineTransforms([Lsun/java2d/cmm/kcms/ICC_Transform;Lsun/java2d/cmm/kcms/ICC_Transform;)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmCombineTransforms2(Tag tag, Class<?> cls, Object[] inTransforms, Object transform)
        {
        	return cmmCombineTransforms(inTransforms, transform);
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmCombineTransforms([Lsun/awt/color/ICC_Transform;Lsun/awt/color/ICC_Transform;)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmCombineTransforms3(Tag tag, Class<?> cls, Object[] inTransforms, Object transform)
        {
        	return cmmCombineTransforms(inTransforms, transform);
        }

        /**
         * Collects the ID field of each input transform in array order and asks the backend for
         * one combined transform, which it stores on the output object. Example: inputs with IDs 5
         * and 9 give handles {5, 9}. A null or empty array is rejected before the backend is
         * called.
         */
        public static int cmmCombineTransforms(Object[] inTransforms, Object transform)
        {
        	if (inTransforms == null) {
        		throw new NullPointerException();
        	}
        	if (inTransforms.length == 0) {
        		throw new ArrayIndexOutOfBoundsException();
        	}
        	long[] handles = new long[inTransforms.length];
        	for (int i = 0; i < inTransforms.length; i++) {
        		// Elements have static type Object, so this calls getID(Object), which reads
        		// TRANSFORM_ID.
        		handles[i] = getID(inTransforms[i]);
        	}
        	long newTransform = cmmBackend.createTransform(handles);
            setID(transform, newTransform);
            return cmmStatSuccess();
        }

        /**
         * The caller's handle array goes straight to the backend after the null and empty checks;
         * the result is stored in the transform's ID field.
         */
        public static int cmmCombineTransforms(long[] inHandles, Object transform)
        {
        	if (inHandles == null) {
        		throw new NullPointerException();
        	}
        	if (inHandles.length == 0) {
        		throw new ArrayIndexOutOfBoundsException();
        	}
    		long newTransform = cmmBackend.createTransform(inHandles);
            setID(transform, newTransform);
            return cmmStatSuccess();
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmFreeTransform(J)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmFreeTransform1(Tag tag, Class<?> cls, long pTransform)
        {
            // Releases the backend transform for this handle and reports success.
            cmmBackend.freeTransform(pTransform);
            return cmmStatSuccess();
        }
        
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmFreeTransform(J)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmFreeTransform2(Tag tag, Class<?> cls, long pTransform)
        {
            cmmBackend.freeTransform(pTransform);
            return cmmStatSuccess();
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmGetNumComponents(J[I)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmGetNumComponents1(Tag tag, Class<?> cls, long pTransform,
        		int[] numComponents)
        {
        	return cmmGetNumComponents(pTransform, numComponents);
        }
        
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmGetNumComponents(J[I)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmGetNumComponents2(Tag tag, Class<?> cls, long pTransform,
        		int[] numComponents)
        {
        	return cmmGetNumComponents(pTransform, numComponents);
        }
        
        /**
         * Needs at least two slots: index 0 gets the input component count and index 1 the output
         * count. For example, a one-element array throws ArrayIndexOutOfBoundsException before the
         * backend is queried.
         */
        public static int cmmGetNumComponents(long handle, int[] numComponents)
        {
        	if (numComponents == null) {
        		throw new NullPointerException();
        	}
        	if (numComponents.length < 2) {
        		throw new ArrayIndexOutOfBoundsException();
        	}
    		numComponents[0] = cmmBackend.getNumInComponents(handle);
    		numComponents[1] = cmmBackend.getNumOutComponents(handle);
            return cmmStatSuccess();
        }

    // ------------------------ Color Convert calls ---------------------------

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmColorConvert(JLsun/awt/color/CMMImageLayout;Lsun/awt/color/CMMImageLayout;)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmColorConvert1(Tag tag, Class<?> cls, long handle, Object imd, Object imd2)
        {
        	return cmmColorConvert(handle, imd, imd2);
        }
        
        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/CMM.cmmColorConvert(JLsun/java2d/cmm/kcms/CMMImageLayout;Lsun/java2d/cmm/kcms/CMMImageLayout;)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static int cmmColorConvert2(Tag tag, Class<?> cls, long handle, Object imd, Object imd2)
        {
        	return cmmColorConvert(handle, imd, imd2);
        }
        
        /**
         * Never reaches the backend and always answers cmmStatBadXform; debug builds also assert.
         * Image conversion goes through the ICC_Transform.colorConvert hooks below instead.
         */
        public static int cmmColorConvert(long handle, Object imd, Object imd2)
        {
        	if (CMMBackend.DEBUG_BUILD) {
        		__assert(false, "should not be called");
        	}
            return cmmStatBadXform();
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmFindICC_Profiles([B[BLjava/lang/String;[J[I)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmFindICC_Profiles(Tag tag, Class<?> cls, byte[] profileTemplate, byte[] profileMask,
        		String fileName, long[] profiles, int[] numProfiles)
        {
        	// Returns cmmStatBadProfile and leaves profiles and numProfiles untouched; debug
        	// builds also assert.
        	if (CMMBackend.DEBUG_BUILD) {
        		__assert(false, "not implemented yet");
        	}
            return cmmStatBadProfile();
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/CMM.cmmCullICC_Profiles([B[B[J[J[I)I",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}
        )
        public static int cmmCullICC_Profiles(Tag tag, Class<?> cls, byte[] profileTemplate, byte[] profileMask,
        		long[] profiles, long[] culledProfiles, int[] numProfiles)
        {
        	// Like cmmFindICC_Profiles: it returns cmmStatBadProfile, and culledProfiles and
        	// numProfiles stay unchanged.
        	if (CMMBackend.DEBUG_BUILD) {
        		__assert(false, "not implemented yet");
        	}
            return cmmStatBadProfile();
        }

    // ----------------------- ICC_Transform conversions ----------------------

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/ICC_Transform.colorConvert(Ljava/awt/image/BufferedImage;Ljava/awt/image/BufferedImage;)V",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static void colorConvert1(Tag tag, Object transform, BufferedImage src, BufferedImage dst)
        {
        	// Maps both guest images to their host counterparts through GuestImageConverters, then
        	// converts with the backend transform named by the transform's ID field. The hook
        	// lists every JRE because the class named in the annotation decides which of the two
        	// hooks applies.
        	Object hostSrc = GuestImageConverters.lookupBufferedImage(src);
        	Object hostDst = GuestImageConverters.lookupBufferedImage(dst);
        	cmmBackend.colorConvert(getID(transform), hostSrc, hostDst);
        }

        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/ICC_Transform.colorConvert(Ljava/awt/image/BufferedImage;Ljava/awt/image/BufferedImage;)V",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static void colorConvert2(Tag tag, Object transform, BufferedImage src, BufferedImage dst)
        {
        	// Same as colorConvert1, for the kcms package's ICC_Transform.
        	Object hostSrc = GuestImageConverters.lookupBufferedImage(src);
        	Object hostDst = GuestImageConverters.lookupBufferedImage(dst);
        	cmmBackend.colorConvert(getID(transform), hostSrc, hostDst);
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/ICC_Transform.colorConvert(Ljava/awt/image/Raster;Ljava/awt/image/WritableRaster;[F[F[F[F)V",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static void colorConvert1(Tag tag, Object transform, Raster src, WritableRaster dst,
        		float[] srcMinVal, float[] srcMaxVal, float[] dstMinVal, float[] dstMaxVal)
        {
        	__assert(false, "not implemented yet");
        }

        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/ICC_Transform.colorConvert(Ljava/awt/image/Raster;Ljava/awt/image/WritableRaster;[F[F[F[F)V",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static void colorConvert2(Tag tag, Object transform, Raster src, WritableRaster dst,
        		float[] srcMinVal, float[] srcMaxVal, float[] dstMinVal, float[] dstMaxVal)
        {
        	__assert(false, "not implemented yet");
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/ICC_Transform.colorConvert(Ljava/awt/image/Raster;Ljava/awt/image/WritableRaster;)V",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static void colorConvert1(Tag tag, Object transform, Raster src, WritableRaster dst)
        {
        	__assert(false, "not implemented yet");
        }

        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/ICC_Transform.colorConvert(Ljava/awt/image/Raster;Ljava/awt/image/WritableRaster;)V",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static void colorConvert2(Tag tag, Object transform, Raster src, WritableRaster dst)
        {
        	__assert(false, "not implemented yet");
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/ICC_Transform.colorConvert([S[S)[S",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static short[] colorConvert1(Tag tag, Object transform, short[] src, short[] dst)
        {
        	// Returns whatever array the backend returns, which becomes the result of the JRE's
        	// colorConvert(short[], short[]).
        	return cmmBackend.colorConvert(getID(transform), src, dst);
        }

        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/ICC_Transform.colorConvert([S[S)[S",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static short[] colorConvert2(Tag tag, Object transform, short[] src, short[] dst)
        {
        	return cmmBackend.colorConvert(getID(transform), src, dst);
        }

        @MethodHookFor(
        		override=false,
        		method="sun/awt/color/ICC_Transform.colorConvert([B[B)[B",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static byte[] colorConvert1(Tag tag, Object transform, byte[] src, byte[] dst)
        {
        	// Byte-array counterpart of the short version; the transform handle again comes from
        	// the ID field.
        	return cmmBackend.colorConvert(getID(transform), src, dst);
        }

        @MethodHookFor(
        		override=false,
        		method="sun/java2d/cmm/kcms/ICC_Transform.colorConvert([B[B)[B",
        		os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        		jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
        )
        public static byte[] colorConvert2(Tag tag, Object transform, byte[] src, byte[] dst)
        {
        	return cmmBackend.colorConvert(getID(transform), src, dst);
        }

    // ------------------------------- Helpers --------------------------------

        // ID of an ICC_Transform object
        static long getID(Object transform) {
        	// Chosen over getID(ICC_Profile) whenever the argument's static type is Object; it
        	// reads the long ID field of the JRE's ICC_Transform.
        	return TRANSFORM_ID.getLong(transform);
        }

        static void setID(Object transform, long id) {
        	// Writes the handle into ICC_Transform.ID; callers pass transform objects typed as
        	// Object, so this overload is always the one picked for them.
        	TRANSFORM_ID.setLong(transform, id);
        }

        static int cmmStatSuccess() {
        	// Reading the JRE's own constant makes the returned code match what its callers test
        	// against.
        	return CMM_STAT_SUCCESS.getInt(null);
        }

        static int cmmStatBadProfile() {
        	// The profile hooks that do no work return this code.
        	return CMM_STAT_BAD_PROFILE.getInt(null);
        }

        static int cmmStatBadTagData() {
        	return CMM_STAT_BAD_TAG_DATA.getInt(null);
        }

        static int cmmStatBadTagType() {
        	return CMM_STAT_BAD_TAG_TYPE.getInt(null);
        }

        static int cmmStatBadTagId() {
        	return CMM_STAT_BAD_TAG_ID.getInt(null);
        }

        static int cmmStatBadXform() {
        	// cmmColorConvert returns this code.
        	return CMM_STAT_BAD_XFORM.getInt(null);
        }

        static int cmmStatXformNotActive() {
        	return CMM_STAT_XFORM_NOT_ACTIVE.getInt(null);
        }

        static int cmmStatOutOfRange() {
        	return CMM_STAT_OUT_OF_RANGE.getInt(null);
        }

        static int cmmStatTagNotFound() {
        	return CMM_STAT_TAG_NOT_FOUND.getInt(null);
        }

        // the profile ID lives in ICC_Profile.ID if present, else in the native pointer of cmmProfile
        static boolean hasID(ICC_Profile profile) {
        	// A zero ID means not yet activated. When there is no ID field, a missing cmmProfile
        	// or a zero native pointer also counts as not activated.
        	if (PROFILE_ID.isSupported()) {
        		return PROFILE_ID.getLong(profile) != 0L;
        	}
        	Object cmmProfile = CMM_PROFILE.getObject(profile);
        	if (cmmProfile == null) {
        		return false;
        	}
        	return GET_NATIVE_POINTER.invokeLong(cmmProfile, new Object[0]) != 0L;
        }

        /**
         * Unlike hasID, a missing cmmProfile is an error here: it logs an assertion, then throws
         * AssertionError, so cmmGetTransform needs an activated profile.
         */
        static long getID(ICC_Profile profile) {
        	if (PROFILE_ID.isSupported()) {
        		return PROFILE_ID.getLong(profile);
        	}
        	Object cmmProfile = CMM_PROFILE.getObject(profile);
        	if (cmmProfile == null) {
        		VMLog.__assert(false, "should not be null");
        		throw new AssertionError();
        	}
        	return GET_NATIVE_POINTER.invokeLong(cmmProfile, new Object[0]);
        }

        /**
         * With an ID field the handle is stored directly. Otherwise a new Profile(id) replaces
         * cmmProfile; for example, id 42 becomes cmmProfile = new Profile(42), and getID later
         * reads 42 back through getNativePtr.
         */
        static void setID(ICC_Profile profile, long id) {
        	if (PROFILE_ID.isSupported()) {
        		PROFILE_ID.setLong(profile, id);
        		return;
        	}
        	CMM_PROFILE.setObject(profile, PROFILE_CONSTRUCTOR.newInstance(new Object[] {id}));
        }

        static void setProfileActivator(ICC_Profile profile, Object activator) {
        	// Writes the proxy activator into ICC_Profile.profileActivator; ICC_Profile_init calls
        	// this before registering the deferral.
        	ICC_PROFILE_PROFILE_ACTIVATOR.setObject(profile, activator);
        }

        static void setDeferralInfo(ICC_Profile profile, Object info) {
        	// Called first in ICC_Profile_init, so the info is in place before any activation can
        	// read it.
        	ICC_PROFILE_DEFERRAL_INFO.setObject(profile, info);
        }

        static Object getDeferralInfo(ICC_Profile profile) {
        	// Returns the object stored by setDeferralInfo; activateDeferredProfile reads its file
        	// name field.
        	return ICC_PROFILE_DEFERRAL_INFO.getObject(profile);
        }

}
