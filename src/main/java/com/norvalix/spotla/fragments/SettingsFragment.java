/*
 * Shows the account and settings screen. If the stored login flag is set, it loads the local user
 * record and shows the name, email and join day; otherwise it shows a sign-in prompt. Each button
 * starts a separate activity, and sign-out removes the stored user and login preferences, calls
 * SolleVel.deactivate and restarts MainActivity.
 */
package com.norvalix.spotla.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvalix.spotla.ContactActivity;
import com.norvalix.spotla.HowToActivity;
import com.norvalix.spotla.LoginActivity;
import com.norvalix.spotla.MainActivity;
import com.norvalix.spotla.MyPlanActivity;
import com.norvalix.spotla.PaymentMethodsActivity;
import com.norvalix.spotla.PersonalInfoActivity;
import com.norvalix.spotla.PromotionsActivity;
import com.norvalix.spotla.R;
import com.norvalix.spotla.TermsActivity;
import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.SolleVel;

/**
 * Which of the two containers appears depends only on a boolean in the global_prefs preferences
 * file.
 */
public class SettingsFragment extends Fragment {

    /**
     * Both fields are set only on the logged-in path, and the sign-out handler reads both.
     */
    private UserStore database;
    private User user;

    /**
     * Returns false when detached from an activity or when the flag was never written or has been
     * removed.
     */
    private boolean isUserLoggedIn() {
        if (getActivity() != null) {
            SharedPreferences prefs = getActivity()
                    .getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
            return prefs.getBoolean("PREF_USER_LOGGED_IN", false);
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ScrollView containerFull = (ScrollView) view.findViewById( R.id.sv_settings );
        RelativeLayout containerEmpty = (RelativeLayout) view.findViewById( R.id.rl_not_logged_in );

        // The choice is made once, each time the view is created.
        if (isUserLoggedIn()) {
            containerFull.setVisibility(View.VISIBLE);
            containerEmpty.setVisibility(View.GONE);

            database = new UserStore(getContext());
            // The store is opened before the user record is read from it.
            database.open();
            user = database.getUser();

            TextView fullName = (TextView) view.findViewById( R.id.tv_full_name );
            // First and last names are joined with a single space.
            fullName.setText( user.getFirstName() +" "+ user.getLastName() );
            TextView email = (TextView) view.findViewById( R.id.tv_user_email );
            email.setText( user.getEmail() );
            TextView joined = (TextView) view.findViewById( R.id.tv_joined_on );
            // Keeps only the text before the first space of the creation stamp; a value with no
            // space is shown whole.
            joined.setText( "Joined on: "+user.getCreatedAt().split(" ")[0] );


        } else {
            containerFull.setVisibility(View.GONE);
            containerEmpty.setVisibility(View.VISIBLE);
        }

        // Starts LoginActivity, independent of the current login state.
        Button signIn = (Button) view.findViewById( R.id.btn_settings_signin );
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getContext(), LoginActivity.class );
                startActivity(intent);
            }
        });

        // This button and the howTo button both open HowToActivity, and termsAndConds and terms
        // both open TermsActivity.
        Button howItWorks = (Button) view.findViewById( R.id.btn_how_it_works );
        howItWorks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("btnHowItWorks", "btnHowItWorks clicked");
                Intent intent = new Intent( getContext(), HowToActivity.class );
                startActivity(intent);
            }
        });

        Button termsAndConds = (Button) view.findViewById( R.id.btn_terms_conds );
        termsAndConds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getContext(), TermsActivity.class );
                startActivity(intent);
            }
        });

        ImageButton personalInfo = (ImageButton) view.findViewById( R.id.btn_personal_info );
        personalInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getContext(), PersonalInfoActivity.class );
                startActivity(intent);
            }
        });

        Button myPlan = (Button) view.findViewById( R.id.btn_my_plan );
        myPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getContext(), MyPlanActivity.class );
                startActivity(intent);
            }
        });


        Button paymentMethods = (Button) view.findViewById( R.id.btn_payment_methods );
        paymentMethods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getContext(), PaymentMethodsActivity.class );
                startActivity(intent);
            }
        });

        Button promotion = (Button) view.findViewById( R.id.btn_promotion );
        promotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getContext(), PromotionsActivity.class );
                startActivity(intent);
            }
        });

        Button howTo = (Button) view.findViewById( R.id.btn_howto );
        howTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getContext(), HowToActivity.class );
                startActivity(intent);
            }
        });

        Button contact = (Button) view.findViewById( R.id.btn_contact_us );
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getContext(), ContactActivity.class );
                startActivity(intent);
            }
        });

        Button terms = (Button) view.findViewById( R.id.btn_terms );
        terms.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getContext(), TermsActivity.class );
                startActivity(intent);
            }
        });

        Button signOut = (Button) view.findViewById( R.id.btn_sign_out );
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-out order: delete the stored user, clear the login-related preferences,
                // call SolleVel.deactivate, then restart MainActivity. Skipped when detached.
                if (getActivity() != null) {
                    // Clear local DB
                    database.deleteUser(user.getId());
                    // Reset SharedPrefs
                    SharedPreferences prefs = getActivity()
                            .getSharedPreferences("global_prefs", Context.MODE_PRIVATE);
                    // The keys are removed rather than set to false, so isUserLoggedIn falls back
                    // to its default of false.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("PREF_USER_LOGGED_IN");
                    editor.remove("PREF_PLAN_ACTIVATED");
                    editor.remove("PREF_USER_DISCOUNT_CODE");
                    editor.remove("PREF_DEVICE_SAVED");
                    // apply updates the in-memory values at once and writes to disk in the
                    // background.
                    editor.apply();
                    // Deactivate SmartConnect
                    try {
                        // A deactivation failure is only printed, and sign-out still carries on.
                        SolleVel.deactivate();
                    } catch (SmcException err) {
                        err.printStackTrace();
                    }
                    // Reset current tab
                    MainActivity.currentTab = 1;
                    // Return to MainActivity
                    Intent intent = new Intent( getContext(), MainActivity.class );
                    // MainActivity.currentTab is changed before this start, so the restarted
                    // MainActivity sees the reset value.
                    startActivity(intent);
                }
            }
        });
    }
}
