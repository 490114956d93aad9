/*
 * Checks that SelectPrinterActivity lists the bonded Bluetooth devices as name and address, saves
 * the tapped one as printer_mac and then opens MainActivity. Without the BLUETOOTH_CONNECT
 * permission it must ask for it and fill the list only after the grant arrives. The @Before step
 * bonds two devices, one named and one with no name.
 */
package com.example.ferrautoprint

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.ListView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectPrinterActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun vincular() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val conNombre = adapter.getRemoteDevice(MAC)
        shadowOf(conNombre).setName("Impresora 80mm")
        // The second device has no name set, so the list must show it as Sin nombre.
        shadowOf(adapter).setBondedDevices(setOf(conNombre, adapter.getRemoteDevice("66:77:88:99:AA:BB")))
    }

    private fun items(lista: ListView) = (0 until lista.adapter.count).map { lista.adapter.getItem(it) as String }

    @Test
    fun listaLasVinculadasYGuardaLaElegida() {
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        val lista = Robolectric.buildActivity(SelectPrinterActivity::class.java).setup().get()
            .findViewById<ListView>(R.id.listPrinters)

        // Compared as sets, so the test does not depend on the order in which the devices come
        // back.
        assertEquals(setOf("Impresora 80mm\n$MAC", "Sin nombre\n66:77:88:99:AA:BB"), items(lista).toSet())

        val segunda = items(lista)[1]
        lista.performItemClick(null, 1, 1)
        // Each item is name, newline, address, so the text after the newline is what the click
        // must save.
        assertEquals(segunda.substringAfter("\n"), prefs().getString("printer_mac", null))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun sinPermisoLoPideYAlConcederloLista() {
        val controller = Robolectric.buildActivity(SelectPrinterActivity::class.java).setup()
        val activity = controller.get()
        assertArrayEquals(arrayOf(BLUETOOTH_CONNECT), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNull(activity.findViewById<ListView>(R.id.listPrinters).adapter)

        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        // The grant is first given to the application, then delivered to the activity with request
        // code 1; idling the main looper lets the list be filled.
        activity.onRequestPermissionsResult(1, arrayOf(BLUETOOTH_CONNECT), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, items(controller.get().findViewById(R.id.listPrinters)).size)
    }
}
