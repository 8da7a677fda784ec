/*
 * Runs the admin app's main screen, where a bottom navigation bar swaps five fragments into one
 * container under a title that usually carries the current condominium's name. On creation it sets
 * up the API client and the notice channel, asks for the notification permission, schedules the
 * periodic worker and checks for updates. It then loads the condominium list before showing the
 * first screen, which intent extras can turn into Mensajes or into Pendientes with one payment
 * highlighted. The chosen condominium id and name live in SessionManager, and each title and
 * request builds a new SessionManager to read them. Dialogs switch condominium, change the
 * password and log out, and every network call runs in lifecycleScope.
 */
package com.fenvivia.admin.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fenvivia.admin.R
import com.fenvivia.admin.data.Condominio
import com.fenvivia.admin.databinding.ActivityMainBinding
import com.fenvivia.admin.net.ApiClient
import com.fenvivia.admin.net.AppUpdate
import com.fenvivia.admin.net.AvisosWorker
import com.fenvivia.admin.net.SessionManager
import com.fenvivia.admin.net.crearCanalAvisos
import com.fenvivia.admin.net.guardarAvisados
import com.fenvivia.admin.net.idsAvisados
import com.fenvivia.admin.net.leerNovedades
import com.fenvivia.admin.net.mostrarAviso
import com.fenvivia.admin.util.versionApp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Remembers the last tab shown so recargarTab can rebuild it. It starts at Pendientes, which
     * is the default first screen, and is updated by the nav listener, by irAPendientes and by the
     * Mensajes redirect.
     */
    private var tabActual = R.id.nav_pendientes

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Initialised here, before cargarCondominios and the click handlers call
        // ApiClient.service.
        ApiClient.init(this)
        crearCanalAvisos(this)

        // Gives a label such as "<app name> · v<version>".
        binding.tvVersion.text = getString(R.string.app_name) + " · v" + versionApp(this)
        pedirPermisoAvisos()
        AvisosWorker.programar(this)
        AppUpdate.revisar(this)

        // Each selection builds a new fragment, so the tab reloads instead of resuming. Returning
        // true lets the item show as selected. Mensajes is the only title without the condominium
        // suffix.
        binding.bottomNav.setOnItemSelectedListener { item ->
            tabActual = item.itemId
            when (item.itemId) {
                R.id.nav_pendientes -> mostrar(PendientesFragment(), tituloConCondominio("Pagos pendientes"))
                R.id.nav_registrar -> mostrar(RegistrarPagoFragment(), tituloConCondominio("Cargar pago"))
                R.id.nav_avisos -> mostrar(AvisosFragment(), "Mensajes")
                R.id.nav_reportes -> mostrar(ReportesFragment(), tituloConCondominio("Reportes"))
                R.id.nav_docs -> mostrar(DocumentosFragment(), tituloConCondominio("Documentos"))
            }
            true
        }

        // Siempre se puede cambiar de condominio cuando hay más de uno
        binding.tvTitulo.setOnClickListener { elegirCondominio() }
        binding.tvCambiarCond.setOnClickListener { elegirCondominio() }
        binding.btnSalir.setOnClickListener { salir() }
        binding.btnCuenta.setOnClickListener { cuenta() }

        // The callback runs once the condominium is settled, or after a load error. A non-zero
        // ir_pago_id wins over ir_avisos: with ir_pago_id=42 and ir_avisos=true, Pendientes opens
        // with payment 42 highlighted.
        cargarCondominios {
            // Tras confirmar el condominio, abrir Mensajes o Pagos pendientes.
            val irPago = intent.getIntExtra("ir_pago_id", 0)
            val irAvisos = intent.getBooleanExtra("ir_avisos", false) && irPago == 0
            if (irAvisos) {
                mostrar(AvisosFragment(), "Mensajes")
                // Only the tab is marked: selecting it would show a second Mensajes over this one.
                tabActual = R.id.nav_avisos
                binding.bottomNav.menu.findItem(R.id.nav_avisos).isChecked = true
            } else {
                // The argument is added only for a real id, so a normal start shows Pendientes
                // with nothing highlighted.
                val f = PendientesFragment().apply {
                    if (irPago != 0) {
                        arguments = Bundle().apply { putInt("resaltar_pago_id", irPago) }
                    }
                }
                mostrar(f, tituloConCondominio("Pagos pendientes"))
            }
        }
    }

    /**
     * On a fresh start onResume follows onCreate, so AppUpdate.revisar is called from both, and
     * new notices are checked every time the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        revisarNovedades()
        AppUpdate.revisar(this)
    }

    /**
     * The name is read on each call, so titles pick up a switch as soon as the session is updated.
     * For example "Reportes" with name "Norte" gives "Reportes · Norte", and a blank name gives
     * "Reportes".
     */
    private fun tituloConCondominio(base: String): String {
        val c = SessionManager(this).condominioNombre
        return if (c.isBlank()) base else "$base · $c"
    }

    private fun mostrar(f: Fragment, titulo: String) {
        binding.tvTitulo.text = titulo
        // replace removes the fragment already in the container, and no back stack entry is added,
        // so Back does not step through earlier tabs.
        supportFragmentManager.beginTransaction().replace(R.id.container, f).commit()
    }

    // Vuelve a la pestaña donde estabas (para refrescar después de cambiar condominio).
    fun recargarTab() {
        // Repeats the nav listener's tab-to-fragment mapping. A tab added to the menu must be
        // added here too, or a reload after a condominium switch shows nothing new for it.
        when (tabActual) {
            R.id.nav_pendientes -> mostrar(PendientesFragment(), tituloConCondominio("Pagos pendientes"))
            R.id.nav_registrar -> mostrar(RegistrarPagoFragment(), tituloConCondominio("Cargar pago"))
            R.id.nav_avisos -> mostrar(AvisosFragment(), "Mensajes")
            R.id.nav_reportes -> mostrar(ReportesFragment(), tituloConCondominio("Reportes"))
            R.id.nav_docs -> mostrar(DocumentosFragment(), tituloConCondominio("Documentos"))
        }
    }

    // Abre Pagos pendientes resaltando el pago indicado.
    fun irAPendientes(pagoId: Int) {
        // Set before showing, so a later recargarTab returns to Pendientes.
        tabActual = R.id.nav_pendientes
        val f = PendientesFragment().apply {
            arguments = Bundle().apply { putInt("resaltar_pago_id", pagoId) }
        }
        mostrar(f, tituloConCondominio("Pagos pendientes"))
        // Only the tab is marked: selecting it would show a second, plain Pendientes over this one.
        binding.bottomNav.menu.findItem(R.id.nav_pendientes).isChecked = true
    }

    // Al abrir la app: trae los condominios; si hay más de uno y ninguno elegido, deja elegir sin cerrar.
    private fun cargarCondominios(alListo: () -> Unit) {
        Cargando.mostrar(this, "Cargando condominios…")
        // The loading dialog shown just before launching is hidden in finally on every exit,
        // including the early return.
        lifecycleScope.launch {
            try {
                val session = SessionManager(this@MainActivity)
                // With no csrf in the session the coroutine ends here and alListo is not called.
                if (session.csrf.isEmpty()) return@launch
                val api = ApiClient.service(session.baseUrl)
                val json = ApiClient.exigirOk(api.adminGet("mis_condominios"))
                val type = object : TypeToken<List<Condominio>>() {}.type
                val lista: List<Condominio> = Gson().fromJson(json.getAsJsonArray("condominios"), type) ?: emptyList()
                // A missing or JSON-null seleccionado becomes 0, the same value the session uses
                // for "none chosen".
                val sel = if (json.has("seleccionado") && !json.get("seleccionado").isJsonNull)
                    json.get("seleccionado").asInt else 0
                if (lista.isEmpty()) {
                    Toast.makeText(this@MainActivity, "Sin condominios asignados.", Toast.LENGTH_LONG).show()
                } else {
                    // A condominium is filled in only when the session has none. An id already
                    // stored is kept even if the server reports another selection.
                    if (session.condominioId == 0) {
                        // The server's selected id is used first, then the only id in the list;
                        // with several and none selected it stays 0. The name stays empty if no
                        // entry matches.
                        session.condominioId = if (sel != 0) sel else (lista.singleOrNull()?.id ?: 0)
                        session.condominioNombre = lista.firstOrNull { it.id == session.condominioId }?.nombre ?: ""
                    }
                    // For example, with three condominiums, seleccionado null and session id 0,
                    // the picker opens without a cancel option and receives alListo. With a single
                    // condominium its id was stored above and alListo runs directly.
                    if (lista.size > 1 && session.condominioId == 0) {
                        // nunca eligió uno: forzar a elegir (sin dejar entrar)
                        elegirCondominio(lista, alListo)
                        return@launch
                    }
                }
                alListo()
            } catch (e: Exception) {
                // Rethrowing lets coroutine cancellation finish, for instance when the activity is
                // destroyed, instead of running alListo.
                if (e is CancellationException) throw e
                // Sin red o con error: entra igual (no bloquea).
                alListo()
            } finally {
                Cargando.ocultar()
            }
        }
    }

    // Lista los condominios disponibles y permite cambiar de uno a otro.
    fun elegirCondominio() {
        // Wired to the title and to tvCambiarCond. It always fetches a fresh list, and it opens
        // the picker in its cancelable, reload-the-tab mode.
        Cargando.mostrar(this)
        lifecycleScope.launch {
            try {
                val session = SessionManager(this@MainActivity)
                val api = ApiClient.service(session.baseUrl)
                val json = ApiClient.exigirOk(api.adminGet("mis_condominios"))
                val type = object : TypeToken<List<Condominio>>() {}.type
                val lista: List<Condominio> = Gson().fromJson(json.getAsJsonArray("condominios"), type) ?: emptyList()
                // An empty list also gets the single-condominium message.
                if (lista.size <= 1) {
                    Toast.makeText(this@MainActivity, "Un solo condominio asignado.", Toast.LENGTH_SHORT).show()
                } else {
                    elegirCondominio(lista, null)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(this@MainActivity, e.message ?: "Error", Toast.LENGTH_LONG).show()
            } finally {
                Cargando.ocultar()
            }
        }
    }

    /**
     * Runs in two modes. At start-up alListo is non-null and the dialog can't be cancelled; from
     * the menu it is null, the dialog is cancelable and success reloads the current tab. The
     * session changes only after the server accepts the selection.
     */
    private fun elegirCondominio(lista: List<Condominio>, alListo: (() -> Unit)?) {
        val nombres = lista.map { it.nombre }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Condominio")
            .setItems(nombres) { d, i ->
                val c = lista[i]
                Cargando.mostrar(this, "Cambiando…")
                lifecycleScope.launch {
                    try {
                        val session = SessionManager(this@MainActivity)
                        val api = ApiClient.service(session.baseUrl)
                        val resp = api.seleccionarCondominio(
                            condominioId = c.id, csrf = session.csrf
                        )
                        ApiClient.exigirOk(resp)
                        session.condominioId = c.id
                        session.condominioNombre = c.nombre
                        d.dismiss()
                        if (alListo != null) alListo() else this@MainActivity.recargarTab()
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        Toast.makeText(this@MainActivity, e.message ?: "Error", Toast.LENGTH_LONG).show()
                        // In start-up mode the app is entered even when the switch fails, and the
                        // session keeps its previous id, which may be 0.
                        alListo?.invoke()
                    } finally {
                        Cargando.ocultar()
                    }
                }
            }
            .setCancelable(alListo == null)
            .show()
    }

    private fun cuenta() {
        // Converts 16dp to pixels, giving 32dp sides, 16dp top and no bottom padding.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad * 2, pad, pad * 2, 0)
        }
        // A password variation of plain text, so the typed characters are masked.
        val tipoClave = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val etA = EditText(this).apply { hint = "Contraseña actual"; inputType = tipoClave }
        val etN = EditText(this).apply { hint = "Contraseña nueva (mín. 6)"; inputType = tipoClave }
        val etR = EditText(this).apply { hint = "Repetir nueva"; inputType = tipoClave }
        box.addView(etA); box.addView(etN); box.addView(etR)

        // Muestra la cuenta en el título.
        val yo = SessionManager(this).email.ifEmpty { "Mi cuenta" }
        AlertDialog.Builder(this)
            .setTitle(yo)
            .setView(box)
            .setNegativeButton("Cerrar", null)
            .setNeutralButton("Salir de la cuenta") { _, _ -> salir() }
            .setPositiveButton("Guardar clave") { _, _ ->
                val a = etA.text.toString(); val n = etN.text.toString(); val r = etR.text.toString()
                // Checks locally only that the new password has at least 6 characters and matches
                // the repeat. The current password is sent as typed, even when it is empty.
                if (n.length < 6 || n != r) {
                    Toast.makeText(this, "Verifique la clave nueva.", Toast.LENGTH_LONG).show(); return@setPositiveButton
                }
                lifecycleScope.launch {
                    try {
                        // Shown inside the coroutine, unlike the other handlers, but still hidden
                        // by the finally below.
                        Cargando.mostrar(this@MainActivity, "Guardando…")
                        val session = SessionManager(this@MainActivity)
                        val api = ApiClient.service(session.baseUrl)
                        val j = ApiClient.exigirOk(
                            api.cambiarClave(actual = a, nueva = n, repite = r, csrf = session.csrf)
                        )
                        // The success toast shows the text that the response carries under
                        // "mensaje".
                        Toast.makeText(this@MainActivity, j.get("mensaje").asString, Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        Toast.makeText(this@MainActivity, e.message ?: "Error", Toast.LENGTH_LONG).show()
                    } finally {
                        Cargando.ocultar()
                    }
                }
            }
            .show()
    }

    /**
     * Errors from the logout request are swallowed, so the local sign-out always goes ahead. It
     * clears cookies, empties csrf and the condominium, and then starts LoginActivity with
     * NEW_TASK|CLEAR_TASK, which removes this activity from the task. The empty csrf makes
     * cargarCondominios and revisarNovedades stop early if they run afterwards.
     */
    private fun salir() {
        lifecycleScope.launch {
            try {
                val session = SessionManager(this@MainActivity)
                ApiClient.service(session.baseUrl).logout(csrf = session.csrf)
            } catch (_: Exception) { }
            ApiClient.cookies?.limpiar()
            val s = SessionManager(this@MainActivity); s.csrf = ""; s.condominioId = 0; s.condominioNombre = ""
            startActivity(
                Intent(this@MainActivity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }

    // No dejar abierto el diálogo de "Cargando…" al destruir la actividad.
    override fun onDestroy() {
        Cargando.ocultar()
        super.onDestroy()
    }

    /**
     * Registered as a property so the launcher exists before the activity starts, as the Activity
     * Result API requires. The callback runs whether the permission is granted or denied.
     */
    private val permisoAvisos = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { revisarNovedades() } // al responder, revisa si ya hay novedades

    private fun pedirPermisoAvisos() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permisoAvisos.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** Que Android avise al instante cuando llega algo, sin esperar la revisión periódica. */
    private fun revisarNovedades() {
        // Runs on each resume and after the permission answer. Keys are "tipo:id", so the same id
        // under two tipos counts as two notices. With stored {"X:5"} and news X:5 and Y:5, only
        // Y:5 is shown, and the set is saved with both keys.
        lifecycleScope.launch {
            try {
                val session = SessionManager(this@MainActivity)
                if (session.csrf.isEmpty()) return@launch
                val api = ApiClient.service(session.baseUrl)
                val yaAvisados = idsAvisados(this@MainActivity).toMutableSet()
                // Lets a poll with nothing new skip the write in guardarAvisados.
                var cambio = false
                leerNovedades(ApiClient.exigirOk(api.adminGet("novedades"))).forEach { a ->
                    val clave = "${a.tipo}:${a.id}"
                    if (clave !in yaAvisados) {
                        mostrarAviso(this@MainActivity, a)
                        yaAvisados.add(clave)
                        cambio = true
                    }
                }
                if (cambio) guardarAvisados(this@MainActivity, yaAvisados)
            } catch (_: Exception) { } // silencioso
        }
    }
}
