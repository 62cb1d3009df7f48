/*
 * Reorders a JSON array of named items from a spoken or typed command in Arabic, English or
 * French. command normalizes the utterance, drops a leading verb, and matches either a relative
 * form ("X before Y") or an absolute one ("X to 3", "X to last"). find resolves each item phrase
 * to an index by 1-based number or by exact normalized name, and failures surface as
 * IllegalArgumentException with a code message such as UNKNOWN_ITEM or COMMAND_UNCLEAR.
 */
package com.selrivel.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoiceOrdering {
    /**
     * Folds case, accents and spacing so spoken text and stored names compare equal: NFKD splits
     * letters from their combining marks, which are removed, whitespace runs collapse to one
     * space, and any Unicode decimal digit, such as an Arabic-Indic one, becomes its ASCII digit
     * so later \d+ patterns and Integer.parseInt see plain digits.
     */
    static String normalize(String value) {
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKD).toLowerCase(Locale.ROOT)
                .replaceAll("\\p{M}", "").replace("إ", "ا").replace("أ", "ا").replace("آ", "ا")
                .trim().replaceAll("\\s+", " ");
        StringBuilder builder = new StringBuilder();
        for (char character : normalized.toCharArray()) {
            int digit = Character.digit(character, 10);
            builder.append(digit >= 0 ? (char) ('0' + digit) : character);
        }
        return builder.toString();
    }

    private static int find(JSONArray items, String query) {
        // Drops an optional article plus a word like channel or package, so "the channel number 3"
        // becomes "number 3", which the next pattern turns into index 2; a number outside
        // 1..length is UNKNOWN_ITEM.
        String normalized = normalize(query).replaceFirst("^(?:(?:la|le|the)\\s+)?(?:القناة|الباقة|باقة|قناة|channel|package|chaine|bouquet)\\s+", "");
        Matcher position = Pattern.compile("^(?:رقم|number|numero|numéro)\\s+(\\d+)$").matcher(normalized);
        if (position.matches()) {
            int index = Integer.parseInt(position.group(1)) - 1;
            if (index < 0 || index >= items.length()) throw new IllegalArgumentException("UNKNOWN_ITEM");
            return index;
        }
        int match = -1;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Names must match whole after normalizing; a second match throws rather than picking
            // the first.
            if (item == null || !normalize(item.optString("name")).equals(normalized)) continue;
            if (match >= 0) throw new IllegalArgumentException("AMBIGUOUS_ITEM");
            match = index;
        }
        if (match < 0) throw new IllegalArgumentException("UNKNOWN_ITEM");
        return match;
    }

    static JSONArray command(JSONArray source, String utterance) {
        String normalized = normalize(utterance)
                .replaceFirst("^(?:انقل|حرك|ضع|move|place|deplace|déplace|placer)\\s+", "");
        int source_index;
        int target_index;
        Matcher relative = Pattern.compile("^(.+?)\\s+(قبل|بعد|before|after|avant|apres|après)\\s+(.+)$").matcher(normalized);
        if (relative.matches()) {
            source_index = find(source, relative.group(1));
            target_index = find(source, relative.group(3));
            if (source_index == target_index) throw new IllegalArgumentException("SAME_ITEM");
            // Removing the source first shifts later items down by one, and after adds one: in
            // [A,B,C,D], "A after C" gives 2 - 1 + 1 = 2, so A goes back into [B,C,D] at 2, giving
            // [B,C,A,D].
            target_index = target_index - (source_index < target_index ? 1 : 0)
                    + (relative.group(2).matches("بعد|after|apres|après") ? 1 : 0);
        } else {
            Matcher absolute = Pattern.compile("^(.+?)\\s+(?:الى|to|a|à)\\s+(?:(?:المركز|المرتبة|المكان|position|la position|place)\\s+)?(\\d+|الاول|اول|first|premier|الاخير|اخر|last|dernier)$").matcher(normalized);
            if (!absolute.matches()) throw new IllegalArgumentException("COMMAND_UNCLEAR");
            source_index = find(source, absolute.group(1));
            String value = absolute.group(2);
            // Positions are 1-based and last maps to length - 1; the index applies after the
            // source is removed, so "A to 3" on [A,B,C,D] yields [B,C,A,D].
            if (value.matches("\\d+")) target_index = Integer.parseInt(value) - 1;
            else if (value.matches("الاول|اول|first|premier")) target_index = 0;
            else target_index = source.length() - 1;
        }
        if (target_index < 0 || target_index >= source.length()) throw new IllegalArgumentException("INVALID_POSITION");
        List<JSONObject> items = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) items.add(source.optJSONObject(index));
        items.add(target_index, items.remove(source_index));
        return new JSONArray(items);
    }

    static JSONArray ids(JSONArray source) {
        JSONArray ids = new JSONArray();
        for (int index = 0; index < source.length(); index++) ids.put(source.optJSONObject(index).optString("id"));
        return ids;
    }
}
