/*
 * Collects an email and password, posts them as JSON to an activation endpoint on a background
 * thread, and on an "ok" status stores the returned business record in the "ferrauto" preferences
 * before opening printer selection. The network call runs off the main thread, and every toast,
 * preference write and navigation step is posted back with runOnUiThread. The five stored keys are
 * the same ones MainActivity checks to decide whether activation is still needed.
 */
package com.example.ferrautoprint

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class ActivationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_activation)

        val etEmail = findViewById<EditText>(R.id.etEmail)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnActivar = findViewById<Button>(R.id.btnActivar)

        btnActivar.setOnClickListener {

            val email = etEmail.text.toString()
            val password = etPassword.text.toString()

            // Both fields only need to be non-empty. The request runs on a plain Thread because
            // Android rejects network I/O on the main thread.
            if (email.isNotEmpty() && password.isNotEmpty()) {
                Thread {
                    activarDispositivo(email, password)
                }.start()
            } else {
                Toast.makeText(this, "Completa los campos", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun activarDispositivo(email: String, password: String) {

        try {

            // The base comes from the "api_url" preference and falls back to the built-in default
            // when unset. The path is appended as is, so a stored base ending in "/" produces a
            // double slash.
            val url = URL(getSharedPreferences("ferrauto", Context.MODE_PRIVATE).getString("api_url", "https://www.rapidwash.example") + "/api/activar.php")

            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")

            val json = JSONObject()
            json.put("email", email)
            json.put("password", password)

            conn.outputStream.use { it.write(json.toString().toByteArray()) }

            // Reading inputStream throws for HTTP error status codes, so those responses reach the
            // catch block and show "Error conexión" rather than "Error al activar".
            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val jsonResponse = JSONObject(response)

            runOnUiThread {

                // These JSON lookups throw if a key is missing. This block runs later on the UI
                // thread, so the surrounding try does not cover it.
                if (jsonResponse.getString("status") == "ok") {

                    val data = jsonResponse.getJSONObject("data")
                    Toast.makeText(this, "Llegando data 🚀", Toast.LENGTH_LONG).show()

                    val prefs = getSharedPreferences("ferrauto", Context.MODE_PRIVATE)

                    // apply() writes asynchronously. MainActivity treats id_punto 0 or any empty
                    // string among these keys as "not activated".
                    prefs.edit().apply {
                        putInt("id_punto", data.getInt("id_punto"))
                        putString("nombre_negocio", data.getString("nombre_negocio"))
                        putString("nit", data.getString("nit"))
                        putString("direccion", data.getString("direccion"))
                        putString("telefono", data.getString("telefono"))
                        apply()
                    }

                    Toast.makeText(this, "Activado correctamente 🚀", Toast.LENGTH_LONG).show()

                    // luego mandarlo a seleccionar impresora
                    startActivity(Intent(this, SelectPrinterActivity::class.java))
                    // Finishing removes the activation screen, so Back from printer selection does
                    // not return here.
                    finish()

                } else {
                    Toast.makeText(this, "Error al activar", Toast.LENGTH_SHORT).show()
                }
            }

        } catch (e: Exception) {

            runOnUiThread {
                Toast.makeText(this, "Error conexión", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
