/*
 * Lists the device's bonded Bluetooth devices as "name\naddress" rows. When a row is tapped, it
 * saves that device's address as "printer_mac" in the "ferrauto" preferences read by the print
 * service, opens MainActivity and closes itself. On Android 12 and later, onCreate first asks for
 * BLUETOOTH_CONNECT and returns before building the list, and onRequestPermissionsResult recreates
 * the activity after a grant so that onCreate runs again with the permission.
 */
package com.example.ferrautoprint

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.HashMap

class SelectPrinterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_printer)

        // ✅ PEDIR PERMISO BLUETOOTH (ANDROID 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(
                    arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT),
                    1
                )
                // Returning leaves the list empty until the permission result arrives; a denial
                // keeps it empty.
                return
            }
        }

        val listView = findViewById<ListView>(R.id.listPrinters)

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // A null adapter on a device without Bluetooth, or a null set, gives an empty list instead
        // of a crash.
        val pairedDevices: Set<BluetoothDevice>? = bluetoothAdapter?.bondedDevices

        val devicesList = ArrayList<String>()
        val devicesMap = HashMap<String, String>()

        pairedDevices?.forEach { device ->
            val name = device.name ?: "Sin nombre"
            val address = device.address

            // Including the address keeps rows distinct, so the map lookup by row text returns the
            // tapped device's address even when two devices share a name.
            val item = "$name\n$address"

            devicesList.add(item)
            devicesMap[item] = address
        }

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            devicesList
        )

        listView.adapter = adapter

        // 👉 CUANDO SELECCIONA UNA IMPRESORA
        listView.setOnItemClickListener { _, _, position, _ ->

            val selected = devicesList[position]
            val mac = devicesMap[selected]

            val prefs = getSharedPreferences("ferrauto", MODE_PRIVATE)
            // apply writes to disk in the background, but the new value is visible at once to
            // getSharedPreferences readers in this process.
            prefs.edit().putString("printer_mac", mac).apply()

            Toast.makeText(this, "Impresora guardada ✅", Toast.LENGTH_SHORT).show()

            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    // al conceder el permiso, volver a crear la pantalla para listar las impresoras
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) recreate()
    }
}
