package nxm.sys.libg;

import java.io.ObjectInputStream;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The groups of features of a plot, by group name. It does not support Java serialization:
 * writing or reading one throws UnsupportedOperationException.
 */
public class FeatureGroupMap extends LinkedHashMap<String, List<Feature>> {

  private static final long serialVersionUID = 1L;

  public FeatureGroupMap() {
  }

  private Object writeReplace() {
    throw unsupported();
  }

  private void readObject(ObjectInputStream in) {
    throw unsupported();
  }

  private static UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException(FeatureGroupMap.class.getName()
        + " does NOT currently support Java Serialization");
  }
}
