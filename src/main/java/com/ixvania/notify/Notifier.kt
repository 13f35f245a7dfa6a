/*
 * Posts every notification under one numeric id, telling them apart by tag, across three channels.
 * ready() is the gate: it takes the application context from any caller that provides one, creates
 * the channels the first time a new context is seen, and caches it in app. event, mirror and
 * cancel use only the cached context, so they do nothing until init, player or progress has run
 * with a context. The buttons on the player notification fire broadcasts that PlayerActionReceiver
 * turns into calls on the singleton Player.
 */
package com.ixvania.notify

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ixvania.R
import com.ixvania.audio.Player
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Системные уведомления: плеер, события, фоновые задачи и копии snackbar'ов.
 *
 * Любой метод можно звать до [init] и с любого потока: без контекста уведомление просто
 * не показывается; [player] и [progress] инициализируют себя сами по переданному контексту.
 */
object Notifier {
    private const val CH_PLAYER = "player"
    private const val CH_EVENTS = "events"
    private const val CH_PROGRESS = "progress"
    /** Все уведомления различаются тегом, id общий. */
    private const val ID = 1
    private const val PLAYER_TAG = "player"
    private const val MIRROR_TAG = "mirror"
    /**
     * Internal so that the receiver matches on exactly the strings the PendingIntents carry.
     */
    internal const val ACTION_TOGGLE = "com.ixvania.notify.TOGGLE"
    internal const val ACTION_CLOSE = "com.ixvania.notify.CLOSE"

    /**
     * Volatile so that a context cached on one thread is seen by others without locking; writes
     * happen only inside the synchronized block in ready.
     */
    @Volatile private var app: Context? = null
    @Volatile private var foreground = false

    /**
     * Lets the receiver, which is not injected itself, fetch the singleton Player from the
     * application component.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PlayerEntry {
        fun player(): Player
    }

    /** Запоминает applicationContext и создаёт каналы. */
    fun init(context: Context) {
        ready(context)
    }

    /** Контекст вызова, если он есть, иначе запомненный; каналы создаются при первой встрече. */
    private fun ready(context: Context?): Context? {
        // A null context returns the cached one, which may also be null; callers without a context
        // therefore depend on an earlier call that supplied one.
        val c = context?.applicationContext ?: return app
        // The unsynchronized check skips locking when this context is already cached. The inner
        // check stops two threads from both creating the channels.
        if (app !== c) synchronized(this) {
            if (app !== c) {
                NotificationManagerCompat.from(c).createNotificationChannelsCompat(
                    listOf(
                        channel(CH_PLAYER, "Воспроизведение", NotificationManagerCompat.IMPORTANCE_LOW),
                        channel(CH_EVENTS, "События", NotificationManagerCompat.IMPORTANCE_DEFAULT),
                        channel(CH_PROGRESS, "Фоновые задачи", NotificationManagerCompat.IMPORTANCE_LOW),
                    ),
                )
                // app is set only after the channels exist, so a thread that sees it non-null can
                // post at once.
                app = c
            }
        }
        return c
    }

    private fun channel(id: String, name: String, importance: Int) =
        NotificationChannelCompat.Builder(id, importance).setName(name).build()

    /** Пока приложение на экране, уведомления о событиях приходят без звука. */
    fun setForeground(foreground: Boolean) {
        this.foreground = foreground
    }

    /** Уведомление плеера: название, состояние, пауза/играть и закрыть; без источника — убрать. */
    fun player(state: Player.State, context: Context) {
        // A missing context drops the update. A player without a source removes the notification,
        // and cancel can find it because ready has just cached app.
        val c = ready(context) ?: return
        if (state.source == null) {
            cancel(PLAYER_TAG)
            return
        }
        // An error message replaces the status. Otherwise loading takes precedence over playing,
        // so a loading player shows loading even while playing is set.
        val status = state.error ?: when {
            state.loading -> "загрузка…"
            state.playing -> "играет"
            else -> "пауза"
        }
        // A blank title falls back to the app name. The notification is ongoing only while
        // playing, so a paused one can be swiped away.
        val n = builder(c, CH_PLAYER, state.title.ifBlank { c.getString(R.string.app_name) }, status)
            .setSilent(true)
            .setOngoing(state.playing)
            .addAction(
                if (state.playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (state.playing) "Пауза" else "Играть",
                action(c, ACTION_TOGGLE),
            )
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Закрыть", action(c, ACTION_CLOSE))
        post(c, PLAYER_TAG, n)
    }

    /** Разовое уведомление; тот же [tag] заменяет прежнее. */
    fun event(title: String, text: String, tag: String = "event") {
        // Uses only the cached context, so events raised before any context was supplied are
        // dropped.
        val c = app ?: return
        // Event alerts are silent while the app is in the foreground, and tapping one dismisses
        // it.
        post(c, tag, builder(c, CH_EVENTS, title, text).setAutoCancel(true).setSilent(foreground))
    }

    /** Текущая фоновая задача; [percent] null — неопределённый прогресс. */
    fun progress(tag: String, title: String, text: String, percent: Int? = null, context: Context? = null) {
        val c = ready(context) ?: return
        val n = builder(c, CH_PROGRESS, title, text)
            .setOngoing(true)
            .setSilent(true)
            .setProgress(100, percent?.coerceIn(0, 100) ?: 0, percent == null)
        post(c, tag, n)
    }

    fun cancel(tag: String) {
        val c = app ?: return
        // Cancelling a tag that is not showing, or any failure from the manager, is swallowed.
        runCatching { NotificationManagerCompat.from(c).cancel(tag, ID) }
    }

    /** Копия сообщения snackbar'а; новое сообщение заменяет прежнее. */
    fun mirror(text: String) {
        val c = app ?: return
        // Uses the events channel and one fixed tag, so only the latest mirrored message stays
        // visible.
        post(c, MIRROR_TAG, builder(c, CH_EVENTS, c.getString(R.string.app_name), text).setAutoCancel(true).setSilent(foreground))
    }

    private fun builder(c: Context, channel: String, title: String, text: String) =
        NotificationCompat.Builder(c, channel)
            .setSmallIcon(R.drawable.ic_stat_note)
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setContentIntent(
                c.packageManager.getLaunchIntentForPackage(c.packageName)?.let {
                    // Tapping opens the package's launch activity. If the package has no launch
                    // intent, no content intent is set. FLAG_IMMUTABLE keeps the intent
                    // unmodifiable by receivers, as newer Android requires.
                    PendingIntent.getActivity(c, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                },
            )

    /**
     * The request code comes from the action string's hash, which keeps the toggle and close
     * PendingIntents apart. FLAG_UPDATE_CURRENT reuses the existing one for each action.
     */
    private fun action(c: Context, what: String) = PendingIntent.getBroadcast(
        c, what.hashCode(),
        Intent(c, PlayerActionReceiver::class.java).setAction(what),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // Без разрешения POST_NOTIFICATIONS система уведомление не покажет; ошибку не пробрасываем.
    @SuppressLint("MissingPermission")
    private fun post(c: Context, tag: String, b: NotificationCompat.Builder) {
        // Tag plus the shared ID identifies the notification, so posting the same tag replaces the
        // earlier one.
        runCatching { NotificationManagerCompat.from(c).notify(tag, ID, b.build()) }
    }
}

/** Кнопки уведомления плеера: доходят до синглтона [Player] через [Notifier.PlayerEntry]. */
class PlayerActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Resolved through the application component on every broadcast, so both buttons reach the
        // same singleton.
        val player = EntryPointAccessors.fromApplication(context, Notifier.PlayerEntry::class.java).player()
        // Broadcasts with any other action are ignored.
        when (intent.action) {
            Notifier.ACTION_TOGGLE -> player.toggle()
            Notifier.ACTION_CLOSE -> player.stop()
        }
    }
}
