/*
 * Logs each fragment lifecycle callback it overrides and then hands control to the Fragment
 * superclass, so the subclasses in this package get a lifecycle trace without logging it
 * themselves. Each override writes one line through AppLog.e under the fixed tag "BaseFragment"
 * with the instance's toString. The subclass's own name therefore shows in the message while the
 * tag stays the same.
 */
package app.welledex;

import app.util.AppLog;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment
{

    // --- Lifecycle ---

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.e("BaseFragment", this + " onCreate [BaseFragment]");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        AppLog.e("BaseFragment", this + " onViewCreated [BaseFragment]");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The subclasses here override this and call super last, so this line is logged after
        // their list, listener and controller setup has run.
        AppLog.e("BaseFragment", this + " onActivityCreated [BaseFragment]");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        AppLog.e("BaseFragment", this + " onStart [BaseFragment]");
        super.onStart();
    }

    @Override
    public void onResume()
    {
        AppLog.e("BaseFragment", this + " onResume [BaseFragment]");
        super.onResume();
    }

    @Override
    public void onPause()
    {
        AppLog.e("BaseFragment", this + " onPause [BaseFragment]");
        super.onPause();
    }

    @Override
    public void onStop()
    {
        AppLog.e("BaseFragment", this + " onStop [BaseFragment]");
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        AppLog.e("BaseFragment", this + " onDestroy [BaseFragment]");
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        AppLog.e("BaseFragment", this + " onDestroyView [BaseFragment]");
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        AppLog.e("BaseFragment", this + " onDetach [BaseFragment]");
        super.onDetach();
    }
}
