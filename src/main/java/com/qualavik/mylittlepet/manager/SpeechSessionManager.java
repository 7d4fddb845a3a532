/*
 * Runs a single shared voice-input session for one pet control at a time. startSession checks the
 * control, recognizer availability and the microphone permission, then schedules recognition
 * through chained DelayedCommands. The chosen SpeechInput reports back through the SpeechListener
 * callbacks here. A result is matched against localized phrase patterns for launching an app, web
 * search, SMS and dialing, and anything unmatched is handed to the pet's speech scenario. Failures
 * use up a retry budget and reschedule. stopSession restores volume, clears recordingPet and
 * dispatches the end events. Every delayed step checks recordingPet and does nothing once it is
 * null, so clearing it cancels pending restarts.
 */
package com.qualavik.mylittlepet.manager;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.c.PhoneNumberLookupTask;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjSpeechControl;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.speech.RecognizerSpeechInput;
import com.qualavik.mylittlepet.speech.RecorderSpeechInput;
import com.qualavik.mylittlepet.speech.SpeechInput;
import com.qualavik.mylittlepet.speech.SpeechListener;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.etc.ReqPermissionActivity;
import util.Dialogs;
import util.Logger;
import util.PrefStore;
import util.StringHelper;
import util.UrlUtil;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SpeechSessionManager implements SpeechListener, EventDispatcher.EventObserver
{
	/**
	 * Retry budget restored at each session start, pet change and recognized result. onFailed
	 * subtracts 2 for a Timeout and 1 for other errors. From 5, three timeouts go 5, 3, 1, -1, and
	 * the next startRecognition ends the session.
	 */
	final static int initialRetries = 5;
	final static int defaultRetryDelay = 1000;		// 1초
	/**
	 * Fallback for errorRetryDelay when the "SpeechErrorRetryDelay" config value is absent.
	 */
	final static long defaultErrorRetryDelay = 1000;	// 1초

	/**
	 * Created lazily by the first getInstance call.
	 */
	static SpeechSessionManager instance = null;
	int retriesLeft = initialRetries;
	/**
	 * Milliseconds to wait before a non-first recognition attempt. A value of 0 or less makes
	 * scheduleRecognition start immediately.
	 */
	long errorRetryDelay = defaultErrorRetryDelay;

	/**
	 * Control that owns the running session; null means no session. Delayed callbacks and most
	 * listener callbacks return early when it is null.
	 */
	ObjSpeechControl recordingPet = null;
	SpeechInput.SpeechType speechType = null;
	boolean sessionActive = false;
	/**
	 * Candidates from the latest result. They are passed to the pet control for normalization
	 * before matching, and callCommand reads them directly.
	 */
	String[] lastRecognizedTexts = null;
	SpeechInput speechInput = null;
	/**
	 * Set only when an activity permission request with code 25 is outstanding, so
	 * onRequestPermissionsResult ignores unrelated results.
	 */
	boolean awaitingPermission = false;

	/**
	 * Static, so the recognizer prompt shows at most once until one of its buttons clears the
	 * flag.
	 */
	static boolean googlePromptShown = false;

	/**
	 * Localized trigger phrases, loaded once by loadPatterns. The matching methods pass them to
	 * String.indexOf, which throws on null, so init must run before any result arrives.
	 */
	static String executePattern1;
	static String executePattern2;
	static String searchPattern1;
	static String searchPattern2;
	static String searchPattern3;

	static String petNamePattern1;
	static String smsPattern1;
	static String smsPattern2;
	static String sayingPattern1;

	static String callPattern1;
	static String callPattern2;
	static String callPattern3;
	static String callPattern4;


	public static SpeechSessionManager getInstance()	{
		if (instance == null)
			instance = new SpeechSessionManager();
		return instance;
	}

	/**
	 * Reads the configurable retry delay and loads the phrase patterns. Call it once before
	 * starting sessions.
	 */
	public void init(Context context)	{
		errorRetryDelay = PrefStore.getConfigLong(context, "SpeechErrorRetryDelay", defaultErrorRetryDelay);
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "SpeechErrorRetryDelay : " + errorRetryDelay);
		loadPatterns();
	}

	/**
	 * Sends one string through the normal result path. recordingPet must be non-null, because
	 * onResultRecognizedStrings calls it directly.
	 */
	public void simulateRecognizedVoice(String voice)	{
		ArrayList<String> dummyList = new ArrayList<String>();
		dummyList.add(voice);
		onResultRecognizedStrings(dummyList);
	}

	/**
	 * recordEvent true begins a new user session. False continues one and requires petControl to
	 * already own it. The permission check comes after the fields are stored, so a deferred grant
	 * can restart with the same control and type.
	 */
	public void startSession(BaseActivity activity, ObjSpeechControl petControl, SpeechInput.SpeechType requestType, boolean recordEvent)	{
		if (petControl == null)	{
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_SPEECH, "No PetControl");
			return;
		}
		else if (!recordEvent && recordingPet != petControl)	{
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_SPEECH, "Invalid Pet Control");
			return;
		}

		// The Recognizer type needs a system recognition service. Without one the user is prompted
		// instead of a session starting.
		if (requestType == SpeechInput.SpeechType.Recognizer && !SpeechRecognizer.isRecognitionAvailable(AppState.getInstance().getContext()))	{
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_SPEECH, "No Speech Module");
			showGoogleAppPrompt();
			return;
		}

		recordingPet = petControl;
		speechType = requestType;
		retriesLeft = initialRetries;

		// False means a permission request is in flight. The session restarts later through
		// onRequestPermissionsResult or event 78.
		if (!requestAudioPermission(activity))
			return;

		if (recordEvent)	{
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_SPEECH, "Session Started");
			EventDispatcher.getInstance().dispatchEvent(73, null);

			if (speechType == SpeechInput.SpeechType.Recognizer)	{
				// Volume type 1 mutes once per session here. Types above 1 mute on every attempt
				// inside startRecognition.
				if (PetUtils.SPEECH_VOLUME_TYPE == 1)
					VolumeControl.getInstance().muteVolume(0);
			}
		}
		// isFirst follows recordEvent. A new session waits only the 200 ms volume delay, while a
		// continuation also waits errorRetryDelay first.
		scheduleRecognition(false, recordEvent, false);
	}

	/**
	 * A null fromControl stops whatever session is running. Otherwise only the owning control can
	 * stop it. isError chooses between the error UI and hiding the speech UI.
	 */
	public void stopSession(ObjSpeechControl fromControl, boolean isError)	{
		if (recordingPet == null)
			return;
		if (fromControl != null && recordingPet != fromControl)
			return;

		if (PetUtils.SPEECH_VOLUME_TYPE != 0 && speechType == SpeechInput.SpeechType.Recognizer)	{
			// Type 3 restores volume at once. The other nonzero types restore it after 1000 ms.
			if (PetUtils.SPEECH_VOLUME_TYPE != 3)	// 일정시간 후 원복할 경우,
				VolumeControl.getInstance().restoreVolume(1000);
			else
				VolumeControl.getInstance().restoreVolume(0);
		}
		stopSpeechInput();

		// The control is kept locally because recordingPet is cleared before the UI call.
		// endSessionActive only dispatches event 33 while recordingPet is non-null, so it must run
		// before the clear.
		ObjSpeechControl lastPetControl = recordingPet;
		endSessionActive();
		recordingPet = null;

		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_SPEECH, "Session Stopped");
		EventDispatcher.getInstance().dispatchEvent(74, null);

		if (isError)	{
			lastPetControl.showSpeechErrorUI();
		}
		else	{
			lastPetControl.hideSpeechUI();
		}
	}

	/**
	 * Moves a running session to another control without dispatching the stop and start events.
	 * The old UI is hidden, input is stopped, volume is reset and the retry budget is refreshed.
	 * Recognition then restarts on the new control through the 200 ms first-start path.
	 */
	public void changePet(ObjSpeechControl newPetControl)	{
		if (recordingPet == null || recordingPet == newPetControl)
			return;

		recordingPet.hideSpeechUI();
		recordingPet = newPetControl;

		if (PetUtils.SPEECH_VOLUME_TYPE != 0 && speechType == SpeechInput.SpeechType.Recognizer)	{
			VolumeControl.getInstance().restoreVolume(0);
		}
		stopSpeechInput();
		endSessionActive();
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_SPEECH, "Session Stopped");

		retriesLeft = initialRetries;
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_SPEECH, "Session Started");
		if (speechType == SpeechInput.SpeechType.Recognizer)	{
			if (PetUtils.SPEECH_VOLUME_TYPE == 1)
				VolumeControl.getInstance().muteVolume(0);
		}

		scheduleRecognition(false, true, false);
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_SPEECH, "Pet Changed : " + newPetControl.getObjId());
	}

	public ObjSpeechControl getRecordingPet()	{
		return recordingPet;
	}

	public SpeechInput.SpeechType getSpeechType()	{
		return speechType;
	}

	public long getErrorRetryDelay()	{
		return errorRetryDelay;
	}

	public void setErrorRetryDelay(long errorRetryDelay)	{
		this.errorRetryDelay = errorRetryDelay;
	}

	public String[] getLastRecognizedTexts()	{
		return lastRecognizedTexts;
	}

	/**
	 * Handles only request code 25 while a request is pending and the first permission is
	 * RECORD_AUDIO. The grant is then re-checked through checkSelfPermission instead of reading
	 * grantResults.
	 */
	public boolean onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)	{
		if (requestCode == 25 && awaitingPermission)	{
			if (permissions == null || !Manifest.permission.RECORD_AUDIO.equals(permissions[0]))
				return false;
			awaitingPermission = false;
			startSessionAfterPermission();
			return true;
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.M)
	void startSessionAfterPermission()	{
		Context context = AppState.getInstance().getContext();
		if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)	{
			startSession(null, recordingPet, speechType, true);
		}
		else
			recordingPet = null;
	}

	/**
	 * Returns true on API levels below M or when already granted. With no activity to ask from, it
	 * opens ReqPermissionActivity in a fresh task and waits for event 78. Removing the observer
	 * before adding it keeps repeated requests from stacking registrations.
	 */
	boolean requestAudioPermission(BaseActivity activity)	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		Context context = (activity != null ? activity : AppState.getInstance().getContext());
		if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)	{
			return true;
		}

		if (activity == null)	{
			EventDispatcher.getInstance().unregisterObserver(78, this);
			EventDispatcher.getInstance().registerObserver(78, this);

			Intent intent = new Intent(context, ReqPermissionActivity.class);
			intent.putExtra("permission", Manifest.permission.RECORD_AUDIO);
			intent.putExtra("message", PetUtils.getResString(R.string.etc_permission_audio));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
		else	{
			awaitingPermission = true;
			activity.requestPermission(Manifest.permission.RECORD_AUDIO, R.string.etc_permission_audio, 25);
		}
		return false;
	}

	protected void showGoogleAppPrompt()	{
		if (googlePromptShown)
			return;

		Context context = AppState.getInstance().getContext();
		// The confirm dialog is drawn as a system window from the application context, so it is
		// skipped without overlay permission. The flag then stays false and a later attempt can
		// try again.
		if (!UrlUtil.checkCanDrawOverlays(context))
			return;

		googlePromptShown = true;
		Dialogs.showSystemConfirm(AppState.getInstance().getContext(), PetUtils.getResString(R.string.etc_alert_need_google_app), PetUtils.getResString(R.string.common_button_navigate), PetUtils.getResString(R.string.common_button_cancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Either button clears the flag, so the prompt can appear again the next time
					// recognition is unavailable.
					googlePromptShown = false;
					try {
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.setData(Uri.parse("market://details?id=com.google.android.googlequicksearchbox"));
						AppState.getInstance().getContext().startActivity(it);
					} catch (Throwable e) {
					}
				}
			}
			,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					googlePromptShown = false;
				}
			});
	}

	///////////////////////////////////////////////////////////////

	void loadPatterns()	{
		// executePattern1 serves as the loaded marker for every pattern.
		if (executePattern1 != null)
			return;
		executePattern1 = PetUtils.getResString(R.string.voice_pattern_execute1);
		executePattern2 = PetUtils.getResString(R.string.voice_pattern_execute2);
		searchPattern1 = PetUtils.getResString(R.string.voice_pattern_search1);
		searchPattern2 = PetUtils.getResString(R.string.voice_pattern_search2);
		searchPattern3 = PetUtils.getResString(R.string.voice_pattern_search3);

		petNamePattern1 = PetUtils.getResString(R.string.voice_pattern_petname1);
		smsPattern1 = PetUtils.getResString(R.string.voice_pattern_sms1);
		smsPattern2 = PetUtils.getResString(R.string.voice_pattern_sms2);
		sayingPattern1 = PetUtils.getResString(R.string.voice_pattern_saying1);

		callPattern1 = PetUtils.getResString(R.string.voice_pattern_call1);
		callPattern2 = PetUtils.getResString(R.string.voice_pattern_call2);
		callPattern3 = PetUtils.getResString(R.string.voice_pattern_call3);
		callPattern4 = PetUtils.getResString(R.string.voice_pattern_call4);
	}

	/**
	 * Always releases the previous input first. recordEvent actually carries the scheduler's
	 * noEvent flag. When onFailed passed a non-null message, the tag is 1, and exhausted retries
	 * end through stopSession(null, true) with the error UI. forRetry false marks the start of a
	 * visible attempt: it shows the start UI, sets sessionActive and dispatches event 32.
	 */
	void startRecognition(boolean forRetry, boolean recordEvent)	{
		stopSpeechInput();

		if (retriesLeft <= 0)	{
			stopSession(null, recordEvent);
			return;
		}

		if (!forRetry)
			recordingPet.showSpeechStartUI();

		switch (speechType)	{
			case Recognizer:
				speechInput = new RecognizerSpeechInput();
				break;
			case Recorder:
				speechInput = new RecorderSpeechInput();
				break;
		}

		if (speechType == SpeechInput.SpeechType.Recognizer)	{
			// For volume types above 1, the first attempt restores volume before muting again.
			// Retries only re-mute.
			if (PetUtils.SPEECH_VOLUME_TYPE > 1)	{
				if (!forRetry)
					VolumeControl.getInstance().restoreVolume(0);
				VolumeControl.getInstance().muteVolume(0);
			}
		}

		speechInput.setListener(this);
		speechInput.start(AppState.getInstance().getContext());

		if (!forRetry)	{
			sessionActive = true;
			EventDispatcher.getInstance().dispatchEvent(32, true);
		}
	}

	/**
	 * forRetry and noEvent travel in each command's data and tag, so the callbacks read them from
	 * the command instead of capturing locals. With the default 1000 ms delay, a failed attempt
	 * restarts about 1200 ms later: 1000 ms of error delay, then the 200 ms volume delay.
	 */
	void scheduleRecognition(boolean forRetry, boolean isFirst, boolean noEvent)	{
		if (!isFirst)	{
			if (errorRetryDelay > 0)	{
				final DelayedCommand delay = new DelayedCommand(errorRetryDelay);
				delay.setData(forRetry);
				delay.setTag(noEvent ? 1 : 0);
				delay.setOnCommandResult(new Command.CommandListener() {
					@Override
					public void onCommandCompleted(Command command) {
						if (recordingPet == null)
							return;

						final DelayedCommand volumeDelay = new DelayedCommand(200);
						volumeDelay.setData(command.getData());
						volumeDelay.setTag(command.getTag());
						volumeDelay.setOnCommandResult(new Command.CommandListener() {
							@Override
							public void onCommandCompleted(Command command) {
								if (recordingPet == null)
									return;
								startRecognition((boolean) command.getData(), command.getTag() == 1);
							}
						});
						volumeDelay.execute();
					}
				});
				delay.execute();
			}
			else
				startRecognition(forRetry, noEvent);
		}
		else	{
			final DelayedCommand volDelay = new DelayedCommand(200);
			volDelay.setData(forRetry);
			volDelay.setTag(noEvent ? 1 : 0);
			volDelay.setOnCommandResult(new Command.CommandListener() {
				@Override
				public void onCommandCompleted(Command command) {
					if (recordingPet == null)
						return;
					startRecognition((boolean) command.getData(), command.getTag() == 1);
				}
			});
			volDelay.execute();
		}
	}

	/**
	 * Dispatches event 33 once per active period. A repeated call finds sessionActive false and
	 * does nothing.
	 */
	void endSessionActive()	{
		if (recordingPet != null && sessionActive)	{
			sessionActive = false;
			EventDispatcher.getInstance().dispatchEvent(33, null);
		}
	}

	/**
	 * Safe to call repeatedly, since the field is nulled after stopping.
	 */
	void stopSpeechInput()	{
		if (speechInput != null)	{
			speechInput.stop();
			speechInput = null;
		}
	}

	///////////////////////////////////////////////////////////////
	boolean tryOpenAppCommand(String[] texts)	{
		// For each candidate, executePattern1 is checked before executePattern2. The text after
		// the match goes through extractLocalString and is lowercased to look up a package. A true
		// result needs both a package and a successful launch; otherwise the next candidate is
		// tried.
		for (String text : texts)	{
			int pos = -1;
			int lenPatt = 0;
			pos = text.indexOf(executePattern1);
			if (pos == -1)	{
				pos = text.indexOf(executePattern2);
				if (pos == -1)
					continue;
				lenPatt = executePattern2.length();
			}
			else
				lenPatt = executePattern1.length();
			String tail = text.substring(pos + lenPatt).trim();
			String appName = StringHelper.extractLocalString(tail).toLowerCase();		// appName은 무조건 로컬명칭으로
			String packageName = AppState.getInstance().getPackageNameForAppName(appName);
			if (packageName != null)	{
				if (launchApp(packageName))	{
					return true;
				}
			}
		}
		return false;
	}

	boolean trySearchCommand(String[] texts)	{
		for (String text : texts)	{
			int pos = -1;
			int lenPatt = 0;
			// Patterns are checked in order 1, 2, 3, and the first one found decides where the
			// query starts.
			pos = text.indexOf(searchPattern1);
			if (pos == -1)	{
				pos = text.indexOf(searchPattern2);
				if (pos == -1)	{
					pos = text.indexOf(searchPattern3);
					if (pos == -1)
						continue;
					lenPatt = searchPattern3.length();
				}
				else
					lenPatt = searchPattern2.length();
			}
			else
				lenPatt = searchPattern1.length();
			String tail = text.substring(pos + lenPatt).trim();
			// A trigger phrase with nothing after it is not a search, so the next candidate is
			// tried.
			if (tail.length() == 0)
				continue;

			// Removes the literal placeholder so it does not end up in the query.
			text = tail.replace("[PET_NAME]", "");

			try {
				// The query is URL-encoded before being put into the search URL template. UTF-8 is
				// always supported, so the catch is not expected to run.
				text = URLEncoder.encode(text, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String url = String.format(PetUtils.getResString(R.string.etc_url_search_web), text);

			Context context = AppState.getInstance().getContext();
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.setData(Uri.parse(url));
			context.startActivity(it);

			// Event 30 is shared with launchApp and signals that another app was opened.
			EventDispatcher.getInstance().dispatchEvent(30, null);
			return true;
		}

		return false;
	}

	boolean launchApp(String packageName)	{
		try {
			Context context = AppState.getInstance().getContext();
			// Any exception while resolving or starting the launch intent becomes false, so
			// tryOpenAppCommand moves on to the next candidate.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			context.startActivity(intent);
			EventDispatcher.getInstance().dispatchEvent(30, null);
			return true;
		} catch (Throwable ex)	{
		}
		return false;
	}

	///////////////////////////////////////////////////////////////

	boolean trySmsCommand(String[] texts)	{
		// After the SMS trigger, the text before sayingPattern1 is the recipient and the text
		// after it is the body. For "<sms1> Kim <saying1> hello", name is "Kim" and body is
		// "hello". Without the saying pattern, the whole tail is the name and the body stays null.
		// It returns true once a name is non-empty, before the lookup completes.
		for (String text : texts)	{
			int pos = text.indexOf(smsPattern1);
			int lenPatt = 0;
			if (pos == -1)	{
				pos = text.indexOf(smsPattern2);
				if (pos == -1)
					continue;
				lenPatt = smsPattern2.length();
			}
			else	{
				lenPatt = smsPattern1.length();
			}

			String tail = text.substring(pos + lenPatt).trim();
			String nameString = null;
			String body = null;
			pos = tail.indexOf(sayingPattern1);
			if (pos == -1)	{
				nameString = tail.trim();
			}
			else	{
				body = tail.substring(pos + sayingPattern1.length()).trim();
				nameString = tail.substring(0, pos).trim();
			}

			if (!StringHelper.isEmpty(nameString))	{
				sendSmsToContact(nameString, body);
				return true;
			}
		}

		return false;
	}

	void sendSmsToContact(String name, String msg)	{
		// Stores the spoken name in the shared static field, where the pet control can reach it.
		ObjSpeechControl.currentContactName = name;
		PhoneNumberLookupTask lookup = new PhoneNumberLookupTask(name);
		lookup.setData(msg);
		lookup.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				// The message travels in the command's data. A null number still opens the
				// composer, just without an address.
				String phoneNumber = ((PhoneNumberLookupTask)command).getContact().phoneNumber;
				String body = (String)command.getData();
				sendSms(phoneNumber, body);
			}
		});
		lookup.execute();
	}

	/**
	 * Extras are added only when present. A failed launch is ignored, and event 38 is dispatched
	 * either way.
	 */
	void sendSms(String phoneNumber, String body)	{
		Intent it = new Intent(Intent.ACTION_VIEW);;
		it.setType("vnd.android-dir/mms-sms" );
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		if (phoneNumber != null)
			it.putExtra("address", phoneNumber);
		if (body != null)
			it.putExtra("sms_body", body);
		try {
			AppState.getInstance().getContext().startActivity(it);
		} catch (Throwable e) {
		}
		EventDispatcher.getInstance().dispatchEvent(38, null);
	}

	/**
	 * Tries the four call patterns in order and handles only the first candidate that matches. It
	 * always returns false, so the result handler goes on to its scenario path. For "<call1>"
	 * alone, dialNumber(null) stops the session first, and the handler then returns at its null
	 * check.
	 */
	boolean callCommand()	{
		for (String text : lastRecognizedTexts)	{
			int pos = text.indexOf(callPattern1);
			int len = 0;
			if (pos == -1)	{
				pos = text.indexOf(callPattern2);
				if (pos == -1)	{
					pos = text.indexOf(callPattern3);
					if (pos == -1)	{
						pos = text.indexOf(callPattern4);
						if (pos == -1)
							continue;
						len = callPattern4.length();
					}
					else
						len = callPattern3.length();
				}
				else
					len = callPattern2.length();
			}
			else
				len = callPattern1.length();

			String tail = text.substring(pos + len).trim();
			if (StringHelper.isEmpty(tail))	{	// "call"
				dialNumber(null);
				return false;
			}
			else	{
				callContact(tail);
			}
			return false;
		}

		return false;
	}

	/**
	 * Records the contact name, then looks up its number. An empty number makes the owning pet
	 * play "noTarget" if a session still exists; otherwise the number is dialed.
	 */
	void callContact(String contactName)	{
		ObjSpeechControl.currentContactName = contactName;

		PhoneNumberLookupTask lookup = new PhoneNumberLookupTask(contactName);
		lookup.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				String phoneNumber = ((PhoneNumberLookupTask)command).getContact().phoneNumber;
				if (StringHelper.isEmpty(phoneNumber))	{
					ObjSpeechControl petControl = getRecordingPet();
					if (petControl != null)
						petControl.playNewScenarioByEvent("noTarget", true);
				}
				else	{
					dialNumber(phoneNumber);
				}
			}
		});
		lookup.execute();
	}

	/**
	 * ACTION_DIAL only opens the dialer, and a null number opens it empty. The session is stopped
	 * only after the dialer starts; if the launch fails, the session stays running.
	 */
	void dialNumber(String phoneNumber)	{
		Intent it;
		if (phoneNumber == null)
			it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
		else
			it = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			AppState.getInstance().getContext().startActivity(it);
		} catch (Throwable e)	{
			return;
		}

		stopSession(null, false);
	}

	///////////////////////////////////////////////////////////////

	@Override
	public void onResultRecognizedStrings(ArrayList<String> recognizedStrings) {
		// Any result counts as success, so the retry budget is refreshed before matching.
		retriesLeft = initialRetries;

		lastRecognizedTexts = recognizedStrings.toArray(new String[0]);
		recordingPet.normalizeRecognizedTexts(lastRecognizedTexts);
		// Short-circuit order sets priority: app launch, then search, then SMS, then call. Only a
		// true result ends the session here.
		if (tryOpenAppCommand(lastRecognizedTexts) ||
				trySearchCommand(lastRecognizedTexts) ||
				trySmsCommand(lastRecognizedTexts) ||
					callCommand())	{
			stopSession(null, false);
		}
		else	{
			// 다른 방법으로 처리 시도
			ObjSpeechControl petControl = getRecordingPet();
			if (petControl == null)
				return;
			// startRecognition muted for volume types above 1, so volume is restored before the
			// pet plays its response.
			if (speechType == SpeechInput.SpeechType.Recognizer)	{
				if (PetUtils.SPEECH_VOLUME_TYPE > 1)
					VolumeControl.getInstance().restoreVolume(0);
			}

			petControl.playNewScenarioByEvent("speech", lastRecognizedTexts, true, null);

			Scenario currentScenario = petControl.getCurrentScenario();
			// Event 28 carries the scenario's selected parameter, or the first recognized
			// candidate when the parameter is the default.
			if (currentScenario.canApplyEvent("speech"))	{
				if (!currentScenario.isDefaultEventsParam())	{
					EventDispatcher.getInstance().dispatchEvent(28, currentScenario.getSelectedEventParam());
				}
				else	{
					EventDispatcher.getInstance().dispatchEvent(28, lastRecognizedTexts[0]);
				}
				petControl.showSpeechPlayUI();
			}
		}
	}

	@Override
	public void onPartialRecognizedStrings(ArrayList<String> recognizedStrings) {
		// Partial results are not matched against any pattern; they are only forwarded as event
		// 55.
		EventDispatcher.getInstance().dispatchEvent(55, recognizedStrings);
	}

	@Override
	public void onFailed(SpeechListener.SpeechError error, String message) {
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_SPEECH, "onFailed : " + error);

		ObjControl control = recordingPet;
		if (control == null)
			return;

		// Recorder mode gives immediate feedback through the "recordError" scenario before
		// retrying.
		if (speechType == SpeechInput.SpeechType.Recorder)	{
			control.playNewScenarioByEvent("recordError", true);
		}

		retriesLeft -= (error == SpeechListener.SpeechError.Timeout ? 2 : 1);
		// The toast appears only on the failure that exhausts the budget. Rescheduling still
		// happens, and startRecognition then ends the session.
		if (retriesLeft <= 0 && message != null)	{
			Toast.makeText(AppState.getInstance().getContext(), message, Toast.LENGTH_LONG).show();
		}
		scheduleRecognition(true, false, message != null);
		// Event 75 is limited to timeout and no-match failures.
		if (error == SpeechError.Timeout || error == SpeechError.NoMatch)	{
			EventDispatcher.getInstance().dispatchEvent(75, null);
		}
	}

	@Override
	public void onRecordStarted() {
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_SPEECH, "onRecordStarted");
	}

	@Override
	public void onRecordSucceeded() {
		// Ends the active period. In Recorder mode the pet plays "recordEnd" and shows the play
		// UI.
		if (recordingPet == null)
			return;

		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_SPEECH, "onRecordSucceeded");
		endSessionActive();

		if (speechType == SpeechInput.SpeechType.Recorder)	{
			recordingPet.playNewScenarioByEvent("recordEnd", true);
			recordingPet.showSpeechPlayUI();
		}
	}

	@Override
	public void onEventDispatched(int eventId, Object data) {
		// Registered only for event 78 by requestAudioPermission. It unregisters on first
		// delivery, so each permission round restarts the session at most once.
		EventDispatcher.getInstance().unregisterObserver(78, this);
		startSessionAfterPermission();
	}
}
