/*
 * Subclasses can use activity and dbC only after onAttach, which casts the host, so the host must
 * be a MainActivity. The screen's opener sets idItem and idStream before showing it.
 */
package com.jalteza.tamc;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.jalteza.tamc.utilities.DBController;

/**
 * Base of every screen: the activity it is attached to, its view and the activity's database
 * controller.
 */
public class FragmentMeta extends Fragment {

	public MainActivity activity;
	public View v;
	public DBController dbC;
	public int idItem;
	public int idStream;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (MainActivity) context;
		dbC = activity.dbC;
	}
}
