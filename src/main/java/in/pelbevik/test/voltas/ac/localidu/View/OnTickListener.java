/*
 * Two no-argument callbacks an implementer supplies, one for the next tick and one for the
 * previous tick.
 */
package in.pelbevik.test.voltas.ac.localidu.View;

public interface OnTickListener {
    public abstract void onNextTick();

    public abstract void onPreviousTick();
}
