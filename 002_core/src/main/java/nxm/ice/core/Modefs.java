package nxm.ice.core;

/** Implemented by the IQMMAX core. Holds no constants: any would shadow the core's own. */
public interface Modefs { }
