/*
 * Numbers the ways of communicating, from NONE 0 to ALL 3. The codes are read through
 * getByteValue, and no reverse lookup is defined.
 */
package in.pelbevik.test.voltas.ac.localidu.Model;

/**
 * Enum Class for Communication Methods
 */
public enum CommMethods {

    NONE(0),
    CLOUD(1),
    LOCAL(2),
    ALL(3);

    private final int byteValue;

    private CommMethods(int byteValue) {
        this.byteValue = byteValue;
    }

    public int getByteValue() {
        return byteValue;
    }
}
