/*
 * Runs a foreground service that records one charging session. A session starts only while a
 * charger is attached, and a reading is appended every minute. The session ends on unplug, failed
 * storage, missing readings or a stop request. The one-minute Handler tick and a battery broadcast
 * receiver both call finish, and the finishing flag makes finish run only once. onDestroy then
 * removes the pending tick and the receiver.
 */
package store.tastyplay.batterysessions

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class ChargeService : Service() {
    /**
     * The handler uses the main looper, so tick, finish and the receiver all run on the main
     * thread and share the fields below without locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var sessionId: String? = null
    private var registered = false
    /**
     * Set by finish and never cleared, this flag blocks a second finish and any new session in
     * this instance.
     */
    private var finishing = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The receiver checks a fresh reading rather than the broadcast extras. A null reading
            // is not treated as unplugged here, unlike in tick.
            if (sessionId != null && deviceReading(this@ChargeService)?.plugged == 0) {
                finish("Зарядное устройство отключено")
            }
        }
    }

    /**
     * Each run reposts itself 60 s later only if the reading was stored and the charger is still
     * plugged. Every other outcome ends the session.
     */
    private val tick = object : Runnable {
        override fun run() {
            val id = sessionId ?: return
            val reading = deviceReading(this@ChargeService)
            if (reading == null) {
                finish("Системные показания недоступны")
                return
            }
            if (!ChargeStore.append(this@ChargeService, id, reading)) {
                finish("Достигнут лимит замеров или запись не сохранена")
                return
            }
            if (reading.plugged == 0) {
                finish("Зарядное устройство отключено")
                return
            }
            handler.postDelayed(this, 60_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        runningFlag = true
        ChargeStore.load(this)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                "charge-record",
                "Запись сессии зарядки",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // The distinct request codes 1 and 2 keep the open and stop PendingIntents from replacing
        // each other.
        val openIntent = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The stop action returns through onStartCommand, which checks for STOP before anything
        // else.
        val stopIntent = PendingIntent.getService(
            this,
            2,
            Intent(this, ChargeService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, "charge-record")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Записывается сессия зарядки")
            .setContentText("Системные показания сохраняются на устройстве")
            .setOngoing(true)
            .setContentIntent(openIntent)
            .addAction(Notification.Action.Builder(null, "Остановить", stopIntent).build())
            .build()
        // On Android 14 and later the foreground service type is passed explicitly. 42 is the
        // notification id in both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                42,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(42, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) {
            finish("Остановлено пользователем")
            return START_NOT_STICKY
        }
        // A start request that arrives while recording or finishing is ignored, so each instance
        // holds at most one session.
        if (sessionId != null || finishing) return START_NOT_STICKY
        val reading = deviceReading(this)
        // A missing reading, or a plugged value of 0, ends the service before any session is
        // created.
        if (reading?.plugged == null || reading.plugged == 0) {
            finish("Зарядное устройство не подключено")
            return START_NOT_STICKY
        }
        val label = intent?.getStringExtra("label") ?: "Зарядка"
        sessionId = ChargeStore.begin(this, label, reading)
        if (sessionId == null) {
            finish("Не удалось начать запись")
            return START_NOT_STICKY
        }
        // The receiver is registered only after a session exists. The registered flag lets
        // onDestroy unregister only what was actually registered.
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        registered = true
        handler.postDelayed(tick, 60_000L)
        return START_NOT_STICKY
    }

    /**
     * Stores one last reading when it is available, closes the session, and then stops the
     * service.
     */
    private fun finish(reason: String) {
        if (finishing) return
        finishing = true
        sessionId?.let { id ->
            deviceReading(this)?.let { ChargeStore.append(this, id, it) }
            ChargeStore.finish(this, id, reason)
        }
        handler.removeCallbacks(tick)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        if (registered) unregisterReceiver(receiver)
        sessionId?.let {
            ChargeStore.finish(this, it, "Запись остановлена; время до последнего замера")
        }
        runningFlag = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val STOP = "store.tastyplay.batterysessions.STOP"
        @Volatile
        private var runningFlag = false
        val running: Boolean
            get() = runningFlag
    }
}
