/*
 * Runs as a foreground service that polls an HTTP endpoint every five seconds for a pending
 * ticket. It formats the ticket into a 48-column receipt and sends it over a Bluetooth RFCOMM
 * socket to the printer whose address is stored in the "ferrauto" preferences. onStartCommand
 * shows the notification and starts one background polling thread, and iniciarPolling hands each
 * new ticket object to procesarEImprimir, which builds the text with construirTicket and passes it
 * to imprimir. After printing, the in-memory ID is updated and marcarComoImpreso reports the ID on
 * its own thread. The API base URL, point ID, business header fields and printer address all come
 * from that same preferences file.
 */
package com.example.ferrautoprint

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.math.max

class PrintService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * In-memory ID of the last ticket sent to the printer. Starting at -1 lets the first ticket
     * print, and it resets whenever the service object is recreated, unlike the "ultimo_id"
     * preference.
     */
    var ultimoIdImpreso = -1
    /**
     * Keeps the polling thread so that repeated start commands reuse the running loop instead of
     * starting another.
     */
    var hiloPolling: Thread? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Toast.makeText(this, "🚀 SERVICIO INICIADO", Toast.LENGTH_LONG).show()

        Log.d("SERVICE", "Servicio iniciado 💣")

        iniciarForeground()

        // Only the first start command on this instance creates the thread; later commands just
        // show the toast and refresh the foreground notification.
        if (hiloPolling == null) hiloPolling = Thread {
            try {
                Log.d("SERVICE", "Polling iniciado 🔁")
                iniciarPolling()
            } catch (e: Exception) {
                Log.e("SERVICE_ERROR", e.message ?: "Error polling")
            }
        }.apply { start() }

        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance starts with empty fields and a new polling thread.
        return START_STICKY
    }


    fun iniciarForeground() {

        Log.d("SERVICE", "Entrando a iniciarForeground")

        val channelId = "ferrauto_channel"

        // Notification channels exist only from Android O on; older versions build the
        // notification without registering one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "FerrautoPrint",
                NotificationManager.IMPORTANCE_LOW
            )

            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("FerrautoPrint activo")
            .setContentText("Imprimiendo automáticamente")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .build()

        Log.d("SERVICE", "Antes de startForeground")

        // Promotes the service to the foreground with notification ID 1, which keeps the
        // persistent notification visible while polling runs.
        startForeground(1, notification)

        Log.d("SERVICE", "Foreground iniciado OK")
    }

    /**
     * Blocking loop that never returns, so it must run off the main thread, as onStartCommand
     * arranges. The point ID is read once, so a new "id_punto" value takes effect only in a new
     * polling thread.
     */
    fun iniciarPolling() {

        val prefs = getSharedPreferences("ferrauto", MODE_PRIVATE)
        val idPunto = prefs.getInt("id_punto", 0)

        while (true) {
            try {
                println("🔥 CONSULTANDO API...")

                // The request is the stored base URL followed by "/api/impresiones.php?id_punto=3"
                // for point 3; the default base applies only when no api_url is saved.
                val url = URL(prefs.getString("api_url", "https://www.printapi.example") + "/api/impresiones.php?id_punto=$idPunto")

                val conn = url.openConnection() as HttpURLConnection

                // Error status codes make inputStream throw, which lands in the catch below, and
                // the loop retries after the sleep.
                val response = conn.inputStream.bufferedReader().use { it.readText() }

                println("📡 RESPUESTA: $response")

                val json = JSONObject(response)

                // Any other status skips printing; a missing "status", "data" or "id" key throws
                // JSONException and is only logged.
                if (json.getString("status") == "ok") {

                    println("🧾 HAY TICKET PARA IMPRIMIR")

                    val data = json.getJSONObject("data")
                    val id = data.getInt("id")
                    val ticket = data.getJSONObject("ticket")

                    // Guardar último ID
                    prefs.edit().putInt("ultimo_id", id).apply()

                    // If the server serves the same ID again on the next poll, for example while
                    // the mark request is pending or has failed, this instance does not print it
                    // twice.
                    if (id != ultimoIdImpreso) {
                        procesarEImprimir(ticket)

                        // Set only after procesarEImprimir returns; if printing throws, the ID
                        // stays unrecorded and the next poll retries the same ticket.
                        ultimoIdImpreso = id

                        Thread.sleep(1000)

                        // 👉 MARCAR DESPUÉS
                        marcarComoImpreso(id)
                    }
                }

            } catch (e: Exception) {
                println("❌ ERROR: ${e.message}")
            }

            // The five-second sleep runs after both success and failure, so errors never cause a
            // tight retry loop.
            Thread.sleep(5000) // 🔥 cada 5 segundos
        }
    }

    /**
     * Reads every ticket field with getString or getInt, so a missing or mistyped field throws
     * JSONException out to the polling loop and nothing is printed. Header fields come from
     * preferences and default to empty strings.
     */
    fun procesarEImprimir(json: JSONObject) {

        val placa = json.getString("placa")
        val consecutivo = json.getInt("consecutivo")
        val metodo = json.getString("metodo_pago")

        val subtotal = json.getInt("subtotal")
        val descuento = json.getInt("descuento")
        val total = json.getInt("total")

        val operario = json.getString("operario")

        val serviciosArray = json.getJSONArray("servicios")

        val serviciosFormateados = mutableListOf<String>()

        for (i in 0 until serviciosArray.length()) {
            val s = serviciosArray.getJSONObject(i)

            val nombre = s.getString("nombre")
            val precio = s.getInt("precio")

            val linea = formatearLinea(nombre, precio)
            serviciosFormateados.add(linea)
        }

        val prefs = getSharedPreferences("ferrauto", MODE_PRIVATE)

        val nombreNegocio = prefs.getString("nombre_negocio", "") ?: ""
        val nit = prefs.getString("nit", "") ?: ""
        val direccion = prefs.getString("direccion", "") ?: ""
        val telefono = prefs.getString("telefono", "") ?: ""

        val ticketFinal = construirTicket(
            nombreNegocio,
            nit,
            direccion,
            telefono,
            placa,
            metodo,
            serviciosFormateados,
            consecutivo,
            subtotal,
            descuento,
            total,
            operario
        )

        imprimir(ticketFinal)
    }

    /**
     * Right-aligns the price in a 48-character line: "Lavado" (6 chars) with 15000 (5 digits) gets
     * 37 spaces. A name too long still gets one space, and the line then runs past 48 characters.
     */
    fun formatearLinea(nombre: String, precio: Int): String {

        val ANCHO = 48
        val precioStr = precio.toString()

        val espacios = ANCHO - nombre.length - precioStr.length

        return nombre + " ".repeat(max(1, espacios)) + precioStr
    }

    /**
     * Runs on its own thread, so the polling loop does not wait for it; failures are only printed
     * and never retried. The body is the form-style text "id=<n>".
     */
    fun marcarComoImpreso(id: Int) {

        Thread {
            try {
                val url = URL(getSharedPreferences("ferrauto", MODE_PRIVATE).getString("api_url", "https://printapi.example") + "/api/marcar_impreso.php")
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                conn.doOutput = true

                val data = "id=" + id

                conn.outputStream.use { it.write(data.toByteArray()) }

                // Reading the response makes the request complete and turns error statuses into
                // exceptions caught below.
                conn.inputStream.bufferedReader().use { it.readText() }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Parses a raw JSON ticket string and prints it the same way as procesarEImprimir, with the
     * line padding inlined; any exception is printed and swallowed here.
     */
    fun procesarTicket(json: String) {
        try {
            val obj = JSONObject(json)

            val placa = obj.getString("placa")
            val metodo = obj.getString("metodo_pago")
            val consecutivo = obj.getInt("consecutivo")

            val subtotal = obj.getInt("subtotal")
            val descuento = obj.getInt("descuento")
            val total = obj.getInt("total")

            val operario = obj.getString("operario")

            val arr: JSONArray = obj.getJSONArray("servicios")

            val servicios = mutableListOf<String>()

            for (i in 0 until arr.length()) {
                val s = arr.getJSONObject(i)

                val nombre = s.getString("nombre")
                val precio = s.getInt("precio")

                val ANCHO = 48

                val precioStr = precio.toString()

                val espacios = ANCHO - nombre.length - precioStr.length
                val linea = nombre + " ".repeat(max(1, espacios)) + precioStr
                servicios.add(linea)
            }

            val prefs = getSharedPreferences("ferrauto", MODE_PRIVATE)

            val nombreNegocio = prefs.getString("nombre_negocio", "") ?: ""
            val nit = prefs.getString("nit", "") ?: ""
            val direccion = prefs.getString("direccion", "") ?: ""

            val telefono = prefs.getString("telefono", "") ?: ""

            val ticketFinal = construirTicket(
                nombreNegocio,
                nit,
                direccion,
                telefono,
                placa,
                metodo,
                servicios,
                consecutivo,
                subtotal,
                descuento,
                total,
                operario
            )

            imprimir(ticketFinal)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Assembles the receipt as newline-terminated lines: a centred header, the date and time from
     * the device clock when it is built, the ticket data, one line per service, then the aligned
     * totals. The discount line appears only when descuento is positive.
     */
    fun construirTicket(
        nombre: String,
        nit: String,
        direccion: String,
        telefono: String,
        placa: String,
        metodo: String,
        servicios: List<String>,
        consecutivo: Int,
        subtotal: Int,
        descuento: Int,
        total: Int,
        operario: String
    ): String {

        val ticket = StringBuilder()

        // Without an explicit locale, both patterns use the device's default locale and time zone.
        val sdfFecha = SimpleDateFormat("dd/MM/yyyy")
        val sdfHora = SimpleDateFormat("HH:mm")

        val fecha = sdfFecha.format(Date())
        val hora = sdfHora.format(Date())

        // ===== ENCABEZADO =====
        ticket.append(centrar(nombre.uppercase()))
        ticket.append(centrar(nit))
        ticket.append(centrar(direccion))
        ticket.append(centrar(telefono))
        ticket.append(linea("="))

        // ===== FECHA =====
        ticket.append(centrar("FECHA: $fecha"))
        ticket.append(centrar("HORA:  $hora"))
        ticket.append(centrar("RECIBO DE PAGO"))
        ticket.append(centrar("$consecutivo"))
        ticket.append(linea("="))

        // ===== DATOS =====
        ticket.append("Placa: $placa\n")
        ticket.append("Metodo: $metodo\n")
        ticket.append("Operario: $operario\n")
        ticket.append(linea("-"))

        // ===== SERVICIOS =====
        servicios.forEach {
            ticket.append("$it\n")
        }

        ticket.append(linea("-"))

        // ===== TOTALES CON $ Y ALINEADOS =====
        val ANCHO = 48

        val totalFormateado = formatearPrecio(total)
        val subTotalFormateado = formatearPrecio(subtotal)

        val labelTotal = "TOTAL"
        val labelSubTotal = "SUBTOTAL"

        // The padding leaves room for "$" plus the amount so that it ends at column 48: with
        // subtotal "25.000" (6 chars) the label pads to 41, and "$25.000" brings the line to 48.
        val lineaSubTotal = labelSubTotal.padEnd(ANCHO - subTotalFormateado.length - 1, ' ')
        // Pads by the length of "- " plus the amount, and the printed suffix "-$" plus the amount
        // has the same width: "- 5.000" is 7 chars, so the label pads to 41 and "-$5.000" ends at
        // 48.
        val lineaDcto = "DESCUENTO".padEnd(ANCHO - "- ${formatearPrecio(descuento)}".length, ' ')
        val lineaTotal = labelTotal.padEnd(ANCHO - totalFormateado.length - 1, ' ')

        ticket.append("$lineaSubTotal$${subTotalFormateado}\n")
        if (descuento > 0) {
            ticket.append("$lineaDcto-$${formatearPrecio(descuento)}\n")
        }
        ticket.append(linea("="))
        ticket.append("$lineaTotal$${totalFormateado}\n")

        ticket.append(linea("="))

        ticket.append(centrar("GRACIAS POR SU VISITA"))

        return ticket.toString()
    }

    /**
     * Repeats the given string 48 times, so a multi-character argument gives a longer line.
     */
    fun linea(char: String): String {
        val ANCHO = 48
        return char.repeat(ANCHO) + "\n"
    }

    /**
     * Left-pads to centre in 48 columns: a 20-char text gets 14 spaces. Odd widths round down, and
     * text of 48 or more characters gets no padding and is not truncated.
     */
    fun centrar(texto: String): String {
        val ANCHO = 48
        val espacios = (ANCHO - texto.length) / 2
        return " ".repeat(espacios.coerceAtLeast(0)) + texto + "\n"
    }

    /**
     * Groups thousands with the default locale's separator and then turns commas into dots, so
     * 1234567 becomes "1.234.567" where the locale groups with commas.
     */
    fun formatearPrecio(valor: Int): String {
        return String.format("%,d", valor).replace(',', '.')
    }

    /**
     * Connects to the saved printer address and writes the ticket line by line in ISO-8859-1. The
     * socket is closed in finally even if connect or a write fails, and the exception still
     * reaches the caller.
     */
    fun imprimir(ticket: String) {

        val bluetooth = BluetoothAdapter.getDefaultAdapter()
        val prefs = getSharedPreferences("ferrauto", MODE_PRIVATE)
        // With no saved address this returns normally, so the polling loop still records the ID
        // and reports the ticket as printed.
        val mac = prefs.getString("printer_mac", null) ?: run {
            println("❌ No hay impresora configurada")
            return
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address string.
        val device = bluetooth.getRemoteDevice(mac)
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

        try {
            // connect blocks on the polling thread until the link is up or fails, so a slow
            // printer delays the next poll.
            socket.connect()

            val out = socket.outputStream

            out.write(byteArrayOf())
            out.write(byteArrayOf())

            // Every ticket line ends with a newline, so the split leaves an empty last element,
            // and one extra newline is written at the end.
            val lineas = ticket.split("\n")

            // Each line goes to the first branch whose text it contains, so "SUBTOTAL" also takes
            // the "TOTAL" branch, and a line holding both "TOTAL" and "===" never reaches the
            // "===" branch.
            for (linea in lineas) {

                if (linea.contains("FERRAUTOSOFT")) {
                    out.write(byteArrayOf())
                    out.write(byteArrayOf())
                    // Characters outside Latin-1, such as emoji, are replaced with "?" in the
                    // encoded bytes.
                    out.write(linea.toByteArray(Charsets.ISO_8859_1))
                    out.write("\n".toByteArray(Charsets.ISO_8859_1))
                    out.write(byteArrayOf())
                    out.write(byteArrayOf())
                    out.write(byteArrayOf())
                }

                else if (linea.contains("Autolavado")) {
                    out.write(byteArrayOf())
                    out.write(linea.toByteArray(Charsets.ISO_8859_1))
                    out.write("\n".toByteArray(Charsets.ISO_8859_1))
                    out.write(byteArrayOf())
                }

                else if (linea.contains("TOTAL")) {
                    out.write(byteArrayOf())
                    out.write(linea.toByteArray(Charsets.ISO_8859_1))
                    out.write("\n".toByteArray(Charsets.ISO_8859_1))
                    out.write(byteArrayOf())
                }

                else if (linea.contains("===")) {
                    out.write(byteArrayOf())
                    out.write(linea.toByteArray(Charsets.ISO_8859_1))
                    out.write("\n".toByteArray(Charsets.ISO_8859_1))
                    out.write(byteArrayOf())
                }

                else {
                    out.write(linea.toByteArray(Charsets.ISO_8859_1))
                    out.write("\n".toByteArray(Charsets.ISO_8859_1))
                }
            }

            out.write(byteArrayOf())
            out.flush()
            out.close()
        } finally {
            socket.close()
        }
    }
}
