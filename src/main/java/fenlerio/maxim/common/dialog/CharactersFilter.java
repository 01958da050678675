/*
 * Input filter that removes every character in a fixed set from text as it is typed or pasted.
 * When the typed range has no disallowed character it returns null, which tells the framework to
 * accept the input unchanged. Otherwise it rebuilds the typed range from the allowed runs between
 * disallowed characters. It copies spans from Spanned sources so the styling is kept.
 */
package fenlerio.maxim.common.dialog;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.Set;

public class CharactersFilter implements InputFilter {

    /**
     * Characters are checked one at a time as boxed Character values. The set is kept by
     * reference, not copied.
     */
    private final Set<Character> myNotAllowedCharacters;

    public CharactersFilter(Set<Character> notAllowedCharacters) {
        myNotAllowedCharacters = notAllowedCharacters;
    }

    @Override
    public CharSequence filter(CharSequence source, int typedTextStartPosition, int typedTextEndPosition, Spanned existingText, int existingTextStartPosition, int existingTextEndPosition) {
        int initialPosition = typedTextStartPosition;
        // Scans only the typed range of the source.
        int notAllowedCharacterPosition = findNextNotAllowedCharacter(source, initialPosition, typedTextEndPosition);
        if (notAllowedCharacterPosition == -1) {
            return null;
        }
        // Null when the source has no spans; append then copies plain text only.
        final Spanned sourceWithSpans = (source instanceof Spanned) ? (Spanned) source : null;
        final SpannableStringBuilder filteredStringBuilder = new SpannableStringBuilder();
        // Each pass copies the allowed run before a disallowed character and resumes one position
        // past it. Example: typed "a/b/" with '/' disallowed gives the runs "a" and "b" plus an
        // empty tail, so the result is "ab".
        while (notAllowedCharacterPosition != -1) {
            append(filteredStringBuilder, source, sourceWithSpans, initialPosition, notAllowedCharacterPosition);
            initialPosition = notAllowedCharacterPosition + 1;
            notAllowedCharacterPosition = findNextNotAllowedCharacter(source, initialPosition, typedTextEndPosition);
        }
        append(filteredStringBuilder, source, sourceWithSpans, initialPosition, typedTextEndPosition);
        return filteredStringBuilder;
    }

    /**
     * Records the builder length before appending, so spans copied from source offset start land
     * at the matching offset in the builder.
     */
    private void append(SpannableStringBuilder builder, CharSequence source, Spanned sourceWithSpans, int start, int end) {
        final int builderLength = builder.length();
        builder.append(source.subSequence(start, end));
        if (sourceWithSpans != null) {
            TextUtils.copySpansFrom(sourceWithSpans, start, end, Object.class, builder, builderLength);
        }
    }

    /**
     * Returns the index of the first disallowed character in [fromPosition, toPosition). Returns
     * -1 when there is none or the range is empty.
     */
    private int findNextNotAllowedCharacter(CharSequence source, int fromPosition, int toPosition) {
        for (int i = fromPosition; i < toPosition; i++) {
            if (myNotAllowedCharacters.contains(source.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
