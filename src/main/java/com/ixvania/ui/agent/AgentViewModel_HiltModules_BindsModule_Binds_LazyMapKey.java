/*
 * Qualified name of AgentViewModel, used as BindsModule's lazy key.
 */
package com.ixvania.ui.agent;

public final class AgentViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.ixvania.ui.agent.AgentViewModel";

  static AgentViewModel keepFieldType;
}
