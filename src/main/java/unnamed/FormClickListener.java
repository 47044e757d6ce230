package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavel.app.ApiManager;
import com.zenvavel.app.LoginActivity;
import com.zenvavel.app.RegisterActivity;

public final class FormClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public FormClickListener(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                ClearableInput clearableInput = (ClearableInput) this.target;
                EditText input = clearableInput.input;
                // Clearing and the onCleared callback both happen only when an input view exists.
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
                TextView target;
                if (passwordField.textView != null) {
                    int selectionEnd = passwordField.textView.getSelectionEnd();
                    // The field flips between masked and plain text on each click.
                    if (passwordField.textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        target = passwordField.textView;
                        target.setTransformationMethod(null);
                    } else {
                        target = passwordField.textView;
                        target.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    // Changing the transformation resets the cursor, so it is put back afterwards.
                    // A negative value means there is no selection, and nothing is restored.
                    if (selectionEnd >= 0) {
                        passwordField.textView.setSelection(selectionEnd);
                    }
                    // onToggled runs only when a text view exists.
                    passwordField.onToggled();
                    return;
                }
                return;

            default:
                Context context = (RegisterActivity) this.target;
                try {
                    String str = new ApiManager(context).getCachedWhatsApp();
                    // A null or empty cached value becomes "" so that replaceAll below never runs
                    // on null.
                    if (TextUtils.isEmpty(str)) {
                        str = "";
                    }
                    // Keep only the digits of the cached number.
                    str = str.replaceAll("[^0-9]", "");
                    // For example, "+1 (555) 010-2000" becomes "15550102000". If no digits remain,
                    // the chat is not opened.
                    if (str.isEmpty()) {
                        Toast.makeText(context, "WhatsApp number not available", 0).show();
                        return;
                    }
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://wa.me/".concat(str)));
                    context.startActivity(intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(context, "WhatsApp not available", 0).show();
                    return;
                }
        }
    }
}
