/*
 * Contract for a cancellable esptouch task that returns one result or a list sized by an expected
 * count, and can push results to a listener.
 */
package in.pelbevik.test.voltas.ac.localidu.Network.Smartconfig;

import java.util.List;

public interface IEsptouchTask
{	
	public IEsptouchResult executeForResult() throws RuntimeException;
	
	public void interrupt();
	
	public List<IEsptouchResult> executeForResults(int expectTaskResultCount) throws RuntimeException;
	
	public boolean isCancelled();
	
	public void setEsptouchListener(IEsptouchListener esptouchListener);
}
