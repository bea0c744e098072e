/*
 * Fragment for the main connect screen: a round toggle button, a background image and a
 * connected-location message. It sizes the button and spacer from the measured square background,
 * scales the message text to the leftover screen height, and passes taps to ConnectionManager.
 * While resumed it listens to VpnStatus and posts UI changes for each connection level to the
 * view's thread. APIClient's UI-update and location-update flags decide when the location text is
 * refreshed. A ServiceConnection keeps a reference to a bound OpenVPNService.
 */
package net.dortarix.client.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dortarix.client.ConnectionManager;
import net.dortarix.client.R;
import net.dortarix.client.api.APIClient;
import net.dortarix.client.api.Config;
import net.dortarix.client.api.Locations;
import net.dortarix.client.components.CircleToggleButton;
import net.dortarix.client.components.SquareLayout;
import net.dortarix.client.core.OpenVPNService;
import net.dortarix.client.core.VpnStatus;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Connect#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Connect extends Fragment implements VpnStatus.StateListener {
    public static final String CLEARLOG = "clearlogconnect";
    public final static String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    public final static String EXTRA_NAME = "de.blinkt.openvpn.shortcutProfileName";
    public final static String EXTRA_HIDELOG = "de.blinkt.openvpn.showNoLogWindow";
    private static final int START_VPN_PROFILE = 70;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    TextView textConnectedLocation;
    private CircleToggleButton btnConnect;
    private String mParam1;
    private String mParam2;
    private ImageView mBackgroundImage;
    private OpenVPNService mVpnService;
    private boolean bound = false;
    private boolean mConnecting = false;
    private View mView;
    private RelativeLayout mConnectedMessageLayout;
    private Config config;
    /**
     * Upper and lower bounds, in sp, for the size fitText computes.
     */
    private float maxTextSize = 20f;
    private float minTextSize = 15;
    private VpnStatus.ConnectionStatus mSavedConnetionStatus = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;
    private boolean mhideLog = false;
    private boolean mCmfixed = false;
    /**
     * Returned by getServiceConnection; on connect it takes the service from the local binder and
     * sets bound, and on disconnect it clears both.
     */
    ServiceConnection seviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mVpnService = ((OpenVPNService.LocalBinder) binder).getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mVpnService = null;
            bound = false;
        }
    };

    public Connect() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Connect.
     */
    public static Connect newInstance(String param1, String param2) {
        Connect fragment = new Connect();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The arguments bundle is kept when the fragment is recreated, and onCreate reads both
        // values back from it.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the plain constructor was used, which leaves both params null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_connect, container, false);
        final SquareLayout background = (SquareLayout) mView.findViewById(R.id.backgroundView);
        mBackgroundImage = (ImageView) mView.findViewById(R.id.backgroundImage);
        btnConnect = (CircleToggleButton) mView.findViewById(R.id.btnConnect);
        final RelativeLayout elevator = (RelativeLayout) mView.findViewById(R.id.elevator);
        mConnectedMessageLayout = (RelativeLayout) mView.findViewById(R.id.layoutConnectedMessage);
        textConnectedLocation = (TextView) mView.findViewById(R.id.textConnectedLocation);
        this.config = APIClient.getInstance().getConfig();
        // Fills in the location text right away only when APIClient reports that no location
        // update is pending.
        if (!APIClient.isNeedLocationUpdate())
            onLocationChanged();
        background.setOnMeasuredListener(new SquareLayout.OnMeasuredListener() {
            // Last size handled, so the params are rewritten only when the measured size changes;
            // it starts at 0, so the first nonzero measure always applies.
            int oldSize = 0;

            @Override
            public void onMeasured(int size) {
                if (size != oldSize) {
                    // The button is 30% and the spacer above it 39% of the square's side; for size
                    // 1000 the button becomes 300x300 and the elevator 390 high, with the int
                    // casts dropping any fraction.
                    int btnSize = (int) (size * 0.3);
                    int margin = (int) (size * 0.39);
                    ViewGroup.LayoutParams params = btnConnect.getLayoutParams();
                    params.height = btnSize;
                    params.width = btnSize;
                    btnConnect.setLayoutParams(params);

                    params = elevator.getLayoutParams();
                    params.height = margin;
                    elevator.setLayoutParams(params);
                    oldSize = size;
                }
            }
        });
        // Must run after mView is set, because fitText finds its text views through it.
        fitText(getContext());
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap only delegates; the button's checked look is set later by updateState
                // when VpnStatus reports a level.
                ConnectionManager.Switch(getActivity(), true);
            }
        });
        // Raises the UI-update flag so a later LEVEL_CONNECTED callback can refresh the location
        // text.
        APIClient.setNeedUiUpdate();
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening while paused, so no state updates are posted for a hidden view; onResume
        // registers again.
        VpnStatus.removeStateListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Text size is recomputed and the UI-update flag raised before the listener is added back.
        fitText(getContext());
        APIClient.setNeedUiUpdate();
        VpnStatus.addStateListener(this);
    }

    /**
     * Shows the selected location's ISO code upper-cased. A missing selection or code, or a call
     * before the view exists, throws NullPointerException, which is swallowed so the text stays as
     * it was.
     */
    public void onLocationChanged() {
        try {
            Locations.Location l = APIClient.locations.getSelected();
            String textLocation = getString(R.string.api_connected_through, l.isoCode.toUpperCase());
            textConnectedLocation.setText(textLocation);
        } catch (NullPointerException e) {
            // UI probably still not loaded
        }
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
        // Read on the calling thread and captured as doUpdate, so the posted runnable uses the
        // flag's value from when this state arrived.
        boolean needupdate = APIClient.getNeedUiUpdate();
        // Only the connected and not-connected levels get their own look; every other level gets
        // the waiting look.
        switch (level) {
            case LEVEL_CONNECTED:
                final boolean doUpdate = needupdate;
                try {
                    // Changes are posted so they run on the view's thread whatever thread
                    // VpnStatus calls from; if mView is still null the post throws and this update
                    // is dropped.
                    mView.post(new Runnable() {
                        @Override
                        public void run() {
                            btnConnect.setChecked(true);
                            mBackgroundImage.setImageResource(R.drawable.monk_on_sq);
                            mConnectedMessageLayout.setVisibility(View.VISIBLE);
                            // The location is refreshed only when no location update is pending
                            // and the UI-update flag was set.
                            if (!APIClient.isNeedLocationUpdate())
                                if (doUpdate) onLocationChanged();
                        }
                    });
                } catch (NullPointerException e) {
                    // UI probably still not loaded
                }
                break;
            case LEVEL_NOTCONNECTED:
                try {
                    mView.post(new Runnable() {
                        @Override
                        public void run() {
                            btnConnect.setChecked(false);
                            mBackgroundImage.setImageResource(R.drawable.monk_off_sq);
                            // Clears the location text, which the connected branch fills in again.
                            textConnectedLocation.setText("");
                            mConnectedMessageLayout.setVisibility(View.INVISIBLE);
                        }
                    });
                } catch (NullPointerException e) {
                    // UI probably still not loaded
                }
                break;
            default:
                try {
                    mView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Intermediate levels set the button waiting without touching its
                            // checked state, and the background shows the off image.
                            btnConnect.setWait(true);
                            mBackgroundImage.setImageResource(R.drawable.monk_off_sq);
                            mConnectedMessageLayout.setVisibility(View.INVISIBLE);
                        }
                    });
                } catch (NullPointerException e) {
                    // UI probably still not loaded
                }
                break;
        }
    }

    /**
     * Sets both message text sizes from the screen height left after a square as tall as the
     * screen is wide and 3.5 footer heights: half of that in sp, minus 10, held to 15..20.
     * Example: 1080x1920 px, footer 150 px, scaledDensity 3 gives 1920-1080-525=315, 315/3/2=52.5,
     * minus 10 is 42.5, held to 20.
     */
    private void fitText(Context context) {
        TextView textConnectedMessage =
                (TextView) mView.findViewById(R.id.textSecured);
        // A local lookup that shadows the field of the same name.
        TextView textConnectedLocation =
                (TextView) mView.findViewById(R.id.textConnectedLocation);

        RelativeLayout layout = (RelativeLayout) mView.findViewById(R.id.mainLayout);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        height -= width; // Remove height from square layout
        float footTopDimensions = getResources().getDimension(R.dimen.activity_footer) * 3.5f;
        // The compound assignment truncates the float result back to int.
        height -= footTopDimensions;

        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // A negative leftover height gives a negative value here, which the minimum raises to 15.
        float spHeight = (height / scaledDensity) / 2f;

        spHeight = spHeight - 10;
        if (spHeight > maxTextSize) spHeight = maxTextSize;
        if (spHeight < minTextSize) spHeight = minTextSize;

        textConnectedMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, spHeight);
        textConnectedLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, spHeight);
    }

    /**
     * The shown code never binds this connection itself; whoever binds with it gets mVpnService
     * and bound filled in.
     */
    public ServiceConnection getServiceConnection() {
        return seviceConnection;
    }
}
