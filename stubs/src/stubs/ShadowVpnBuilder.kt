/*
 * Routes and DNS servers are dropped unchecked, unlike the real Builder, which validates and
 * applies them; this establish() never returns null, while the real one can.
 */
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the TUN device, for the tests and the start only (robolectric.properties installs
 * it): the Builder's String overloads that establishVpn uses skip parsing addresses, which the
 * desktop JVM can't, and keep the address and disallowed apps for a test to read; establish()
 * hands back a descriptor of a plain file where the device would be.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    val addresses = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowedApplications += packageName
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        lastEstablished = this
        val device = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The Builder whose establish() ran last. */
        @Volatile
        var lastEstablished: ShadowVpnBuilder? = null
    }
}
