/*
 * Shows the music sounds from SoundHelper in a single-choice list and checks the sound passed in
 * the host activity's intent. A tap hands the sound to the host PickSoundActivity, but only when
 * the full-set or the music purchase is in the purchased state. Otherwise the tap opens the
 * purchase screen and takes the check back off. The list loaded in onCreate backs the adapter
 * built in onCreateView, so onCreate has to run first.
 */
package com.mivavan.timer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.vending.billing.BillingHelper;
import com.mivavan.timer.adapter.MusicAdapter;
import com.mivavan.timer.data.SoundHelper;
import com.mivavan.timer.model.RingtoneInfo;

import java.util.ArrayList;

public class FragmentMusic extends Fragment implements AdapterView.OnItemClickListener {
	public ArrayList<RingtoneInfo> mSounds;
	public MusicAdapter mAdapter;
	public ListView mLvSounds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSounds = SoundHelper.getInstance(getActivity()).getMusics();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frament_music, null);
		mLvSounds = (ListView) view.findViewById(R.id.lvSounds);
		mLvSounds.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		mAdapter = new MusicAdapter(getActivity(), mSounds);
		mLvSounds.setAdapter(mAdapter);
		mLvSounds.setOnItemClickListener(this);
		
		Intent intent = getActivity().getIntent();
		if (intent != null && intent.hasExtra(RingtoneInfo.INFO)) {
			RingtoneInfo ringtoneInfo = intent.getParcelableExtra(RingtoneInfo.INFO);
			// indexOf matches the extra against list entries with RingtoneInfo's equals, not by
			// identity.
			int index = mSounds.indexOf(ringtoneInfo);
			mLvSounds.setItemChecked(index, true);
		}
		
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Either of the two purchases unlocks picking, and a position of -1 always goes to the
		// purchase branch.
		if (position != -1 && 
				(BillingHelper.getPurchased(getActivity(), getString(R.string.sku_full_set)) == BillingHelper.STATE_PURCHASED ||
				BillingHelper.getPurchased(getActivity(), getString(R.string.sku_music)) == BillingHelper.STATE_PURCHASED)
				) {
			((PickSoundActivity)getActivity()).setChosenSound(mAdapter.getItem(position), getClass().getName());
		} else {
			startActivity(new Intent(getActivity(), ActivityPurChase.class));
			// The single-choice list has already checked the tapped row, so clearing it and
			// notifying the adapter undoes that check for a locked sound.
			mLvSounds.clearChoices();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Unlike the locked-tap branch, this does not notify the adapter.
	 */
	public void clearChoices() {
		mLvSounds.clearChoices();
	}
}
