package gr.cyravio.plus4u.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.objects.subFragment;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;

/**
 * Screen shown when a download fails for lack of network. Its retry button calls
 * NewMain.checkNetwork (android:onClick), which hands the click to checkNetworkAvailability.
 */
public class NetworkUnavailable extends subFragment {

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.network_unavailable, container, false);

		return view;
	}

	/**
	 * Goes on to the home screen once the network is back; otherwise the user is told it is still
	 * missing and the screen stays.
	 */
	public void checkNetworkAvailability(View button) {
		try {
			Media.ClickEffect(button);
			if (((NewMain) getActivity()).networkAvailable())
				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HOME, null, null);
			else
				Toast.makeText(getActivity(), R.string.network_no_network, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}
}
