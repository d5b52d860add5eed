/*
 * Plays a staged logo animation while, in parallel, it reads a server URL from the Firestore
 * "domains" collection, builds the RetrofitHelper from it and, if saved credentials exist, logs in
 * silently with them. Both paths end in startNewActivity, which reads the shared flags and opens a
 * screen only once the animation has finished and the outcome is known. It opens MainActivity
 * after a successful login, and AuthActivity after a failed one or when no credentials are stored.
 * PreferencesManager is initialised here before anything reads it, and retrofitHelper is set only
 * inside the Firestore listener, so the login task cannot start before that listener has run.
 */
package org.strongswan.android.netmapclient.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.IOException;

import javax.annotation.Nullable;

import org.strongswan.android.R;
import org.strongswan.android.netmapclient.api.ProfileManager;
import org.strongswan.android.netmapclient.api.RetrofitHelper;
import org.strongswan.android.netmapclient.models.Token;
import org.strongswan.android.netmapclient.utils.PreferencesManager;

/**
 * Activity to display logo and retrieve token if user has it or auth user
 */

public class StartActivity extends AppCompatActivity {

    private RelativeLayout titleContainer;
    private ImageView titleFirst;
    private ImageView titleSecond;
    private ImageView titleThird;
    private ImageView titleForth;
    private ImageView titleFifth;
    private RetrofitHelper retrofitHelper;
    private String username;
    private String password;
    private String language;
    /**
     * The animation and login callbacks write these four flags and startNewActivity reads them;
     * isRequestWorked means a login finished whatever its result, while isRequestSuccessful means
     * it also returned without an exception.
     */
    private boolean isRequestSuccessful = false;
    private boolean isRequestWorked = false;
    private boolean isAnimWorked = false;
    private boolean isPreferencesEmpty = false;
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    private CollectionReference collectionReference;
    /**
     * Starts empty, so if no ADDED document supplies a url the default host stays in use.
     */
    private String domain = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Must run before startLoginTask reads stored credentials, which can happen as soon as the
        // Firestore listener fires.
        PreferencesManager.init(getApplicationContext());

        collectionReference = db.collection("domains/");
        initRetrofitHelper();

        titleContainer = (RelativeLayout) findViewById(R.id.logo_container);
        titleFirst = (ImageView) findViewById(R.id.logo_part1);
        titleSecond = (ImageView) findViewById(R.id.logo_part2);
        titleThird = (ImageView) findViewById(R.id.logo_part3);
        titleForth = (ImageView) findViewById(R.id.logo_part4);
        titleFifth = (ImageView) findViewById(R.id.logo_part5);

        animateLogo();

        language = getString(R.string.retrofit_language);
    }

    private void initRetrofitHelper() {
        collectionReference.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.d("Firebase", e.getMessage());
                    // Without the lookup the default host is used.
                    retrofitHelper = RetrofitHelper.getInstance();
                    startLoginTask();
                } else {
                    if (documentSnapshots != null) {
                        // Every ADDED change overwrites domain, so when a snapshot adds several
                        // documents the url of the last one wins.
                        for (DocumentChange dc : documentSnapshots.getDocumentChanges()) {
                            if (dc.getType() == DocumentChange.Type.ADDED) {
                                domain = (String) dc.getDocument().getData().get("url");
                            }
                        }
                        // An empty domain means no url came from Firestore, and the no-argument
                        // getInstance is used instead.
                        if (!domain.equals("")) retrofitHelper = RetrofitHelper.getInstance(domain);
                        else retrofitHelper = RetrofitHelper.getInstance();
                        startLoginTask();
                    }
                }
            }
        });
    }

    private void animateLogo() {
        Animation start = AnimationUtils.loadAnimation(this, R.anim.title_anim_container);
        Animation firstAnim = AnimationUtils.loadAnimation(this, R.anim.title_anim_1);
        // Offsets of 500, 700, 1000, 1200 and 1500 ms stagger the five logo parts so that they
        // start one after another.
        firstAnim.setStartOffset(500);
        Animation secondAnim = AnimationUtils.loadAnimation(this, R.anim.title_anim_2);
        secondAnim.setStartOffset(700);
        Animation thirdAnim = AnimationUtils.loadAnimation(this, R.anim.title_anim_3);
        thirdAnim.setStartOffset(1000);
        Animation fourthAnim = AnimationUtils.loadAnimation(this, R.anim.title_anim_4);
        fourthAnim.setStartOffset(1200);
        Animation fifthAnim = AnimationUtils.loadAnimation(this, R.anim.title_anim_5);
        fifthAnim.setStartOffset(1500);

        // Only the fifth part, which starts latest, is watched; its end triggers the scaling
        // stage.
        fifthAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startSecondAnim();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        titleContainer.startAnimation(start);
        titleFirst.startAnimation(firstAnim);
        titleSecond.startAnimation(secondAnim);
        titleThird.startAnimation(thirdAnim);
        titleForth.startAnimation(fourthAnim);
        titleFifth.startAnimation(fifthAnim);

    }

    private void startSecondAnim() {
        Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.last_anim);
        scaleAnim.setStartOffset(800);

        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The flag is set before startNewActivity so that a login that has already
                // completed is acted on now; if the login is still running, its onPostExecute
                // makes the call later.
                isAnimWorked = true;
                startNewActivity();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        titleContainer.startAnimation(scaleAnim);
        titleContainer.setVisibility(View.INVISIBLE);
    }

    private void startLoginTask() {
        // With no stored credentials there is nothing to log in with, so the empty-preferences
        // flag is set and the auth screen follows the animation.
        if (PreferencesManager.isUserPrefsEmpty()) {
            isPreferencesEmpty = true;
            startNewActivity();
        } else {
            username = PreferencesManager.getUsername();
            password = PreferencesManager.getPassword();
            AuthTask task = new AuthTask();
            task.execute();
        }
    }

    private void startNewActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        Intent authIntent = new Intent(this, AuthActivity.class);

        // Branch order matters: a successful login also sets isRequestWorked, so success must be
        // tested first. Until isAnimWorked is true no branch matches and the call does nothing;
        // for example, a login that finishes while the logo is still moving waits for the
        // animation callback to call this again.
        if (isRequestSuccessful && isAnimWorked) {
            startActivity(mainIntent);
        } else if (isRequestWorked && isAnimWorked) {
            startActivity(authIntent);
        } else if (isPreferencesEmpty && isAnimWorked) {
            startActivity(authIntent);
        }
    }

    class AuthTask extends AsyncTask<Void, Void, Token> {

        private Exception e;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Token result) {
            super.onPostExecute(result);

            // Set even on failure, so that startNewActivity can fall back to AuthActivity.
            isRequestWorked = true;
            // On success the new token replaces the stored one and the profile is set from the
            // saved username and password before MainActivity can open.
            if (e == null) {
                PreferencesManager.putToken(result.getToken());
                ProfileManager.getInstance().initProfile(username, password);
                isRequestSuccessful = true;
            }
            startNewActivity();
        }

        @Override
        protected Token doInBackground(Void... voids) {
            Token token = null;
            try {
                // Uses the credentials read from PreferencesManager in startLoginTask and the
                // helper chosen by the Firestore lookup.
                token = retrofitHelper.logIn(language, username, password);
            } catch (IOException e) {
                this.e = e;
            }
            return token;
        }
    }
}
