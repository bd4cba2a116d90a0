package dev.milaria.fakefriend_ai.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Binds an account id to the names its owner is spoken of by and corrects misrecognized spellings
 * of those names in transcripts.
 * <p>
 * Exact matches are folded case-insensitively (with ё treated as е); the fuzzy pass only touches
 * words of {@link #FUZZY_MIN_LENGTH} letters or more and accepts at most one edit.
 */
public final class Names {

    private Names() {}

    /**
     * Replaced whole by configure and never mutated, so readers take one reference and see a
     * consistent snapshot without locking.
     */
    private static volatile Map<String, List<String>> byAccount = Map.of();
    /** Normalized spelling -> the account's first name, used to rewrite mangled recognitions. */
    private static volatile Map<String, String> canonicalOf = Map.of();

    /**
     * Words at least this long are corrected by a one-edit spelling match; shorter ones only by an
     * exact normalized match.
     */
    public static final int FUZZY_MIN_LENGTH = 5;

    /**
     * (Re)initialize from account -> comma-separated names.
     *
     * @param raw account id -> one or more spoken names, the first counted as canonical
     */
    public static synchronized void configure(Map<String, String> raw) {
        // Built in local maps and published only at the end, so a concurrent reader never sees a
        // half-filled table.
        Map<String, List<String>> accounts = new LinkedHashMap<>();
        Map<String, String> canon = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            List<String> names = new ArrayList<>();
            for (String piece : e.getValue().split(",")) {
                String n = piece.strip();
                if (!n.isEmpty()) {
                    names.add(n);
                    // Every spelling, the first included, maps to the account's first name; a
                    // spelling shared by two accounts ends up with whichever account is iterated
                    // later.
                    canon.put(norm(n), names.get(0));
                }
            }
            if (!names.isEmpty()) {
                // Account keys are lowercased here and in namesOf, so lookups ignore case; an
                // entry with only commas or blanks is dropped entirely.
                accounts.put(e.getKey().toLowerCase(Locale.ROOT), names);
            }
        }
        byAccount = Collections.unmodifiableMap(accounts);
        canonicalOf = Collections.unmodifiableMap(canon);
    }

    /** The account's spoken names, the canonical one first; empty when unknown. */
    public static List<String> namesOf(String account) {
        if (account == null) return List.of();
        List<String> got = byAccount.get(account.toLowerCase(Locale.ROOT));
        return got == null ? List.of() : got;
    }

    /** True once at least one name has been configured. */
    public static boolean known() {
        return !canonicalOf.isEmpty();
    }

    /**
     * Resolve a spoken word to its account's canonical spelling, or {@code null} when the word is
     * not a known name. Exact matches (ё folded to е) win at every length; misspellings within one
     * edit are resolved only for words of {@link #FUZZY_MIN_LENGTH} letters or more.
     */
    public static String canonical(String word) {
        if (word == null || word.isEmpty() || canonicalOf.isEmpty()) return null;
        String w = norm(word);
        if (w.isEmpty()) return null;
        String exact = canonicalOf.get(w);
        if (exact != null) return exact;
        // Short words skip the fuzzy pass, so a four-letter typo never resolves even when one edit
        // away.
        if (w.length() < FUZZY_MIN_LENGTH) return null;
        // Iteration follows configuration order, so when two names are both within one edit the
        // earlier-configured spelling wins.
        for (Map.Entry<String, String> e : canonicalOf.entrySet()) {
            String name = e.getKey();
            // Same initial letter and no length difference beyond one keeps this pass from
            // reaching across different names.
            if (name.length() < FUZZY_MIN_LENGTH || name.charAt(0) != w.charAt(0)) continue;
            if (Math.abs(name.length() - w.length()) > 1) continue;
            if (withinOneEdit(name, w)) return e.getValue();
        }
        return null;
    }

    /**
     * Rewrite every word of a transcript that {@link #canonical} resolves to a name, leaving all
     * other text intact.
     */
    public static String correct(String text) {
        if (text == null || text.isEmpty() || canonicalOf.isEmpty()) return text;
        StringBuilder out = new StringBuilder(text.length());
        StringBuilder word = new StringBuilder();
        // Runs one step past the end with a synthetic space so a word at the very end of the text
        // is flushed; that space is never appended.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            // Hyphens stay inside the word, so a hyphenated compound is looked up as a whole and
            // not as its parts.
            if (Character.isLetter(c) || c == '-') {
                word.append(c);
            } else {
                if (word.length() > 0) {
                    String fixed = canonical(word.toString());
                    out.append(fixed != null ? fixed : word.toString());
                    word.setLength(0);
                }
                if (i < text.length()) out.append(c);
            }
        }
        return out.toString();
    }

    private static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replace('ё', 'е').strip();
    }

    /**
     * True when {@code a} and {@code b} differ by at most one insertion, deletion or substitution:
     * walk both, allow one edit, and charge any leftover tail as an edit.
     */
    static boolean withinOneEdit(String a, String b) {
        int la = a.length(), lb = b.length();
        if (Math.abs(la - lb) > 1) return false;
        int i = 0, j = 0, edits = 0;
        while (i < la && j < lb) {
            if (a.charAt(i) == b.charAt(j)) {
                i++;
                j++;
                continue;
            }
            // Only the first mismatch is absorbed; a second one fails immediately, so the walk
            // stays linear.
            if (++edits > 1) return false;
            if (la > lb) i++; // skip the extra character in a
            else if (lb > la) j++; // skip the extra character in b
            else {
                i++;
                j++; // substitution
            }
        }
        // Leftover tail counts as edits: "anna" vs "annas" ends with i=4, j=4, one unmatched char,
        // total 1.
        return edits + (la - i) + (lb - j) <= 1;
    }

    /** All distinct canonical names. */
    public static Set<String> all() {
        return new LinkedHashSet<>(canonicalOf.values());
    }
}
