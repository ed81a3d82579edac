/*
 * Read-only view of one esptouch outcome: success and cancel flags, a BSSID string and a network
 * address.
 */
package in.pelbevik.test.voltas.ac.localidu.Network.Smartconfig;

import java.net.InetAddress;

public interface IEsptouchResult
{
	public boolean isSuc();
	
	public boolean isCancelled();
	
	public String getBssid();
	
	public InetAddress getInetAddress();
}
