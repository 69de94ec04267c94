/*
 * Watches for phone and VoIP calls and streams each change to Flutter through an EventChannel
 * sink, as maps holding isInCall, source and timestamp. It has two inputs: a broadcast receiver
 * for phone-state and outgoing-call intents, and a Timer that samples AudioManager's mode every
 * second. Mode changes go to handleState, which sends a detailed map with a callState string.
 * Broadcasts go to handleState, to updateCallState, or to both; updateCallState sends a plain map
 * only when its inCall flag flips. Changes to "not in call" are held back 500 ms and sent only if
 * telephony is then idle and the audio mode normal. start() must run before events flow, and
 * stop() cancels the timer and unregisters the receiver.
 */
package app.telephony

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.EventChannel
import java.util.Timer
import java.util.TimerTask

/**
 * eventSink may be null, in which case every send does nothing beyond its log line. context is
 * used for the permission check, the system services and receiver registration.
 */
class CallDetectionService(
    private val context: Context,
    private val eventSink: EventChannel.EventSink?
) {
    /**
     * Both managers are looked up in start(). Until then, or if either is null, reads fall back to
     * MODE_NORMAL and CALL_STATE_IDLE, which count as not in call.
     */
    private var audioManager: AudioManager? = null
    private var telephonyManager: TelephonyManager? = null
    /**
     * The receiver and timer are kept so stop() can unregister and cancel them; both are set to
     * null there.
     */
    private var receiver: CallStateReceiver? = null
    private var timer: Timer? = null
    /**
     * Guards against a second start() or a stop() before start(). It is set only after the
     * receiver is registered and polling has begun.
     */
    private var isRunning = false
    /**
     * Holds the last value sent by updateCallState and starts false, so a first check that finds
     * no call sends nothing. A change to false is stored only after the delayed recheck confirms
     * it.
     */
    private var inCall = false
    /**
     * Holds the last mode the poll saw and is written only on the Timer thread. Starting at
     * MODE_NORMAL means the first poll reports only a non-normal mode. This field and inCall keep
     * their values across stop() and start().
     */
    private var lastAudioMode = AudioManager.MODE_NORMAL

    companion object {
        private const val TAG = "CallDetectionService"
        private const val POLL_INTERVAL = 1000L // 每秒检查一次
    }

    fun start() {
        if (isRunning) {
            Log.d(TAG, "通话检测服务已在运行中")
            return
        }

        Log.d(TAG, "开始启动通话检测服务")

        // 检查权限
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Returning here leaves isRunning false, so start() can be called again once the
            // permission is granted.
            Log.e(TAG, "❌ READ_PHONE_STATE 权限未授予，无法启动通话检测")
            return
        } else {
            Log.d(TAG, "✅ READ_PHONE_STATE 权限已授予，继续启动服务")
        }

        // Any failure below is logged and swallowed. isRunning becomes true only if every step
        // before it succeeded.
        try {
            // 初始化系统服务
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // 注册接收器
            receiver = CallStateReceiver()
            // PHONE_STATE_CHANGED reports ringing, answered and idle for cellular calls.
            // NEW_OUTGOING_CALL marks a dialled call as in call.
            val filter = IntentFilter().apply {
                addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                addAction(Intent.ACTION_NEW_OUTGOING_CALL)
            }
            
            Log.d(TAG, "🔔 准备注册广播接收器...")
            context.registerReceiver(receiver, filter)
            Log.d(TAG, "🔔 广播接收器注册成功 - 监听: ${filter.actionsIterator().asSequence().toList()}")

            // 开始监控AudioManager模式
            startAudioModePolling()

            isRunning = true
            Log.d(TAG, "✅ 通话检测服务启动成功")

            // 检查当前状态
            checkInitialCallState()

        } catch (e: Exception) {
            Log.e(TAG, "❌ 启动通话检测服务失败", e)
        }
    }

    fun stop() {
        if (!isRunning) {
            return
        }

        Log.d(TAG, "停止通话检测服务")

        try {
            // Cancelling stops further polls; a check already running may still finish.
            timer?.cancel()
            timer = null

            receiver?.also {
                context.unregisterReceiver(it)
            }
            receiver = null

            isRunning = false
            Log.d(TAG, "通话检测服务已停止")
        } catch (e: Exception) {
            Log.e(TAG, "停止通话检测服务失败", e)
        }
    }

    /**
     * Catches a call already under way when the service starts. Example: MODE_RINGTONE with
     * telephony idle gives true, which differs from inCall=false and is sent at once with source
     * InitialCheck. A normal mode with idle telephony gives false, and nothing is sent.
     */
    private fun checkInitialCallState() {
        Log.d(TAG, "检查当前通话状态")

        try {
            val audioMode = audioManager?.mode ?: AudioManager.MODE_NORMAL
            Log.d(TAG, "当前音频模式: $audioMode")

            val telephonyState = telephonyManager?.callState ?: TelephonyManager.CALL_STATE_IDLE
            Log.d(TAG, "当前电话状态: $telephonyState")

            val isInCall = audioMode != AudioManager.MODE_NORMAL || telephonyState != TelephonyManager.CALL_STATE_IDLE

            Log.d(TAG, "初始通话状态: $isInCall")
            updateCallState(isInCall, "InitialCheck")

        } catch (e: Exception) {
            Log.e(TAG, "检查当前通话状态失败", e)
        }
    }

    /**
     * The send is posted to the main looper because callers include the Timer thread, and Flutter
     * expects event sink calls on the platform main thread. Send failures are logged inside the
     * posted block and are not thrown to the caller.
     */
    private fun sendCallState(isInCall: Boolean, source: String) {
        Handler(Looper.getMainLooper()).post {
            try {
                eventSink?.success(
                    mapOf(
                        "isInCall" to isInCall,
                        "source" to source,
                        "timestamp" to System.currentTimeMillis()
                    )
                )
                Log.d(TAG, "通话状态已发送到Flutter: $isInCall (来源: $source)")
            } catch (e: Exception) {
                Log.e(TAG, "发送通话状态到Flutter失败", e)
            }
        }
    }

    /**
     * Delivers the same way as sendCallState but adds callState. From the two callers of
     * handleState, that value is always RINGING, OFFHOOK, IDLE or UNKNOWN.
     */
    private fun sendCallStateDetail(callState: String, isInCall: Boolean, source: String) {
        Handler(Looper.getMainLooper()).post {
            try {
                Log.d(TAG, "📤 [数据发送] 准备发送详细通话状态到Flutter")
                Log.d(TAG, "📤 [数据发送] 状态: $callState, 通话中: $isInCall, 来源: $source")
                
                eventSink?.success(
                    mapOf(
                        "isInCall" to isInCall,
                        "callState" to callState,  // 详细的状态信息
                        "source" to source,
                        "timestamp" to System.currentTimeMillis()
                    )
                )
                Log.d(TAG, "📤✅ [数据发送] 详细通话状态已成功发送到Flutter: $callState -> isInCall=$isInCall (来源: $source)")
                Log.d(TAG, "📤 [数据发送] 发送完成时间: ${System.currentTimeMillis()}")
            } catch (e: Exception) {
                Log.e(TAG, "📤❌ [数据发送] 发送详细通话状态到Flutter失败", e)
            }
        }
    }

    /**
     * scheduleAtFixedRate with zero delay runs the first check at once, then every POLL_INTERVAL
     * ms on the Timer's background thread.
     */
    private fun startAudioModePolling() {
        val timer = Timer()
        this.timer = timer
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                checkAudioMode()
            }
        }, 0, POLL_INTERVAL)
        
        Log.d(TAG, "AudioManager模式监控已启动")
    }

    private fun checkAudioMode() {
        try {
            val currentMode = audioManager?.mode ?: AudioManager.MODE_NORMAL

            // Only transitions are reported, so a mode held across many polls yields one event.
            if (currentMode != lastAudioMode) {
                Log.d(TAG, "音频模式变化: $lastAudioMode -> $currentMode")
                lastAudioMode = currentMode

                // Example: a change from MODE_NORMAL to MODE_IN_COMMUNICATION yields OFFHOOK,
                // which sends isInCall=true with source AudioManager. A later return to
                // MODE_NORMAL yields IDLE, which goes through the 500 ms recheck.
                val (isInCall, state) = when (currentMode) {
                    AudioManager.MODE_NORMAL -> {
                        Log.d(TAG, "音频模式正常 (MODE_NORMAL)")
                        Pair(false, "IDLE")
                    }
                    AudioManager.MODE_RINGTONE -> {
                        Log.d(TAG, "检测到来电响铃 (MODE_RINGTONE)")
                        Pair(true, "RINGING")
                    }
                    AudioManager.MODE_IN_CALL -> {
                        Log.d(TAG, "检测到普通电话通话 (MODE_IN_CALL)")
                        Pair(true, "OFFHOOK")
                    }
                    AudioManager.MODE_IN_COMMUNICATION -> {
                        Log.d(TAG, "检测到VoIP通话 (MODE_IN_COMMUNICATION) - 可能是微信通话")
                        Pair(true, "OFFHOOK")
                    }
                    else -> {
                        Log.d(TAG, "未知音频模式: $currentMode")
                        Pair(false, "UNKNOWN")
                    }
                }

                // Runs on the Timer thread. handleState's sends, and its IDLE delay, are posted to
                // the main looper.
                handleState(state, "AudioManager")
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查音频模式失败", e)
        }
    }

    /**
     * Acts only when the value differs from inCall. Entering a call is sent at once; leaving one
     * is deferred.
     */
    private fun updateCallState(isInCall: Boolean, source: String) {
        if (isInCall != inCall) {
            Log.d(TAG, "通话状态变化 [$source]: $inCall -> $isInCall")
            
            // 如果是从通话中切换到非通话状态，延迟发送以防短暂音乐播放
            if (inCall && !isInCall) {
                Log.d(TAG, "🚨 从通话状态切换到非通话状态，延迟500ms发送以防止短暂音乐播放")
                // Example: at t=0 a broadcast reports idle while inCall is true. At t=500 ms the
                // mode is still MODE_IN_COMMUNICATION, so nothing is sent and inCall stays true,
                // which lets a later false report schedule another check.
                Handler(Looper.getMainLooper()).postDelayed({
                    // 再次检查确认确实不在通话中
                    val currentAudioMode = audioManager?.mode ?: AudioManager.MODE_NORMAL
                    val currentTelephonyState = telephonyManager?.callState ?: TelephonyManager.CALL_STATE_IDLE
                    
                    if (currentAudioMode == AudioManager.MODE_NORMAL && currentTelephonyState == TelephonyManager.CALL_STATE_IDLE) {
                        Log.d(TAG, "🚨 延迟检查确认通话已结束，发送非通话状态")
                        inCall = isInCall
                        sendCallState(isInCall, "$source-Delayed")
                    } else {
                        Log.d(TAG, "🚨 延迟检查发现仍在通话中，不发送非通话状态")
                    }
                }, 500L) // 延迟500ms
            } else if (!inCall && isInCall) {
                Log.d(TAG, "🚨 进入通话状态，立即发送")
                inCall = isInCall
                sendCallState(isInCall, source)
            } else {
                inCall = isInCall
                sendCallState(isInCall, source)
            }
        }
    }

    /**
     * Keeps no memory of earlier states, so a state reported by both the poll and a broadcast is
     * sent twice. RINGING and OFFHOOK go out at once as in call, IDLE waits 500 ms, and anything
     * else is sent at once as not in call.
     */
    private fun handleState(state: String, source: String) {
        Log.d(TAG, "🔄 [状态处理] 详细通话状态变化 [$source]: $state")
        
        when (state) {
            // These constants are the strings RINGING, OFFHOOK and IDLE, so the names built in
            // checkAudioMode match them.
            TelephonyManager.EXTRA_STATE_RINGING -> {
                Log.d(TAG, "🔔🔔🔔 [状态处理] 振铃状态 - 立即发送暂停信号到Flutter")
                Log.d(TAG, "🔔 [状态处理] 发送时间: ${System.currentTimeMillis()}")
                sendCallStateDetail(state, true, source)
                Log.d(TAG, "🔔✅ [状态处理] 振铃状态已发送到Flutter")
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                Log.d(TAG, "📞📞📞 [状态处理] 接通状态 - 发送保持暂停信号到Flutter")
                Log.d(TAG, "📞 [状态处理] 发送时间: ${System.currentTimeMillis()}")
                sendCallStateDetail(state, true, source)
                Log.d(TAG, "📞✅ [状态处理] 接通状态已发送到Flutter")
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                Log.d(TAG, "📵📵📵 [状态处理] 挂断状态 - 延迟500ms发送，防止音乐自动播放")
                // After 500 ms on the main thread, both managers are read again. If either still
                // shows activity, this idle event is dropped, and only a later IDLE can send one.
                Handler(Looper.getMainLooper()).postDelayed({
                    // 再次确认状态确实是IDLE
                    val currentTelephonyState = telephonyManager?.callState ?: TelephonyManager.CALL_STATE_IDLE
                    val currentAudioMode = audioManager?.mode ?: AudioManager.MODE_NORMAL
                    Log.d(TAG, "📵 [状态处理] 延迟检查 - 当前通话状态: $currentTelephonyState, 音频模式: $currentAudioMode")
                    
                    if (currentTelephonyState == TelephonyManager.CALL_STATE_IDLE && 
                        currentAudioMode == AudioManager.MODE_NORMAL) {
                        Log.d(TAG, "📵✅ [状态处理] 确认通话已结束，发送挂断状态到Flutter")
                        sendCallStateDetail(state, false, "$source-Delayed")
                    } else {
                        Log.d(TAG, "📵⚠️ [状态处理] 延迟检查发现仍在通话中，不发送挂断状态")
                    }
                }, 500)
            }
            else -> {
                Log.d(TAG, "❓ [状态处理] 未知状态: $state")
                sendCallStateDetail(state, false, source)
            }
        }
    }

    /**
     * Inner so that onReceive can call the enclosing instance's handleState and updateCallState.
     * Because it is registered without a handler, it runs on the main thread.
     */
    inner class CallStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "CallStateReceiver.onReceive: ${intent?.action}")

            when (intent?.action) {
                TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                    val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                    // The number may be null; it is only logged.
                    val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)

                    Log.d(TAG, "Phone state changed: $state, number: $number")

                    when (state) {
                        TelephonyManager.EXTRA_STATE_RINGING -> {
                            Log.d(TAG, "🔔🔔🔔 [Android振铃检测] 电话振铃中 - 立即暂停音乐")
                            Log.d(TAG, "🔔 [Android振铃检测] 来电号码: $number")
                            Log.d(TAG, "🔔 [Android振铃检测] 检测时间: ${System.currentTimeMillis()}")
                            handleState(TelephonyManager.EXTRA_STATE_RINGING, "BroadcastReceiver")
                        }
                        TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                            Log.d(TAG, "📞📞📞 [Android接通检测] 电话接通中 - 保持暂停状态")
                            Log.d(TAG, "📞 [Android接通检测] 检测时间: ${System.currentTimeMillis()}")
                            handleState(TelephonyManager.EXTRA_STATE_OFFHOOK, "BroadcastReceiver")
                        }
                        TelephonyManager.EXTRA_STATE_IDLE -> {
                            Log.d(TAG, "📵📵📵 [Android挂断检测] 电话挂断/空闲 - 保持暂停，等待用户手动播放")
                            Log.d(TAG, "📵 [Android挂断检测] 检测时间: ${System.currentTimeMillis()}")
                            handleState(TelephonyManager.EXTRA_STATE_IDLE, "BroadcastReceiver")
                            // Both paths run here. If inCall was true, a confirmed idle after 500
                            // ms yields two not-in-call events, one with callState IDLE and one
                            // without.
                            updateCallState(false, "BroadcastReceiver")
                        }
                        else -> {
                            Log.d(TAG, "❓ [Android状态检测] 未知电话状态: $state")
                            // A null or unrecognised state becomes UNKNOWN, which handleState
                            // sends at once with isInCall false.
                            handleState("UNKNOWN", "BroadcastReceiver")
                        }
                    }
                }
                Intent.ACTION_NEW_OUTGOING_CALL -> {
                    val number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
                    Log.d(TAG, "拨出电话: $number")
                    // Goes only through updateCallState, so Flutter gets a plain map without
                    // callState, and only if inCall was false.
                    updateCallState(true, "OutgoingCall")
                }
            }
        }
    }
}
