package com.example.ferrautoprint

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Looper
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ApiStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread

const val MAC = "00:11:22:33:44:55"

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("ferrauto", Context.MODE_PRIVATE)

// the API stand-in with the data of stubs/api-data.json, and the "api_url" setting pointing at it
fun iniciarApi(): ApiStub {
    val api = ApiStub(JSONObject(File("stubs/api-data.json").readText())).start()
    prefs().edit().putString("api_url", api.url).commit()
    return api
}

// what ActivationActivity saves for the stand-in's first account
fun activar() {
    prefs().edit().putInt("id_punto", 7).putString("nombre_negocio", "Lavadero El Sol").putString("nit", "900123456-7")
        .putString("direccion", "Calle 10 # 5-20").putString("telefono", "3001234567").commit()
}

fun esperar(condicion: () -> Boolean) {
    val fin = System.currentTimeMillis() + 20_000
    while (!condicion()) {
        check(System.currentTimeMillis() < fin) { "tiempo agotado" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

// The printer: Robolectric hands one socket to every device; its pipe holds 1024 bytes, so it is drained here
class Impresora {
    val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
        .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    private val bytes = ByteArrayOutputStream()

    init {
        val sink = shadowOf(socket).outputStreamSink
        thread(isDaemon = true) {
            while (true) {
                val b = sink.read()
                if (b < 0) break
                synchronized(bytes) { bytes.write(b) }
            }
        }
    }

    fun texto(): String = synchronized(bytes) { bytes.toString("ISO-8859-1") }
}
