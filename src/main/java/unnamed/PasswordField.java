package unnamed;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A password field whose text FormClickListener case 3 shows or hides; the button's word says what
 * its next click does.
 */
public final class PasswordField {
    public final EditText textView;
    public final TextView button;

    public PasswordField(EditText textView, TextView button) {
        this.textView = textView;
        this.button = button;
    }

    public final void onToggled() {
        boolean hidden = textView.getTransformationMethod() instanceof PasswordTransformationMethod;
        button.setText(hidden ? "Show" : "Hide");
    }
}
