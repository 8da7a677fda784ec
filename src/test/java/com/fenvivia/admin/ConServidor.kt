package com.fenvivia.admin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.fenvivia.admin.net.ApiClient
import com.fenvivia.admin.net.SessionManager
import com.fenvivia.admin.ui.MainActivity
import com.fenvivia.stub.Servidor
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Each test gets a fresh stand-in server (stubs/) and the app pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class ConServidor {
    lateinit var servidor: Servidor
    val app get() = RuntimeEnvironment.getApplication()
    val datos get() = servidor.datos

    @Before
    fun arrancar() {
        servidor = Servidor().iniciar()
        SessionManager(app).baseUrl = servidor.url.toString()
        // A new start of the app: its cookie jar is read from this application's storage.
        ReflectionHelpers.setStaticField(ApiClient::class.java, "cookies", null)
        ApiClient.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The device starts WorkManager through the manifest's androidx.startup provider; its
        // singletons outlive a test, so they are cleared for this test's application.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fenvivia.admin.androidx-startup")
    }

    @After
    fun parar() = servidor.detener()

    /** Runs the main looper until the condition holds (the requests run on OkHttp's threads). */
    fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicion()) return
            check(System.currentTimeMillis() < fin) { "no se cumplió a tiempo" }
            Thread.sleep(10)
        }
    }

    /** A tap; dialog buttons deliver their click through the main looper. */
    fun tocar(v: View) {
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Logs in through the app's ApiService, as LoginActivity does, and picks condominium 1. */
    fun sesion(elegir: Boolean = true) = runBlocking {
        val api = ApiClient.service(servidor.url.toString())
        val token = Regex("name=\"csrf\" value=\"([^\"]+)\"").find(api.loginPage().string())!!.groupValues[1]
        ApiClient.exigirOk(api.login(email = "admin@fenvivia.com", password = "admin123", csrf = token))
        SessionManager(app).apply { csrf = token; email = "admin@fenvivia.com" }
        if (elegir) {
            ApiClient.exigirOk(api.seleccionarCondominio(condominioId = 1, csrf = token))
            SessionManager(app).apply { condominioId = 1; condominioNombre = "Residencias El Parque" }
        }
    }

    fun principal(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Logged in, the main screen once its first tab (Pendientes) has loaded, then the given tab. */
    fun enPestana(tab: Int): MainActivity {
        sesion()
        val a = principal()
        esperar { a.findViewById<RecyclerView>(R.id.rvPagos)?.adapter?.itemCount == 2 }
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = tab
        return a
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The dialog on screen (the loading one aside), once it shows. */
    fun dialogo(titulo: String? = null): AlertDialog {
        var d: AlertDialog? = null
        esperar {
            d = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull {
                it.isShowing && (titulo == null || textos(it.window!!.decorView).any { t -> t.startsWith(titulo) })
            }
            d != null
        }
        return d!!
    }

    fun todas(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { todas(v.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> vistas(v: View) = todas(v).filterIsInstance<T>()

    fun textos(v: View) = vistas<TextView>(v).filter { it.isShown }.map { it.text.toString() }

    fun pantalla(a: Activity) = textos(a.window.decorView).joinToString(" | ")
}
