/*
 * Qualified name of AgentViewModel, used as KeyModule's lazy key.
 */
package com.ixvania.ui.agent;

public final class AgentViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.ixvania.ui.agent.AgentViewModel";

  static AgentViewModel keepFieldType;
}
