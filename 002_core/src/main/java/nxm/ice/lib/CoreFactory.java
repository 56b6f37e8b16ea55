package nxm.ice.lib;

/** Outer class of a core family (its JVM, CPU, ICE and CORE classes and components). */
public class CoreFactory {

	/** Base of a factory's plain data types. */
	public static class TypeDef { }
}
