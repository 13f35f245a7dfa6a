package com.ixvania.store

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ixvania.audio.Player
import com.ixvania.data.Song
import com.ixvania.ui.components.ListDivider
import com.ixvania.ui.components.TrackRow

class ItemsIndexedContent(
    private val items: List<Song>,
    private val context: Context,
    private val player: Player,
    private val psDelegate: State<PlayerState>,
    private val studioDelegate: MutableState<Song?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // If the caller left the scope bits (0x6) unset, compare here: 0x4 means changed, 0x2
        // means the same.
        if ((changed and 0x6) == 0) {
            dirty = dirty or
                        if (composer.changed(scope)) 0x4
                        else 0x2
        }
        // Same rule for index in bits 0x30: 0x20 means changed, 0x10 means the same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or
                        if (composer.changed(index)) 0x20
                        else 0x10
        }
        // The body is skipped only when dirty masked by 0x93 equals 0x92. Bits 0x2 and 0x10 say
        // scope and index are unchanged, and bit 0x1 must be clear.
        if (
            composer.shouldExecute(
                (dirty and 0x93) != 0x92,
                dirty and 0x1
            )) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            val song = items.get(index)
            composer.startReplaceGroup(7113465)
            sourceInformation(
                composer,
                "CN(i,s)*248@12900L65,248@12976L14,246@12696L295:StoreSunoScreens.kt#xlw5k1"
            )
            // A divider goes only between rows, never above the first. Both branches open a group,
            // so the following endReplaceGroup always balances.
            if (index > 0) {
                composer.startReplaceGroup(-553959901)
                sourceInformation(composer, "244@12598L13")
                ListDivider(composer, 0)
            } else {
                composer.startReplaceGroup(-5386356)
            }
            composer.endReplaceGroup()
            // A row is current only when the player source matches this song's id. Other rows are
            // never shown playing or buffering.
            val isThis = psDelegate.value.source == SunoPlayback.sourceOf(song.id)
            val isPending = song.isPending
            val isPlaying = isThis && psDelegate.value.playing
            // Buffering shows only while loading and not yet playing.
            val isBuffering = isThis && psDelegate.value.loading && !psDelegate.value.playing
            val isCached = SunoDownloads.cached.get(song.id) == true
            sourceInformationMarkerStart(composer, -553950185, "CC(remember):StoreSunoScreens.kt#9igjgp")
            // Rebuild the play action when context, player or song changes. Otherwise reuse the
            // remembered instance so TrackRow gets the same reference.
            var invalid = composer.changedInstance(context) or composer.changedInstance(player) or
                    composer.changed(song)
            var playAction = composer.rememberedValue()
            // Cache the result under the same key evaluation above.
            if (invalid || playAction === Composer.Companion.Empty) {
                playAction = PlaySongAction(
                    context, player, song)
                composer.updateRememberedValue(playAction)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -553947804, "CC(remember):StoreSunoScreens.kt#9igjgp")
            // The studio action is keyed on song alone. studioDelegate is not checked.
            invalid = composer.changed(song)
            var studioAction = composer.rememberedValue()
            // Cache the result under the same key evaluation above.
            if (invalid || studioAction === Composer.Companion.Empty) {
                studioAction = StudioSelectAction(
                    song, studioDelegate)
                composer.updateRememberedValue(studioAction)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            TrackRow(
                song,
                isPending,
                isPlaying,
                playAction as () -> Unit,
                studioAction as () -> Unit,
                false,
                isBuffering,
                isCached,
                composer,
                0,
                32
            )
            // Closes the replace group opened before the divider.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return
    }
}
