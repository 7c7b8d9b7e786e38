/*
 * A version is a component name plus an int array parsed from dotted text. compareTo reads missing
 * positions as 0 and breaks ties on the component name. equals and hashCode follow from this, so
 * 1.2 and 1.2.0 of one component are equal and hash alike.
 */
package com.torrotro.deployit.server.api.upgrade;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A dotted numeric version of a component, such as 1.2.0. Versions are ordered by their numbers,
 * missing trailing numbers counting as 0.
 */
public class Version implements Comparable<Version> {
    private final String component;
    private final int[] numbers;

    private Version(String component, int[] numbers) {
        this.component = component;
        this.numbers = numbers;
    }

    /**
     * @throws IllegalArgumentException when the text is no dotted numeric version.
     */
    public static Version valueOf(String component, String text) {
        // Only digits split by single dots pass, so "", "1.", ".1", "1..2" and "-1" are rejected.
        if (text == null || !text.matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("Invalid version [" + text + "] for component [" + component + "]");
        }
        // A number too large for an int makes parseInt throw NumberFormatException, which is an
        // IllegalArgumentException. "01" is stored as 1.
        return new Version(component, Arrays.stream(text.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    public String getComponent() {
        return component;
    }

    public boolean isVersion0() {
        return Arrays.stream(numbers).allMatch(n -> n == 0);
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int difference = Integer.compare(number(i), other.number(i));
            if (difference != 0) {
                return difference;
            }
        }
        // Equal numbers fall back to the component name, so "a" 1.0 sorts before "b" 1.0, and only
        // the same numbers and component compare as 0.
        return component.compareTo(other.component);
    }

    private int number(int index) {
        return index < numbers.length ? numbers[index] : 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version && compareTo((Version) other) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are dropped so that equal versions hash alike: [1,2,0] and [1,2] both
        // hash as [1,2].
        int length = numbers.length;
        while (length > 0 && numbers[length - 1] == 0) {
            length--;
        }
        return 31 * component.hashCode() + Arrays.hashCode(Arrays.copyOf(numbers, length));
    }

    @Override
    public String toString() {
        // Prints the numbers as parsed, keeping trailing zeros and leaving out the component:
        // "1.2.0" stays 1.2.0.
        return Arrays.stream(numbers).mapToObj(Integer::toString).collect(Collectors.joining("."));
    }
}
