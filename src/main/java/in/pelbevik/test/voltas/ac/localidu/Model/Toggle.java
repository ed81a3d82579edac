/*
 * Pairs each on/off state with its integer code; toToggle scans the values and returns the match,
 * or null for any code other than 0x01 or 0x00.
 */
package in.pelbevik.test.voltas.ac.localidu.Model;

public enum Toggle {
    ON(0x01), OFF(0x00);

    private final int byteValue;

    Toggle(int byteValue) {
        this.byteValue = byteValue;
    }

    public int getByteValue() {
        return byteValue;
    }

    public static Toggle toToggle(int value){
        for(Toggle toggles : Toggle.values()){
            if(toggles.getByteValue() == value){
                return toggles;
            }
        }
        return null;
    }
}
