// Compile-only placeholder, never shipped: lets the java/lang/ClassLoader stand-in give
// attachedBackend and getAttachedBackend() the type the container host VM gives them. When the layer
// compiles, the project's own valvirel/host/ClassLoaderBackend.java (a source on the command line)
// takes its place.
package valvirel.host;

public interface ClassLoaderBackend {
}
