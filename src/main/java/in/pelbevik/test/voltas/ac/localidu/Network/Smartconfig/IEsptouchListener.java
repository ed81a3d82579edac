/*
 * Callback interface whose single method is handed one IEsptouchResult at a time.
 */
package in.pelbevik.test.voltas.ac.localidu.Network.Smartconfig;

public interface IEsptouchListener
{
	public void onEsptouchResultAdded(IEsptouchResult result);
}
