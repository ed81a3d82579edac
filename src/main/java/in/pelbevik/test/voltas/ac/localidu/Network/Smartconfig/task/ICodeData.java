package in.pelbevik.test.voltas.ac.localidu.Network.Smartconfig.task;

/**
 * code data of esptouch, as bytes or as u8 chars
 */
public interface ICodeData
{
	/**
	 * Same code data in two forms, signed bytes or unsigned 8-bit chars.
	 */
	public byte[] getBytes();
	
	public char[] getU8s();
}
