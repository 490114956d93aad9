/*
 * Launches MainActivity the way the phone's launcher would and checks its routing: with no saved
 * activation data it opens ActivationActivity, with it it starts PrintService, and in both cases
 * it finishes itself. A second test passes a ticket JSON to procesarTicket and checks that the
 * same receipt text reaches both the screen and the printer socket read by Impresora, then that
 * mostrarMensaje replaces that text on screen.
 */
package com.example.ferrautoprint

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    // as the phone's launcher does: the MAIN/LAUNCHER activity of the manifest
    private fun lanzar(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun sinActivarAbreActivacionYActivadoIniciaElServicio() {
        val primera = lanzar()
        assertEquals(ActivationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(primera.isFinishing)

        // activar writes the preference values a successful activation stores; the first intent
        // was already taken by nextStartedActivity, so the null check below sees only what the
        // second launch started.
        activar()
        val segunda = lanzar()
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(segunda.isFinishing)
    }

    @Test
    fun procesarTicketLoMuestraYLoImprime() {
        // The printer address is saved and Impresora created before the launch, so the socket is
        // already being drained when the receipt is sent.
        prefs().edit().putString("printer_mac", MAC).commit()
        val impresora = Impresora()
        val main = lanzar()

        main.procesarTicket("""{"placa":"ABC123","metodo_pago":"Efectivo","consecutivo":1001,"total":45000,
            "servicios":[{"nombre":"Lavado general","precio":30000},{"nombre":"Aspirado","precio":15000}]}""")

        esperar { impresora.texto().contains("Gracias por su visita") }
        val pantalla = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        for (texto in listOf(pantalla.text.toString(), impresora.texto())) {
            assertTrue(texto, texto.contains("RAPIDWASH") && texto.contains("Placa: ABC123") && texto.contains("Recibo: 1001"))
            // Item names are padded to 43 columns before the raw price, so Aspirado followed by
            // 15000 makes a 48-character line.
            assertTrue(texto, texto.contains("Aspirado".padEnd(43) + "15000\n"))
            assertTrue(texto, texto.contains("TOTAL".padEnd(43) + "45000\n"))
        }

        main.mostrarMensaje("Impresora desconectada")
        assertEquals("Impresora desconectada", (main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
    }
}
