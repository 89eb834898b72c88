/*
 * Fragment base whose onCreate calls fragmentOnResume, an empty hook for subclasses to override.
 */
package com.zendavel.qnote;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class QFragment extends Fragment {
	public void fragmentOnResume() {

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentOnResume();
	}
}
