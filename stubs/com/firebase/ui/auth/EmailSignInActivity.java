// Stand-in for FirebaseUI's sign-in screens: an e-mail field, a password field and an OK button,
// backed by the local sign-in service (com.google.firebase.auth.AuthAccounts).
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.AuthAccounts;
import com.google.firebase.auth.FirebaseAuth;

/**
 * OK signs the user in: a new e-mail makes the account (its display name is the part before
 * "@"), a known one must give its password or an error is shown and the screen stays. The result
 * Intent carries the e-mail for IdpResponse; Back cancels with no result Intent.
 */
public class EmailSignInActivity extends Activity {
    static final String EXTRA_THEME = "extra_theme";

    private EditText emailField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        emailField = new EditText(this);
        emailField.setHint("E-mail");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordField = new EditText(this);
        passwordField.setHint("Password");
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(v -> signIn());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(emailField);
        layout.addView(passwordField);
        layout.addView(okButton);
        setContentView(layout);
    }

    private void signIn() {
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            emailField.setError("Enter an e-mail and a password");
            return;
        }
        AuthAccounts.Account account = AuthAccounts.find(email);
        if (account == null) {
            AuthAccounts.create(email, password, email.split("@")[0]);
        } else if (!password.equals(account.password)) {
            passwordField.setError("Wrong password");
            return;
        }
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_EMAIL, email));
            finish();
        });
    }
}
