/*
 * Shows a dialog listing the app's languages, read from a string-array resource, each labelled in
 * its own language. onCreate sorts the codes, turns each into a Loc, and sorts the entries by
 * label with a Collator. A language with one code shows only its language name; when codes share a
 * language, both entries get full names that include the country. Tapping an entry stores its code
 * through PrefHelper and dismisses the dialog. onDismiss runs the callback given to show only
 * after such a choice. The translate button dismisses the dialog and opens a URL resource.
 */
package com.mivavan.timer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivavan.about.Intents;
import com.mivavan.common.pref.PrefHelper;
import com.mivavan.timer.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class LocalePickerDialog extends Dialog
		implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener, View.OnClickListener {

	/**
	 * The callback is set before show(), so it is in place for any later dismissal.
	 */
	public static void show(Context context, Runnable callback) {

		LocalePickerDialog dialog = new LocalePickerDialog(context);
		dialog.mCallback = callback;
		dialog.show();
	}

	private ArrayList<Loc> mLocales;
	/**
	 * Only onItemClick sets this, so closing with back or with the translate button never runs the
	 * callback.
	 */
	private boolean mChanged = false;
	private Runnable mCallback;

	private LocalePickerDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_locale_setting);
		String[] locales = getContext().getResources().getStringArray(R.array.language_code);
		// Sorting places codes of the same language next to each other, which the previous-entry
		// check below relies on.
		Arrays.sort(locales);
		int origSize = locales.length;
		// Each code adds exactly one entry, so finalSize counts the filled slots and ends equal to
		// origSize.
		Loc[] preprocess = new Loc[origSize];
		int finalSize = 0;
		for ( int i = 0; i < origSize; i++) {
		    String s = locales[i];
			String language, country;
			Locale l;
			// A five-character code is read as language in characters 0-1 and country in 3-4; the
			// separator is not checked. Any other length is used whole as the language.
			if (s.length() == 5) {
				language = s.substring(0, 2);
				country = s.substring(3, 5);
				l = new Locale(language, country);
			} else {
				language = s;
				l = new Locale(language);
			}
			if (finalSize == 0) {
				preprocess[finalSize++] = new Loc(toTitleCase(l.getDisplayLanguage(l)), l);
			} else {
				// check previous entry:
				// same lang and a country -> upgrade to full name and
				// insert ours with full name
				// diff lang -> insert ours with lang-only name
				if (preprocess[finalSize - 1].locale.getLanguage().equals(language)) {
					// Trace for sorted "pt", "pt_BR": "pt" first gets the language name alone. At
					// "pt_BR" the previous entry shares "pt", so it is relabelled through
					// getDisplayName, and the new entry gets a full name with its country.
					preprocess[finalSize - 1].label = getDisplayName(getContext(), preprocess[finalSize - 1].locale);
					preprocess[finalSize++] = new Loc(getDisplayName(getContext(), l), l);
				} else {
					String displayName;
					// "zz_ZZ" has five characters, so it is split as usual; this label applies
					// only when no earlier code shares its language.
					if (s.equals("zz_ZZ")) {
						// ahem, this is pseudo-locale, so the
						// language
						// name won't be displayed
						// correctly by getDisplayName()
						displayName = "Pseudo...";
					} else {
						displayName = toTitleCase(l.getDisplayLanguage(l));
					}
					preprocess[finalSize++] = new Loc(displayName, l);
				}
			}
		}

		mLocales = new ArrayList<Loc>();

		for ( int i = 0; i < finalSize; i++)
		{
		    mLocales.add(preprocess[i]);
		}
		// The final order follows the displayed labels, not the codes.
		Collections.sort(mLocales);

		// ArrayAdapter shows each item's toString, which is its label.
		ArrayAdapter<Loc> adapter = new ArrayAdapter<Loc>(getContext(), android.R.layout.simple_list_item_1, mLocales);
		
		
		final ListView l = (ListView) findViewById(R.id.list_langs);
		l.setAdapter(adapter);
		l.setOnItemClickListener(this);
		setOnDismissListener(this);
		findViewById(R.id.btn_translate).setOnClickListener(this);
	}

	public void onItemClick(AdapterView<?> list, View item, int position, long id) {
		final Loc loc = (Loc) list.getItemAtPosition(position);
		if ( loc.locale == null )
		{
			PrefHelper.getInstance(getContext()).setLangCode("");
		}
		else {
			// Locale.toString gives "ll" or "ll_CC", the same shape as the resource codes.
			PrefHelper.getInstance(getContext()).setLangCode(loc.locale.toString());
		}
		mChanged = true;
		// dismiss triggers onDismiss, which runs the callback after the preference has been
		// written.
		dismiss();
	}

	public void onDismiss(DialogInterface dlg) {
		if (mChanged && mCallback != null) {
			mCallback.run();
		}
	}

	public void onClick(View v) {
		// mChanged stays unchanged here, so the callback does not run.
		dismiss();
		Intents.openUrl(getContext(), R.string.translator_url);
	}

	private static class Loc implements Comparable<Object> {
		/**
		 * One Collator for the default locale, shared by all entries.
		 */
		static Collator sCollator = Collator.getInstance();

		String label;
		Locale locale;

		public Loc(String label, Locale locale) {
			this.label = label;
			this.locale = locale;
		}

		@Override
		public String toString() {
			return this.label;
		}

		/**
		 * A non-Loc argument throws ClassCastException.
		 */
		public int compareTo(Object o) {
			return sCollator.compare(this.label, ((Loc) o).label);
		}
	}

	
	/**
	 * These parallel arrays are loaded on the first getDisplayName call and cached across
	 * instances; the name at index i belongs to the code at index i.
	 */
	private static String[] specialLocaleCodes;
	private static String[] specialLocaleNames;

	public static String getDisplayName(Context context, Locale l) {
		if (specialLocaleCodes == null || specialLocaleNames == null) {
			specialLocaleCodes = context.getResources().getStringArray(R.array.special_locale_codes);
			specialLocaleNames = context.getResources().getStringArray(R.array.special_locale_names);
		}

		String code = l.toString();

		// Map to special locales.
		for ( int i = 0; i < specialLocaleCodes.length; i++) {
			// Compares against Locale.toString(); the first exact match wins.
			if (specialLocaleCodes[i].equals(code)) {
				return specialLocaleNames[i];
			}
		}

		// Otherwise use the locale's own display name.
		return toTitleCase(l.getDisplayName(l));
	}

	/**
	 * Returns the string with its first character converted to upper case.
	 * Isn't proper title casing.
	 */
	private static String toTitleCase(String str) {
		// Returning early avoids charAt(0) throwing on an empty string.
		if (str.length() == 0) {
			return str;
		}

		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}
}
