/*
 * Checks an e-mail string against the platform's EMAIL_ADDRESS pattern, and treats null as
 * invalid.
 */
package in.pelbevik.test.voltas.ac.localidu.Util;

import android.util.Patterns;

public class Validations
{
	public final static boolean isValidEmail(String target)
	{
		if (target == null)
		{
			return false;
		}
		else
		{
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
}
