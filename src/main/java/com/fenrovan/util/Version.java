package com.fenrovan.util;

/**
 * Dotted version number; anything after the first '-' is ignored.
 */
public class Version implements Comparable<Version> {
    public final int[] numbers;

    /**
     * Only the part before the first '-' is parsed, so "1.2-beta" gives [1, 2]. A non-numeric
     * segment throws NumberFormatException.
     */
    public Version(String text) {
        String[] parts = text.split("\\-");  // split the string: part a - part b - part c
        String[] nums = parts[0].split("\\.");   // split the first part again at .
        numbers = new int[nums.length];        // one element per number

        for (int i = 0; i < nums.length; i++) {
            numbers[i] = Integer.valueOf(nums[i]); // fill the int array with the numbers
        }
    }

    @Override
    public int compareTo(Version other) {
        int len = Math.max(numbers.length, other.numbers.length); // we need the same iterations
        for (int i = 0; i < len; i++) {
            // Missing trailing numbers count as zero, so "1.2" compares equal to "1.2.0".
            int self = i < numbers.length ? numbers[i] : 0;   // add zeros if not
            int o = i < other.numbers.length ? other.numbers[i] : 0;   // equal in length

            if (self != o) {
                return self < o ? -1 : 1; // if not equal return -1 or 1
            }
        }
        return 0; // here they are equal
    }

}
