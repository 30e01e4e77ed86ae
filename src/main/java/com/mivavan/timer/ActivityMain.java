/*
 * Runs the main screen of a countdown timer app. A pager shows the preset page at index 0 and one
 * page per running timer after it, and a slide-up panel creates or edits a timer. mArrTimerRunning
 * and mArrFragments are kept in step so that page i + 1 shows timer i. On resume the activity
 * binds to the SecTicker service, which receives every running timer and then triggers removal of
 * expired ones through a broadcast. Stopped timers wait in holding lists behind an undo bar until
 * undo, back press or a three-second timer decides their fate.
 */
package com.mivavan.timer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingHelper;
import com.mivavan.about.About;
import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.data.DbHelper;
import com.mivavan.timer.model.RingtoneInfo;
import com.mivavan.timer.model.Timer;
import com.mivavan.timer.service.SecTicker;
import com.mivavan.timer.util.Analytics;
import com.mivavan.timer.util.Const;
import com.mivavan.timer.util.MyConfig;
import com.mivavan.timer.util.Shared;
import com.mivavan.timer.view.CircularTimePicker;
import com.mivavan.timer.view.MyViewPager;
import com.mivavan.timer.view.indicator.IconPageIndicator;
import com.mivavan.timer.view.indicator.IconPagerAdapter;
import com.mivavan.timer.view.slideup.SlidingUpPanelLayout;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityMain extends BaseActivity implements
		ViewPager.OnPageChangeListener, SlidingUpPanelLayout.PanelSlideListener, View.OnClickListener, Const {

	/**
	 * Request codes that onActivityResult uses to tell apart the sound, icon and image picker
	 * results.
	 */
	private static final int REQUEST_PICK_SOUND = 202;
	private static final int REQUEST_PICK_ICON = 201;
	private static final int REQUEST_PICK_IMAGE = 203;
	
	private ImageButton mImageButtonUp;
	private ImageButton mImageButtonMore;
	public SlidingUpPanelLayout mSlidingUpPanelLayout;

	public MyViewPager mViewPager;

	public ViewPagerAdapter mViewPagerAdapter;
	public IconPageIndicator mIconPageIndicator;

	/**
	 * The same list object is handed to ViewPagerAdapter, so any change here must be followed by
	 * notifyDataSetChanged. Index 0 is the preset page, and index i + 1 is the FragmentRunning for
	 * mArrTimerRunning index i.
	 */
	public ArrayList<Fragment> mArrFragments = new ArrayList<Fragment>();
	/**
	 * Holds pages taken out by stopTimer, paired with mArrStoppedTimer, until undoStopTimer
	 * restores them or finishStopTimer drops them.
	 */
	public ArrayList<Fragment> mArrStoppedFragments = new ArrayList<Fragment>();

	private FragmentPreset mFragmentPreset = new FragmentPreset();

	/**
	 * Holds user timers only (id >= 10), kept sorted by time left by sortListRunning.
	 */
	public ArrayList<Timer> mArrTimerRunning = new ArrayList<Timer>();
	public ArrayList<Timer> mArrStoppedTimer = new ArrayList<Timer>();

	// view for preset timer tab
	public TextView mTextTitle;
	public Button mBtnSaveStartQuick;

	// view for edit_create tab

	private EditText mEdtLabel;
	private TextView mTvHour;
	private TextView mTvMin;
	private TextView mTvSec;
	private CircularTimePicker mTimePicker;
	private Button mBtnSound;
	private ImageButton mRepeat;
	private View mVHour;

	private DbHelper mDbHelper;

	/**
	 * Fires once, 3000 ms after the last stop, to commit the stopped timers.
	 */
	private CountDownTimer mHideUndoBarTimer;
	private View mUndoBar;
	private View mVEdtLabel;
	private View mVBtMore;
	
	/**
	 * Stays null until onServiceConnected. Nothing here sets it back to null, so after the first
	 * connection it keeps its last value.
	 */
	public SecTicker mSecTicker;
	/**
	 * Stores the service, broadcasts ACTION_BIND_SERVICE_COMPLETE, then hands the service every
	 * running timer. The receiver runs on the main thread after this callback returns, so by then
	 * every timer has been added.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			mSecTicker = ((SecTicker.SecTickerBinder) binder).getService();
			
			Intent intent = new Intent();
			intent.setAction(ACTION_BIND_SERVICE_COMPLETE);
			sendBroadcast(intent);
			
			for (Timer t : mArrTimerRunning) {
				mSecTicker.addTimer(t);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

		}
	};
	/**
	 * Acts only on the bind-complete action, and only once the service is known.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ACTION_BIND_SERVICE_COMPLETE) && mSecTicker!=null) {
				checkAndRemoveTimerExpir();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views pick
		// it up.
		MyConfig.setThemeNoActionBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mDbHelper = DbHelper.getInstance(getApplicationContext());

		// loadData runs first because setupView builds one page per loaded timer.
		loadData();
		setupView();
		
		registerReceiverBindService();
	}

	@Override
	protected void onResume() {

		super.onResume();
		
		// Pages follow the sorted list, so that page i + 1 stays timer i's page.
		sortListRunning(true);
		
		// Binds on every resume. BIND_AUTO_CREATE starts the service if it is not already running.
		// The connection result arrives later through mConnection.
		bindService(new Intent(ActivityMain.this, SecTicker.class), mConnection,
				Context.BIND_AUTO_CREATE);
		
		// On the first resume the service is usually not connected yet, so expired timers are
		// removed locally. On later resumes mSecTicker is set, and they go to the service instead.
		checkAndRemoveTimerExpir();
	}
	
	/**
	 * Walks the list backwards so that removing index i leaves unvisited indices unchanged. A
	 * timer qualifies when its start time is below 1 (never started) or it is expired. With a
	 * service, the timer is only passed to mSecTicker.stopTimer and the lists are left as they
	 * are. Without one, timer i and page i + 1 are removed here.
	 */
	@SuppressLint("NewApi")
	private void checkAndRemoveTimerExpir() {
		// Remove timer expired and not restart yet, remove fragment from view
		if (mArrTimerRunning != null && mArrTimerRunning.size() > 0) {

			for (int i = mArrTimerRunning.size() - 1; i >= 0; i--) {

				// Uses the same id >= 10 cut as loadData, which skips preset entries.
				if(mArrTimerRunning.get(i).getID() >= 10){
					
					if ((mArrTimerRunning.get(i).getStartTime() < 1) || (mArrTimerRunning.get(i).isExpired())) {
						if(mSecTicker!=null){
							mSecTicker.stopTimer(mArrTimerRunning.get(i));
						}else{
							mArrTimerRunning.remove(i);
							synchronized (mArrFragments) {
								// Page i + 1 is removed only when it exists, so a short page list
								// is left alone.
								if(i+1 < mArrFragments.size()){
									mArrFragments.remove(i + 1);
									notifyAdapterDataChanged();
								}
							}
						}
						
						
					}
				}
			}
			
			// The pager and indicator are refreshed only while the edit panel is not expanded.
			if (mSlidingUpPanelLayout != null && !mSlidingUpPanelLayout.isExpanded() ) {
				mIconPageIndicator.notifyDataSetChanged();
				mViewPagerAdapter.notifyDataSetChanged();
			} 
		}
	}
	
	@SuppressLint("NewApi")
	private void notifyAdapterDataChanged() {
		if(mViewPagerAdapter!=null){
			mViewPagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads every stored timer and keeps only those with id >= 10. The kept timers are copied back
	 * into the same list object, which is then sorted without touching pages, because no pages
	 * exist yet.
	 */
	private void loadData() {
		mArrTimerRunning = mDbHelper.getAllItems();
		
		//Remove preset timer
		ArrayList<Timer> arrTimersTmp = new ArrayList<Timer>();
		for (Timer t : mArrTimerRunning) {
			if(t.getID() >= 10){
				arrTimersTmp.add(t);
			}
		}
		mArrTimerRunning.clear();
		mArrTimerRunning.addAll(arrTimersTmp);
		sortListRunning(false);
	}

	private void setupView() {
		mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		mSlidingUpPanelLayout.setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow));
		// The collapsed panel shows a strip of height_start_quick pixels.
		int heightPanel = getResources().getDimensionPixelOffset(R.dimen.height_start_quick);
		mSlidingUpPanelLayout.setPanelHeight(heightPanel);
		mSlidingUpPanelLayout.setPanelSlideListener(this);
		mSlidingUpPanelLayout.setClickable(false);

		mVEdtLabel = findViewById(R.id.llEdtLabel);
		mVBtMore = findViewById(R.id.llBtMore);
		mImageButtonUp = (ImageButton) findViewById(R.id.btnUpDown);
		mImageButtonUp.setOnClickListener(this);

		mImageButtonMore = (ImageButton) findViewById(R.id.btnMore);
		mImageButtonMore.setOnClickListener(this);
		
		findViewById(R.id.btCancel).setOnClickListener(this);

		mViewPager = (MyViewPager) findViewById(R.id.pager);
		mIconPageIndicator = (IconPageIndicator) findViewById(R.id.indicator);

		mBtnSaveStartQuick = (Button) findViewById(R.id.btSave);
		mBtnSaveStartQuick.setOnClickListener(this);

		mRepeat = (ImageButton) findViewById(R.id.cbRepeat);
		mRepeat.setOnClickListener(this);

		mTvHour = (TextView) findViewById(R.id.tvHourEdit);
		mTvMin = (TextView) findViewById(R.id.tvMinEdit);

		mTvSec = (TextView) findViewById(R.id.tvSecEdit);

		mVHour = findViewById(R.id.llHourEdit);

		mEdtLabel = (EditText) findViewById(R.id.edtLabel);

		mBtnSound = (Button) findViewById(R.id.btnSound);
		mBtnSound.setOnClickListener(this);

		mTimePicker = (CircularTimePicker) findViewById(R.id.timePicker);
		
		mTimePicker.setTimeChangeListener(new CircularTimePicker.OnTimeChange() {

					@Override
					public void onChange(int hour, int min, int sec) {
						setTimeToTextView(hour, min, sec);
					}
				});
		
		mTimePicker.setOnIconClick(new CircularTimePicker.OnIconClick() {
			
			@Override
			public void onClick() {
				// Icon mode picks an icon. Every other mode picks an image, starting from the
				// item's current image.
				if(PrefHelper.getInstance(getApplicationContext()).getGraphic() == MODE_ICON) {
					
					Intent intent = new Intent(getApplicationContext(), PickIconActivity.class);
					startActivityForResult(intent, REQUEST_PICK_ICON);
				}else{
					Intent intent = new Intent(getApplicationContext(), PickImageActivity.class);
					intent.setData(mItem.getImageUri());
					startActivityForResult(intent, REQUEST_PICK_IMAGE);
				}
			}
		});

		// Adding the preset fragment first puts running pages at index 1 onwards, which every i +
		// 1 lookup depends on.
		mArrFragments.add(mFragmentPreset);

		for (Timer item : mArrTimerRunning) {
			FragmentRunning fragment = new FragmentRunning();

			Bundle bundle = new Bundle();
			bundle.putParcelable(EXTRAS_TIMER, item);
			fragment.setArguments(bundle);

			mArrFragments.add(fragment);
		}

		// The adapter keeps a reference to mArrFragments, not a copy.
		mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mArrFragments);

		mViewPager.setAdapter(mViewPagerAdapter);

		mIconPageIndicator.setViewPager(mViewPager);
		mIconPageIndicator.setOnPageChangeListener(this);
		
		// Up to 100 pages on each side of the current one stay alive, so running pages are not
		// destroyed and rebuilt while the user swipes.
		mViewPager.setOffscreenPageLimit(100);
		
		// With any timer running, the screen opens on page 1, the timer with the least time left.
		if (mArrTimerRunning != null && mArrTimerRunning.size() > 0) {
			mViewPager.setCurrentItem(1);
		}
		
		// Both the duration and the interval are 3000 ms, so only onFinish matters. It commits the
		// pending stops.
		mHideUndoBarTimer = new CountDownTimer(3000, 3000) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				finishStopTimer();
			}
		};

		mUndoBar = findViewById(R.id.llUndo);
		findViewById(R.id.btUndo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						undoStopTimer();

					}
				});
	}

	/**
	 * Orders the timers by getLeftTime ascending. Each value is wrapped in java.sql.Date, which
	 * compares like the raw longs: left times 90000 and 30000 sort as 30000, 90000. With
	 * isSortFragment, pages are not reordered. Instead the fragment on page i + 1 is rebound to
	 * timer i.
	 */
	public void sortListRunning(boolean isSortFragment) {

		if (mArrTimerRunning != null && mArrTimerRunning.size() > 0) {
			Collections.sort(mArrTimerRunning, new Comparator<Timer>() {
				Date datelhs = null;
				Date daterhs = null;

				@Override
				public int compare(Timer lhs, Timer rhs) {
					datelhs = new Date(lhs.getLeftTime());
					daterhs = new Date(rhs.getLeftTime());
					return datelhs.compareTo(daterhs);
				}
			});

			if (isSortFragment) {
				try {
					for (int i = 0; i < mArrTimerRunning.size(); i++) {

						((FragmentRunning) mArrFragments.get(i + 1)).setTimer(mArrTimerRunning.get(i));
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				mIconPageIndicator.notifyDataSetChanged();

				mViewPagerAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Finds the timer with indexOf, which uses equals, and moves it and its page i + 1 into the
	 * holding lists. Cancelling and restarting the undo timer merges stops into one batch. For
	 * example, two stops 2 s apart show a count of 2, and a single onFinish commits both 3 s after
	 * the second.
	 */
	public void stopTimer(Timer timer) {
		int index = mArrTimerRunning.indexOf(timer);
		if (index >= 0) {
			mHideUndoBarTimer.cancel();
			mArrStoppedTimer.add(timer);
			mArrTimerRunning.remove(timer);

			Fragment frag = null;
			synchronized (mArrFragments) {
				// The page is removed by position, index + 1, which matches the timer's index from
				// before the timer was removed.
				frag = mArrFragments.remove(index + 1);
				mViewPagerAdapter.notifyDataSetChanged();
				
			}
			if (frag != null) {
				mArrStoppedFragments.add(frag);
				mIconPageIndicator.notifyDataSetChanged();
			}

			if (mUndoBar.getVisibility() == View.GONE) {
				mUndoBar.setVisibility(View.VISIBLE);
			}

			((TextView) mUndoBar.findViewById(R.id.tvDismissCount))
					.setText(getResources().getQuantityString(R.plurals.stopped_timer_count,
							mArrStoppedTimer.size(), mArrStoppedTimer.size()));
			mHideUndoBarTimer.start();
		}
	}

	/**
	 * Appends the held pages to the end of mArrFragments and the held timers to the running list.
	 * sortListRunning(true) then rebinds every page, so the order of the appended pages does not
	 * matter.
	 */
	public void undoStopTimer() {
		if (!mArrStoppedTimer.isEmpty()) {
			mArrFragments.addAll(mArrStoppedFragments);
			
			if(mViewPagerAdapter!=null){
				mViewPagerAdapter.notifyDataSetChanged();
			}
			
			mArrTimerRunning.addAll(mArrStoppedTimer);
			sortListRunning(true);
			if (mArrTimerRunning != null && mArrTimerRunning.size() > 0
					&& mArrStoppedTimer != null && mArrStoppedTimer.size() > 0) {

				// Find position of first timer
				int index = mArrTimerRunning.indexOf(mArrStoppedTimer.get(0));
				mViewPager.setCurrentItem(index + 1);
			}
			// The holding lists are cleared only after the timers and pages have been restored,
			// and the undo bar is hidden.
			mArrStoppedFragments.clear();
			mArrStoppedTimer.clear();
			mHideUndoBarTimer.cancel();
			mUndoBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The timers already left the pager in stopTimer, so only the service is told here. Afterwards
	 * the holding lists are emptied, which makes undo impossible.
	 */
	public void finishStopTimer() {
		if (!mArrStoppedTimer.isEmpty()) {
			for (Timer t : mArrStoppedTimer) {
				mSecTicker.stopTimer(t);
			}
			mArrStoppedTimer.clear();
			mArrStoppedFragments.clear();
			mUndoBar.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// Called while still bound, before unbinding and unregistering. A ticker that never
			// connected has nothing to start. Any exception here skips the remaining steps.
			if (mSecTicker != null)
				mSecTicker.startIfNecessary();
			unbindService(mConnection);
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Moves the quick-start bar with the swipe. For example, an offset of 0.5 with a panel
		// 1080 px wide gives -540 px. The panel is then hidden during any scroll and shown only
		// when the pager rests exactly on page 0.
		findViewById(R.id.viewStartQuick).setTranslationX(-positionOffset*mSlidingUpPanelLayout.getWidth());
		if(mSlidingUpPanelLayout != null){
			mSlidingUpPanelLayout.setVisibility(View.GONE);
		}
		
		if (position == 0 && positionOffset == 0f) {
			if(mSlidingUpPanelLayout != null){
				mSlidingUpPanelLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if(mSlidingUpPanelLayout != null){
				mSlidingUpPanelLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		// A move made before the first layout, or by a change of pages, reports no scroll, so the
		// quick-start bar also follows the selected page.
		mSlidingUpPanelLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Back has this priority: commit pending stops, return to page 0, collapse the edit panel, and
	 * only then close the screen.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		if (!mArrStoppedTimer.isEmpty()) {
			finishStopTimer();
			// Cancelling keeps the pending onFinish from firing later. It would find the lists
			// empty anyway.
			mHideUndoBarTimer.cancel();
		} else if (mViewPager.getCurrentItem() > 0) {
			mViewPager.setCurrentItem(0);
		} else if (mSlidingUpPanelLayout != null && mSlidingUpPanelLayout.isExpanded()) {
				mSlidingUpPanelLayout.collapsePane();
		} else {
			finish();
		}
	}

	/**
	 * Listens for the bind-complete broadcast sent from mConnection. Any registration failure is
	 * ignored.
	 */
	private void registerReceiverBindService() {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_BIND_SERVICE_COMPLETE);
			registerReceiver(mBroadcastReceiver, intentFilter);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset) {
		// An offset of 0 gives 180°, 0.5 gives 90° and 1 gives 0°.
		mImageButtonUp.setRotation(180f - slideOffset * 180f);
	}

	/**
	 * Clearing mItem makes the next expand start a fresh timer. After hiding the keyboard, every
	 * stored timer is pushed to the preset page through initTimerView.
	 */
	@Override
	public void onPanelCollapsed(View panel) {
		mItem = null;
		mVBtMore.setVisibility(View.VISIBLE);
		mVEdtLabel.setVisibility(View.GONE);
		
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdtLabel.getWindowToken(), 0);
        
		ArrayList<Timer> timerInfos = mDbHelper.getAllItems();
		for (Timer timer : timerInfos) {
			mFragmentPreset.initTimerView(timer);
		}

	}

	@Override
	public void onPanelExpanded(View panel) {
		// setupItem fills the panel from mItem, creating a new item if mItem is null.
		setupItem();
		mVBtMore.setVisibility(View.GONE);
		mVEdtLabel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPanelAnchored(View panel) {

	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnMore :
			showPopup(v);
			break;
			
		case R.id.btnUpDown:
			
			if(mSlidingUpPanelLayout != null){
				if (mSlidingUpPanelLayout.isExpanded()) {
					mSlidingUpPanelLayout.collapsePane();
				} else {
					mSlidingUpPanelLayout.expandPane();
				}
			}
			break; 
			
		case R.id.btSave:
			// getTime is in milliseconds. Under 15000 is refused: for example, 10000 shows
			// empty_time. A repeating timer also needs at least 60000, so 30000 with repeat on is
			// refused.
			if (mTimePicker.getTime() < 15  * 1000){
				Toast.makeText(getApplicationContext(), R.string.empty_time, Toast.LENGTH_SHORT).show();
				return;
				
			}else if(mTimePicker.getTime() < 60000L && mRepeat.isSelected()){
				Toast.makeText(getApplicationContext(), R.string.repeat_time_not_less_than_1_min, Toast.LENGTH_SHORT).show();
				return;
			}
			// Copies the trimmed label, the time and the repeat flag from the panel into the item
			// before it is saved or started.
			if (mItem != null) {
				mItem.setLabel(mEdtLabel.getText().toString().trim());
				mItem.setTime(mTimePicker.getTime());
				mItem.setRepeat(mRepeat.isSelected());
			}
			
			try {
				// The button reads "start" only when setupItem created a new item. That path
				// starts the timer, and any other path saves the item as a preset. Exceptions in
				// either path are ignored, and the panel still collapses.
				if(mBtnSaveStartQuick.getText().equals(getString(R.string.start))){
					
					// addTimerToViewPager stores the started timer and sets its id.
					addTimerToViewPager(mItem);
					
					Analytics.startTimer(getApplicationContext(), getClass().getName(), mItem.getTime());
					
				}else{
					DbHelper.getInstance(getApplicationContext()).insertOrUpdateItem(mItem);
					mFragmentPreset.initTimerView(mItem);
				}
			} catch (Throwable e) {
			}
			
			// Collapsing runs onPanelCollapsed, which clears mItem.
			mSlidingUpPanelLayout.collapsePane();
			break;
			
		case R.id.btCancel:
			mSlidingUpPanelLayout.collapsePane();
			break;
			
		case R.id.btnSound:
			Intent intent = new Intent(getApplicationContext(), PickSoundActivity.class);
			// The picker receives the item's current ringtone so it can start from it.
			intent.putExtra(RingtoneInfo.INFO, mItem.getRingtone());
			startActivityForResult(intent, REQUEST_PICK_SOUND);
			break;
			
		case R.id.cbRepeat:
			// Toggles repeat, announces the new state and writes it into mItem.
			mRepeat.setSelected(!mRepeat.isSelected());
			Toast.makeText(getApplicationContext(),
					mRepeat.isSelected() ? R.string.repeat_on : R.string.repeat_off, Toast.LENGTH_LONG).show();
			mItem.setRepeat(mRepeat.isSelected());
			break;

		default:
			break;
		}
		
	}

	/**
	 * Starts a timer when the running count is at most max_timer_run or the full set is purchased.
	 * For example, with a limit of 3, a timer is still accepted while 3 run, and refused once 4
	 * run. A null item or a refused one opens the purchase screen instead.
	 */
	private void addTimerToViewPager(Timer newItem) {
		
		// below the running limit or purchased full_set
		if (newItem != null && (mArrTimerRunning.size() <= getResources().getInteger(R.integer.max_timer_run) || 
				BillingHelper.getPurchased(this, getString(R.string.sku_full_set)) == BillingHelper.STATE_PURCHASED)) {
			
			newItem.setStartTime(System.currentTimeMillis());
			
			// The database id is set before the timer goes to the service, the list and the
			// fragment arguments, so all of them carry it.
			int id = mDbHelper.insert(newItem);
				
			newItem.setID(id);
			
			mSecTicker.addTimer(newItem);
	
			mArrTimerRunning.add(newItem);
	
			FragmentRunning fragment = new FragmentRunning();
			Bundle bundle = new Bundle();
			bundle.putParcelable(EXTRAS_TIMER, newItem);
			fragment.setArguments(bundle);
	
			if(mArrFragments != null){
				synchronized (mArrFragments) {
					// The new page goes to the end. The sort below rebinds the pages, so the end
					// page may end up showing a different timer.
					mArrFragments.add(fragment);
					notifyAdapterDataChanged();
				}
			}
			
			sortListRunning(true);
	
			// Find position of new item
			int position = mArrTimerRunning.indexOf(newItem);
			mViewPager.setCurrentItem(position + 1);
		} else {
			// move to purchase activity
			Intent purchaseIntent = new Intent(this, ActivityPurChase.class);
			startActivity(purchaseIntent);
		}
	}

	/**
	 * Shows the full menu when the full set is purchased, or when the icon pack, image mode and
	 * music are each purchased. Otherwise the basic menu is shown.
	 */
	private void showPopup(View v) {
		android.widget.PopupMenu mPopupMenu = new android.widget.PopupMenu(this, v);
		boolean allPurchased = false;
		
		if(BillingHelper.STATE_PURCHASED == BillingHelper.getPurchased(this, getString(R.string.sku_full_set))){
			allPurchased = true;
		}else if(BillingHelper.STATE_PURCHASED == BillingHelper.getPurchased(this, getString(R.string.sku_icon_pack)) 
				&& BillingHelper.STATE_PURCHASED == BillingHelper.getPurchased(this, getString(R.string.sku_image_mode))
				&& BillingHelper.STATE_PURCHASED == BillingHelper.getPurchased(this, getString(R.string.sku_music))){
			allPurchased = true;
		}
		
		if(allPurchased){
			mPopupMenu.getMenuInflater().inflate(R.menu.popup_menu_preset_fragment_full,
					mPopupMenu.getMenu());
		}else{
			mPopupMenu.getMenuInflater().inflate(R.menu.popup_menu_preset_fragment,
					mPopupMenu.getMenu());
		}
		mPopupMenu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Only the settings item reports the click as consumed. The about and
						// upgrade items return false.
						boolean consume = false;
						switch (item.getItemId()) {

						case R.id.mnSettings:
							startActivityForResult(new Intent(ActivityMain.this, ActivitySettings.class), REQUEST_CODE_SETTINGS);
							overridePendingTransition(R.anim.translate_up, android.R.anim.fade_out);
							consume = true;
							break;
	
						case R.id.mnAbout:
							About.show(ActivityMain.this, false);
							overridePendingTransition(R.anim.translate_up, android.R.anim.fade_out);
							break;
							
						case R.id.mnUpdatePro:
							
							Intent intent = new Intent(ActivityMain.this, ActivityPurChase.class);
							startActivity(intent);
							break;
						}
						
						return consume;
					}
				});
		mPopupMenu.show();
	}
	
	/**
	 * The timer being edited in the panel. It is null while the panel is collapsed and is set by
	 * setupItem.
	 */
	public Timer mItem;

	/**
	 * Builds a new default timer when mItem is null, using the sound from preferences and the
	 * alarm clock icon and image, and labels the button start. An item that is already set is
	 * kept. Either way its values are then loaded into the panel widgets.
	 */
	private void setupItem() {

		if (mItem == null) {
			mItem = new Timer();
			mItem.setRingtone(PrefHelper.getInstance(getApplicationContext()).getSoundInfo());
			mItem.setIcon( Shared.parseResourceToUri(this, "ic_alarm_clock") );
			mItem.setImageUri(Shared.parseResourceToUri(this, "image_clock"));
			
			mBtnSaveStartQuick.setText(getString(R.string.start));
		}

		mRepeat.setSelected(mItem.isRepeat());

		setTimeToTextView(mItem.getHour(), mItem.getMin(), mItem.getSec());
		
		mTimePicker.setTime(mItem.getTime());
		
		
		if(PrefHelper.getInstance(this).getGraphic() == MODE_ICON){
			mTimePicker.setIconUri(mItem.getIcon());
		}else{
			mTimePicker.setImageUri(mItem.getImageUri());
		}

		if (!TextUtils.isEmpty(mItem.getLabel())) {
			mEdtLabel.setText(mItem.getLabel());
			mEdtLabel.setSelection(mItem.getLabel().length());
		} else {
			// An empty label shows a single space with the cursor placed after it.
			mEdtLabel.setText(" ");
			mEdtLabel.setSelection(1);
		}

		mRepeat.setSelected(mItem.isRepeat());

		// A missing ringtone or one with an empty title is shown as silent.
		if (mItem.getRingtone() != null) {
			if(TextUtils.isEmpty(mItem.getRingtone().getTitle())){
				mBtnSound.setText(getString(R.string.silent));
			}else{
				mBtnSound.setText(mItem.getRingtone().getTitle());
			}
		} else {
			mBtnSound.setText(getString(R.string.silent));
		}

	}

	/**
	 * Zero time shows the hour row with every field in the short format. Otherwise the hour row is
	 * hidden when the hour is 0: for example, 0:05:30 shows only minutes and seconds, while
	 * 1:05:30 shows the hour in the one-digit format.
	 */
	private void setTimeToTextView(int hour, int min, int sec) {

		if (hour == 0 && min == 0 && sec == 0) {
			mVHour.setVisibility(View.VISIBLE);
			
			mTvHour.setText(String.format(getString(R.string.time_content_short), hour));
			mTvMin.setText(String.format(getString(R.string.time_content_short), min));
			mTvSec.setText(String.format(getString(R.string.time_content_short), sec));
		} else {

			if (hour == 0) {
				mVHour.setVisibility(View.GONE);
			} else {
				mVHour.setVisibility(View.VISIBLE);
				mTvHour.setText(String.format(getString(R.string.time_content_1_digit), hour));
			}

			mTvMin.setText(String.format(getString(R.string.time_content_short), min));
			mTvSec.setText(String.format(getString(R.string.time_content_short), sec));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results are ignored unless they are RESULT_OK and an item is being edited.
		if (resultCode == RESULT_OK && mItem!=null) {

			if (requestCode == REQUEST_PICK_SOUND) {
				// A null ringtone extra is shown as silent.
				mItem.setRingtone((RingtoneInfo) data.getParcelableExtra(RingtoneInfo.INFO));
				if (mItem.getRingtone() == null) {
					mBtnSound.setText(getString(R.string.silent));
				} else {
					mBtnSound.setText(mItem.getRingtone().getTitle());
				}
			} else if (requestCode == REQUEST_PICK_ICON) {
				
				mItem.setIcon(data.getData());
				if(mTimePicker != null){
					mTimePicker.setIconUri(mItem.getIcon());
				}
			} else if (requestCode == REQUEST_PICK_IMAGE) {
				mItem.setImageUri(data.getData());
				
				if(mTimePicker != null){
					mTimePicker.setImageUri(mItem.getImageUri());
				}
			}
		}
	}
	
	/**
	 * Serves pages straight from the activity's shared fragment list, and gives every page the
	 * same indicator dot, chosen by theme.
	 */
	class ViewPagerAdapter extends FragmentStatePagerAdapter implements
			IconPagerAdapter {

		private ArrayList<Fragment> mArrFragments;

		public ViewPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> arrFragments) {
			super(fm);
			mArrFragments = arrFragments;
		}

		@Override
		public Fragment getItem(int position) {
			return mArrFragments.get(position);
		}

		@Override
		public int getCount() {
			return mArrFragments.size();
		}

		@Override
		public int getIconResId(int index) {
			// The dark theme uses item_running_dot. Every other theme uses the light variant.
			return PrefHelper.getInstance(getApplicationContext()).getTheme() == THEME_DARK ? 
					R.drawable.item_running_dot : R.drawable.item_running_dot_light;
		}

		/**
		 * POSITION_NONE makes the pager drop and re-request every page on each notify, so removals
		 * and rebinding by index show up.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
	
	/**
	 * Appends a page and refreshes the pager. It does nothing when the list is null.
	 */
	public void addFragment(FragmentRunning frag){
		if(mArrFragments!=null){
			mArrFragments.add(frag);
			notifyAdapterDataChanged();
		}
	}
	
	/**
	 * Removes the page at index and refreshes the pager. An index outside 0 to size - 1 is
	 * ignored.
	 */
	public void removeFragment(int index){
		if(mArrFragments!=null && index >= 0 && index < mArrFragments.size()){
			mArrFragments.remove(index);
			notifyAdapterDataChanged();
		}
	}
}
