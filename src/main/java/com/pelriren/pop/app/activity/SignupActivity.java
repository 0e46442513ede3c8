/*
 * Runs a four-step sign-up wizard (own gender, gender sought, age, then e-mail and password) and
 * creates the account with Parse. Each step is a view in mSlideViews, and mSlideCurrentIndex (0 to
 * 3) names the active one. Every button checks that index so only the current step's controls act,
 * slideView moves between steps, and updateProgress fills the matching progress markers. The
 * choices are held in mGenderType, mSeekingType and mAge until doSignup sends them with the e-mail
 * and password. After the account is made, a cloud function returns the new user's id, the profile
 * is saved to Global, and SettingsActivity opens.
 */
package com.pelriren.pop.app.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelriren.pop.app.R;
import com.pelriren.pop.app.base.Global;
import com.pelriren.pop.app.base.UITouchButton;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.HashMap;

public class SignupActivity extends BaseActivity {

    private Spinner mSpinner;
    private View mFooterLayout;

    private RadioButton mGenderMaleView;
    private RadioButton mGenderFemaleView;

    private RadioButton mSeekingMaleView;
    private RadioButton mSeekingFemaleView;

    /**
     * One progress marker per step, indexed like mSlideViews; markers up to and including the
     * current step are shown filled.
     */
    private View[] mProgressViews;
    private View[] mSlideViews;

    /**
     * Index of the active step in mSlideViews, from 0 to 3; on a forward move it is raised before
     * the animation, on a back move it is lowered after the animation ends.
     */
    private int mSlideCurrentIndex = 0;

    private String mGenderType;
    private String mSeekingType;
    /**
     * Age as text, set only by the age step's next button, so it is always filled before the
     * e-mail step where doSignup can run.
     */
    private String mAge;

    private TextView mTextEmail;
    private TextView mTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mFooterLayout = findViewById(R.id.layout_footer);
        // The footer is shown only on the gender step; it is hidden when leaving step 0 and shown
        // again on coming back to it.
        mFooterLayout.setVisibility(View.VISIBLE);

        mGenderMaleView = (RadioButton)findViewById(R.id.gender_text_male);
        UITouchButton.applyEffectAsToggle(mGenderMaleView, 4, 0, 0, new Runnable() {
            @Override
            public void run() {
                // Gender taps are ignored unless the gender step is the active one.
                if( mSlideCurrentIndex == 0 ) {
                    changeGenderType(Global.GENDER_MALE);
                }
            }
        });

        mGenderFemaleView = (RadioButton)findViewById(R.id.gender_text_female);
        UITouchButton.applyEffectAsToggle( mGenderFemaleView, 4, 0, 0, new Runnable() {
            @Override
            public void run() {
                if( mSlideCurrentIndex == 0 ) {
                    changeGenderType(Global.GENDER_FEMALE);
                }
            }
        });

        View btnGenderNext = findViewById(R.id.button_gender_next);
        UITouchButton.applyEffect( btnGenderNext, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                if( mSlideCurrentIndex == 0 ) {
                    // Picks the opposite gender as the default for the seeking step; mGenderType
                    // is never null here because onCreate sets it to male at its end.
                    if( mGenderType.equals(Global.GENDER_MALE) ) {
                        changeSeekingType(Global.GENDER_FEMALE);
                    }
                    else {
                        changeSeekingType(Global.GENDER_MALE);
                    }

                    slideView(true);
                    mFooterLayout.setVisibility(View.GONE);
                }
            }
        });

        final SignupActivity activity = this;
        View btnLogin = findViewById(R.id.button_login);
        UITouchButton.applyEffect(btnLogin, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SignupActivity.this, SigninActivity.class);
                Bundle bndlAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
                startActivity(intent,bndlAnimation);

                finish();
            }
        });


        mSeekingMaleView = (RadioButton)findViewById(R.id.seeking_text_male);
        UITouchButton.applyEffectAsToggle(mSeekingMaleView, 4, 0, 0, new Runnable() {
            @Override
            public void run() {
                if( mSlideCurrentIndex == 1 ) {
                    changeSeekingType(Global.GENDER_MALE);
                }
            }
        });

        mSeekingFemaleView = (RadioButton)findViewById(R.id.seeking_text_female);
        UITouchButton.applyEffectAsToggle(mSeekingFemaleView, 4, 0, 0, new Runnable() {
            @Override
            public void run() {
                if( mSlideCurrentIndex == 1 ) {
                    changeSeekingType(Global.GENDER_FEMALE);
                }
            }
        });

        View btnSeekingNext = findViewById(R.id.button_seeking_next);
        UITouchButton.applyEffect( btnSeekingNext, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                if( mSlideCurrentIndex == 1 ) {
                    slideView(true);
                }
            }
        });

        View btnSeekingBack = findViewById(R.id.button_seeking_back);
        UITouchButton.applyEffect( btnSeekingBack, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                if( mSlideCurrentIndex == 1 ) {
                    slideView(false);

                    mFooterLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        mSpinner = (Spinner) findViewById(R.id.age_spinner);
        // Builds 48 labels, "18" through "65"; spinner position p stands for age p + 18, so
        // position 0 is "18" and position 47 is "65".
        String[] arrAges = new String[66-18];
        for (int i = 18; i < 66; ++i) {
            arrAges[i - 18] = i + "";
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, arrAges);
        mSpinner.setAdapter(adapter);

        View btnAgeNext = findViewById(R.id.button_age_next);
        UITouchButton.applyEffect( btnAgeNext, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                if (mSlideCurrentIndex == 2) {
                    // Converts the spinner position back into an age string, e.g. position 12
                    // gives "30".
                    mAge = (mSpinner.getSelectedItemPosition()+18) + "";
                    slideView(true);
                }
            }
        });

        View btnAgeBack = findViewById(R.id.button_age_back);
        UITouchButton.applyEffect( btnAgeBack, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                if (mSlideCurrentIndex == 2) {
                    slideView(false);
                }
            }
        });

        mTextEmail = (TextView) findViewById(R.id.email_text_contents);
        mTextPassword = (TextView) findViewById(R.id.password_text_contents);

        View btnEmailFinish = findViewById(R.id.button_email_finish);
        UITouchButton.applyEffect( btnEmailFinish, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                if (mSlideCurrentIndex == 3) {
                    String strEmail = mTextEmail.getText().toString();
                    String strPassword = mTextPassword.getText().toString();

                    // Only the e-mail is checked; the password goes to doSignup even when empty.
                    if(	strEmail == null || strEmail.equals("")	) {
                        Global.popupAlert(activity, "Error", "Please input the e-mail address.");
                    }
                    else {
                        doSignup( strEmail, strPassword );
                    }
                }
            }
        });

        // The order here fixes the meaning of mSlideCurrentIndex (0 gender, 1 seeking, 2 age, 3
        // e-mail), which must match the index checks in the button handlers above.
        int[] layout_ids = {
                R.id.layout_gender,
                R.id.layout_seeking,
                R.id.layout_age,
                R.id.layout_email
        };

        mSlideViews = new View[layout_ids.length];
        for(int i = 0; i < layout_ids.length; i++) {
            mSlideViews[i] = findViewById( layout_ids[i] );
        }

        int[] progress_ids = {
                R.id.signup_progress_1,
                R.id.signup_progress_2,
                R.id.signup_progress_3,
                R.id.signup_progress_4,
        };

        mProgressViews = new View[progress_ids.length];
        for(int i = 0; i < progress_ids.length; i++) {
            mProgressViews[i] = findViewById( progress_ids[i] );
        }

        // Must come after the radio buttons and progress views are looked up, since both calls use
        // them; it also gives mGenderType its first value.
        changeGenderType(Global.GENDER_MALE);
        updateProgress();
    }

    @Override
    public void onBackPressed() {
        // On the seeking and age steps, back moves one step back; on the gender step and on the
        // e-mail step it closes the screen.
        if( mSlideCurrentIndex > 0 && mSlideCurrentIndex < 3 )
            slideView(false);
        else
            finish();
    }

    /**
     * Fills markers 0 through the current index and resets the rest; at index 2, markers 0 to 2
     * are filled and marker 3 is normal.
     */
    private void updateProgress() {
        for(int i = 0; i <= mSlideCurrentIndex; i++) {
            mProgressViews[i].setBackgroundResource(R.drawable.progress_fill);
        }

        for(int i = mSlideCurrentIndex + 1; i < mProgressViews.length; i++) {
            mProgressViews[i].setBackgroundResource(R.drawable.progress_normal);
        }
    }

    /**
     * Keeps the two gender radio buttons in step with mGenderType; any value other than
     * GENDER_MALE checks the female button.
     */
    private void changeGenderType( String genderType ) {
        mGenderType = genderType;

        if( mGenderType.equals(Global.GENDER_MALE) ) {
            mGenderMaleView.setChecked(true);
            mGenderFemaleView.setChecked(false);
        }
        else {
            mGenderMaleView.setChecked(false);
            mGenderFemaleView.setChecked(true);
        }
    }

    /**
     * Works like changeGenderType, but for the seeking buttons and mSeekingType.
     */
    private void changeSeekingType( String seekingType ) {
        mSeekingType = seekingType;

        if( mSeekingType.equals(Global.GENDER_MALE) ) {
            mSeekingMaleView.setChecked(true);
            mSeekingFemaleView.setChecked(false);
        }
        else {
            mSeekingMaleView.setChecked(false);
            mSeekingFemaleView.setChecked(true);
        }
    }

    /**
     * Moves one step. Forward slides the next view in from the right edge over the current one;
     * back slides the current view out to the right and hides it when done. Calls past the last
     * step or before the first are ignored.
     */
    private void slideView( final boolean isNext ) {
        Animation slideAnim;
        // The translation distance is the full screen width in pixels, so a view starts or ends
        // just off screen.
        int transAmount = mDisplayMetrics.widthPixels;

        if( isNext ) {
            if (mSlideCurrentIndex >= mSlideViews.length-1)
                return;

            // Raised before the animation so that the view animated below is the incoming one.
            mSlideCurrentIndex++;
            slideAnim = new TranslateAnimation(transAmount, 0, 0, 0);
        } else {
            if (mSlideCurrentIndex <= 0)
                return;

            // The index is left unchanged here so the animation below runs on the outgoing view;
            // it is lowered in onAnimationEnd.
            slideAnim = new TranslateAnimation( 0, transAmount, 0, 0);
        }

        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {}

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationEnd(Animation arg0) {
                // On a back move the outgoing view is hidden only now, after it has slid away, and
                // the index drops to the step underneath.
                if (!isNext) {
                    mSlideViews[mSlideCurrentIndex].setVisibility(View.GONE);
                    mSlideCurrentIndex--;
                }
                // The spinner is enabled only while the age step is active, so it cannot be
                // changed from other steps.
                if (mSlideCurrentIndex == 2)
                    mSpinner.setEnabled(true);
                else
                    mSpinner.setEnabled(false);

                updateProgress();
            }
        };

        slideAnim.setDuration(500);
        slideAnim.setAnimationListener(listener);

        // Made visible before animating, because a view hidden by an earlier back move would
        // otherwise not show while sliding in.
        mSlideViews[mSlideCurrentIndex].setVisibility(View.VISIBLE);
        mSlideViews[mSlideCurrentIndex].clearAnimation();
        mSlideViews[mSlideCurrentIndex].startAnimation(slideAnim);
    }

    private void doSignup( final String email, final String password ) {
        Global.showLoadingProgress(this);

        // The display name is derived from the e-mail and kept for the saved profile after
        // sign-up.
        final String displayName = Global.getUserNameFromEmail(email);

        final ParseUser user = new ParseUser();
        // The e-mail serves as both the username and the e-mail address.
        user.setUsername(email);
        user.setPassword(password);
        user.setEmail(email);
        user.put("displayName", displayName);
        user.put("gender", mGenderType);
        user.put("seeking", mSeekingType);
        // mAge is the string set on the age step; it is stored on the user as a number.
        user.put("age", Global.parseInt(mAge));

        final SignupActivity activity = this;
        user.signUpInBackground(new SignUpCallback() {

            @Override
            public void done(ParseException e) {
                // On sign-up failure the error is shown and the loading indicator is hidden; the
                // cloud call below runs only after a successful sign-up.
                if (e != null) {
                    Global.popupAlert(activity, "Error", e.getMessage());
                    Log.d("", e.getMessage());

                    Global.hideLoadingProgress();
                    return;
                }

                // Asks the "update_user" cloud function, with type "get_id", for the id of the
                // account just made; its String result becomes USER_ID.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("type", "get_id");
                params.put("email", email);
                ParseCloud.callFunctionInBackground("update_user", params, new FunctionCallback<String>() {
                    @Override
                    public void done(String result, ParseException e) {
                        if (e == null) {
                            Global.IsSigned = true;
                            // A new account starts as not purchased.
                            Global.IsPurchased = false;
                            Global.UserInfo[Global.USER_ID] = result;
                            Global.UserInfo[Global.USER_EMAIL] = email;
                            Global.UserInfo[Global.USER_NAME] = displayName;
                            Global.UserInfo[Global.USER_PASSWORD] = password;
                            Global.UserInfo[Global.USER_GENDER] = mGenderType;
                            Global.UserInfo[Global.USER_SEEKING] = mSeekingType;
                            Global.UserInfo[Global.USER_AGE] = mAge;

                            Global.savePreferences(activity);

                            Intent intent = new Intent(SignupActivity.this, SettingsActivity.class );
                            // finish() below removes the wizard, so going back from
                            // SettingsActivity does not return to it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle bndlAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
                            startActivity( intent, bndlAnimation );

                            finish();
                        } else {
                            // If the id lookup fails, only a generic message is shown and the user
                            // stays on the e-mail step.
                            Global.popupAlert(activity, "Error", "Signup Failed.");
                            Log.d("", e.getMessage());
                        }

                        // Runs after both outcomes of the cloud call, so the indicator shown at
                        // the start of doSignup is always hidden.
                        Global.hideLoadingProgress();
                    }
                });
            }
        });
    }
}
