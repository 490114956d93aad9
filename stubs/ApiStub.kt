// Stand-in for the activation and print API (activar.php, impresiones.php, marcar_impreso.php), a server that
// can't be had here: a small HTTP server on 127.0.0.1 that answers from its own accounts and pending tickets.
// The app reaches it through the "api_url" setting of the "ferrauto" preferences.
// By itself: ApiStubKt PORT [DATA_FILE] (see the README); the tests start it in-process.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

// data: {"accounts": [...], "tickets": [...]}, as in stubs/api-data.json
class ApiStub(data: JSONObject) {

    private val accounts: JSONArray = data.getJSONArray("accounts")
    private val tickets: JSONArray = data.getJSONArray("tickets")

    val impresos: MutableSet<Int> = java.util.Collections.synchronizedSet(mutableSetOf())

    private val server = HttpServer.create()

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/activar.php") { answer(it, activar(JSONObject(body(it)))) }
        server.createContext("/api/impresiones.php") { answer(it, pendiente(query(it.requestURI.rawQuery)["id_punto"]?.toIntOrNull())) }
        server.createContext("/api/marcar_impreso.php") { answer(it, marcar(query(body(it))["id"]?.toIntOrNull())) }
    }

    fun start(port: Int = 0): ApiStub {
        server.bind(InetSocketAddress("127.0.0.1", port), 0)
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun activar(pedido: JSONObject): JSONObject {
        for (i in 0 until accounts.length()) {
            val cuenta = accounts.getJSONObject(i)
            if (cuenta.getString("email") == pedido.optString("email") && cuenta.getString("password") == pedido.optString("password")) {
                val data = JSONObject()
                for (campo in listOf("id_punto", "nombre_negocio", "nit", "direccion", "telefono")) data.put(campo, cuenta.get(campo))
                return JSONObject().put("status", "ok").put("data", data)
            }
        }
        return JSONObject().put("status", "error").put("message", "Credenciales invalidas")
    }

    // the oldest ticket of the point that is not marked printed yet
    private fun pendiente(idPunto: Int?): JSONObject {
        for (i in 0 until tickets.length()) {
            val t = tickets.getJSONObject(i)
            if (t.getInt("id_punto") == idPunto && t.getInt("id") !in impresos) {
                return JSONObject().put("status", "ok").put("data", JSONObject().put("id", t.getInt("id")).put("ticket", t.getJSONObject("ticket")))
            }
        }
        return JSONObject().put("status", "vacio")
    }

    private fun marcar(id: Int?): JSONObject {
        for (i in 0 until tickets.length()) {
            if (id != null && tickets.getJSONObject(i).getInt("id") == id) {
                impresos.add(id)
                return JSONObject().put("status", "ok")
            }
        }
        return JSONObject().put("status", "error").put("message", "Ticket no existe")
    }

    private fun body(ex: HttpExchange) = ex.requestBody.bufferedReader().readText()

    private fun query(texto: String?): Map<String, String> = (texto ?: "").split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun answer(ex: HttpExchange, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val stub = ApiStub(JSONObject(File(args.getOrElse(1) { "stubs/api-data.json" }).readText())).start(args[0].toInt())
    println("API stand-in on ${stub.url}")
}
