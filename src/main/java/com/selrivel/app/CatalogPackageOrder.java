/*
 * Returns a sorted copy of a package list and leaves the source untouched. The caller supplies key
 * extractors, so the same routine serves any item type.
 */
package com.selrivel.app;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** Sorts packages by title or by a custom key order; ties keep arrival order. */
final class CatalogPackageOrder {
    static <T> List<T> sort(List<T> source, String mode, List<String> custom,
                            Locale locale, Function<T, String> customKey,
                            Function<T, String> titleKey) {
        List<T> values = new ArrayList<>(source);
        if (mode.equals("asc") || mode.equals("desc")) {
            Collator collator = Collator.getInstance(locale);
            // PRIMARY strength ignores case and accents, so "cafe" and "Café" compare equal.
            collator.setStrength(Collator.PRIMARY);
            // Descending order negates the comparison; List.sort is stable, so equal titles keep
            // arrival order either way.
            values.sort((left, right) -> (mode.equals("desc") ? -1 : 1)
                    * collator.compare(titleKey.apply(left), titleKey.apply(right)));
        } else if (mode.equals("custom")) {
            HashMap<String, Integer> positions = new HashMap<>();
            for (int i = 0; i < custom.size(); i++) {
                // putIfAbsent keeps a key's first position when the custom list repeats it.
                positions.putIfAbsent(custom.get(i), i);
            }
            // Keys missing from custom get MAX_VALUE and fall after all listed ones.
            values.sort((left, right) -> Integer.compare(
                    positions.getOrDefault(customKey.apply(left), Integer.MAX_VALUE),
                    positions.getOrDefault(customKey.apply(right), Integer.MAX_VALUE)));
        }
        // Any other mode returns the copy unchanged.
        return values;
    }
}
