package nxm.ice.core;

/** Implemented by the IQ cores. Holds no constants: any would shadow the cores' own. */
public interface Modefs { }
