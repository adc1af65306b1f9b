/*
 * Stands in for the AIX asynchronous channel port on Oracle 7 and 8 JREs. It extends the Unix
 * provider hooks with the AIX provider class name and a port factory. newUnixPort lazily builds
 * shared accessors, allocates a port object through them, writes the provider into the group's
 * provider field and stores the backend in the object's tag. getBackendFromPort reads that tag
 * back, so it yields a backend only for groups made by newUnixPort. The AixPollPort hooks replace
 * the setup and layout methods with empty bodies and constants.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.spi.AsynchronousChannelProvider;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.nio.channels.AsynchronousChannelGroupBackend;

/**
 * Hooks for AIX specific classes.
 *
 */
@Inaccessible
public final class AixAsynchronousChannelProviderHooks
    extends UnixAsynchronousChannelProviderHooks {

  /**
   * Fully qualified name that getGuestProviderName reports as the provider class this subclass
   * covers.
   */
  private static final String AIX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME =
      "sun.nio.ch.AixAsynchronousChannelProvider";

  /**
   * Must return the the name of the provider class name for this Java version.
   */
  String getGuestProviderName() {
    return AIX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME;
  }

  /**
   * Port accessor chosen on the first newUnixPort call and reused afterwards: EPollPort when
   * supported, otherwise AixPollPort.
   */
  private static ObjectAccess<AsynchronousChannelGroup> asyncChannelGroupAccess;
  /**
   * Accessor for the AsynchronousChannelGroup.provider field, created once on first use and shared
   * by every later group.
   */
  private static FieldAccess groupProviderFieldAccess;

  /**
   * Enter hook for shutdownHandlerTasks; it inspects neither argument and always returns
   * Action.NOP.
   */
  @EnterHookFor(
      override = false,
      method = "sun/nio/ch/AixPollPort.shutdownHandlerTasks()V",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = OSInfo.AIX
  )
  public static Action shutdownHandlerTasks(Tag _this, AsynchronousChannelGroup group) {
    return Action.NOP;
  }

  /**
   * Hooked init is replaced by an empty body.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/AixPollPort.init()V",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = OSInfo.AIX
  )
  public static void init(Tag _this, Class<?> clazz) {
  }

  /**
   * The eventSize, eventsOffset, reventsOffset and fdOffset hooks each return the constant -1
   * whatever the input, so no value comes from the hooked class.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/AixPollPort.eventSize()I",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = OSInfo.AIX
  )
  public static int eventSize(Tag _this, Class<?> clazz) {
    return -1;
  }

  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/AixPollPort.eventsOffset()I",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = OSInfo.AIX
  )
  public static int eventsOffset(Tag _this, Class<?> clazz) {
    return -1;
  }

  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/AixPollPort.reventsOffset()I",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = OSInfo.AIX
  )
  public static int reventsOffset(Tag _this, Class<?> clazz) {
    return -1;
  }

  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/AixPollPort.fdOffset()I",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = OSInfo.AIX
  )
  public static int fdOffset(Tag _this, Class<?> clazz) {
    return -1;
  }

  /**
   * Must create the real implementation.
   */
  AsynchronousChannelGroup newUnixPort(AsynchronousChannelProvider provider,
      AsynchronousChannelGroupBackend reference) {
    // creates the EPollPort instance, falling back to AixPollPort
    if (asyncChannelGroupAccess == null) {
      ObjectAccess<AsynchronousChannelGroup> access = new ObjectAccess<AsynchronousChannelGroup>(
          BuiltInSelfTest.IO, "sun.nio.ch.EPollPort");
      // isSupported decides the fallback. AixPollPort is tried only when the EPollPort accessor
      // reports unsupported, and the AixPollPort accessor is kept even if it is unsupported too.
      if (!access.isSupported()) {
        access = new ObjectAccess<AsynchronousChannelGroup>(
            BuiltInSelfTest.IO, "sun.nio.ch.AixPollPort");
      }
      asyncChannelGroupAccess = access;
    }
    if (groupProviderFieldAccess == null) {
      groupProviderFieldAccess = new FieldAccess(BuiltInSelfTest.IO,
          "java/nio/channels/AsynchronousChannelGroup.provider");
    }

    // Each call allocates a new group object, and both writes below must happen before it is
    // returned so that provider() and getBackendFromPort work on it.
    AsynchronousChannelGroup group = asyncChannelGroupAccess.allocateInstance();

    // short-circuit AsynchronousChannelGroup#provider() method
    groupProviderFieldAccess.setObject(group, provider);

    // set the object reference so we can retrieve it back later
    TagAccessor.getTag(group).reference = reference;

    return group;
  }

  /**
   * Casts the tag reference back. A reference of another type throws ClassCastException, and a
   * null reference yields null.
   */
  AsynchronousChannelGroupBackend getBackendFromPort(AsynchronousChannelGroup asynchronousChannelGroup) {
    return (AsynchronousChannelGroupBackend) TagAccessor.getTag(
        asynchronousChannelGroup).reference;
  }

}
