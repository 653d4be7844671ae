package com.telviro.android.frapapa

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Hosts the app as a device does: Robolectric creates the manifest's content providers
 * (FirebaseInitProvider) before App.onCreate only when its test environment is told to.
 */
class FrapapaTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    /** Firebase and AppSettings (Kotpref) keep state in statics, which outlive each test's app. */
    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = bootstrappedMethod.declaringClass.classLoader
        loader.loadClass("com.google.firebase.FirebaseApp").getMethod("clearInstancesForTest").invoke(null)
        val settings = loader.loadClass("com.telviro.android.frapapa.AppSettings")
        settings.getMethod("clear").invoke(settings.getField("INSTANCE").get(null))
        super.afterTest(method, bootstrappedMethod)
    }
}

/** Starts the activity that the launcher intent of the app's manifest names. */
fun launchMainActivity(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

/** Runs the main looper, as a device does, until condition holds or the time is up. */
fun idleUntil(millis: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/** Runs a suspend call off the main thread, whose looper delivers Volley's replies. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> await(block: suspend () -> T): T {
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    assertTrue("no answer in time", idleUntil(10000) { result.isCompleted })
    return runBlocking { result.await() }
}

/** The title that an AppCompat AlertDialog shows. */
val AlertDialog.shownTitle: String?
    get() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
