/*
 * Collects debug log lines and tool-check results for a floating debug panel, holding them in
 * memory until the panel exists and then replaying them into it. Log calls add lines to per-type
 * lists under the tempTagLogsMap lock while there is no panel; once the panel exists, they post
 * each line to the UI thread instead. show must follow init. On Android M and later it first asks
 * for overlay permission, then creates the panel once, replays the held lines and applies any
 * environment label that changeEnv saved earlier.
 */
package com.wellevex.common.debugview

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.TextView
import com.wellevex.common.utils.ThreadHelper
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

object DebugViewManager {
    private const val TAG = "OMNISDK—DebugView"

    private var mDebugFloatView: SdkDebugFloatView? = null
    /**
     * Pending lines per log type, each already ending in a newline; emptied once they are replayed
     * into the panel.
     */
    private val tempTagLogsMap = ConcurrentHashMap<LogType, ArrayList<String>>()
    /**
     * Latest pending content per tool; a second entry for the same tool overwrites the first.
     */
    private val tempCheckToolLogsMap = ConcurrentHashMap<ToolsType, String>()
    /**
     * Label saved by changeEnv while no panel exists; showFloatView puts it on the panel's view
     * after showing it.
     */
    var tempEnvText: String? = null

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private val timeFormat: ThreadLocal<DateFormat?> = object : ThreadLocal<DateFormat?>() {
        override fun initialValue(): DateFormat? {
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        }
    }

    private var isInited = false

    @JvmStatic
    fun init() {
        // init only sets the flag, so repeated calls do nothing.
        if (isInited) {
            return
        }
        isInited = true
    }

    @JvmStatic
    fun show(activity: Activity, env: Int) {
        if (!isInited) {
            Log.e(TAG, "Must call init first.")
            return;
        }
        // Everything below runs on the UI thread, including the panel creation in showFloatView.
        ThreadHelper.postUIThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The dialog only offers to open the system overlay-permission screen for this
                // package; showFloatView still runs right after, whatever the user picks.
                if (!Settings.canDrawOverlays(activity)) {
                    AlertDialog.Builder(activity)
                        .setMessage("需要开启悬浮球权限？")
                        .setPositiveButton("开启") { dialog: DialogInterface, which: Int ->
                            dialog.dismiss()
                            val intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.packageName)
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            activity.startActivity(intent)
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }
            showFloatView(activity, env)
        }
    }

    @JvmStatic
    fun hide() {
        if (!isInited) {
            Log.e(TAG, "Must call init first.")
            return;
        }
        ThreadHelper.postUIThread {
            mDebugFloatView?.apply {
                hide()
            }
        }
    }

    @JvmStatic
    fun changeEnv(env: Int) {
        ThreadHelper.postUIThread {
            // Env values 0 to 3 each map to a fixed label, and any other value, such as 7 or -1,
            // gets the fallback label.
            val envName: String = when (env) {
                0 -> "正式"
                1 -> "预发"
                2 -> "测试"
                3 -> "QA1"
                else -> "未知"
            }
            // If a panel exists, the label goes straight onto its view when that view is a
            // TextView; with no panel, it is kept in tempEnvText for later.
            mDebugFloatView?.apply {
                (view as? TextView)?.apply {
                    text = envName
                }
            } ?: kotlin.run {
                tempEnvText = envName
            }

        }
    }

    private fun showFloatView(activity: Activity, env: Int) {
        // This uses the same lock as addLog, so a concurrent line either lands in the buffer
        // before the replay or sees the new panel and is posted to it.
        synchronized(tempTagLogsMap) {
            // The panel is built only on the first call; later calls just show the existing one
            // again.
            mDebugFloatView ?: kotlin.run {
                mDebugFloatView = SdkDebugFloatView(activity, env).apply {
                    tempTagLogsMap.forEach {
                        if (it.value.isNotEmpty()) {
                            addLogs(it.key, it.value)
                        }
                    }
                    // Emptied after the replay so the same lines are not added a second time.
                    tempTagLogsMap.clear()

                    // Tool entries are replayed but not removed from their map.
                    tempCheckToolLogsMap.forEach {
                        addLog(LogType.CHECK_TOOL, it.key, it.value)
                    }
                }
            }
        }
        mDebugFloatView?.show()
        tempEnvText?.let {
            mDebugFloatView?.view?.run {
                (this as? TextView)?.apply {
                    text = it
                }
            }
        }
    }

    @JvmStatic
    fun logWithTime(logType: LogType, log: String) {
        if (!isInited) {
            return
        }
        // The line becomes the formatted current time, a newline, then the message, for example a
        // date and time on one line with the log text below it.
        addLog(logType, "${timeFormat.get()?.format(Date())}\n$log")
    }

    @JvmStatic
    fun log(logType: LogType, log: String) {
        if (!isInited) {
            return
        }
        addLog(logType, log)
    }

    /**
     * 无需init，默认就能收集日志
     */
    @JvmStatic
    fun logIgnoreInit(logType: LogType, log: String) {
        addLog(logType, log)
    }

    @JvmStatic
    fun logIgnoreInitWithTime(logType: LogType, log: String) {
        addLog(logType, "${timeFormat.get()?.format(Date())}\n$log")
    }

    @JvmStatic
    fun logIgnoreInit(logType: LogType, type: ToolsType, content: String? = "") {
        // Unlike addLog, this null check is made without taking the buffer lock.
        if (mDebugFloatView == null) {
            tempCheckToolLogsMap[type] = "$content"
            return
        }

        ThreadHelper.postUIThread {
            mDebugFloatView?.addLog(logType, type, content)
        }
    }

    private fun addLog(logType: LogType, log: String) {
        // Buffered under the lock that showFloatView replays under, so no line is lost between
        // threads or added after the replay.
        synchronized(tempTagLogsMap) {
            if (mDebugFloatView == null) {
                if(tempTagLogsMap[logType] == null){
                    tempTagLogsMap[logType] = ArrayList()
                }
                tempTagLogsMap[logType]?.add("$log\n")
                return
            }
        }

        ThreadHelper.postUIThread {
            mDebugFloatView?.addLog(logType, "$log\n")
        }
    }
}
