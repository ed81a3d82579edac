/*
 * AC modes with integer codes: COOL 8, DRY 4 and HEAT 2, with AUTO 0 and FLOW 1.
 */
package in.pelbevik.test.voltas.ac.localidu.Model;

/**
 * Enum class for AC Modes
 */
public enum Modes {

    AUTO(0),
    FLOW(1),
    COOL(8),
    DRY(4),
    HEAT(2);

    private final int byteValue;

    private Modes(int byteValue) {
        this.byteValue = byteValue;
    }

    public int getByteValue() {
        return byteValue;
    }

    /**
     * Searches the values one by one; a code that matches no mode, such as 3, returns null.
     */
    public static Modes toModes(int byteValue) {
        Modes modes = null;

        search:
        for(Modes item: Modes.values()) {
            if(item.getByteValue() == byteValue) {
                modes = item;
                break search;
            }
        }

        return modes;
    }
}
