/*
 * Defines integer proximity levels and converts between them and raw integers, treating
 * out-of-range input as UNKNOWN.
 */
package it.zenvebex.zenvebexSDK.data;

public class Proximity {

    public final static int UNKNOWN = 0;
    public final static int IMMEDIATE = 1;
    public final static int NEAR = 2;
    public final static int FAR = 3;
    public final static int GONE = 4;

    /**
     * Passes any of the five defined levels through unchanged and turns anything else into
     * UNKNOWN, so fromInt(4) gives GONE but fromInt(7) gives 0.
     */
    public static int fromInt(int i) {
        switch (i) {
            case Proximity.UNKNOWN:
            case Proximity.IMMEDIATE:
            case Proximity.NEAR:
            case Proximity.FAR:
            case Proximity.GONE:
                break;
            default:
                i = Proximity.UNKNOWN;
                break;
        }

        return i;
    }

    /**
     * Only raw 1, 2 and 3 map to a level; every other value, including GONE's 4, yields UNKNOWN.
     */
    public static int toProximity(int i) {
        int proximity = Proximity.UNKNOWN;

        switch (i) {
            case 1:
                proximity = Proximity.IMMEDIATE;
                break;
            case 2:
                proximity = Proximity.NEAR;
                break;
            case 3:
                proximity = Proximity.FAR;
                break;
            default:
                break;
        }

        return proximity;
    }

    /**
     * Inverse of toProximity: IMMEDIATE, NEAR and FAR give 1, 2 and 3, and any other level,
     * including GONE, gives 0.
     */
    public static int fromProximity(int p) {
        int proximity = 0;

        switch (p) {
            case Proximity.IMMEDIATE:
                proximity = 1;
                break;
            case Proximity.NEAR:
                proximity = 2;
                break;
            case Proximity.FAR:
                proximity = 3;
                break;
            case Proximity.UNKNOWN:
            default:
                break;
        }

        return proximity;
    }
}
