/*
 * Checks the update offer on the main screen: a dialog appears only when the server reports a
 * newer version than the installed one. Each test first resets the offered-once flag, because it
 * lives in an object for the whole process, and then logs in.
 */
package com.fenvivia.admin

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenvivia.admin.net.AppUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

class AppUpdateTest : ConServidor() {
    @Before
    fun procesoNuevo() {
        // Without this reset, an offer made in an earlier test would suppress this one.
        ReflectionHelpers.setStaticField(AppUpdate::class.java, "ofrecida", false)
        sesion()
    }

    @Test
    fun ofreceUnaVersionMasNueva() {
        datos.version.version = "1.10"
        val a = principal()
        val d = dialogo("Nueva versión")
        tocar(d.getButton(AlertDialog.BUTTON_POSITIVE))
        val i = shadowOf(a).nextStartedActivity
        // The positive button opens the download URL from the server with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "${servidor.url}descargas/fenvivia-admin.apk", i.action to i.dataString)
    }

    @Test
    fun laVersionInstaladaNoMuestraNada() {
        val a = principal()
        // Waiting for the first tab's two payments gives the app's requests time to finish before
        // checking that no dialog is showing.
        esperar { a.findViewById<RecyclerView>(R.id.rvPagos)?.adapter?.itemCount == 2 }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }
}
