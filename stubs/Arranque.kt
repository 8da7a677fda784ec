// Stand-in host for the app: Robolectric plays the phone. Started by the README's start command
// (mvn test -Dtest=Arranque), it starts the stand-in server, points the app's baseUrl at it,
// launches the manifest's launcher activity and prints what each screen shows as a user goes on.
package com.fenvivia.stub

import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.fenvivia.admin.ConServidor
import com.fenvivia.admin.R
import com.fenvivia.admin.ui.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class Arranque : ConServidor() {
    @Test
    fun iniciar() {
        println("Servidor de prueba: ${servidor.url}")
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(lanzador.component!!.className) as Class<out android.app.Activity>
        val login: android.app.Activity = Robolectric.buildActivity(clase, lanzador).setup().get()
        println("[${login.javaClass.simpleName}] ${pantalla(login)}")
        login.findViewById<EditText>(R.id.etEmail).setText(datos.usuarios[0].email)
        login.findViewById<EditText>(R.id.etClave).setText(datos.usuarios[0].clave)
        tocar(login.findViewById(R.id.btnEntrar))
        var siguiente: Intent? = null
        esperar { shadowOf(login).nextStartedActivity?.also { siguiente = it } != null }
        val a = Robolectric.buildActivity(MainActivity::class.java, siguiente).setup().get()
        val elegir = dialogo("Condominio")
        println("[Condominio] ${textos(elegir.window!!.decorView).joinToString(" | ")}")
        elegir.listView.performItemClick(null, 0, 0)
        esperar { a.findViewById<RecyclerView>(R.id.rvPagos)?.let { it.adapter != null && it.childCount == it.adapter!!.itemCount } == true }
        println("[${a.javaClass.simpleName}] ${pantalla(a)}")
    }
}
