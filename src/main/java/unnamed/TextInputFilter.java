package unnamed;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter; mode 0 keeps letters and digits only (a UTR / reference number).
 */
public final class TextInputFilter implements InputFilter {
    public final int mode;

    public TextInputFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (Character.isLetterOrDigit(source.charAt(i))) kept.append(source.charAt(i));
        }
        // null keeps the input as typed.
        return kept.length() == end - start ? null : kept;
    }
}
