package nxm.ice.lib;

/**
 * Base of the native (CPU) and accelerator (ICE) core variants. Each subclass allocates its core
 * in the native library (libicecore, on java.library.path) through {@link #alloc()}, on first
 * use rather than in the constructor, and every call of the core API goes to that handle.
 */
public abstract class CoreNative extends Core {

	static {
		System.loadLibrary("icecore");
	}

	private long handle;

	/** Allocates the native core and returns its handle, 0 when none can be had. */
	public abstract long alloc();

	/** Returns the native core's handle, allocating it and sharing this halo with it on first use. */
	private long handle() {
		if (handle == 0) {
			handle = alloc();
			if (handle == 0)
				throw new IllegalStateException("No native core for " + getClass().getName());
			share(handle, halo);
		}
		return handle;
	}

	@Override
	public int set(String key, Value value) { return set(handle(), key, value); }
	@Override
	public int get(String key, Value value) { return get(handle(), key, value); }
	@Override
	public int open() { return open(handle()); }
	@Override
	public int process(Stream si, Stream so) { return process(handle(), si, so); }
	@Override
	public int poll() { return poll(handle()); }
	@Override
	public int close() { return close(handle()); }

	private static native void share(long handle, Halo halo);
	private static native int set(long handle, String key, Value value);
	private static native int get(long handle, String key, Value value);
	private static native int open(long handle);
	private static native int process(long handle, Stream si, Stream so);
	private static native int poll(long handle);
	private static native int close(long handle);
}
