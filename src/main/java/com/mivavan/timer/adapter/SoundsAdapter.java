/*
 * Shows the device's sounds in an expandable list with up to four groups. A silent entry is always
 * present, followed by alarms, notifications and ringtones from SoundHelper, each included only if
 * it has sounds. The constructor fixes each group's position once, and every later lookup (child,
 * count, title, click) maps a group position back to its list by comparing it against those
 * fields. A child click hands the chosen RingtoneInfo to the listener, and the owner marks the
 * checked row by calling setChosenSound.
 */
package com.mivavan.timer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivavan.timer.R;
import com.mivavan.timer.data.SoundHelper;
import com.mivavan.timer.model.RingtoneInfo;

public class SoundsAdapter extends BaseExpandableListAdapter implements
		ExpandableListView.OnChildClickListener {
	
	/**
	 * Compared with equals against each drawn row; while it is null, every radio button stays
	 * unchecked.
	 */
	private RingtoneInfo mChosenRingtone;
	
	private Context mContext;
	private SoundHelper mSoundHelper;
	private OnSoundClickListener mListener;

	// Group positions; -1 marks a group with no sounds, which is then hidden
	private int POS_SILENT = 0, POS_ALARM = 1, POS_NOTIFICATION = 2,
			POS_RING = 3;
	
	public SoundsAdapter(Context context, OnSoundClickListener listener) {
		mContext = context;
		mListener = listener;
		mSoundHelper = SoundHelper.getInstance(context);
		
		// The groups that hold sounds take the positions after silent in order.
		int next = 1;
		// Example: no alarms but some notifications and ringtones gives POS_ALARM = -1,
		// POS_NOTIFICATION = 1, POS_RING = 2, and three groups in total.
		POS_ALARM = mSoundHelper.getAlarms().isEmpty() ? -1 : next++;
		POS_NOTIFICATION = mSoundHelper.getNotifications().isEmpty() ? -1 : next++;
		POS_RING = mSoundHelper.getRingtones().isEmpty() ? -1 : next++;
	}

	@Override
	public RingtoneInfo getChild(int groupPosition, int childPosition) {
		// Negative positions fall through to null, and so does a position that matches no group
		// field.
		if (groupPosition >= 0 && childPosition >= 0) {
			if(groupPosition == POS_SILENT)
				return mSoundHelper.getSilentRingtone();
			else if (groupPosition == POS_ALARM)
				return mSoundHelper.getAlarms().get(childPosition);
			else if (groupPosition == POS_NOTIFICATION)
				return mSoundHelper.getNotifications().get(childPosition);
			else if (groupPosition == POS_RING)
				return mSoundHelper.getRingtones().get(childPosition);
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Negative positions give id 0 without looking up a child.
		if (groupPosition >= 0 && childPosition >= 0) {
			return getChild(groupPosition, childPosition).getID();
		}
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_sound,
					null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		RingtoneInfo sound = getChild(groupPosition, childPosition);
		viewHolder._title.setText(sound.getTitle());
		// Same duration formatting as the plain music list: -1 hides the field, otherwise
		// milliseconds are split into hours, minutes and seconds, and a sound under one second
		// reads as 1 second.
		if (sound.getDuration() == -1) {
			viewHolder._duration.setVisibility(View.GONE);
		} else {
			viewHolder._duration.setVisibility(View.VISIBLE);

			int hours = (int) sound.getDuration() / 1000 / 3600;
			int minutes = (int) (sound.getDuration() / 1000 % 3600) / 60;
			int seconds = (int) sound.getDuration() / 1000 % 60;
			String time;
			if (hours > 0) {
				time = hours + " " + mContext.getString(R.string.hour) + " " + minutes
						+ " " + mContext.getString(R.string.minute) + " " + seconds + " "
						+ mContext.getString(R.string.second);
			} else {
				if (minutes == 0 && seconds == 0) {
					seconds = 1;
				}
				time = minutes + " " + mContext.getString(R.string.minute) + " "
						+ seconds + " " + mContext.getString(R.string.second);
			}
			viewHolder._duration.setText(time);
		}

		// Both branches set the radio state because rows are recycled across groups.
		if (sound.equals(mChosenRingtone)) {
			viewHolder._checkBox.setChecked(true);
		} else {
			viewHolder._checkBox.setChecked(false);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		if (groupPosition >= 0) {
			// The silent group always has exactly one child, the helper's silent ringtone; an
			// unmatched position gives 0.
			if(groupPosition == POS_SILENT)
				return 1;
			else if (groupPosition == POS_ALARM)
				count =  mSoundHelper.getAlarms().size();
			else if (groupPosition == POS_NOTIFICATION)
				count = mSoundHelper.getNotifications().size();
			else if (groupPosition == POS_RING)
				count =  mSoundHelper.getRingtones().size();
		}
		return count;
	}

	@Override
	public String getGroup(int groupPosition) {
		if(groupPosition < 0)
			return "";
		else
		return groupPosition == POS_SILENT ? mContext.getString(R.string.silent)
				: groupPosition == POS_ALARM ? mContext.getString(R.string.alarm)
				: groupPosition == POS_NOTIFICATION ? mContext.getString(R.string.notification) 
				: groupPosition == POS_RING ? mContext.getString(R.string.ringtone)
				: "";
	}

	@Override
	public int getGroupCount() {
		// Starts at 1 for the silent group, which always exists, and adds one for each group that
		// was given a position.
		int groupCount = 1;
		if(POS_ALARM != -1)
			groupCount ++;
		if(POS_NOTIFICATION != -1)
			groupCount ++;
		if(POS_RING != -1)
			groupCount ++;
		return groupCount;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// The sound_group layout's root must be a TextView, because the view itself is cast and
		// given the group title.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sound_group, null);
		}

		((TextView) convertView).setText(getGroup(groupPosition));
		// Expanding on every draw keeps each group open whenever it is shown; this also requires
		// the parent to be an ExpandableListView.
		ExpandableListView eLV = (ExpandableListView) parent;
		eLV.expandGroup(groupPosition);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Does not refresh the list; the new check shows once rows are redrawn, e.g. after
	 * notifyDataSetChanged.
	 */
	public void setChosenSound(RingtoneInfo sound) {
		mChosenRingtone = sound;
	}

	private class ViewHolder {
		public TextView _title;
		public TextView _duration;
		public RadioButton _checkBox;

		public ViewHolder(View view) {
			_title = (TextView) view.findViewById(R.id.tvSoundTitle);
			_duration = (TextView) view.findViewById(R.id.tvDuration);
			_checkBox = (RadioButton) view.findViewById(R.id.cbSound);
		}
	}

	public interface OnSoundClickListener {
		public void onClick(RingtoneInfo sound);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Each branch reads the same list that getChild uses, so the clicked row and the sound
		// passed to the listener match. Returning true marks the click as handled; false is
		// returned when no group matches or a position is negative.
		if (groupPosition >= 0 && childPosition >= 0) {
			if(groupPosition == POS_SILENT)
			{
				RingtoneInfo rt = mSoundHelper.getSilentRingtone();
				mListener.onClick(rt);
				return true;
			}
			else if (groupPosition == POS_ALARM)
			{
				RingtoneInfo rt = mSoundHelper.getAlarms()
						.get(childPosition);
				mListener.onClick(rt);
				return true;
			}
			else if (groupPosition == POS_NOTIFICATION)
			{
				RingtoneInfo rt = mSoundHelper.getNotifications()
						.get(childPosition);
				mListener.onClick(rt);
				return true;
			}
			else if (groupPosition == POS_RING)
			{
				RingtoneInfo rt = mSoundHelper.getRingtones()
						.get(childPosition);
				mListener.onClick(rt);
				return true;
			}	
		}
		return false;
	}
}
