package classloader;

import dalvik.system.DelegateLastClassLoader;

public abstract class DelegateClassLoaders {

  /** Convenience method for creating a {@link dalvik.system.DelegateLastClassLoader}. */
  public static DelegateLastClassLoader createDelegateLastClassLoader(String dexPath, ClassLoader parentCl) {
    // Apart from boot classes, dexPath is searched before parentCl.
    return new DelegateLastClassLoader(dexPath, parentCl);
  }
}
