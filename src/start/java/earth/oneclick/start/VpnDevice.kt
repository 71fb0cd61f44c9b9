/*
 * The start's stand-in for Android's VPN device, which Robolectric lacks: VpnService.Builder's
 * establish hands out one end of a pipe, and descriptors get numbers. The tests use it too.
 */
package earth.oneclick.start

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * Android's VPN device: establish keeps the builder it was called on and returns a pipe's end. The
 * builder's text forms parse with Android's own InetAddress.parseNumericAddress, which the JVM
 * lacks: they go to the InetAddress forms.
 */
@Implements(VpnService.Builder::class)
class TunDevice {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefix: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefix)

    @Implementation
    fun addRoute(address: String, prefix: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefix)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        last = builder
        // The device keeps its end, as the system would.
        return ParcelFileDescriptor.createPipe().also { pipes += it }[0]
    }

    companion object {
        var last: VpnService.Builder? = null
        val pipes = ArrayList<Array<ParcelFileDescriptor>>()
    }
}

/** Descriptors' numbers: the JVM keeps them private, so each stands in with its own number. */
@Implements(ParcelFileDescriptor::class)
class NumberedFd : ShadowParcelFileDescriptor() {
    @Implementation
    override fun getFd(): Int = System.identityHashCode(this)
}
