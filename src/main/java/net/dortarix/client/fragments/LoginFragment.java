/*
 * Collects an e-mail and password, checks that both are filled in, and sends them to APIClient's
 * bind request. The answer arrives on the request's thread and is posted to the UI thread before
 * onBindResult acts on it. On success the account string returned in the message is saved under
 * the "account" preference, set as the activity result and reported to the host through
 * OnFragmentInteractionListener, and the activity finishes if newInstance was given
 * finishOnSuccess true. On any other result the server's message is shown as the password field's
 * error. The hosting activity has to implement OnFragmentInteractionListener, because onBindResult
 * casts it to that type.
 */
package net.dortarix.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.dortarix.client.R;
import net.dortarix.client.api.APIClient;

/**
 * E-mail and password form that links this install to an account (APIClient.bind).
 */
public class LoginFragment extends Fragment {
    /**
     * Key of the boolean argument that onBindResult reads to decide whether the activity finishes
     * after a successful bind.
     */
    private static final String ARG_FINISH_ON_SUCCESS = "finishOnSuccess";

    /**
     * Set in onCreateView and used by attemptLogin and onBindResult, so both need the view to have
     * been created first.
     */
    private EditText mEmailView;
    private EditText mPasswordView;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int result);
    }

    /**
     * Passing the flag in a Bundle rather than a constructor keeps it when the framework recreates
     * the fragment.
     */
    public static LoginFragment newInstance(boolean finishOnSuccess) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FINISH_ON_SUCCESS, finishOnSuccess);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mEmailView = (EditText) view.findViewById(R.id.email);
        mPasswordView = (EditText) view.findViewById(R.id.password);
        view.findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        return view;
    }

    /**
     * Old errors are cleared first, then the check stops at the first empty field, e-mail before
     * password, so only one field shows an error and takes focus. For example, if both fields are
     * empty, only the e-mail is marked. Once both are filled, the bind request is sent and the
     * method returns without waiting for it.
     */
    private void attemptLogin() {
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        mEmailView.setError(null);
        mPasswordView.setError(null);
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.login_error_field_required));
            mEmailView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.login_error_field_required));
            mPasswordView.requestFocus();
            return;
        }
        // Captured before the request so that the callback, which runs later on another thread,
        // has an activity to post back to.
        final Activity activity = getActivity();
        APIClient.getInstance().bind(email, password, new APIClient.OnRequestResultListener() {
            @Override
            public void onRequestResult(final int resultCode, final String message) {
                // called on the request's thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Views may only be changed on the UI thread, so the result is handled in
                        // this posted Runnable and not in the callback itself.
                        onBindResult(activity, resultCode, message);
                    }
                });
            }
        });
    }

    private void onBindResult(Activity activity, int resultCode, String message) {
        // Only result code 7 counts as success. In that case the message carries the account,
        // which is both stored in preferences and put in the result intent for the caller.
        if (resultCode == 7) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("account", message).apply();
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("account", message));
            ((OnFragmentInteractionListener) activity).onFragmentInteraction(Activity.RESULT_OK);
            // getArguments is expected to hold the Bundle set by newInstance.
            if (getArguments().getBoolean(ARG_FINISH_ON_SUCCESS)) {
                activity.finish();
            }
        } else {
            // Any other code leaves the stored account as it was and shows the message where the
            // user retypes the password.
            mPasswordView.setError(message);
            mPasswordView.requestFocus();
        }
    }
}
