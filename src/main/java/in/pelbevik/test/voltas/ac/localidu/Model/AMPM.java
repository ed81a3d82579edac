/*
 * Maps AM and PM to the integer codes 0 and 1 and back.
 */
package in.pelbevik.test.voltas.ac.localidu.Model;

/**
 * Enum class for AM PM
 */
public enum AMPM {

    PM(1),
    AM(0);

    private final int byteValue;

    private AMPM(int byteValue) {
        this.byteValue = byteValue;
    }

    public int getByteValue() {
        return byteValue;
    }

    /**
     * Searches the values one by one. Any code other than 0 or 1, such as 2, returns null.
     */
    public static AMPM toAMPM(int byteValue) {
        AMPM ampm = null;

        search:
        for (AMPM item : AMPM.values()) {
            if (item.getByteValue() == byteValue) {
                ampm = item;
                break search;
            }
        }

        return ampm;
    }
}
