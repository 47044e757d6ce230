package unnamed;

import android.widget.EditText;

/**
 * An input that FormClickListener case 0 empties; the focus then goes back to it.
 */
public final class ClearableInput {
    public final EditText input;

    public ClearableInput(EditText input) {
        this.input = input;
    }

    public final void onCleared() {
        input.requestFocus();
    }
}
