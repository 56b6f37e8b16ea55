package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;

/** Compile-only placeholder (replaced by the core that owns it). */
public class RFP extends CoreFactory {
	public static class CORE extends Core {
		public int open() { throw new UnsupportedOperationException(); }
		public int process(Stream si, Stream so) { throw new UnsupportedOperationException(); }
		public int close() { throw new UnsupportedOperationException(); }
	}
}
