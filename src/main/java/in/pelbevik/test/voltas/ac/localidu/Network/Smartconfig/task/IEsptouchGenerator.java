package in.pelbevik.test.voltas.ac.localidu.Network.Smartconfig.task;

/**
 * data generator for esptouch, producing the guide code and data code byte arrays
 */
public interface IEsptouchGenerator
{
	/**
	 * get guide code bytes
	 */
	public byte[][] getGCBytes2();
	/**
	 * get data code bytes
	 */
	public byte[][] getDCBytes2();
}
