/*
 * Drives ActivationActivity through its email, password and button views against the local API
 * server from iniciarApi, then checks what it saves to the preferences and which screen it opens.
 * JUnit builds a new instance for each test, so the server and the activity are rebuilt each time,
 * and parar stops the server afterwards. Answers that arrive asynchronously are awaited with
 * esperar, which idles the main looper until the condition holds or 20 seconds pass.
 */
package com.example.ferrautoprint

import android.widget.Button
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started before the activity is built, so the api_url setting already points at this server.
     */
    private val api = iniciarApi()
    private val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()

    @After
    fun parar() = api.stop()

    private fun activarCon(email: String, password: String) {
        activity.findViewById<EditText>(R.id.etEmail).setText(email)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnActivar).performClick()
    }

    @Test
    fun cuentaConocidaGuardaElNegocioYAbreLaImpresora() {
        activarCon("caja@lavadero.example", "clave123")
        esperar { activity.isFinishing }

        assertEquals(7, prefs().getInt("id_punto", 0))
        assertEquals("Lavadero El Sol", prefs().getString("nombre_negocio", null))
        assertEquals("900123456-7", prefs().getString("nit", null))
        assertEquals("Calle 10 # 5-20", prefs().getString("direccion", null))
        assertEquals("3001234567", prefs().getString("telefono", null))
        // nextStartedActivity hands back the oldest started intent not yet read, here the one the
        // activity launched on success.
        assertEquals(SelectPrinterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun camposVaciosClaveErradaYSinConexion() {
        activarCon("caja@lavadero.example", "")
        // Checked without waiting: an empty field is rejected at once, before any request is made.
        assertEquals("Completa los campos", ShadowToast.getTextOfLatestToast())

        activarCon("caja@lavadero.example", "otra")
        esperar { ShadowToast.getTextOfLatestToast() == "Error al activar" }

        // With the server stopped, the same valid credentials fail at the connection rather than
        // at the account check.
        api.stop()
        activarCon("caja@lavadero.example", "clave123")
        esperar { ShadowToast.getTextOfLatestToast() == "Error conexión" }

        assertFalse(activity.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        // Zero is the default given to getInt, so none of the three failures saved an id_punto.
        assertEquals(0, prefs().getInt("id_punto", 0))
    }
}
