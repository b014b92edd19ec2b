// Stand-in for the device's TUN, for Robolectric: parses VpnService.Builder's String overloads
// (InetAddress.parseNumericAddress is Android's) into the InetAddress ones, and establish()
// gives a descriptor, keeping the builder that made it.
package kpn.soft.dev.kpntunnel;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

	public static VpnService.Builder established;

	@RealObject
	private VpnService.Builder builder;

	/**
	 * getByName also resolves host names, while Android's builder takes numeric addresses only and
	 * throws IllegalArgumentException on anything else.
	 */
	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
		return builder.addAddress(InetAddress.getByName(address), prefixLength);
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
		return builder.addRoute(InetAddress.getByName(address), prefixLength);
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) throws IOException {
		return builder.addDnsServer(InetAddress.getByName(address));
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		established = builder;
		return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
