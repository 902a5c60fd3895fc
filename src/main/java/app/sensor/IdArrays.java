/*
 * Three public int arrays holding four, five and one entries. Arrays stay writable, so a write to
 * an element is seen by every reader.
 */
package app.sensor;

public abstract class IdArrays {

    public static final int[] idsGroupA = new int[]{
            2130903335,
            2130903336,
            2130903338,
            2130903341
    };

    public static final int[] idsGroupB = new int[]{
            2130903337,
            2130903339,
            2130903342,
            2130903343,
            2130903344
    };

    public static final int[] idsGroupC = new int[]{
            2130903340
    };
}
