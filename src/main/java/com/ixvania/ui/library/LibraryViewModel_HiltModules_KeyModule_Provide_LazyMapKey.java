/*
 * Holds LibraryViewModel's fully qualified name as the string key for its key-set entry.
 */
package com.ixvania.ui.library;

public final class LibraryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LibraryViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ixvania.ui.library.LibraryViewModel";
}
