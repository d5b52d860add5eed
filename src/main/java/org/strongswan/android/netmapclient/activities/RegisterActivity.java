/*
 * Shows a registration form with email, password and repeat-password fields, checks them locally
 * and, when all pass, registers the account through RetrofitHelper on a background AsyncTask. On
 * success, the form values and the returned token are written to PreferencesManager, the
 * ProfileManager profile is initialised and MainActivity opens, in the same way as after a login;
 * an IOException is reported in a long toast. Labels above the fields appear only while their
 * field is non-empty. Both the button and Enter in the repeat field go through register(), so the
 * same checks apply to either way of submitting.
 */
package org.strongswan.android.netmapclient.activities;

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

public class RegisterActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private EditText usernameET;
    private EditText passwordET;
    private EditText passwordRepeatET;
    private Button registerButton;
    private TextView usernameTitle;
    private TextView passwordTitle;
    private TextView repeatPasswordTitle;
    private RetrofitHelper retrofitHelper;
    /**
     * Loaded from resources in onCreate and passed to every register request.
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        language = getString(R.string.retrofit_language);
        retrofitHelper = RetrofitHelper.getInstance();

        progressBar = (ProgressBar) findViewById(R.id.register_progressbar);
        usernameET = (EditText) findViewById(R.id.activity_register_username_et);
        passwordET = (EditText) findViewById(R.id.activity_register_password_et);
        passwordRepeatET = (EditText) findViewById(R.id.activity_register_password_repeat_et);
        registerButton = (Button) findViewById(R.id.activity_register_button);
        usernameTitle = (TextView) findViewById(R.id.login_title);
        passwordTitle = (TextView) findViewById(R.id.password_title);
        repeatPasswordTitle = (TextView) findViewById(R.id.pass_repeat_title);

        usernameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE keeps the label's space reserved, so the layout does not jump when the
                // field switches between empty and non-empty.
                if (usernameET.getText().toString().equals("")) usernameTitle.setVisibility(View.INVISIBLE);
                else usernameTitle.setVisibility(View.VISIBLE);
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
                if (passwordET.getText().toString().equals("")) passwordTitle.setVisibility(View.INVISIBLE);
                else passwordTitle.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordRepeatET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordRepeatET.getText().toString().equals("")) repeatPasswordTitle.setVisibility(View.INVISIBLE);
                else repeatPasswordTitle.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordRepeatET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN means one Enter press submits once; returning false
                // leaves the key event to the default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) register();
                return false;
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    public void register() {
        if (!passwordET.getText().toString().equals(passwordRepeatET.getText().toString())) {
            Toast.makeText(this, R.string.different_pass, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!RegexUtils.validateEmail(usernameET.getText().toString())) {
            Toast.makeText(this, R.string.wrong_email, Toast.LENGTH_SHORT).show();
            return;
        }

        if (passwordET.getText().toString().length() < 1) {
            Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
            return;
        }

        // A fresh task is made for each attempt, since an AsyncTask instance may only be executed
        // once.
        RegisterTask task = new RegisterTask();
        task.execute();
    }

    class RegisterTask extends AsyncTask<Void, Void, Token> {

        /**
         * Set on the background thread when the request throws an IOException, then read in
         * onPostExecute on the UI thread to pick the outcome.
         */
        Exception e;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Token result) {
            super.onPostExecute(result);
            // Unlike the login flow, success here also requires a non-null token.
            if (e == null && result != null) {
                PreferencesManager.putPassword(passwordET.getText().toString());
                PreferencesManager.putUsername(usernameET.getText().toString());
                PreferencesManager.putToken(result.getToken());

                Intent mainIntent = new Intent(RegisterActivity.this, MainActivity.class);
                ProfileManager.getInstance().initProfile(usernameET.getText().toString(), passwordET.getText().toString());
                startActivity(mainIntent);
            } else {
                Toast.makeText(RegisterActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Hidden in every case, undoing the change made in onPreExecute.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Token doInBackground(Void... voids) {
            Token token = null;
            try {
                // Only IOException is captured; the token stays null when it is thrown.
                token = retrofitHelper.register(language, usernameET.getText().toString(), passwordET.getText().toString());
            } catch (IOException e) {
                this.e = e;
            }
            return token;
        }
    }
}
