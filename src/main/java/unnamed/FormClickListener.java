/*
 * Handles clicks for several form controls; action picks the behavior, and target is cast to the
 * type that action needs. The branches clear an input, delegate to an ActionHandler or to
 * LoginActivity, toggle password masking, or open a WhatsApp chat for the number cached by
 * ApiManager. Each click is independent; no state is kept between clicks.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvavel.app.ApiManager;
import com.zenvavel.app.LoginActivity;
import com.zenvavel.app.RegisterActivity;

public final class FormClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0 to 3 uses the WhatsApp branch, which
     * needs a RegisterActivity target.
     */
    public final int action;
    public final Object target;

    public FormClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                ClearableInput clearableInput = (ClearableInput) this.target;
                EditText input = clearableInput.input;
                // onCleared runs only when the input exists; a null Editable just skips the
                // clearing.
                if (input != null) {
                    Editable text = input.getText();
                    if (text != null) {
                        text.clear();
                    }
                    clearableInput.onCleared();
                }
                return;

            case 1:
                ((ActionHandler) this.target).perform();
                return;

            case 2:
                LoginActivity.handleLoginClick((LoginActivity) this.target, view);
                return;

            case 3:
                PasswordField passwordField = (PasswordField) this.target;
                if (passwordField.textView != null) {
                    // The caret position is saved so that switching between masked and plain text
                    // leaves the cursor where it was; it is restored only when valid.
                    int selectionEnd = passwordField.textView.getSelectionEnd();
                    // Masked text becomes plain, and any other state, including no transformation,
                    // becomes masked.
                    if (passwordField.textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        passwordField.textView.setTransformationMethod(null);
                    } else {
                        passwordField.textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        passwordField.textView.setSelection(selectionEnd);
                    }
                    passwordField.onToggled();
                    return;
                }
                return;

            default:
                Context context = (RegisterActivity) this.target;
                try {
                    // Any exception, from reading the number or from starting the activity, for
                    // example when nothing can open the link, shows a toast instead.
                    String number = new ApiManager(context).getCachedWhatsApp();
                    // A null or empty value becomes "" so the digit filtering below cannot fail.
                    if (TextUtils.isEmpty(number)) {
                        number = "";
                    }
                    // Keep only the digits of the cached number.
                    number = number.replaceAll("[^0-9]", "");
                    // For example "+1 (555) 010-0000" becomes "15550100000"; a value with no
                    // digits shows a toast and opens nothing.
                    if (number.isEmpty()) {
                        Toast.makeText(context, "WhatsApp number not available", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + number)));
                    return;
                } catch (Exception e) {
                    Toast.makeText(context, "WhatsApp not available", Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
