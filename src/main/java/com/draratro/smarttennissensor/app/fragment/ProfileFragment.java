/*
 * Builds the player profile screen: user details, career shot count and playtime, the current
 * racket with its own shot total, the first shoes entry, and the day with the most shots. Each
 * onResume reads its data from the DataAccessManager singleton and starts a loader that counts
 * shots per racket model id. It also starts a background thread that scans the daily summaries and
 * posts the best day back to the UI thread. cachedUser remembers the racket last shown, so the
 * racket section and its loader are rebuilt only when the model id changes. onPause interrupts the
 * scan, and onDestroyView recycles the decoded photo.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.DayOverViewActivity;
import com.draratro.smarttennissensor.app.MyRacketListActivity;
import com.draratro.smarttennissensor.app.MyShoesListActivity;
import com.draratro.smarttennissensor.app.ProfileActivity;
import com.draratro.smarttennissensor.app.UserInfoEditorActivity;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.dataaccess.ItemCountLoader;
import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.Marker;
import com.draratro.smarttennissensor.data.MediaItem;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.RacketModel;
import com.draratro.smarttennissensor.data.Summary;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.DateFormatter;
import com.draratro.smarttennissensor.util.UnitConverter;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.util.RacketImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves as the click listener for the four tappable areas and as the loader callback for the
 * racket shot count, whose result is a map from racket model id to count.
 */
public class ProfileFragment extends Fragment implements DataAccessManager.DataListener,  LoaderManager.LoaderCallbacks, View.OnClickListener{

	private RelativeLayout userInfoArea,bestDayArea, myRacketArea, myShoesArea, bestDayBox;
	private ImageView userPhoto, listDivider, racketIcon;
	private AriakeTextView nicknameText, dominantArmText, heightWeightText, birthdayText, genderText, residenceText;
	private AriakeTextView totalShotsText, playtimeText, bestDayValueText, bestDayTitleText;
	private RelativeLayout shotsTimeArea;
	private AriakeTextView racketManufacturerText, racketModelText, racketTotalShotsText;
	private AriakeTextView shoesNameText;

	private LinearLayout progressLayout;
	private View resultBanner;

	/**
	 * A new thread is created on every onResume and interrupted in onPause; the interrupt only
	 * takes effect at the sleep between list entries.
	 */
	private Thread bestDayThread;

	/**
	 * Racket shown on screen; null forces getCachedUser to query again, and onResume clears it
	 * after saving its model id.
	 */
	private RacketModel cachedUser = null;
	/**
	 * UTC calendar shared by the best-day result and the best-day click handler; after the thread
	 * posts, its fields hold the best day's date.
	 */
	private Calendar calendar;
	/**
	 * Kept so onDestroyView can recycle the decoded photo.
	 */
	private Bitmap photoBitmap = null;
	private ProfileActivity.FocusListener profileListener = new ProfileActivity.FocusListener() {
		@Override
		public void onFocusChanged() {
		}
	};

	/**
	 * Uses getLatestTag first and falls back to the category of the first sensor model; it returns
	 * null when neither exists. The result is cached until onResume clears cachedUser.
	 */
	private RacketModel getCachedUser() {
		if(cachedUser != null){
			return cachedUser;
		}
		DataAccessManager dam = DataAccessManager.getInstance(getActivity().getApplicationContext());
		cachedUser = dam.getLatestTag();
		if (cachedUser == null) {
			List<Marker> models = dam.getSensorModels();
			if (models != null && models.size() > 0) {
				cachedUser = models.get(0).getCategory();
			}
		}
		return cachedUser;
	}

	/**
	 * Assigned in onCreateLoader so that onResume can stop it and destroy loader id 0 before
	 * starting one for a new racket.
	 */
	protected ItemCountLoader racketLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// With a null parent, the layout_ attributes on the root of the inflated layout are not
		// applied against the container.
		View v = inflater.inflate(R.layout.profile, null);

		((ProfileActivity)getActivity()).setFocusListener(profileListener);

		userInfoArea = (RelativeLayout) v.findViewById(R.id.profile_user_information_area);
		userInfoArea.setOnClickListener(this);
		userPhoto = (ImageView) v.findViewById(R.id.profile_user_information_photo);
		nicknameText = (AriakeTextView) v.findViewById(R.id.profile_user_information_nickname);
		dominantArmText = (AriakeTextView) v.findViewById(R.id.profile_user_information_dominant_arm);
		heightWeightText = (AriakeTextView) v.findViewById(R.id.profile_user_information_height_weight);
		birthdayText = (AriakeTextView) v.findViewById(R.id.profile_user_information_birthday);
		genderText = (AriakeTextView) v.findViewById(R.id.profile_user_information_gender);
		residenceText = (AriakeTextView) v.findViewById(R.id.profile_user_information_residence_area);

		shotsTimeArea = (RelativeLayout) v.findViewById(R.id.profile_shots_time_area);
		totalShotsText = (AriakeTextView) v.findViewById(R.id.profile_career_total_shots);
		playtimeText = (AriakeTextView) v.findViewById(R.id.profile_career_playtime);

		bestDayArea = (RelativeLayout) v.findViewById(R.id.profile_my_best_day_area);
		bestDayBox = (RelativeLayout) v.findViewById(R.id.profile_category_box_best_day);
		listDivider = (ImageView) v.findViewById(R.id.profile_list_divider1);
		bestDayArea.setOnClickListener(this);
		bestDayArea.setClickable(false); // becomes clickable once a best day is found
		bestDayTitleText = (AriakeTextView) v.findViewById(R.id.profile_best_day_title);
		bestDayValueText = (AriakeTextView) v.findViewById(R.id.profile_best_day_value);

		//Display item
		progressLayout = (LinearLayout) v.findViewById(R.id.progress);

		myRacketArea = (RelativeLayout) v.findViewById(R.id.profile_myracket_area);
		myRacketArea.setOnClickListener(this);
		racketManufacturerText = (AriakeTextView) v.findViewById(R.id.profile_myracket_manufacturer_name);
		racketModelText = (AriakeTextView) v.findViewById(R.id.profile_myracket_model_name);
		racketTotalShotsText = (AriakeTextView) v.findViewById(R.id.profile_myracket_totalshots);

		myShoesArea = (RelativeLayout) v.findViewById(R.id.profile_myshoes_area);
		myShoesArea.setOnClickListener(this);
		shoesNameText = (AriakeTextView) v.findViewById(R.id.profile_myshoes_name);
		racketIcon = (ImageView) v.findViewById(R.id.profile_myracket_icon);

		// Fields read from this calendar are computed in UTC, not in the device time zone.
		calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 paired with result code 2 hides the banner; every other result is
		// ignored.
		if ((requestCode == 1) && (resultCode == 2)) {
			//	Delete the banner
			resultBanner.setVisibility(View.GONE);
		}
	}

	/**
	 * Executed to determine the best day Summary
	 */
	private class UpdateBestDayThread extends Thread {
		/**
		 * Loads all daily records and scans them linearly for the highest shot count. The
		 * comparison is strict, so ties keep the earlier entry: counts [5, 9, 9] give index 1. An
		 * interrupt returns before any UI work; otherwise the result is posted to the UI thread.
		 */
		@Override
		public void run() {
			Context context = getActivity().getApplicationContext();

			final DailySummary tmpDass;
			try {
				// Load all daily data
				List<DailySummary> list = DataAccessManager.getInstance(getActivity().getApplicationContext()).getAllRecords(true);
				
				//Process if there is any data
				if (!list.isEmpty()) {
					// The maximum is seeded from element 0, so the loop starts at index 1.
					int maxIndex = 0;
					int dsNum = list.size();
					int max = list.get(0).getShotCount(context);

					AppLogger.logDebug("ProfileViewer", "UpdateBestDayThread : serch BestDay-str");
					for (int i = 1; i < dsNum; i++) {
						// This is the only interruptible call, so onPause stops the scan here. It
						// also paces the loop, so a list of 1000 records takes at least about one
						// second.
						sleep(1);
						int data = list.get(i).getShotCount(context);
						if (max < data) {
							max = data;
							maxIndex = i;
						}
					}
					AppLogger.logDebug("ProfileViewer", "UpdateBestDayThread : serch BestDay-end");

					// tmpDass is final so the UI Runnable can capture it.
					tmpDass = list.get(maxIndex);
				} else {
					AppLogger.logDebug("ProfileViewer", "UpdateBestDayThread : summariesList isEmpty.");
					tmpDass = null;
				}
			} catch (InterruptedException e) {
				AppLogger.logDebug("ProfileViewer", "UpdateBestDayThread : InterruptedException.");
				e.printStackTrace();
				return;
			}

			// Skips the UI update when the fragment was detached during the scan, because
			// getActivity would no longer return the host.
			if (isAdded()) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The spinner is hidden in both cases; an empty record list hides the
						// best-day row, its box and the divider.
						progressLayout.setVisibility(View.GONE);
						if (tmpDass == null) {
							bestDayArea.setVisibility(View.GONE);
							bestDayBox.setVisibility(View.GONE);
							listDivider.setVisibility(View.GONE);
						} else {
							bestDayValueText.setText(Integer.toString(tmpDass.getShotCount(getActivity().getApplicationContext())) + " "
									+ getString(R.string.common_shots));

							// Writes the best day into the shared calendar; onClick reads the same
							// fields when the best-day area is tapped.
							calendar.setTimeInMillis(tmpDass.getTimestamp());
							String String_bestDay = DateFormatter.formatLongDate(getActivity(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
									calendar.get(Calendar.DAY_OF_MONTH));
							bestDayTitleText.setText(String_bestDay);
							
							//It is only OK if there is data.
							bestDayArea.setClickable(true);
						}
					}
				});
			} else {
				AppLogger.logDebug("ProfileViewer", "UpdateBestDayThread : isAdded = false");
			}
		}
	}

	/**
	 * Refreshes the profile and the totals on every resume. The racket section is redrawn only
	 * when the model id changed. Then the shoes name is updated and a new best-day scan starts.
	 */
	@Override
	public void onResume() {

		DataAccessManager dam = DataAccessManager.getInstance(getActivity().getApplicationContext());

		PlayerProfile mPlayerProfile = dam.getProfile();
		showUserInfo(mPlayerProfile);

		Summary summary = dam.getTotalSummary();
		// The second argument becomes the playtime value, which showShotsAndPlaytime divides by
		// 60.
		showShotsAndPlaytime(summary.getShotCount(), summary.getLastShotTime());

		// The previous id is saved before the cache is cleared, so the freshly queried racket can
		// be compared with what is on screen.
		String racketId = null;
		if (cachedUser!= null) {
			racketId = cachedUser.getModelId();
		}
		cachedUser = null;
		
		RacketModel currentDevice = getCachedUser();

		if (currentDevice != null) {
			// if racket is changed
			if (racketId == null || !currentDevice.getModelId().equals(racketId)) {
				//	Update RacketManufacturerName and RacketModelName
				String manufacturerName = currentDevice.getManufacturer().getText();
				racketManufacturerText.setText(manufacturerName);
				String racketModelName = currentDevice.getModelName();
				racketModelText.setText(racketModelName);
				
				// show racket icon for the manufacturer
				String maker = currentDevice.getManufacturer().getKey();
				int icon = RacketImageUtil.getProfileRacketIcon(maker);
				racketIcon.setImageResource(icon);

				racketModelText.setVisibility(View.VISIBLE);
				// The old count is cleared until the new loader delivers.
				racketTotalShotsText.setText("");
				// initLoader with an existing id would reuse the old loader and ignore the new
				// bundle, so loader 0 is destroyed first.
				if (racketLoader != null) { // re-create always
					if (racketLoader.isStarted()) {
						racketLoader.stopLoading();
					}
					getActivity().getLoaderManager().destroyLoader(0);
				}

				// Carries the single model id under the key that onCreateLoader reads.
				ArrayList<String> ids = new ArrayList<String>(1);
				ids.add(currentDevice.getModelId());
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("racketIdList", ids);
				getActivity().getLoaderManager().initLoader(0, bundle, this);
			}
		} else {
			// With no racket at all, placeholder texts and the default icon are shown.
			racketManufacturerText.setText(getString(R.string.profile_add_racket));
			racketModelText.setVisibility(View.GONE);
			racketTotalShotsText.setText(getString(R.string.profile_add_racket_noshots));
			racketIcon.setImageResource(R.drawable.profile_racket);
		}

		//  Display the first shoes name
		MediaItem firstItem = getFirstShoes();
		if (firstItem != null) {
			shoesNameText.setText(firstItem.getName());
		} else {
			shoesNameText.setText(getString(R.string.profile_add_shose));
		}

		super.onResume();

		// A Thread cannot be restarted, so each resume gets a new one.
		bestDayThread = new UpdateBestDayThread();
		bestDayThread.start();
	}

	/**
	 * A null profile, or one with id 0, counts as no data: the nickname is blanked and the other
	 * fields become INVISIBLE, so they keep their layout space. A photo is decoded only when
	 * getPhoneNumber gives the path of an existing regular file; otherwise the previous image
	 * stays.
	 */
	private void showUserInfo(PlayerProfile player) {
		
		if(player == null || 0 == player.getId()){
			// No Data
			nicknameText.setVisibility(View.VISIBLE);
			nicknameText.setText(""); // certainly not be null
			
			dominantArmText.setVisibility(View.INVISIBLE);
			heightWeightText.setVisibility(View.INVISIBLE);
			birthdayText.setVisibility(View.INVISIBLE);
			genderText.setVisibility(View.INVISIBLE);
			dominantArmText.setVisibility(View.INVISIBLE);
			residenceText.setVisibility(View.INVISIBLE);
		} else {
			// With Data
			nicknameText.setVisibility(View.VISIBLE);
			dominantArmText.setVisibility(View.VISIBLE);
			heightWeightText.setVisibility(View.VISIBLE);
			birthdayText.setVisibility(View.VISIBLE);
			genderText.setVisibility(View.VISIBLE);
			dominantArmText.setVisibility(View.VISIBLE);
			String photoFile = player.getPhoneNumber();
			if (photoFile != null) {
				File file = new File(photoFile);
				if (file.exists() && file.isFile()) {
					this.photoBitmap = BitmapFactory.decodeFile(photoFile);
					userPhoto.setImageBitmap(this.photoBitmap);
				}
			} 
			
			//nickname
			nicknameText.setText(player.getLastName());
			// country and residence
			if (player.getAreaCode() != null) {
				// This runs only when the area code is non-null; otherwise the residence row keeps
				// its previous visibility. A country whose code list has exactly one entry hides
				// the row.
				Country country = Country.fromCode(player.getCountryCode());
				if (country.getCodeList(getActivity()).size() == 1) {
					residenceText.setVisibility(View.GONE);
				} else {
					residenceText.setVisibility(View.VISIBLE);
					String area = country.getStateNameByCode(getActivity(), player.getAreaCode());
					residenceText.setText(area);
				}
			}
			//	dominant Arm
			if (player.getDominantHand() == PlayerProfile.HandPreference.LEFT_HAND) {
				dominantArmText.setText(R.string.profile_left);
			} else {
				dominantArmText.setText(R.string.profile_right);
			}

			String sHeight = null;
			// When the preference is unset it defaults to METER, and any other stored value gives
			// feet and inches. Metric output rounds, so 179.6 becomes 180 followed by the cm
			// string.
			if (AppPreferences.getStringPref(getActivity(), AppPreferences.PreferenceKey.PreferencesUnitOfHeight, Country.DistanceUnit.METER.name()).equals(
					Country.DistanceUnit.METER.name())) {
				sHeight = Integer.toString(Math.round(player.getHeight())) + getString(R.string.common_cm);
			} else {
				int[] feetInches = UnitConverter.cmToFeetInches(player.getHeight());
				sHeight = Integer.toString(feetInches[0]) + getString(R.string.profile_feet) + " " + Integer.toString(feetInches[1])
						+ getString(R.string.profile_inches);
			}
			String sWeight = null;
			// When the preference is unset it defaults to KILOGRAM; any other stored value
			// converts to pounds and rounds to a whole number.
			if (AppPreferences
					.getStringPref(getActivity(), AppPreferences.PreferenceKey.PreferencesUnitOfWeight, Country.WeightUnit.KILOGRAM.name()).equals(
							Country.WeightUnit.KILOGRAM.name())) {
				sWeight = Integer.toString(Math.round(player.getWeight())) + getString(R.string.common_kg);
			} else {
				long weight = Math.round(UnitConverter.kgToPounds(player.getWeight()));
				sWeight = weight + getString(R.string.common_lbs);
			}
			heightWeightText.setText(sHeight + ", " + sWeight);
			String birthday = DateFormatter.formatLongDate(getActivity(), player.getBirthYear(), player.getBirthMonth(), player.getBirthDay());
			birthdayText.setText(birthday);
			//gender
			if (player.getGender() == PlayerProfile.GenderType.MALE) {
				genderText.setText(R.string.profile_man);
			} else {
				genderText.setText(R.string.profile_woman);
			}
		}
	}
	
	/**
	 * The total shot count is shown as is; the playtime is shown after dividing by 60.
	 */
	private void showShotsAndPlaytime(int shotcount, long playtime) {
		shotsTimeArea.setVisibility(View.VISIBLE);

		//Display items
		totalShotsText.setText(Integer.toString(shotcount));
		// Integer division truncates, so 125 gives 2.
		playtimeText.setText(Long.toString(playtime / 60));
	}

	//  Return the first shoes object
	private MediaItem getFirstShoes() {
		DataAccessManager dam = DataAccessManager.getInstance(getActivity().getApplicationContext());
		if(dam.getOptions().size() == 0){
			return null;
		}
		return (MediaItem) dam.getOptions().get(0);
	}

	@Override
	public void onClick(View v) {
		Intent i;

		switch (v.getId()) {
			case R.id.profile_user_information_area:
				i = new Intent(getActivity(), UserInfoEditorActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				break;
	
			// Passes the year, the zero-based Calendar.MONTH and the day from the calendar the
			// best-day thread set; the area becomes clickable only after that write.
			case R.id.profile_my_best_day_area:
				i = new Intent(getActivity(), DayOverViewActivity.class);
				i.putExtra("Year", calendar.get(Calendar.YEAR));
				i.putExtra("Month", calendar.get(Calendar.MONTH));
				i.putExtra("Day", calendar.get(Calendar.DAY_OF_MONTH));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(i);
				break;
	
			case R.id.profile_myracket_area:
				i = new Intent(getActivity(), MyRacketListActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				break;
	
			case R.id.profile_myshoes_area:
				i = new Intent(getActivity(), MyShoesListActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				break;
	
			default:
				break;
		}
	}

	@Override
	public Loader<Map<String, Integer>> onCreateLoader(int id, Bundle bundle) {
		ArrayList<String> racketIds = bundle.getStringArrayList("racketIdList");
		racketLoader = new ItemCountLoader(getActivity().getApplicationContext(), racketIds);
		racketLoader.forceLoad();
		return racketLoader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object count) {
		showShotCount(loader, (Map) count);
	}

	@Override
	public void onLoaderReset(Loader loader) {}

	/**
	 * The interrupt stops a scan that is still running at its next sleep. A scan that has already
	 * finished still posts if the fragment is added.
	 */
	@Override
	public void onPause() {
		DataAccessManager dam = DataAccessManager.getInstance(getActivity().getApplicationContext());
		dam.removeListener(this);
		bestDayThread.interrupt();
		super.onPause();
	}

	/**
	 * Looks up the count by the current cached model id; getCachedUser queries again if onResume
	 * cleared the cache in the meantime.
	 */
	public void showShotCount(Loader<Map<String, Integer>> loader, Map<String, Integer> itemCount) {
		String racketId = getCachedUser().getModelId();
		racketTotalShotsText.setText(String.valueOf(itemCount.get(racketId)) + " " + getString(R.string.common_shots));
	}

	@Override
	public void onDestroyView() {
		if (photoBitmap != null) {
			photoBitmap.recycle();
			photoBitmap = null;
		}
		super.onDestroyView();
	}

}
