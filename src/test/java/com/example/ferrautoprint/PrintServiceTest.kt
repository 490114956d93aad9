/*
 * Runs PrintService against the local API server and the Impresora reader of the Bluetooth socket.
 * The service fetches the pending tickets of the saved point, prints each one and marks it printed
 * on the server; a ticket that fails to print stays unmarked and is printed once the printer
 * connects again. Two tests call procesarTicket and construirTicket directly to fix the receipt
 * layout: column widths, the discount line and the money format.
 */
package com.example.ferrautoprint

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {

    /**
     * Three items whose prices add up to the subtotal of 45000; the 5000 discount leaves a total
     * of 40000, and the third name is longer than the item column.
     */
    private val ticket = """{"placa":"ABC123","consecutivo":1001,"metodo_pago":"Efectivo","subtotal":45000,"descuento":5000,
        "total":40000,"operario":"Carlos","servicios":[{"nombre":"Lavado general","precio":30000},{"nombre":"Aspirado","precio":15000},
        {"nombre":"Lavado de tapiceria completa con desmanchado","precio":20000}]}"""

    @Test
    fun imprimeCadaTicketNuevoYLoMarca() {
        activar()
        prefs().edit().putString("printer_mac", MAC).commit()
        val api = iniciarApi()
        var impresora = Impresora()

        val service = Robolectric.buildService(PrintService::class.java).create().startCommand(0, 1).get()
        assertEquals("FerrautoPrint activo", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        esperar { 101 in api.impresos && impresora.texto().contains("GRACIAS POR SU VISITA") }
        val primero = impresora.texto()
        for (parte in listOf("LAVADERO EL SOL", "900123456-7", "Placa: ABC123", "Operario: Carlos", "TOTAL", "$40.000")) {
            assertTrue(primero, primero.contains(parte))
        }

        // Resetting the device shadows and building a new Impresora gives a fresh reader, so the
        // next check sees only what is sent for ticket 102.
        ShadowBluetoothDevice.reset()
        impresora = Impresora()
        esperar { 102 in api.impresos && impresora.texto().contains("GRACIAS POR SU VISITA") }
        assertTrue(impresora.texto().contains("Placa: XYZ987") && impresora.texto().contains("$25.000"))
        api.stop()
    }

    @Test
    fun conLaImpresoraApagadaElTicketQuedaPendienteYSeImprimeAlVolver() {
        activar()
        prefs().edit().putString("printer_mac", MAC).commit()
        val api = iniciarApi()
        // Closing the shared socket before the service starts makes its connect() fail.
        Impresora().socket.close() // apagada: connect() falla

        Robolectric.buildService(PrintService::class.java).create().startCommand(0, 1)
        esperar { prefs().getInt("ultimo_id", 0) == 101 }
        // ultimo_id shows the service has already fetched ticket 101; a second later it still must
        // not be marked printed.
        Thread.sleep(1000)
        assertFalse(101 in api.impresos)

        ShadowBluetoothDevice.reset()
        val impresora = Impresora()
        esperar { 101 in api.impresos && impresora.texto().contains("Placa: ABC123") }
        api.stop()
    }

    @Test
    fun procesarTicketImprimeElReciboDelJson() {
        activar()
        prefs().edit().putString("printer_mac", MAC).commit()
        val impresora = Impresora()
        Robolectric.buildService(PrintService::class.java).create().get().procesarTicket(ticket)

        esperar { impresora.texto().contains("GRACIAS POR SU VISITA") }
        val lineas = impresora.texto().lines()
        assertTrue(lineas.contains("Lavado general".padEnd(43) + "30000"))
        // This name is 44 characters, past the 43-column pad, so it gets a single space before the
        // price: a 50-character line.
        assertTrue(lineas.contains("Lavado de tapiceria completa con desmanchado 20000"))
        // Totals pad the label to 41 columns and write the amount with a dollar sign and dots
        // between thousands, so 45000 becomes $45.000 and the line is 48 characters.
        assertTrue(lineas.contains("SUBTOTAL".padEnd(41) + "$45.000"))
        assertTrue(lineas.contains("DESCUENTO".padEnd(41) + "-$5.000"))
        assertTrue(lineas.contains("TOTAL".padEnd(41) + "$40.000"))
        assertTrue(lineas.any { Regex(" *HORA:  \\d\\d:\\d\\d").matches(it) })
    }

    @Test
    fun sinDescuentoNoHayLineaYSinImpresoraNadaSeEnvia() {
        activar()
        val impresora = Impresora()
        val service = Robolectric.buildService(PrintService::class.java).create().get()

        val recibo = service.construirTicket("Lavadero El Sol", "900123456-7", "Calle 10", "300", "ABC123", "Nequi",
            listOf(service.formatearLinea("Lavado general", 12000)), 1002, 12000, 0, 12000, "Andrea")
        assertFalse(recibo.contains("DESCUENTO"))
        assertTrue(recibo.contains("TOTAL".padEnd(41) + "$12.000\n"))

        service.procesarTicket(ticket)
        // No printer_mac was saved in this test, so the socket is never connected.
        assertFalse(impresora.socket.isConnected)
    }
}
