/*
 * Lets a user ask the API to restore the password for an email. Pressing Enter in the field or
 * tapping the button runs restorePass, which checks the email format on the device and, only if it
 * passes, starts a RestoreTask. The task shows the progress bar and calls
 * RetrofitHelper.restorePass with the language string and the typed email off the main thread.
 * Back on the main thread it either finishes the screen with RESULT_OK or toasts the server's
 * message. A text watcher shows the hint label above the field only while the field holds text.
 */
package org.strongswan.android.netmapclient.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import org.strongswan.android.R;
import org.strongswan.android.netmapclient.api.RetrofitHelper;
import org.strongswan.android.netmapclient.models.APIException;
import org.strongswan.android.netmapclient.utils.RegexUtils;

public class ForgetActivity extends AppCompatActivity {

    private RetrofitHelper retrofitHelper;
    private String language;
    private ProgressBar progressBar;
    private Button restoreBtn;
    private TextView titleLoginEt;
    private EditText usernameET;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);

        // Read once when the screen is created and sent with every restore request from this
        // screen.
        language = getString(R.string.retrofit_language);
        retrofitHelper = RetrofitHelper.getInstance();

        progressBar = (ProgressBar) findViewById(R.id.activity_forget_progressbar);
        usernameET = (EditText) findViewById(R.id.activity_forget_username);
        restoreBtn = (Button) findViewById(R.id.activity_restore_button);
        titleLoginEt = (TextView) findViewById(R.id.resetlogin_hint_et);

        usernameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, setText included: an empty field hides the label as GONE,
                // and any text at all shows it.
                if (usernameET.getText().toString().equals("")) titleLoginEt.setVisibility(View.GONE);
                else titleLoginEt.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        usernameET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter starts a restore, so the down and up of one
                // press send one request.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) restorePass();
                // Returning false leaves the event unconsumed, so the field still gets its own
                // Enter handling.
                return false;
            }
        });

        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePass();
            }
        });
    }

    public void restorePass() {
        // A malformed email such as "ann" is refused here with a toast, and no task starts, so no
        // request is sent.
        if (!RegexUtils.validateEmail(usernameET.getText().toString())) {
            Toast.makeText(this, R.string.wrong_email, Toast.LENGTH_SHORT).show();
            return;
        }

        // A new task is made on each call because an AsyncTask instance can be executed only once.
        RestoreTask task = new RestoreTask();
        task.execute();
    }

    /**
     * Reports RESULT_OK to whichever activity receives this one's result, then closes the screen.
     */
    public void finishActivity() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * An inner class, so it reads the activity's views, language and helper directly and can call
     * finishActivity.
     */
    class RestoreTask extends AsyncTask <Void, Void, Boolean> {

        /**
         * Set on the background thread when the call fails; AsyncTask runs onPostExecute after
         * doInBackground, on the main thread, and that is where it is read.
         */
        private APIException e;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            progressBar.setVisibility(View.INVISIBLE);
            // Success means no APIException was caught, whatever boolean the call returned; a
            // failure keeps the screen open for another try.
            if (e == null) {
                finishActivity();
            } else {
                Toast.makeText(ForgetActivity.this, e.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean restore = false;
            try {
                // The field is read again at run time, so the text sent is what the field holds
                // when the task runs.
                restore = retrofitHelper.restorePass(language, usernameET.getText().toString());
            } catch (APIException e) {
                this.e = e;
            }
            return restore;
        }
    }
}
