// Stand-in for a support-library PreferenceFragment (android.support.v4.preference, not served by
// any registry): the platform's preference screen on an android.support.v4.app.Fragment.
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

public class PreferenceFragment extends Fragment {
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values go to the default SharedPreferences; 100 is the first request code it may use.
        preferenceManager = new PreferenceManager(getActivity(), 100);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen.findPreference(key);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen's adapter fills the list, and a row click performs its preference's click
        // (a switch toggles, asks its change listener and persists).
        preferenceScreen.bind((ListView) view.findViewById(android.R.id.list));
    }
}
