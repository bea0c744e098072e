/*
 * Fragment listing VPN locations in a RecyclerView and reacting to a pick. Unavailable locations
 * open AccountActivity. Available ones update the cached zone, and while connected they also
 * change the zone through APIClient, logging an Answers event with the location and state.
 * StartUpdate and StopUpdate show or hide a progress overlay that starts hidden.
 */
package net.dortarix.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;

import net.dortarix.client.R;
import net.dortarix.client.activities.AccountActivity;
import net.dortarix.client.adapters.LocationsAdapter;
import net.dortarix.client.api.APIClient;
import net.dortarix.client.api.Locations;
import net.dortarix.client.core.VpnStatus;

public class LocationFragment extends Fragment implements LocationsAdapter.OnItemSelectedListener {

    LocationsAdapter recyclerAdapter;
    Intent UpgradeIntent;
    FrameLayout mLocationChangeProgress;

    public static LocationFragment newInstance() {
        LocationFragment fragment = new LocationFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location, container, false);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        mLocationChangeProgress = (FrameLayout) v.findViewById(R.id.locationChangeProgress);
        mLocationChangeProgress.setVisibility(View.GONE);
        // Built once per view and reused for every tap on an unavailable location.
        UpgradeIntent = new Intent(getContext(), AccountActivity.class);
        setupRecyclerView(recyclerView);
        return v;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // Copies into a new ArrayList so the adapter holds its own list, while the Location
        // objects are still shared with APIClient.
        ArrayList<Locations.Location> locations = new ArrayList<>();
        locations.addAll(APIClient.locations.locationList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerAdapter = new LocationsAdapter(locations);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerAdapter.setOnItemSelectedListener(this);
    }

    public LocationsAdapter getRecyclerAdapter() {
        return recyclerAdapter;
    }

    @Override
    public void onItemSelected(int index) {
        CustomEvent customEvent = new CustomEvent("Change Location");
        // index must be within the adapter's list; an unavailable entry opens the upgrade screen
        // and logs no event.
        if (!recyclerAdapter.getmItemList().get(index).available) {
            startActivity(UpgradeIntent);
        } else {
            Locations.Location l = recyclerAdapter.getmItemList().get(index);
            customEvent.putCustomAttribute("Location", l.id);
            // Disconnected: only the cached zone changes and a location update is requested for
            // later. Connected: changeZone is called as well. Any other level changes nothing and
            // logs no event.
            if (VpnStatus.getLastLevel() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                APIClient.getInstance().changeCachedZone(getActivity(), l.id);
                APIClient.setRequestLocationUpdate(true);
                customEvent.putCustomAttribute("State", "DISCONNECTED");
                Answers.getInstance().logCustom(customEvent);
            }
            if (VpnStatus.getLastLevel() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                APIClient.getInstance().changeCachedZone(getActivity(), l.id);
                APIClient.getInstance().changeZone(l.id);
                customEvent.putCustomAttribute("State", "CONNECTED");
                Answers.getInstance().logCustom(customEvent);
            }
        }
    }

    public void StartUpdate() {
        // The null check covers calls made before onCreateView has created the overlay.
        if (mLocationChangeProgress != null)
            mLocationChangeProgress.setVisibility(View.VISIBLE);
    }

    public void StopUpdate() {
        if (mLocationChangeProgress != null)
            mLocationChangeProgress.setVisibility(View.GONE);
    }

}
