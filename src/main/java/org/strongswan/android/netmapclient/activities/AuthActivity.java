/*
 * Shows a sign-in form that checks for an email-shaped username and a non-empty password, then
 * logs in through RetrofitHelper on a background AsyncTask. After a successful call, the password,
 * the username and the returned token go to PreferencesManager, the ProfileManager profile is
 * initialised and MainActivity opens; an IOException is shown as a toast instead. Links lead to
 * RegisterActivity and, for a result, to ForgetActivity, whose RESULT_OK is answered with a hint
 * to check mail. Small labels above each field show only while the field holds text, and a launch
 * intent carrying an "error" extra opens a session-expired dialog first.
 */
package org.strongswan.android.netmapclient.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.strongswan.android.R;
import org.strongswan.android.netmapclient.api.ProfileManager;
import org.strongswan.android.netmapclient.api.RetrofitHelper;
import org.strongswan.android.netmapclient.models.Token;
import org.strongswan.android.netmapclient.utils.PreferencesManager;
import org.strongswan.android.netmapclient.utils.RegexUtils;

/**
 * Activity to auth or register user
 */

public class AuthActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult in restore and matched again in
     * onActivityResult, so only results coming back from ForgetActivity trigger the mail hint.
     */
    private static final int FORGET_ACTIVITY_CODE = 1;

    private ProgressBar progressBar;
    private EditText usernameET;
    private EditText passwordET;
    private Button logInButton;
    private TextView notRegisteredTV;
    private TextView forgotTV;
    private RetrofitHelper retrofitHelper;
    /**
     * Read from resources once in onCreate and sent with every login request.
     */
    private String language;
    private TextView titlePasswordTV;
    private TextView titleUsernameTV;
    private TextView errorTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        language = getString(R.string.retrofit_language);
        retrofitHelper = RetrofitHelper.getInstance();

        progressBar = (ProgressBar) findViewById(R.id.activity_auth_progressbar);
        forgotTV = (TextView) findViewById(R.id.activity_forget);
        usernameET = (EditText) findViewById(R.id.activity_auth_username_et);
        passwordET = (EditText) findViewById(R.id.activity_auth_password_et);
        logInButton = (Button) findViewById(R.id.activity_auth_button);
        notRegisteredTV = (TextView) findViewById(R.id.activity_auth_register);
        titleUsernameTV = (TextView) findViewById(R.id.login_hint_et);
        titlePasswordTV = (TextView) findViewById(R.id.password_hint_et);
        errorTV = (TextView) findViewById(R.id.error_tv);

        // Only presence is tested: any non-null "error" value, whatever its text, shows the same
        // session-expired dialog.
        if (getIntent().getStringExtra("error") != null) {
            showErrorDialog();
        }

        forgotTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restore();
            }
        });

        notRegisteredTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });

        usernameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The label is hidden with INVISIBLE rather than GONE, so it keeps its space and
                // the form does not shift when the first character is typed or the last one
                // deleted.
                if (usernameET.getText().toString().equals("")) titleUsernameTV.setVisibility(View.INVISIBLE);
                else titleUsernameTV.setVisibility(View.VISIBLE);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordET.getText().toString().equals("")) titlePasswordTV.setVisibility(View.INVISIBLE);
                else titlePasswordTV.setVisibility(View.VISIBLE);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN keeps one Enter press from starting two logins, since
                // both the down and the up event reach this listener; returning false lets the key
                // event continue to the default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) logIn();
                return false;
            }
        });

    }

    public void restore() {
        Intent restoreIntent = new Intent(this, ForgetActivity.class);
        startActivityForResult(restoreIntent, FORGET_ACTIVITY_CODE);
    }

    public void logIn() {
        if (!RegexUtils.validateEmail(usernameET.getText().toString())) {
            Toast.makeText(this, R.string.wrong_email, Toast.LENGTH_SHORT).show();
            return;
        }

        if (passwordET.getText().toString().length() < 1) {
            Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
            return;
        }

        // Each attempt needs a new task because an AsyncTask instance can be executed only once.
        LoginTask task = new LoginTask();
        task.execute();
    }

    public void register() {
        Intent registerIntent = new Intent(this, RegisterActivity.class);
        startActivity(registerIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed returns from ForgetActivity are ignored silently.
        if (requestCode == FORGET_ACTIVITY_CODE && resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.check_mail_to_restore, Toast.LENGTH_SHORT).show();
        }

    }

    class LoginTask extends AsyncTask <Void, Void, Token> {

        /**
         * Holds the IOException caught on the background thread so that onPostExecute, which runs
         * on the UI thread, can choose between the success and error branches.
         */
        private Exception e;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Token result) {
            super.onPostExecute(result);
            // Success is judged only by the absence of a caught exception; the credentials saved
            // are the ones currently in the fields, and the same values are handed to
            // ProfileManager before MainActivity starts.
            if (e == null) {
                PreferencesManager.putPassword(passwordET.getText().toString());
                PreferencesManager.putUsername(usernameET.getText().toString());
                PreferencesManager.putToken(result.getToken());

                Intent mainIntent = new Intent(AuthActivity.this, MainActivity.class);
                ProfileManager.getInstance().initProfile(usernameET.getText().toString(), passwordET.getText().toString());
                startActivity(mainIntent);
            } else {
                Toast.makeText(AuthActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // Hidden in both branches, undoing the change made in onPreExecute.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Token doInBackground(Void... voids) {
            Token token = null;
            try {
                // Only IOException is caught here, so other exceptions from the call are never
                // recorded in e.
                token = retrofitHelper.logIn(language, usernameET.getText().toString(), passwordET.getText().toString());
            } catch (IOException e) {
                this.e = e;
            }
            return token;
        }
    }

    /**
     * The positive button has an empty handler; AlertDialog dismisses itself when a button is
     * pressed, so the button only closes the dialog.
     */
    private void showErrorDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.error_session_expired)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * The empty body replaces the default behaviour, so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
