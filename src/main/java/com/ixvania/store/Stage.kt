package com.ixvania.store

/** Этапы приложения. */
internal enum class Stage { ONBOARDING, PAYWALL, MAIN }
