/*
 * On launch, reads the business record from the "ferrauto" preferences and sends the user to
 * activation if any field is missing; otherwise it starts PrintService and closes itself. Other
 * methods turn a ticket JSON string into a 48-column plain-text receipt. procesarTicket formats
 * the service lines, construirTicket assembles the full text, and mostrarTicket shows it on
 * screen. imprimir then sends it line by line over a Bluetooth RFCOMM socket to the address stored
 * under "printer_mac", choosing extra writes per line by substring match.
 */
package com.example.ferrautoprint

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class MainActivity : AppCompatActivity() {
    /**
     * Runs at construction, before onCreate, and only logs.
     */
    init {
        Log.d("MAIN", "💣 INIT ejecutado")
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Toast.makeText(this, "🔥 ONCREATE OK", Toast.LENGTH_LONG).show()
        Log.d("MAIN", "🔥 onCreate ejecutado")

        val prefs = getSharedPreferences("ferrauto", MODE_PRIVATE)

        val idPunto = prefs.getInt("id_punto", 0)
        val nombre = prefs.getString("nombre_negocio", "")
        val nit = prefs.getString("nit", "") ?: ""
        val direccion = prefs.getString("direccion", "") ?: ""
        val telefono = prefs.getString("telefono", "") ?: ""

        // The defaults make a missing key count the same as an empty value. Any single gap
        // redirects to ActivationActivity, and return skips starting the service.
        if (idPunto == 0 || nombre == "" || nit.isEmpty() || direccion.isEmpty() || telefono.isEmpty()) {

            val intent = Intent(this, ActivationActivity::class.java)
            startActivity(intent)
            finish()
            return
         }

        // 🔥 INICIAR SERVICIO
        val serviceIntent = Intent(this, PrintService::class.java)

        // From API 26 on, a service started from the background must use startForegroundService.
        // The platform then requires the service to call startForeground soon after, or it is
        // stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }

        // cerrar activity (modo background)
        finish()
    }

    /**
     * Expects string fields placa and metodo_pago, integer fields consecutivo and total, and a
     * servicios array of {nombre, precio}. A missing key or wrong type throws, and the whole
     * ticket is dropped after printStackTrace. An IOException from imprimir also ends here.
     */
    fun procesarTicket(json: String) {

        try {
            val obj = JSONObject(json)

            val placa = obj.getString("placa")
            val metodo = obj.getString("metodo_pago")
            val consecutivo = obj.getInt("consecutivo")
            val total = obj.getInt("total")
            val serviciosArray = obj.getJSONArray("servicios")

            val servicios = mutableListOf<String>()

            for (i in 0 until serviciosArray.length()) {

                val s = serviciosArray.getJSONObject(i)

                val nombre = s.getString("nombre")
                val precio = s.getInt("precio")

                val ANCHO = 48

                // ajustar el espacio para alinear precio
                val espacio = ANCHO - nombre.length - precio.toString().length
                val linea = nombre + " ".repeat(maxOf(0, espacio)) + precio

                servicios.add(linea)
            }

            val ticket = construirTicket(
                placa,
                metodo,
                consecutivo,
                total,
                servicios
            )

            // Both calls run on the caller's thread. The preview replaces the content view before
            // the blocking Bluetooth print starts.
            mostrarTicket(ticket) // vista previa
            imprimir(ticket)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun mostrarTicket(
        ticket: String
    ) {
        val textView = TextView(this)

        textView.text = ticket
        textView.textSize = 22f
        textView.setPadding(40, 40, 40, 40)

        // 🔥 centrar texto
        textView.gravity = Gravity.CENTER_HORIZONTAL

        // 🔥 fuente tipo ticket
        textView.setTypeface(Typeface.MONOSPACE)

        setContentView(textView)
    }

    /**
     * Every appended piece ends in "\n", so the result always ends with a newline. imprimir relies
     * on the "RAPIDWASH", "Autolavado", "TOTAL" and "===" substrings produced here to pick its
     * per-line handling.
     */
    fun construirTicket(
        placa: String,
        metodo: String,
        consecutivo: Int,
        total: Int,
        servicios: List<String>
    ): String {

        val sb = StringBuilder()

        val ANCHO = 48

        // 🔥 HEADER
        sb.append("RAPIDWASH\n")
        sb.append("Autolavado Premium\n")

        sb.append(linea(ANCHO, "="))

        // 🔥 INFO PRINCIPAL
        sb.append("Placa: $placa\n")

        // Formatted with the device's default locale and time zone at the moment the ticket is
        // built.
        val fecha = SimpleDateFormat("dd/MM/yyyy HH:mm")
            .format(Date())

        sb.append("Fecha: $fecha\n")

        sb.append(linea(ANCHO, "-"))

        // 🔥 SERVICIOS
        for (s in servicios) {
            sb.append("$s\n")
        }

        sb.append(linea(ANCHO, "-"))

        // 🔥 TOTAL ALINEADO
        val totalTexto = total.toString()
        // No clamp is needed because an Int prints as at most 11 characters, leaving at least 32
        // spaces. Example: total 35000 gives 48-5-5 = 38 spaces.
        val espacios = ANCHO - "TOTAL".length - totalTexto.length

        sb.append("TOTAL" + " ".repeat(espacios) + totalTexto + "\n")

        sb.append(linea(ANCHO, "="))

        // 🔥 INFO EXTRA
        sb.append("Pago: $metodo\n")
        sb.append("Recibo: $consecutivo\n")

        sb.append("\n")

        // 🔥 FOOTER
        sb.append(centrar(ANCHO, "¡Gracias por su visita!"))

        return sb.toString()
    }

    private fun linea(ANCHO: Int, s: String): String {
        // With a one-character s the separator is exactly ANCHO characters wide, matching the
        // ticket width.
        return s.repeat(ANCHO) + "\n"
    }

    private fun centrar(ANCHO: Int, texto: String): String {

        // Integer division floors the left margin. Example: "¡Gracias por su visita!" is 23
        // characters, so (48-23)/2 = 12 spaces; text longer than ANCHO gets none.
        val espacios = (ANCHO - texto.length) / 2
        return " ".repeat(maxOf(0, espacios)) + texto + "\n"
    }
    /**
     * Replaces the whole screen with a single plain message view.
     */
    fun mostrarMensaje(
        msg: String
    ) {
        val textView = TextView(this)
        textView.textSize = 18f
        textView.setPadding(20,20,20,20)

        textView.text = msg

        setContentView(textView)
    }

    @Throws(IOException::class)
    fun imprimir(
        ticket: String
    ) {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        val mac = getSharedPreferences("ferrauto", MODE_PRIVATE).getString("printer_mac", "") ?: ""

        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // Bluetooth address, which includes the empty default when no printer has been saved.
        val device = bluetoothAdapter.getRemoteDevice(mac)

        val socket = device.createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        )

        try {
            // connect() blocks until it connects or throws IOException. The finally block closes
            // the socket in either case.
            socket.connect()

            val out = socket.outputStream

            out.write(byteArrayOf())

            // Because the ticket ends with "\n", the split yields a trailing empty string, which
            // the default branch sends as one extra newline.
            val lineas = ticket.split("\n")

            // Branches are tested in order and the first substring match wins, so a service line
            // containing "TOTAL" takes the TOTAL branch. The "-" separators do not contain "==="
            // and fall through to the plain branch.
            for (linea in lineas) {

                // 🔥 título
                if (
                    linea.contains("RAPIDWASH")
                ) {
                    out.write(byteArrayOf())
                    out.write(byteArrayOf())
                    out.write(linea.toByteArray())
                    out.write("\n".toByteArray())

                    out.write(byteArrayOf())
                    out.write(byteArrayOf())
                    out.write(byteArrayOf())

                }

                // 🔥 subtítulo
                else if (
                    linea.contains("Autolavado")
                ) {
                    out.write(byteArrayOf())
                    out.write(linea.toByteArray())
                    out.write("\n".toByteArray())

                    out.write(byteArrayOf())
                }

                // 🔥 TOTAL
                else if (
                    linea.contains("TOTAL")
                ) {
                    out.write(byteArrayOf())
                    out.write(linea.toByteArray())
                    out.write("\n".toByteArray())

                    out.write(byteArrayOf())
                }

                // 🔥 líneas separadoras (===)
                else if (
                    linea.contains("===")
                ) {
                    out.write(byteArrayOf())
                    out.write(linea.toByteArray())
                    out.write("\n".toByteArray())

                    out.write(byteArrayOf())
                }

                // 🔥 resto normal
                else {
                    out.write(linea.toByteArray())
                    out.write("\n".toByteArray())
                }
            }

            out.write(byteArrayOf())

            // The stream is flushed and closed before the finally block closes the socket.
            out.flush()
            out.close()
        } finally {
            socket.close()
        }
    }
}
