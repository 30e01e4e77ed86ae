/*
 * Lists RingtoneInfo sounds as rows with a title and an optional duration text. The list passed in
 * is held by reference, so getCount and getItem read it directly, and item ids come from each
 * sound's own ID.
 */
package com.mivavan.timer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivavan.timer.R;
import com.mivavan.timer.model.RingtoneInfo;

import java.util.ArrayList;

public class MusicAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<RingtoneInfo> mSounds;

    public MusicAdapter(Context context, ArrayList<RingtoneInfo> allSounds) {
        mContext = context;
        mSounds = allSounds;
    }

    @Override
    public int getCount() {
        return mSounds.size();
    }

    @Override
    public RingtoneInfo getItem(int pos) {
        return mSounds.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return getItem(pos).getID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_sound, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        RingtoneInfo sound = getItem(position);
        viewHolder._title.setText(sound.getTitle());
        // A duration of -1 marks a sound with no known length and hides the duration field; the
        // else branch must show it again because the row may be recycled.
        if (sound.getDuration() == -1) {
            viewHolder._duration.setVisibility(View.GONE);
        } else {
            viewHolder._duration.setVisibility(View.VISIBLE);

            // The arithmetic treats duration as milliseconds: 3,725,000 gives 3725 s, so 1 hour,
            // (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds.
            int hours = (int) sound.getDuration() / 1000 / 3600;
            int minutes = (int) (sound.getDuration() / 1000 % 3600) / 60;
            int seconds = (int) sound.getDuration() / 1000 % 60;
            String time;
            if (hours > 0) {
                time = hours + " " + mContext.getString(R.string.hour) + " " + minutes + " "
                        + mContext.getString(R.string.minute) + " " + seconds + " "
                        + mContext.getString(R.string.second);
            } else {
                // Below one second, e.g. 400 ms or 0, minutes and seconds are both 0, so the text
                // is forced to read 0 minutes 1 second rather than zero.
                if (minutes == 0 && seconds == 0) {
                    seconds = 1;
                }
                time = minutes + " " + mContext.getString(R.string.minute) + " " + seconds + " "
                        + mContext.getString(R.string.second);
            }
            viewHolder._duration.setText(time);
        }
        return convertView;
    }

    private class ViewHolder {
        public TextView _title;
        public TextView _duration;

        public ViewHolder(View view) {
            _title = (TextView) view.findViewById(R.id.tvSoundTitle);
            _duration = (TextView) view.findViewById(R.id.tvDuration);
        }
    }
}
