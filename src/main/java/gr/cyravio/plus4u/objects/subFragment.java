package gr.cyravio.plus4u.objects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galneno.controls.objects.Fragment;

import gr.cyravio.plus4u.statics.Breadcrumbs;
import gr.cyravio.plus4u.statics.ExtendedFragmentManager;

/**
 * Base of the screens shown in the main container: each one records itself in the breadcrumb
 * trail when its view is created and becomes the current fragment when it resumes.
 */
public class subFragment extends Fragment {

	/**
	 * Screens that set their breadcrumb themselves (with a title known only after their data
	 * arrives) turn this off before calling super.onCreateView.
	 */
	protected boolean updateBreadcrumbsOnCreate = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (updateBreadcrumbsOnCreate)
			Breadcrumbs.UpdateBreadcrumb(getTag(), null, getArguments());

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		ExtendedFragmentManager.currentFragment = this;
	}
}
