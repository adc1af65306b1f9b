/*
 * Installs itself as the Java2D color management module and forwards every profile and transform
 * operation to a host-side CMMBackend. The static initializer stores a new instance in
 * CMSManager's cmmImpl field, and from then on sun.java2d.cmm calls arrive at the instance methods
 * here. Profiles and transforms cross the boundary as long handles: ProfileImpl and
 * ColorTransformImpl wrap them for guest code, and the getPointer helpers unwrap them again,
 * rejecting any other implementation with CMMException. The backend is attached on first use and
 * then shared by all instances and wrappers.
 */
package valvirel.handle.awt;

import java.awt.color.CMMException;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.BufferedImageBackend;
import valvirel.host.awt.CMMBackend;
import valvirel.host.awt.RasterBackend;

import sun.java2d.cmm.ColorTransform;
import sun.java2d.cmm.PCMM;
import sun.java2d.cmm.Profile;

@KeepClass
public class PCMMHooks implements PCMM
{
    /**
     * Runs once when the class loads; if the cmmImpl field cannot be reached, the AWT self-test is
     * told through fail before setObject is tried.
     */
    static
    {
        final FieldAccess cmmImpl = new FieldAccess("sun/java2d/cmm/CMSManager.cmmImpl");
        if (!cmmImpl.isSupported())
            BuiltInSelfTest.AWT.fail("Invalid state");
        // A null receiver addresses the static field, so CMSManager now holds this instance as its
        // CMM.
        cmmImpl.setObject(null, new PCMMHooks());
    }

    /**
     * Cached backend, null until getBackend first runs; every backend call in this class goes
     * through it.
     */
    private static CMMBackend cmmBackend;

    /**
     * Reflective access to ICC_Profile's cmmProfile and ID fields; createTransform uses cmmProfile
     * when that field is supported and falls back to ID otherwise.
     */
    private static final FieldAccess cmmProfile = new FieldAccess(BuiltInSelfTest.AWT, "java/awt/color/ICC_Profile.cmmProfile");
    private static final FieldAccess profileID = new FieldAccess(BuiltInSelfTest.AWT, "java/awt/color/ICC_Profile.ID");
    /**
     * Makes a deferred ICC_Profile load its data, which fills the two fields above.
     */
    private final static MethodAccess activateDeferredProfile =
            new MethodAccess(BuiltInSelfTest.AWT, "java/awt/color/ICC_Profile.activateDeferredProfile()V");

    /**
     * Lazy attach: the first call creates the backend for the PCMM_CMS implementation, and later
     * calls reuse the cached one.
     */
    static CMMBackend getBackend() { if (cmmBackend == null) cmmBackend = CMMBackend.attachToPrime(CMMBackend.CMS_IMPL.PCMM_CMS); return cmmBackend; }

    /**
     * Always throws. The CMMException return type lets callers write "throw invalidProfile()",
     * which tells the compiler the branch ends without a return value.
     */
    private static CMMException invalidProfile() { throw new CMMException("Invalid profile"); }

    /**
     * Returns the Profile stored in an ICC_Profile and activates a deferred profile at most once.
     * A null argument raises NullPointerException, and a profile that is still empty after
     * activation raises CMMException.
     */
    static Profile getProfile(final ICC_Profile profile)
    {
        if (profile == null) throw new NullPointerException();

        Profile p = (Profile)(cmmProfile.getObject(profile));

        if (p == null)
        {
            // First time call in case of deferred ICC profiles
            activateDeferredProfile.invoke(profile);

            p = (Profile)(cmmProfile.getObject(profile));

            if (p == null)
            {
                // The self-test may report the state, but the throw on the next line happens
                // either way.
                BuiltInSelfTest.AWT.failIfEnabled("Invalid state");
                throw invalidProfile();
            }
        }

        return p;
    }

    /**
     * Same two-step lookup as getProfile, but on the long ID field, where 0 marks a profile not
     * yet activated. For example, an ID of 0 triggers activateDeferredProfile and a second read,
     * and a second 0 ends in CMMException.
     */
    static long getProfileID(final ICC_Profile profile)
    {
        // Raises NullPointerException if 'profile' is null
        if (profile == null) throw new NullPointerException();

        long id = profileID.getLong(profile);
        if (id == 0)
        {
            // First time call in case of deferred ICC profiles
            activateDeferredProfile.invoke(profile);
            id = profileID.getLong(profile);

            if (id == 0)
            {
                BuiltInSelfTest.AWT.failIfEnabled("Invalid state");
                throw invalidProfile();
            }
        }

        return id;
    }

    /**
     * Unwraps a transform made by this class; any other ColorTransform, including null (instanceof
     * is false), ends in CMMException.
     */
    static long getPointer(final ColorTransform ct)
    {
        if (ct instanceof ColorTransformImpl)
            return ((ColorTransformImpl)ct).getPointer();

        BuiltInSelfTest.AWT.failIfEnabled("Invalid transform");
        throw invalidProfile();
    }

    /**
     * Same unwrapping for profiles: only ProfileImpl carries a backend handle, so any other
     * Profile object, or null, is rejected.
     */
    static long getPointer(final Profile p)
    {
        if (p instanceof ProfileImpl)
            return ((ProfileImpl)p).getPointer();

        BuiltInSelfTest.AWT.failIfEnabled("Invalid profile '" + p + "'");
        throw invalidProfile();
    }

    /**
     * A zero handle from the backend means the bytes did not give a usable profile; a nonzero
     * handle is wrapped so guest code sees a Profile.
     */
    @KeepClassMember
    public Profile loadProfile(final byte[] profileData)
    {
        long p = getBackend().loadProfile(profileData);
        if (p == 0) throw invalidProfile();
        return new ProfileImpl(p);
    }

    /**
     * Variant for the hooked descriptor PCMM.loadProfile([B)J, which returns long, so the raw
     * backend handle is returned unwrapped after the same zero check.
     */
    @InvokeHookFor(method="sun/java2d/cmm/PCMM.loadProfile([B)J")
    public static long loadProfile(final PCMM $this, final byte[] profileData)
    {
        long p = getBackend().loadProfile(profileData);
        if (p == 0) throw invalidProfile();

        return p;
    }

    /**
     * Each operation comes in two overloads: the Profile form first unwraps through getPointer,
     * which can throw CMMException, and the long form passes the handle straight to the backend.
     */
    @KeepClassMember
    public void freeProfile(final Profile p)                    {           getBackend().freeProfile(getPointer(p)); }

    @KeepClassMember
    public void freeProfile(final long p)                       {           getBackend().freeProfile(p); }

    @KeepClassMember
    public int  getProfileSize(final Profile p)                 { return    getBackend().getProfileSize(getPointer(p)); }

    @KeepClassMember
    public int  getProfileSize(final long p)                    { return    getBackend().getProfileSize(p); }

    @KeepClassMember
    public void getProfileData(final Profile p, final byte[] data)
                                                                {           getBackend().getProfileData(getPointer(p), data); }

    @KeepClassMember
    public void getProfileData(final long p, final byte[] data) {           getBackend().getProfileData(p, data); }

    @KeepClassMember
    public void getTagData(final Profile p, final int tag, final byte[] data)
                                                                {           getBackend().getTagData(getPointer(p), tag, data); }

    @KeepClassMember
    public void getTagData(final long p, final int tag, final byte[] data)
                                                                {           getBackend().getTagData(p, tag, data); }

    @KeepClassMember
    public int  getTagSize(final Profile p, final int tag)      { return    getBackend().getTagSize(getPointer(p), tag); }

    @KeepClassMember
    public int  getTagSize(final long p, final int tag)         { return    getBackend().getTagSize(p, tag); }

    @KeepClassMember
    public void setTagData(final Profile p, final int tag, final byte[] data)
                                                                {           getBackend().setTagData(getPointer(p), tag, data); }

    @KeepClassMember
    public void setTagData(final long p, final int tag, final byte[] data)
                                                                {           getBackend().setTagData(p, tag, data); }

    @KeepClassMember
    public ColorTransform createTransform(final ICC_Profile profile, final int renderType, final int transformType)
    {
        // Picks where the handle comes from: with a supported cmmProfile field the ProfileImpl
        // pointer is used, otherwise the ICC_Profile's ID value is passed as the handle.
        final long p = cmmProfile.isSupported() ? getPointer(getProfile(profile)) : getProfileID(profile);
        return new ColorTransformImpl(getBackend().createTransform(p, renderType, transformType));
    }

    /**
     * Combines existing transforms by collecting their handles in array order. An empty array
     * passes a zero-length handle array, and any element not made by this class aborts with
     * CMMException before the backend is called.
     */
    @KeepClassMember
    public ColorTransform createTransform(final ColorTransform[] transforms)
    {
        final long[] pointers = new long[transforms.length];
        for (int i = 0; i < transforms.length; i++)
            pointers[i] = getPointer(transforms[i]);

        return new ColorTransformImpl(getBackend().createTransform(pointers));
    }

    @KeepClass
    final static class ColorTransformImpl implements ColorTransform
    {
        /**
         * Backend handle for this transform; the constructor throws on 0, so the stored value is
         * always nonzero.
         */
        private final long nativePtr;

        ColorTransformImpl(final long p)
        {
            if (p == 0) throw invalidProfile();
            this.nativePtr = p;
        }

        @KeepClassMember
        public long getPointer() { return nativePtr; }

        @KeepClassMember
        public int  getNumInComponents()    { return getBackend().getNumInComponents(nativePtr); }

        @KeepClassMember
        public int  getNumOutComponents()   { return getBackend().getNumOutComponents(nativePtr); }

        /**
         * Both images become backend views through GuestImageConverters before the backend
         * converts between them with this transform.
         */
        @KeepClassMember
        public void colorConvert(final BufferedImage src, final BufferedImage dest)
        {
            final BufferedImageBackend be_src = GuestImageConverters.getBackendFor(src);
            final BufferedImageBackend be_dest = GuestImageConverters.getBackendFor(dest);
            getBackend().colorConvert(nativePtr, be_src, be_dest);
        }

        /**
         * Raster form with per-component ranges; the four range arrays go to the backend as they
         * are.
         */
        @KeepClassMember
        public void colorConvert(final Raster src, final WritableRaster dest, final float[] srcMinVal, final float[] srcMaxVal, final float[] dstMinVal, final float[] dstMaxVal)
        {
            final RasterBackend rb_src = GuestImageConverters.getOrCreateRasterBackend(src);
            final RasterBackend rb_dest = GuestImageConverters.getOrCreateRasterBackend(dest);
            getBackend().colorConvert(nativePtr, rb_src, rb_dest, srcMinVal, srcMaxVal, dstMinVal, dstMaxVal);
        }

        @KeepClassMember
        public void colorConvert(final Raster src, final WritableRaster dest)
        {
            final RasterBackend rb_src = GuestImageConverters.getOrCreateRasterBackend(src);
            final RasterBackend rb_dest = GuestImageConverters.getOrCreateRasterBackend(dest);
            getBackend().colorConvert(nativePtr, rb_src, rb_dest);
        }

        /**
         * The array forms convert sample arrays directly and return whatever array the backend
         * returns.
         */
        @KeepClassMember
        public short[] colorConvert(final short[] src, final short[] dest)
        {
            return getBackend().colorConvert(nativePtr, src, dest);
        }

        public byte[] colorConvert(final byte[] src, final byte[] dest)
        {
            return getBackend().colorConvert(nativePtr, src, dest);
        }

        /**
         * Ties the backend transform's lifetime to the wrapper: the handle is released only when
         * the garbage collector finalizes this object.
         */
        @Override
        protected void finalize()
        {
            // Release the native structure
            getBackend().freeTransform(nativePtr);
        }
    }

    /**
     * Profile subclass whose constructor hands the backend handle to the Profile base; getPointer
     * reads it back through getNativePtr.
     */
    @KeepClass
    final static class ProfileImpl extends Profile
    {
        ProfileImpl(final long p)
        {
            super(p);
        }

        @KeepClassMember
        public long getPointer() { return getNativePtr(); }
    }
}
