package nxm.ice.lib;

/**
 * Base of the native (CPU) and accelerator (ICE) core variants. Signature-level only here so the
 * cores compile: the native bridge is written by another issue. Until then open, process and
 * close report that no native core is available.
 */
public abstract class CoreNative extends Core {

	/** Allocates the native core and returns its handle. */
	public abstract long alloc();

	public int open() { throw new UnsupportedOperationException("native core not available"); }
	public int process(Stream si, Stream so) { throw new UnsupportedOperationException("native core not available"); }
	public int close() { throw new UnsupportedOperationException("native core not available"); }
}
