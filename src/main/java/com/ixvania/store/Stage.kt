package com.ixvania.store

/** Этапы приложения. */
private enum class Stage { ONBOARDING, PAYWALL, MAIN }
