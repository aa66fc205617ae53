/*
 * Shows seven image buttons and forwards each tap to the host activity, which must implement
 * OnDashboardListener. onAttach stores the activity as the listener, and onCreateView wires every
 * button to this fragment. onClick then maps the tapped view's id to the matching listener method.
 */
package net.calrinex.liveoperator;

import androidx.fragment.app.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class DashboardFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used on every click; it is the host activity itself.
     */
    OnDashboardListener listener;

    public interface OnDashboardListener {

        void onVideoClicked();
        void onPhotoClicked();
        void onChatClicked();
        void onMicClicked();
        void onHelpClicked();
        void onLogoutClicked();
        void onSettingsClicked();
    }

    /**
     * The Activity overload is used here, which the platform marks deprecated; the warning is
     * suppressed.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails at attach time, with a message
            // naming that host, rather than on the first click.
            listener = (OnDashboardListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDashboardListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dashboard_fragment, container, false);

        // Every button uses this fragment as its click handler, and onClick tells them apart by
        // view id.
        ImageButton videoBtn = (ImageButton) v.findViewById(R.id.video);
        videoBtn.setOnClickListener(this);
        ImageButton photoBtn = (ImageButton) v.findViewById(R.id.photo);
        photoBtn.setOnClickListener(this);
        ImageButton logoutBtn = (ImageButton) v.findViewById(R.id.logout);
        logoutBtn.setOnClickListener(this);
        ImageButton chatBtn = (ImageButton) v.findViewById(R.id.chat);
        chatBtn.setOnClickListener(this);
        ImageButton helpBtn = (ImageButton) v.findViewById(R.id.help);
        helpBtn.setOnClickListener(this);
        ImageButton micBtn = (ImageButton) v.findViewById(R.id.mic);
        micBtn.setOnClickListener(this);
        ImageButton settingsBtn = (ImageButton) v.findViewById(R.id.settings);
        settingsBtn.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Each case calls exactly one listener method; an id with no matching case does nothing.
        switch (v.getId()) {
            case R.id.video:
                listener.onVideoClicked();
                break;
            case R.id.photo:
                listener.onPhotoClicked();
                break;
            case R.id.logout:
                listener.onLogoutClicked();
                break;
            case R.id.chat:
                listener.onChatClicked();
                break;
            case R.id.help:
                listener.onHelpClicked();
                break;
            case R.id.mic:
                listener.onMicClicked();
                break;
            case R.id.settings:
                listener.onSettingsClicked();
                break;
        }
    }
}
