/*
 * Abstract command contract: execute with a context and predicate text, plus a predicate hint and
 * an enabled check for each context.
 */
package in.pelbevik.test.voltas.ac.localidu.VoiceControl;

import android.content.Context;

public abstract class Command {

    public abstract void execute(Context context, String predicate);

    public abstract String getPredicateHint();

    public abstract boolean isEnabled(Context context);
}
