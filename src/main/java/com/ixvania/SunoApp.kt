/*
 * Application class that lets Hilt build the app-wide dependency container.
 */
package com.ixvania

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class SunoApp : Hilt_SunoApp()
