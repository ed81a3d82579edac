/*
 * Fan speeds with their integer codes: AUTO 14, LOW 8, MED 4 and HIGH 2.
 */
package in.pelbevik.test.voltas.ac.localidu.Model;

/**
 * Enum class for Device FAN Speeds
 */
public enum FanSpeeds {

    AUTO(14),
    LOW(8),
    MED(4),
    HIGH(2);

    private final int byteValue;

    private FanSpeeds(int byteValue) {
        this.byteValue = byteValue;
    }

    public int getByteValue() {
        return byteValue;
    }

    /**
     * Returns the speed whose code matches, or null when none does; toFanSpeeds(6), for example,
     * returns null.
     */
    public static FanSpeeds toFanSpeeds(int byteValue) {
        FanSpeeds fanSpeeds = null;

        search:
        for(FanSpeeds item: FanSpeeds.values()) {
            if(item.getByteValue() == byteValue) {
                fanSpeeds = item;
                break search;
            }
        }

        return fanSpeeds;
    }
}
