package com.ixvania.ui.library

/** Режим студии. */
enum class StudioMode { MAIN, EXTEND, COVER }
