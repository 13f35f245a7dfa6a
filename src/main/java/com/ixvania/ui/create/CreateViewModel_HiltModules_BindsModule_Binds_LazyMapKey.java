/*
 * Fully qualified name of CreateViewModel for BindsModule's lazy class key.
 */
package com.ixvania.ui.create;

public final class CreateViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.ixvania.ui.create.CreateViewModel";

  static CreateViewModel keepFieldType;
}
