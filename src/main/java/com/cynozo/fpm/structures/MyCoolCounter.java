/*
 * Turns an elapsed time into a seven-digit string held as an array of decimal digits, one per
 * slot, whose values build up across calls.
 */
package com.cynozo.fpm.structures;

public class MyCoolCounter {

    private int[] values = new int[7];

    public MyCoolCounter() {

    }

    /**
     * Multiplies by 888, carries tens toward index 0, then keeps each slot mod 10: from zero,
     * elapsed 1 yields "0000888".
     */
    private void getCurrentValue(long timeElapsed) {

        values[6] = (int) timeElapsed * 888;
        values[5] += values[6] / 10;
        values[4] += values[5] / 10;
        values[3] += values[4] / 10;
        values[2] += values[3] / 10;
        values[1] += values[2] / 10;
        values[0] += values[1] / 10;

        values[6] = values[6] % 10;
        values[5] = values[5] % 10;
        values[4] = values[4] % 10;
        values[3] = values[3] % 10;
        values[2] = values[2] % 10;
        values[1] = values[1] % 10;
        values[0] = values[0] % 10;

    }

    public String getValue(long elapsed) {
        String ret = "";
        getCurrentValue(elapsed);
        for (int value : values) {
            ret += String.valueOf(value);
        }
        return ret;
    }

}
