/*
 * Provides the view for one fragment by inflating a single fixed layout into the host container,
 * with no state or behaviour of its own.
 */
package com.torlenex.android.polarisnavigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SelectedMapsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The fragment machinery attaches the returned view itself, so it must not also be
		// attached to the container here.
		View view = inflater.inflate(R.layout.overlapping_maps_selected_layout, container, false);
		return view;
	}
	
	

    
}
