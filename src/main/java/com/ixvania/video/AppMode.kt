/*
 * Two string constants naming the app's video and music modes.
 */
package com.ixvania.video

object AppMode {
    const val VIDEO = "video"
    const val MUSIC = "music"
}
