package nxm.ice.core;

/** Marks the modem cores. Holds no constants: any would shadow the cores' own. */
public interface Modefs { }
