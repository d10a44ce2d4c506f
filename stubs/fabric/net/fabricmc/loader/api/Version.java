// Stand-in for Fabric Loader's API (not available here): a mod's version, ordered by its dotted numbers.
package net.fabricmc.loader.api;

import java.util.Arrays;

public final class Version implements Comparable<Version> {
    private final String text;
    private final int[] numbers;

    private Version(String text, int[] numbers) {
        this.text = text;
        this.numbers = numbers;
    }

    public static Version parse(String text) throws VersionParsingException {
        try {
            return new Version(text, Arrays.stream(text.split("[-+]", 2)[0].split("\\."))
                    .mapToInt(Integer::parseInt).toArray());
        } catch (NumberFormatException e) {
            throw new VersionParsingException("not a dotted version: " + text);
        }
    }

    public String getFriendlyString() {
        return text;
    }

    /** Number by number; a missing number counts as 0, so 1.20 equals 1.20.0. */
    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int a = i < numbers.length ? numbers[i] : 0;
            int b = i < other.numbers.length ? other.numbers[i] : 0;
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }
}
