/*
 * Keeps the host's ICC profiles and color transforms in maps keyed by guest-side long IDs, so
 * guest code names them only by number. Both kinds take their IDs from one counter, and each kind
 * keeps a one-entry cache of the last ID looked up. Profile operations route through reflective
 * accessors that try the Java 8 PCMM signature first and fall back to the Java 7 one. Constructing
 * any subclass registers it as the one CMMBackend in Container. Free or unloadAll must run before
 * an ID is dropped, or its map entry stays.
 */
package valvirel.host.awt;

import sylara.misc.BuildInfo;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.awt.color.CMMException;
import java.awt.color.ICC_Profile;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.HashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.jvc.Container;

import sun.java2d.cmm.CMSManager;
import sun.java2d.cmm.ColorTransform;
import sun.java2d.cmm.ProfileDeferralMgr;

@Inaccessible // CMM access permissions
public abstract class CMMBackend {

	public enum CMS_IMPL {
		KODAK_CMS, LITTLE_CMS, PCMM_CMS
	}

	/**
	 * Builds a CMSBackendImpl, whose constructor chain registers it in Container, so a second call
	 * fails in the CMMBackend constructor with InternalError.
	 */
	public static final synchronized CMMBackend attachToPrime(CMS_IMPL cmsImpl) {
		return new CMSBackendImpl();
	}

	/**
	 * Allows exactly one backend per Container: if one is already registered it asserts and throws
	 * instead of replacing it.
	 */
	CMMBackend() {
		var currentBackend = Container.instance().getCMMBackend();

		if (currentBackend != null) {
			VMLog.__assert(false, "CMMBackend already exists");
			throw new InternalError("CMM error");
		}

		Container.instance().setCMMBackend(this);
	}

	/**
	 * Maps a color space constant to the guest profile ID created for it, so getProfile can reuse
	 * that ID.
	 */
	private final HashMap<Integer, Long> loadedColorSpaces = new HashMap<>(8);
	private final HashMap<Long, ICC_Profile> loadedProfiles = new HashMap<>(8);
	/**
	 * The last-profile pair forms a one-entry cache checked before the map, and is reset to
	 * INVALID_ID and null whenever a profile is freed.
	 */
	private long lastGuestProfileID;
	private ICC_Profile lastHostProfile;

	private final HashMap<Long, ColorTransform> loadedTransforms = new HashMap<>();
	private long lastGuestTransformID;
	private long lastHostTransformID;
	private ColorTransform lastHostTransform;

	/**
	 * Shared by profiles and transforms, starting at 1048576 and only growing, so one ID never
	 * names both a profile and a transform.
	 */
	private long nextGuestID = 1024L * 1024L;

	/**
	 * Used to reset both last-entry caches; guest IDs start far above it, so no issued ID equals
	 * it.
	 */
	public static final long INVALID_ID = 0L;

	final synchronized long createGuestID() {
		return nextGuestID++;
	}

	/**
	 * Fast path returns when the profile already has its CMM object. Otherwise it activates
	 * deferred profiles under the static lock, then throws if the object is still missing. When
	 * the field accessor is unsupported, activation always runs and the check is skipped.
	 */
	private static void activateProfile(ICC_Profile profile) {
		if (cmmProfile.isSupported() && cmmProfile.getObject(profile) != null) {
			return;
		}

		synchronized (PROFILE_ACTIVATION_LOCK) {
			ProfileDeferralMgr.activateProfiles();
		}

		if (cmmProfile.isSupported() && cmmProfile.getObject(profile) == null) {
			BuiltInSelfTest.AWT.failIfEnabled("Invalid state");
			throw new CMMException("ICC_Profile ID error");
		}
	}

	/**
	 * Tries the one-entry cache, then the map, and on a hit makes that profile the cached one. An
	 * unknown ID is reported to the self-test and then raises CMMException.
	 */
	final synchronized ICC_Profile lookupHostProfile(long guestID) {

		if (guestID == lastGuestProfileID) {
			return lastHostProfile;
		}

		var hostProfile = loadedProfiles.get(guestID);

		if (hostProfile != null) {
			cacheLastProfile(guestID, hostProfile);

			return hostProfile;
		}

		BuiltInSelfTest.AWT.failIfEnabled("Invalid state");

		throw new CMMException("Invalid ICC_Profile ID");
	}

	/**
	 * Activates the profile before issuing an ID, so a profile that cannot be activated never gets
	 * a map entry or consumes an ID. A freshly issued ID should be unused. If put finds a
	 * different profile there, the old mapping is restored and the call fails. Otherwise the new
	 * profile also becomes the cached one.
	 */
	final synchronized long cacheProfile(ICC_Profile hostProfile) {

		if (hostProfile == null) {
			throw new IllegalArgumentException("Invalid ICC_Profile");
		}

		activateProfile(hostProfile);

		long guestProfileID = createGuestID();

		var guard = loadedProfiles.put(guestProfileID, hostProfile);

		// Validate that an reference to the same object being returned
		if (guard != null && guard != hostProfile) {
			loadedProfiles.put(guestProfileID, guard); // restore the original mapping

			// No collisions expected. Failing with the internal error
			BuiltInSelfTest.AWT.failIfEnabled("Invalid state");

			throw new CMMException("ICC_Profile load error");
		}

		cacheLastProfile(guestProfileID, hostProfile);

		return guestProfileID;
	}

	/**
	 * Removing an unknown ID is only reported to the self-test and does not throw. The
	 * last-profile cache is cleared in every case, so a freed profile cannot be returned from it.
	 */
	final synchronized void uncacheProfile(long guestProfileID) {
		var profile = loadedProfiles.remove(guestProfileID);

		if (profile == null) {
			BuiltInSelfTest.AWT.failIfEnabled("Unexpected state");
		}

		cacheLastProfile(INVALID_ID, null);
	}

	final synchronized void cacheLastProfile(long guestProfileID, ICC_Profile hostProfile) {
		lastGuestProfileID = guestProfileID;
		lastHostProfile = hostProfile;
	}

	/**
	 * A cache miss calls lookupHostTransform only for its side effect: it refreshes the last-entry
	 * fields, or throws, and the host ID is then read from them.
	 */
	final synchronized long lookupHostTransformID(long guestTransformID) {
		if (guestTransformID == lastGuestTransformID) {
			return lastHostTransformID;
		}

		lookupHostTransform(guestTransformID);

		return lastHostTransformID;
	}

	/**
	 * Works like lookupHostProfile: the one-entry cache first, then the map, else a self-test
	 * report and CMMException.
	 */
	final synchronized ColorTransform lookupHostTransform(long guestTransformID) {
		if (guestTransformID == lastGuestTransformID) {
			return lastHostTransform;
		}

		var hostTransform = loadedTransforms.get(guestTransformID);

		if (hostTransform != null) {
			cacheLastTransform(guestTransformID, hostTransform);

			return hostTransform;
		}

		BuiltInSelfTest.AWT.failIfEnabled("Invalid state");

		throw new CMMException("Invalid ColorTransform ID");
	}

	/**
	 * Computing the host ID first makes a transform that fails there throw before an ID is
	 * consumed or a mapping is added.
	 */
	final synchronized long cacheTransform(ColorTransform hostTransform) {
		getTransformID(hostTransform); // result is discarded

		long guestTransformID = createGuestID();

		var guard = loadedTransforms.put(guestTransformID, hostTransform);

		// Validate that an reference to the same object being returned
		if (guard != null && guard != hostTransform) {
			loadedTransforms.put(guestTransformID, guard); // restore the original mapping

			// No collisions expected. Failing with the internal error
			BuiltInSelfTest.AWT.failIfEnabled("Invalid state");

			throw new CMMException("ColorTransform load error");
		}

		cacheLastTransform(guestTransformID, hostTransform);

		return guestTransformID;
	}

	final synchronized void uncacheTransform(long guestTransformID) {
		var transform = loadedTransforms.remove(guestTransformID);

		if (transform == null) {
			BuiltInSelfTest.AWT.failIfEnabled("Not expected to happen");
		}

		cacheLastTransform(INVALID_ID, null);
	}

	/**
	 * Works out the host ID once per cache update, so repeated lookupHostTransformID calls for the
	 * same ID reuse it without recomputing.
	 */
	final synchronized void cacheLastTransform(long guestTransformID, ColorTransform hostTransform) {
		lastGuestTransformID = guestTransformID;
		lastHostTransformID = hostTransform != null ? getTransformID(hostTransform) : INVALID_ID;
		lastHostTransform = hostTransform;
	}

	abstract long getTransformID(ColorTransform hostTransform) throws CMMException;

	/**
	 * The stored ID is reused only while its profile is still in loadedProfiles. For example, the
	 * first call for a color space loads ID N; after freeProfile(N) or unloadAll the map lookup
	 * misses, so the next call loads the profile again under a new ID.
	 */
	public final synchronized long getProfile(int colorSpace) {
		Integer key = colorSpace;
		Long value = loadedColorSpaces.get(key);

		if (value != null && loadedProfiles.get(value) != null) {
			return value;
		}

		value = cacheProfile(ICC_Profile.getInstance(colorSpace));
		loadedColorSpaces.put(key, value);
		return value;
	}

	/**
	 * Relies on the synchronized cacheProfile for locking; parsing the bytes happens outside the
	 * lock.
	 */
	public final long loadProfile(byte[] data) {
		return cacheProfile(ICC_Profile.getInstance(data));
	}

	public final void freeProfile(long id) {
		uncacheProfile(id);
	}

	/**
	 * The Java 8 path hands PCMM the profile's internal CMM object; the Java 7 path reads the
	 * profile's long ID field and passes that instead.
	 */
	public final int getProfileSize(long id) {

		var hostProfile = lookupHostProfile(id);

		if (getProfileSizeJava8.isSupported()) { // Java 8
			return getProfileSizeJava8.invokeInt(CMSManager.getModule(), cmmProfile.getObject(hostProfile));
		}

		// Java 7, getProfileSize has a different signature
		long hostID = hostProfileID.getLong(hostProfile);

		return getProfileSizeJava7.invokeInt(CMSManager.getModule(), hostID);
	}

	public final void getProfileData(long id, byte[] data) {

		var hostProfile = lookupHostProfile(id);

		if (getProfileDataJava8.isSupported()) { // Java 8
			getProfileDataJava8.invoke(CMSManager.getModule(), cmmProfile.getObject(hostProfile), data);

		} else { // Java 7, getProfileData has a different signature
			long hostID = hostProfileID.getLong(hostProfile);

			getProfileDataJava7.invoke(CMSManager.getModule(), hostID, data);
		}
	}

	public final int getTagSize(long id, int signature) {

		var hostProfile = lookupHostProfile(id);

		if (getTagSizeJava8.isSupported()) { // Java 8
			return getTagSizeJava8.invokeInt(CMSManager.getModule(), cmmProfile.getObject(hostProfile), signature);
		}

		// Java 7, getTagSize has a different signature
		long hostID = hostProfileID.getLong(hostProfile);

		return getTagSizeJava7.invokeInt(CMSManager.getModule(), hostID, signature);
	}

	public final void getTagData(long id, int signature, byte[] data) {
		var hostProfile = lookupHostProfile(id);

		if (getTagDataJava8.isSupported()) { // Java 8
			getTagDataJava8.invoke(CMSManager.getModule(), cmmProfile.getObject(hostProfile), signature, data);
		} else { // Java 7, getTagData has a different signature
			long hostID = hostProfileID.getLong(hostProfile);

			getTagDataJava7.invoke(CMSManager.getModule(), hostID, signature, data);
		}
	}

	public final void setTagData(long id, int signature, byte[] data) {
		var hostProfile = lookupHostProfile(id);

		if (setTagDataJava8.isSupported()) { // Java 8
			setTagDataJava8.invoke(CMSManager.getModule(), cmmProfile.getObject(hostProfile), signature, data);
		} else { // Java 7, setTagData has a different signature
			long hostID = hostProfileID.getLong(hostProfile);

			setTagDataJava7.invoke(CMSManager.getModule(), hostID, signature, data);
		}
	}

	/**
	 * Looks up the source profile first, so an unknown ID fails before any host transform is
	 * created.
	 */
	public final long createTransform(long srcID, int renderType, int transformType) {
		var srcHostProfile = lookupHostProfile(srcID);

		return cacheTransform(CMSManager.getModule().createTransform(srcHostProfile, renderType, transformType));
	}

	/**
	 * Every element is resolved before anything is created, so an unknown ID throws with nothing
	 * cached. The combined transform gets a new ID, and the component transforms stay registered
	 * under their own IDs.
	 */
	public final long createTransform(long[] transformArray) {

		ColorTransform[] hostTransformArray = new ColorTransform[transformArray.length];

		for (int i = 0; i < transformArray.length; i++) {
			hostTransformArray[i] = lookupHostTransform(transformArray[i]);
		}

		return cacheTransform(CMSManager.getModule().createTransform(hostTransformArray));
	}

	public final int getNumInComponents(long id) {
		return lookupHostTransform(id).getNumInComponents();
	}

	public final int getNumOutComponents(long id) {
		return lookupHostTransform(id).getNumOutComponents();
	}

	public final void freeTransform(long id) {
		uncacheTransform(id);
	}

	/**
	 * loadedColorSpaces is kept, and getProfile reloads its entries on demand. The collections are
	 * cleared here under the instance lock.
	 */
	public final synchronized void unloadAll() {
		loadedProfiles.clear();
		cacheLastProfile(INVALID_ID, null);

		loadedTransforms.clear();
		cacheLastTransform(INVALID_ID, null);
	}

	/**
	 * A null backend is passed to the host transform as a null image.
	 */
	public void colorConvert(long transformID, BufferedImageBackend srcBackend, BufferedImageBackend dstBackend) {
		var transform = lookupHostTransform(transformID);
		var srcImg = srcBackend != null ? srcBackend.getHostImage() : null;
		var dstImg = dstBackend != null ? dstBackend.getHostImage() : null;
		transform.colorConvert(srcImg, dstImg);
	}

	public void colorConvert(long id, RasterBackend srcBackend, RasterBackend dstBackend) {
		var transform = lookupHostTransform(id);
		var srcRaster = srcBackend != null ? srcBackend.getHostRaster() : null;
		var dstRaster = dstBackend != null ? dstBackend.getHostRaster() : null;

		// A null destination also fails this test, so the method reports to the self-test and
		// returns without converting.
		if (!(dstRaster instanceof WritableRaster)) {
			BuiltInSelfTest.AWT.failIfEnabled("Invalid raster");
			return;
		}

		transform.colorConvert(srcRaster, (WritableRaster) dstRaster);
	}

	public void colorConvert(long id, RasterBackend srcBackend, RasterBackend dstBackend, float[] srcOffsets,
							 float[] dstOffsets, float[] srcScales, float[] dstScales) {
		var transform = lookupHostTransform(id);
		var srcRaster = srcBackend != null ? srcBackend.getHostRaster() : null;
		var dstRaster = dstBackend != null ? dstBackend.getHostRaster() : null;

		if (!(dstRaster instanceof WritableRaster)) {
			BuiltInSelfTest.AWT.failIfEnabled("Invalid raster");
			return;
		}

		transform.colorConvert(srcRaster, (WritableRaster) dstRaster, srcOffsets, dstOffsets, srcScales, dstScales);
	}

	public short[] colorConvert(long id, short[] src, short[] dest) {
		return lookupHostTransform(id).colorConvert(src, dest);
	}

	public byte[] colorConvert(long id, byte[] src, byte[] dest) {
		return lookupHostTransform(id).colorConvert(src, dest);
	}

	// Constants
	public static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

	/**
	 * Static, so activation of deferred profiles is serialized across all instances, not only per
	 * backend.
	 */
	private static final Object PROFILE_ACTIVATION_LOCK = new Object();

	// Reflection access objects
	private static FieldAccess cmmProfile = new FieldAccess(BuiltInSelfTest.AWT, "java/awt/color/ICC_Profile.cmmProfile");
	private static FieldAccess hostProfileID = new FieldAccess(BuiltInSelfTest.AWT, "java/awt/color/ICC_Profile.ID");

	/**
	 * Each operation has a Java 8 accessor, which takes the CMM profile object, and a Java 7
	 * accessor, which takes a long ID. The Java 8 one is tried first.
	 */
	private static MethodAccess getProfileSizeJava8 = new MethodAccess(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getProfileSize(Lsun/java2d/cmm/Profile;)I");
	private static MethodAccess getProfileSizeJava7 = new MethodAccess(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getProfileSize(J)I");

	private static MethodAccess getProfileDataJava8 = new MethodAccess(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getProfileData(Lsun/java2d/cmm/Profile;[B)V");
	private static MethodAccess getProfileDataJava7 = new MethodAccess(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getProfileData(J[B)V");

	private static MethodAccess getTagSizeJava8 = new MethodAccess(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getTagSize(Lsun/java2d/cmm/Profile;I)I");
	private static MethodAccess getTagSizeJava7 = new MethodAccess(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getTagSize(JI)I");

	private static MethodAccess getTagDataJava8 = new MethodAccess(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getTagData(Lsun/java2d/cmm/Profile;I[B)V");
	private static MethodAccess getTagDataJava7 = new MethodAccess(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.getTagData(JI[B)V");

	private static MethodAccess setTagDataJava8 = new MethodAccess(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.setTagData(Lsun/java2d/cmm/Profile;I[B)V");
	private static MethodAccess setTagDataJava7 = new MethodAccess(BuiltInSelfTest.AWT, "sun/java2d/cmm/PCMM.setTagData(JI[B)V");

}
