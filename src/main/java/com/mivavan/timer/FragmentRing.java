/*
 * Lists sounds in an expandable list through SoundsAdapter, which handles child clicks itself and
 * reports the picked sound through a callback. The callback passes the sound to the host
 * PickSoundActivity and marks it as chosen in the adapter. The sound named in the activity's
 * intent is marked before the adapter is attached.
 */
package com.mivavan.timer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.mivavan.timer.adapter.SoundsAdapter;
import com.mivavan.timer.model.RingtoneInfo;

public class FragmentRing extends Fragment {
	private SoundsAdapter adapter;
	private ExpandableListView mLvSounds;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_sounds, null);
		mLvSounds = (ExpandableListView) view.findViewById(R.id.expandableListView1);
		adapter = new SoundsAdapter(getActivity(), new SoundsAdapter.OnSoundClickListener() {
			
			@Override
			public void onClick(RingtoneInfo info) {
				((PickSoundActivity)getActivity()).setChosenSound(info, getClass().getName());
				// The chosen sound lives in the adapter, so the rows are redrawn to move the mark.
				adapter.setChosenSound(info);
				adapter.notifyDataSetChanged();
			}
		});
		
		Intent intent = getActivity().getIntent();
		if (intent != null && intent.hasExtra(RingtoneInfo.INFO)) {
			RingtoneInfo ringtoneInfo = intent.getParcelableExtra(RingtoneInfo.INFO);
			// Marked before setAdapter, so the first drawing already shows it.
			adapter.setChosenSound(ringtoneInfo);
		}
		
		mLvSounds.setAdapter(adapter);
		// The adapter is also the child-click listener and turns clicks into calls to the callback
		// above.
		mLvSounds.setOnChildClickListener(adapter);
		return view;
	}

	public void clearChoices() {
		// The checked row comes from the adapter's chosen sound, not the list's choices.
		adapter.setChosenSound(null);
		adapter.notifyDataSetChanged();
	}
}
