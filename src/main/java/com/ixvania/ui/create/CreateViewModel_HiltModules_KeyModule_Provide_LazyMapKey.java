/*
 * Fully qualified name of CreateViewModel for KeyModule's lazy class key.
 */
package com.ixvania.ui.create;

public final class CreateViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.ixvania.ui.create.CreateViewModel";

  static CreateViewModel keepFieldType;
}
