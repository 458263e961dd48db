/*
 * Runs the settings screen: links to rate the app, contact support, read the terms and privacy
 * pages, plus profile edits, logout and password change. The profile is a list of form tags read
 * from the current user in onCreate; nameTag and avatarTag point at two entries of that list, so
 * an edit changes them in place and then the whole list is sent back through the account manager.
 * The updatingTags and loggingout flags drive one shared progress dialog through updateUI. The
 * accountListener callbacks clear those flags. A new picture goes from the gallery controller
 * listener to a background upload, then SaveAvatar, then updateTags.
 */
package com.altadex.bantz.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.ContentViewEvent;
import com.altadex.bantz.MainActivity;
import com.altadex.bantz.R;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.imagelib.GalleryController;
import com.altadex.bantz.util.Analytics;
import com.altadex.bantz.util.Misc;
import com.fenvevel.AccountManager;
import com.fenvevel.KES;
import com.fenvevel.model.FormTag;
import com.fenvevel.model.User;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment {
	/**
	 * Used as the key when registering with the gallery controller and when opening the gallery or
	 * camera, so picture results come back to this fragment's listener.
	 */
	private static final String fragmentID = SettingsFragment.class.getSimpleName();

	View btRate, btContact, btPrivacy, btTerms, btRestore, btNotification;
	TextView tvNotification;

	View btChangeName, btChangePicture, btLogout, btChangePassword; 
	View holderTagSettings;
	FormTag nameTag, avatarTag;
	List<FormTag> tagList;

	DataController dataController;
	GalleryController.GalleryControllerInterface galleryControllerInterface;

	MainActivity mainActivity;
	/**
	 * hasViews is true only between onCreateView and onDestroyView. Async callbacks check it
	 * before showing toasts or writing the uploaded avatar.
	 */
	boolean hasViews = false, loggingout = false, updatingTags = false;
	ProgressDialog progressDialog;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement GalleryControllerInterface and be a MainActivity,
		// otherwise these casts throw ClassCastException on attach.
		galleryControllerInterface = (GalleryController.GalleryControllerInterface) context;
		mainActivity = (MainActivity) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		galleryControllerInterface = null;
		mainActivity = null;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tagList = new ArrayList<FormTag>();
		dataController = DataController.getInstance(getContext());

		// The listener stays registered for the fragment's whole life and is removed in onDestroy,
		// so put results and logout changes reach it even while no view exists.
		KES.shared().getAccountManager().registerListener(accountListener);

		// The literal is non-empty, so the tags are fetched on every creation, before onCreateView
		// needs nameTag and avatarTag to decide what to show.
		if (!TextUtils.isEmpty("37"))
			fetchTags();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dataController = null;
		KES.shared().getAccountManager().unRegisterListener(accountListener);
		tagList = null;
		nameTag = null;
		avatarTag = null;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		hasViews = true;

		galleryControllerInterface.getGalleryController().registerListener(fragmentID, galleryControllerListener);

		View v = inflater.inflate(R.layout.fragment_settings, container, false);

		btRate = v.findViewById(R.id.btRate);
		btContact = v.findViewById(R.id.btContact);
		btPrivacy = v.findViewById(R.id.btPrivacy);
		btTerms = v.findViewById(R.id.btTerms);
		btRestore = v.findViewById(R.id.btRestore);

		btNotification = v.findViewById(R.id.btNotification);
		btNotification.setVisibility(View.GONE);
		tvNotification = (TextView) v.findViewById(R.id.tvNotification);

		btChangeName = v.findViewById(R.id.btChangeName);
		btChangePicture = v.findViewById(R.id.btChangePicture);
		holderTagSettings = v.findViewById(R.id.holderTagSettings);
		// The profile section is shown, and its two buttons get listeners, only when both tags
		// were found and both have non-empty values.
		if( TextUtils.isEmpty("37") || nameTag == null || TextUtils.isEmpty(nameTag.tag_value) || avatarTag == null || TextUtils.isEmpty(avatarTag.tag_value) ) {
			holderTagSettings.setVisibility(View.GONE);
		} else {
			holderTagSettings.setVisibility(View.VISIBLE);
			btChangeName.setOnClickListener(onClickListener);
			btChangePicture.setOnClickListener(onClickListener);
		}

		btLogout = v.findViewById(R.id.btLogout);
		// The logout and change-password buttons may be missing from the layout, so they are wired
		// only when found.
		if( btLogout != null )
			btLogout.setOnClickListener(onClickListener);

		btChangePassword = v.findViewById(R.id.btChangePassword);
		if( btChangePassword != null )
			btChangePassword.setOnClickListener(onClickListener);

		btRate.setOnClickListener(onClickListener);
		btContact.setOnClickListener(onClickListener);
		btTerms.setOnClickListener(onClickListener);
		btPrivacy.setOnClickListener(onClickListener);
		btNotification.setOnClickListener(onClickListener);

		// The two literals differ, so this test is false: the restore button is hidden and gets no
		// listener.
		if( "bongothinks".equals("gazbantz") ){
			btRestore.setOnClickListener(onClickListener);
		} else {
			btRestore.setVisibility(View.GONE);
		}

		// Calling updateUI here re-shows the progress dialog when a profile put or logout is still
		// pending as the view is recreated.
		setNotificationText();
		updateUI();

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView, so picture results are not delivered while
		// no view exists.
		galleryControllerInterface.getGalleryController().unregisterListener(fragmentID);

		// The dialog is dismissed so its window does not outlive the view. It is cleared so the
		// next updateUI builds a fresh one.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		hasViews = false;

		holderTagSettings = null;
		btChangePicture = null;
		btChangeName = null;
		btRate = null;
		btContact = null;
		btPrivacy = null;
		btTerms = null;
		btNotification = null;
		tvNotification = null;
		btChangePassword = null;
		btRestore = null;
		btLogout = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		DataController.getInstance(getActivity()).checkOldApp();
	}

	private void rateApp() {
		String packageName = getActivity().getPackageName();
		// The market scheme opens the store app. The flags keep the store page out of this app's
		// task and history.
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// When no app handles the market scheme, the same package page is opened as a web URL
		// instead.
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
								  	 Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	private void restore() {
		Analytics.logContentView(new ContentViewEvent()
				.putContentName("Restore purchase"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.settings_restore);
		// checkOldApp decides the dialog: true shows the restored message with the app name, false
		// offers to download the other package.
		if( DataController.getInstance(getActivity()).checkOldApp() ) {
			builder.setMessage(String.format(getString(R.string.dialog_message_restored), getString(R.string.app_name)))
					.setPositiveButton(R.string.dialog_button_close, null)
					.show();
		} else {
			builder.setMessage(getString(R.string.dialog_message_restore))
					.setPositiveButton(R.string.dialog_button_download, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Misc.downloadApp(getActivity(), "com.altadex.gazmoji");
						}
					})
					.setNegativeButton(R.string.dialog_button_cancel, null)
					.show();
		}
	}

	private void contact() {
		// setType clears the mailto data set above, so the chooser is matched by the
		// message/rfc822 type, which targets email apps.
		Intent i = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		i.setType("message/rfc822");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ getResources().getString(R.string.settings_contact_email) });
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.contact_us));

		try {
			startActivity(Intent.createChooser(i, getString(R.string.contact_us)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	private void openurl(int title, String url) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(Intent.createChooser(browserIntent, getString(title)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "Unable open web page", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public String getTitle(Context context) {
		return "Settings";
	}

	/**
	 * Rebuilds tagList from the user's extra parameters. Every tag is kept so a later put sends
	 * the full set. The classification id is compared as a decimal string, and the last match of
	 * each id wins. A null array leaves the list empty and the two fields unchanged.
	 */
	private void fetchTags() {
		tagList.clear();
		FormTag[] formTags;
		formTags = KES.shared().getAccountManager().getUser().extra_parameters;
		if (formTags != null) {
			for (int i = 0; i < formTags.length; i++) {
				if ("35".equals(Integer.toString(formTags[i].classification_id)))
					nameTag = formTags[i];
				if ("37".equals(Integer.toString(formTags[i].classification_id)))
					avatarTag = formTags[i];
				tagList.add(formTags[i]);
			}
		}
	}

	private void changeName() {
		// No new edit can start while a put or upload is in flight.
		if (!updatingTags) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.change_name);

			final EditText input = new EditText(getContext());
			input.setMaxLines(1);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			input.setText(nameTag.tag_value);
			input.setSelectAllOnFocus(true);
			builder.setView(input);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String newName = input.getText().toString();
					//keep only the leading letters of the name
					for (int i = 0; i < newName.length(); i++) {
						// For example, "Mary-Jo" becomes "Mary" and "Ann Lee" becomes "Ann", while
						// "7x" becomes empty.
						char c = newName.charAt(i);
						if (Character.isWhitespace(c) || !Character.isLetter(c)) {
							newName = newName.substring(0, i);
							break;
						}
					}
					// An empty result, or a name equal to the current one, sends nothing.
					if (newName.length() != 0) {
						if (!nameTag.tag_value.equals(newName)) {
							// nameTag is the same object held in tagList, so this assignment is
							// what updateTags sends.
							nameTag.tag_value = newName;
							updateTags();
						}
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	private void changePicture() {
		if (!updatingTags) {
			new AlertDialog.Builder(getContext())
					.setTitle(R.string.change_picture)
					.setPositiveButton(R.string.dialog_button_gallery, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both the gallery and the camera are keyed by fragmentID, so the
							// result arrives at galleryControllerListener.
							galleryControllerInterface.getGalleryController().openGallery(fragmentID);
						}
					})
					.setNegativeButton(R.string.dialog_button_camera, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							galleryControllerInterface.getGalleryController().takePicture(fragmentID);
						}
					})
					.setNeutralButton(R.string.dialog_button_cancel, null)
					.show();
		}
	}

	/**
	 * The busy flag is raised before the put so the dialog appears. It stays raised until
	 * onFormTags reports a put result.
	 */
	private void updateTags() {
		updatingTags = true;
		FormTag[] formTags = new FormTag[tagList.size()];
		tagList.toArray(formTags);
		KES.shared().getAccountManager().putFormTags(formTags);
		updateUI();
	}

	private void logout() {
		// Only registered users can log out; for others the click does nothing. loggingout is
		// cleared by onUserChanged once the user is no longer registered.
		if (KES.shared().getAccountManager().getUser().isRegistered()) {
			loggingout = true;
			updateUI();
			KES.shared().getAccountManager().logout();
			Toast.makeText(getContext(), "Logged out", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * One dialog is shared by both flags. It is hidden rather than dismissed when neither flag is
	 * set, so it can be reused. Its message is fixed when it is first created.
	 */
	private void updateUI() {
		if (!updatingTags && !loggingout) {
			if (progressDialog != null)
				progressDialog.hide();
		} else {
			if (updatingTags) {
				if (progressDialog == null)
					progressDialog = ProgressDialog.show(getContext(), "Please wait", "Updating profile", true);
				progressDialog.show();
			}
			if (loggingout) {
				if (progressDialog == null)
					progressDialog = ProgressDialog.show(getContext(), "Please wait", "Logging out", true);
				progressDialog.show();
			}
		}
	}

	private void setNotificationText() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The "key_notification" preference defaults to false, which shows the off text.
		boolean notificationPref = sharedPref.getBoolean("key_notification", false);
		if( notificationPref )
			tvNotification.setText(R.string.notification_on);
		else
			tvNotification.setText(R.string.notification_off);
	}

	private void toggleNotification() {
	}

	/**
	 * Registered in onCreate. Only logout, password change and form tag results act here; the
	 * other callbacks are empty.
	 */
	AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
		@Override
		public void onUserChanged(User user) {
			if (loggingout) {
				if (!user.isRegistered()) {
					loggingout = false;
					updateUI();
				}
			}
		}

		@Override
		public void onLoggingIn() {
		}

		@Override
		public void onLoginFail(Exception e) {
		}

		@Override
		public void onPasswordChange(boolean success, Exception e) {
			// The message is chosen by whether e is null, not by the success flag.
			int id = e == null ? R.string.passwordchangesuccess : R.string.passwordchangefail;
			Toast.makeText(getContext(), id, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPasswordReset(boolean success, Exception e) {
		}

		@Override
		public void onInsufficientCredit() {

		}

		@Override
		public void onFormTags(FormTag[] tags, Exception e, boolean putResult) {
			// Only put results clear the busy flag; fetch results are ignored. The failure toast
			// needs the view to exist.
			if (putResult) {
				updatingTags = false;
				updateUI();
				if (e != null)
					if (hasViews)
						Toast.makeText(getContext(), "Failed to update profile", Toast.LENGTH_SHORT).show();
			}
		}
	};

	GalleryController.GalleryControllerListener galleryControllerListener = new GalleryController.GalleryControllerListener() {
		@Override
		public void onPictureSelected(String filePath) {
			// The chosen file is uploaded in the background. The busy flag is raised at once, so
			// the dialog covers the upload and the later put.
			ParseFile parseFile = new ParseFile(new File(filePath));
			parseFile.saveInBackground(new SaveAvatar(parseFile));
			updatingTags = true;
			updateUI();
		}
	};

	/**
	 * Keeps the ParseFile so its URL can be read once the save completes.
	 */
	class SaveAvatar implements SaveCallback {
		ParseFile parseFile;

		public SaveAvatar(ParseFile parseFile) {
			this.parseFile = parseFile;
		}

		@Override
		public void done(ParseException e) {
			// Uploads that finish after the view is destroyed only clear the busy flag. The tag
			// keeps its previous URL.
			if (hasViews) {
				if (e != null) {
					Toast.makeText(getContext(), "Failed to upload file", Toast.LENGTH_SHORT).show();
				} else {
					// The uploaded file's URL becomes the avatar tag value. It is sent with the
					// rest of tagList through updateTags, which keeps the busy flag raised until
					// onFormTags reports the put.
					avatarTag.tag_value = parseFile.getUrl();
					// The activity gets the new avatar URL before the put is confirmed.
					mainActivity.setUserAvatar(avatarTag.tag_value);
					updateTags();
					return;
				}
			}
			// Reached on upload failure or when the view is gone: no put follows, so the flag is
			// lowered here.
			updatingTags = false;
			updateUI();
		}
	}

	/**
	 * Dispatches by view identity. A button missing from the layout leaves its field null, so it
	 * never matches.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == btRate)
				rateApp();
			else if (v == btRestore)
				restore();
			else if (v == btContact)
				contact();
			else if (v == btNotification)
				toggleNotification();
			else if (v == btTerms)
				openurl(R.string.terms, getString(R.string.settings_terms));
			else if (v == btPrivacy)
				openurl(R.string.privacy, getString(R.string.settings_privacy));
			else if (v == btChangeName)
				changeName();
			else if (v == btChangePicture)
				changePicture();
			else if (v == btLogout)
				logout();
			else if (v == btChangePassword)
				mainActivity.onChangePasswordClicked();
		}
	};
}
