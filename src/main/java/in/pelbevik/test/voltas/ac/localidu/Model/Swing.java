/*
 * Pairs each swing state with its integer code; toSwing scans the values and returns the match, or
 * null for any code other than 0x07 or 0x00.
 */
package in.pelbevik.test.voltas.ac.localidu.Model;

public enum Swing {

    ON(0x07), OFF(0x00);

    private final int byteValue;

    Swing(int byteValue) {
        this.byteValue = byteValue;
    }

    public int getByteValue() {
        return byteValue;
    }

    public static Swing toSwing(int value){
        for(Swing swings : Swing.values()){
            if(swings.getByteValue() == value){
                return swings;
            }
        }
        return null;
    }
}
