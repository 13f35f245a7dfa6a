/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.ixvania;

public final class SunoApp_ComponentTreeDeps {
}
