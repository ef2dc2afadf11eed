/*
 * Robolectric tests of MainActivity, driven as a user would drive it: tapping views, picking rows
 * in its dialogs, clicking menu items and sending media keys, audio-focus changes and broadcasts.
 * Each test then reads back the views, fields, spoken-text lists and started intents. Settings are
 * written to the app's SharedPreferences before launch(). studyEnglish makes en-US the first
 * language for every test, and a test may add or clear keys after that. Each engine reports
 * SpeechEngineShadow.initStatus to onInit, so engineWorks resets it after each test. Time moves
 * only when the main looper is idled, and idleFor covers the pauses between numbers.
 */
package com.calririx.numbertrainer;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import speechengine.SpeechEngineShadow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What MainActivity does, each part as a user meets it, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Display names of the three locales the speech engine holds voices for, as the language labels
   * and picker rows show them.
   */
  static final String ENGLISH = "English (United States)";
  static final String FRENCH = "French (France)";
  static final String GERMAN = "German (Germany)";

  /**
   * The controller is kept so that settingsComeBackOnTheNextLaunch can take the first activity
   * through its teardown.
   */
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void studyEnglish() {
    // commit() rather than apply() writes the value at once, so it is in place before launch()
    // reads it.
    prefs().putString(MainActivity.prefFirstVoice, "en-US").commit();
  }

  @After
  public void engineWorks() {
    // initStatus is static and shared by every engine in the run. Without this reset, a test with
    // a failing engine would carry its status into the next test.
    SpeechEngineShadow.initStatus = TextToSpeech.SUCCESS;
  }

  @Test
  public void launchRestoresDefaultsAndStartsBothEngines() {
    launch();
    assertEquals("Number Trainer Free Edition", activity.getSupportActionBar().getTitle());
    assertEquals("1", text(R.id.txtNumber));
    assertEquals("1", text(R.id.txtStartAt));
    assertEquals("10", text(R.id.txtStopAt));
    assertEquals(4, activity.seekDelay.getProgress());
    assertFalse(activity.random.isChecked());
    assertEquals(TextToSpeech.SUCCESS, activity.firstVoiceInitStatus);
    assertEquals(TextToSpeech.SUCCESS, activity.secondVoiceInitStatus);
    // Without the full edition installed, the launch must not hand off to any other activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void launchStartsTheFullEditionWhenInstalled() throws Exception {
    // Registers a launcher activity under the full edition's package, which MainActivity is
    // expected to start at launch.
    ComponentName full = new ComponentName(MainActivity.packageFull, "Main");
    ShadowPackageManager packages =
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.addActivityIfNotPresent(full);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(full, launcher);
    launch();
    assertEquals(full, shadowOf(activity).getNextStartedActivity().getComponent());
  }

  @Test
  public void firstRunSetsTheDeviceLanguageAndAsksForOneToStudy() {
    // With no saved language, the first run must fall back to the device locale, which is en-US by
    // default under Robolectric.
    prefs().clear().commit();
    launch();
    assertEquals(ENGLISH, text(R.id.txtFirstLang));
    AlertDialog picker = dialog(R.id.txtFirstLang);
    assertEquals("A language to study", dialogTitle(picker));
    // The picker rows follow the order English, French, German.
    assertEquals(ENGLISH, picker.getListView().getAdapter().getItem(0));
    assertEquals(FRENCH, picker.getListView().getAdapter().getItem(1));
    assertEquals(GERMAN, picker.getListView().getAdapter().getItem(2));
  }

  @Test
  public void playCountsUpToTheStopThenWrapsToTheStart() {
    // Stop is 3 and the current number is 2. The first play moves to 3, and the next play wraps to
    // the start, 1, instead of going on to 4.
    prefs().putString(MainActivity.prefNumberEnd, "3").putInt(MainActivity.prefCurrentNumber, 2)
        .commit();
    launch();
    play();
    assertEquals("3", text(R.id.txtNumber));
    play();
    assertEquals("1", text(R.id.txtNumber));
    assertEquals(List.of("3", "1"), spoken(activity.firstVoiceTTS));
  }

  @Test
  public void theSecondVoiceTranslatesButNeverAfterAReplay() {
    prefs().putString(MainActivity.prefSecondVoice, "fr-FR").commit();
    launch();
    play();
    // At slider progress 4 the pause is 500 ms, so this idle covers the gap before the second
    // voice speaks the translation.
    idleFor(500);
    assertEquals(List.of("2"), spoken(activity.secondVoiceTTS));
    // Tapping the number replays it. After five seconds the first engine has said "2" twice, but
    // the second engine still only once.
    activity.findViewById(R.id.txtNumber).performClick();
    idleFor(5000);
    assertEquals(List.of("2", "2"), spoken(activity.firstVoiceTTS));
    assertEquals(List.of("2"), spoken(activity.secondVoiceTTS));
  }

  @Test
  public void aSecondLanguageLikeTheFirstIsNotSpoken() {
    launch();
    play();
    idleFor(5000);
    // Only the first language is saved, and the second engine must stay silent even after a long
    // wait.
    assertEquals(List.of(), spoken(activity.secondVoiceTTS));
  }

  @Test
  public void randomDrawsWithinTheRangeNeverTwiceInARow() {
    prefs().putBoolean(MainActivity.prefRandom, true).putString(MainActivity.prefNumberEnd, "3")
        .commit();
    launch();
    Set<String> drawn = new HashSet<>();
    String previous = text(R.id.txtNumber);
    // Thirty draws from 1 to 3: no draw may repeat the one before it, and all three values must
    // show up.
    for (int i = 0; i < 30; i++) {
      play();
      String number = text(R.id.txtNumber);
      assertNotEquals(previous, number);
      drawn.add(previous = number);
    }
    assertEquals(Set.of("1", "2", "3"), drawn);
    // Once random is switched off, the test expects the next play to give the start, 1, whatever
    // was drawn last.
    activity.random.performClick();
    play();
    assertEquals("1", text(R.id.txtNumber));
  }

  @Test
  public void randomWithStartNotBelowStopGivesTheStart() {
    // Start equals stop, so random has only one value. It gives 5 each time, even though that
    // repeats the previous number.
    prefs().putBoolean(MainActivity.prefRandom, true).putString(MainActivity.prefNumberStart, "5")
        .putString(MainActivity.prefNumberEnd, "5").commit();
    launch();
    play();
    play();
    assertEquals(List.of("5", "5"), spoken(activity.firstVoiceTTS));
  }

  @Test
  public void tappingTheNumberReplaysItUnlessSpeechOrAutoplayRuns() {
    launch();
    activity.findViewById(R.id.txtNumber).performClick();
    // The second tap comes while the first utterance is still unfinished, because its onDone has
    // not run yet, so the tap is ignored.
    activity.findViewById(R.id.txtNumber).performClick();
    assertEquals(List.of("1"), spoken(activity.firstVoiceTTS));
    idleFor(5000);
    activity.findViewById(R.id.txtNumber).performClick();
    assertEquals(List.of("1", "1"), spoken(activity.firstVoiceTTS));
    idleFor(5000);
    // While autoplay runs, a tap on the number adds no utterance.
    activity.autoplay.performClick();
    int spokenBefore = spoken(activity.firstVoiceTTS).size();
    idle();
    activity.findViewById(R.id.txtNumber).performClick();
    assertEquals(spokenBefore, spoken(activity.firstVoiceTTS).size());
  }

  @Test
  public void autoplaySpeaksNumberAfterNumberUntilSwitchedOff() {
    launch();
    // Turning autoplay on hides the play button, activates the media session and asks for audio
    // focus with the activity as listener.
    activity.autoplay.performClick();
    assertEquals(View.INVISIBLE, activity.fabPlay.getVisibility());
    assertTrue(activity.mediaSession.isActive());
    assertEquals(activity, audio().getLastAudioFocusRequest().listener);
    idle();
    assertEquals("See if you can understand without looking at the screen.", snackbar());
    idleFor(5000);
    // Autoplay starts from 1 and speaks 2 first. Five simulated seconds at the default pause give
    // exactly six numbers.
    assertEquals(List.of("2", "3", "4", "5", "6", "7"), spoken(activity.firstVoiceTTS));
    activity.autoplay.performClick();
    assertEquals(View.VISIBLE, activity.fabPlay.getVisibility());
    assertFalse(activity.mediaSession.isActive());
    assertEquals(activity, audio().getLastAbandonedAudioFocusListener());
    // The first wait lets any utterance already under way finish. The second shows that no new
    // number starts.
    idleFor(5000);
    int spokenAfterOff = spoken(activity.firstVoiceTTS).size();
    idleFor(5000);
    assertEquals(spokenAfterOff, spoken(activity.firstVoiceTTS).size());
  }

  @Test
  public void theSliderSetsThePause() {
    launch();
    activity.seekDelay.setProgress(0);
    // The slider values are not evenly spaced: progress 0 gives 2500 ms, 4 gives 500 ms and 5
    // gives 100 ms.
    assertEquals(2500, activity.getDelayMilliSeconds());
    activity.seekDelay.setProgress(4);
    assertEquals(500, activity.getDelayMilliSeconds());
    activity.seekDelay.setProgress(5);
    assertEquals(100, activity.getDelayMilliSeconds());
  }

  @Test
  public void startAtOffersTheUpgradeInTheFreeEdition() {
    launch();
    // In the free edition a new start brings up the upgrade snackbar, and the start stays at 1.
    assertEquals("Start at", submit(R.id.txtStartAt, "5"));
    assertEquals("Ready to get serious?", snackbar());
    assertEquals("1", text(R.id.txtStartAt));
    snackbarAction("Upgrade");
    // The snackbar's action opens the full edition's store page.
    assertEquals("market://details?id=com.example.numbertrainer.full",
        shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void emptyStartAtChangesNothing() {
    launch();
    // Empty input comes back as null and is ignored: no snackbar appears and the start stays the
    // same.
    submit(R.id.txtStartAt, "");
    assertNull(snackbar());
    assertEquals("1", text(R.id.txtStartAt));
  }

  @Test
  public void stopAtOffersTheUpgradeInTheFreeEdition() {
    launch();
    assertEquals("Stop at", submit(R.id.txtStopAt, "20"));
    assertEquals("Ready to get serious?", snackbar());
    assertEquals("10", text(R.id.txtStopAt));
  }

  // What lies behind the free-edition check, called directly.
  @Test
  public void sensibleEndIsTheNextSizeAboveTheStart() {
    launch();
    // Called directly, without the dialog, to fix the end computed for three different starts.
    assertEquals(29, activity.calcSensibleEnd(25));
    assertEquals(19, activity.calcSensibleEnd(10));
    assertEquals(1099, activity.calcSensibleEnd(1000));
  }

  @Test
  public void pickingTheFirstLanguageSetsItAndRestartsAtTheStart() {
    // A saved current number of 7 must not survive a change of language: the next play gives the
    // start.
    prefs().putInt(MainActivity.prefCurrentNumber, 7).commit();
    launch();
    pick(R.id.txtFirstLang, 1);
    assertEquals(FRENCH, text(R.id.txtFirstLang));
    play();
    // The engine sets the locale's offline voice when the language is set, so the voice's locale
    // shows which engine language is in use.
    assertEquals("fr-FR", activity.firstVoiceTTS.getVoice().getLocale().toLanguageTag());
    assertEquals(List.of("1"), spoken(activity.firstVoiceTTS));
  }

  @Test
  public void pickingTheSecondLanguageSetsIt() {
    launch();
    pick(R.id.txtSecondLang, 2);
    assertEquals(GERMAN, text(R.id.txtSecondLang));
    assertEquals("de-DE", activity.secondVoiceTTS.getVoice().getLocale().toLanguageTag());
  }

  // The voice choice: offline voices first, network ones only where there are none, and a
  // language the engine lacks falls back to the device locale.
  @Test
  public void voicesAreChosenOfflineFirst() {
    launch();
    // English has two offline voices and one network voice, and only the offline ones are kept.
    assertEquals(2, activity.currentLocaleVoices.size());
    for (Voice voice : activity.currentLocaleVoices) {
      assertFalse(voice.isNetworkConnectionRequired());
    }
    // German has only a network voice, so that voice is kept.
    activity.setFirstVoice(Locale.GERMANY);
    assertEquals(1, activity.currentLocaleVoices.size());
    assertTrue(activity.currentLocaleVoices.get(0).isNetworkConnectionRequired());
    // The engine holds no Japanese voice, so the choice falls back to the device locale, English,
    // with its two offline voices.
    activity.setFirstVoice(Locale.JAPAN);
    assertEquals(ENGLISH, text(R.id.txtFirstLang));
    assertEquals(2, activity.currentLocaleVoices.size());
  }

  @Test
  public void reverseSwapsTheLanguages() {
    prefs().putString(MainActivity.prefFirstVoice, "fr-FR")
        .putString(MainActivity.prefSecondVoice, "de-DE").commit();
    launch();
    shadowOf(activity).clickMenuItem(R.id.action_reverse);
    assertEquals(GERMAN, text(R.id.txtFirstLang));
    assertEquals(FRENCH, text(R.id.txtSecondLang));
    play();
    assertEquals("de-DE", activity.firstVoiceTTS.getVoice().getLocale().toLanguageTag());
  }

  @Test
  public void menuOpensSpeechSettingsAndTheStore() {
    launch();
    shadowOf(activity).clickMenuItem(R.id.action_tts_settings);
    assertEquals("com.android.settings.TTS_SETTINGS",
        shadowOf(activity).getNextStartedActivity().getAction());
    shadowOf(activity).clickMenuItem(R.id.action_store);
    assertEquals("market://details?id=com.example.numbertrainer.free",
        shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void restartSpeechStopsAutoplayAndStartsNewEngines() {
    launch();
    activity.autoplay.performClick();
    TextToSpeech oldFirst = activity.firstVoiceTTS;
    // Restarting speech switches autoplay off, shuts the old engine down and puts a new instance
    // in its place.
    shadowOf(activity).clickMenuItem(R.id.action_restart_tts);
    assertFalse(activity.autoplay.isChecked());
    assertTrue(engine(oldFirst).isShutdown());
    assertNotSame(oldFirst, activity.firstVoiceTTS);
    // Autoplay had reached 2 before the restart. The number survives the restart, so the next play
    // gives 3.
    idleFor(5000);
    play();
    assertEquals(List.of("3"), spoken(activity.firstVoiceTTS));
  }

  @Test
  public void restartIsSkippedWhileAnEngineStarts() {
    // Only create() runs, so the onInit posted by the engine has not yet been delivered. The
    // engine is still starting, and the restart must leave it alone.
    activity = Robolectric.buildActivity(MainActivity.class).create().get();
    TextToSpeech starting = activity.firstVoiceTTS;
    shadowOf(activity).clickMenuItem(R.id.action_restart_tts);
    assertSame(starting, activity.firstVoiceTTS);
    assertFalse(engine(starting).isShutdown());
  }

  @Test
  public void mediaKeysDriveAutoplayAndTheNumbers() throws Exception {
    launch();
    // The framework session's callback binder is read by reflection. Calling onMediaButton on it
    // feeds keys to the session as the system would.
    ISessionCallback session =
        ReflectionHelpers.getField(activity.mediaSession.getMediaSession(), "mCbStub");
    mediaKey(session, KeyEvent.KEYCODE_MEDIA_PLAY);
    assertTrue(activity.autoplay.isChecked());
    mediaKey(session, KeyEvent.KEYCODE_MEDIA_PAUSE);
    assertFalse(activity.autoplay.isChecked());
    idleFor(5000);
    int spokenBefore = spoken(activity.firstVoiceTTS).size();
    // Next moves on and speaks the new number. Previous then speaks that same number again, so
    // both utterances match.
    mediaKey(session, KeyEvent.KEYCODE_MEDIA_NEXT);
    String number = text(R.id.txtNumber);
    idleFor(5000);
    mediaKey(session, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    List<String> spoken = spoken(activity.firstVoiceTTS);
    assertEquals(List.of(number, number), spoken.subList(spokenBefore, spoken.size()));
  }

  @Test
  public void audioFocusChangesStopOrResumeSpeech() {
    launch();
    activity.autoplay.performClick();
    AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;
    // A short loss of focus stops speech but keeps autoplay on and does not give up focus.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertTrue(engine(activity.firstVoiceTTS).isStopped());
    assertTrue(activity.autoplay.isChecked());
    assertNull(audio().getLastAbandonedAudioFocusListener());
    // Regaining focus resumes autoplay. Autoplay had spoken 2 when it started, so the next number
    // is 3.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals("3", text(R.id.txtNumber));
    // A lasting loss of focus switches autoplay off.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertFalse(activity.autoplay.isChecked());
  }

  @Test
  public void headphonesOutStopsSpeech() {
    launch();
    activity.autoplay.performClick();
    // ACTION_AUDIO_BECOMING_NOISY is the broadcast sent when audio is about to switch to the
    // loudspeaker, as when headphones are unplugged. The idle lets the activity's receiver handle
    // it.
    activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    idle();
    assertTrue(engine(activity.firstVoiceTTS).isStopped());
    assertFalse(activity.mediaSession.isActive());
    assertEquals(activity, audio().getLastAbandonedAudioFocusListener());
  }

  @Test
  public void settingsComeBackOnTheNextLaunch() {
    launch();
    pick(R.id.txtFirstLang, 1);
    pick(R.id.txtSecondLang, 2);
    activity.seekDelay.setProgress(1);
    activity.random.performClick();
    play();
    String number = text(R.id.txtNumber);
    // Saving state and then pausing, stopping and destroying the activity takes it through a full
    // exit. The next launch has to restore everything from what was persisted.
    controller.saveInstanceState(new Bundle()).pause().stop().destroy();
    launch();
    assertEquals(number, text(R.id.txtNumber));
    assertEquals(1, activity.seekDelay.getProgress());
    assertTrue(activity.random.isChecked());
    assertEquals(FRENCH, text(R.id.txtFirstLang));
    assertEquals(GERMAN, text(R.id.txtSecondLang));
    // Start and stop stay at the free edition's defaults.
    assertEquals("1", text(R.id.txtStartAt));
    assertEquals("10", text(R.id.txtStopAt));
  }

  @Test
  public void aMissingEngineAsksForOneAndStopsAutoplay() {
    // The engine reports ERROR to onInit, as when no engine is present.
    SpeechEngineShadow.initStatus = TextToSpeech.ERROR;
    launch();
    assertEquals("A Text to Speech engine is required.", snackbar());
    snackbarAction("Get Google TTS");
    assertEquals("market://details?id=com.google.android.tts",
        shadowOf(activity).getNextStartedActivity().getDataString());
    // With no working engine, autoplay will not switch on and the snackbar appears again.
    activity.autoplay.performClick();
    assertFalse(activity.autoplay.isChecked());
    assertEquals("A Text to Speech engine is required.", snackbar());
    // The test only needs the reverse action to complete without throwing while the engines have
    // failed.
    shadowOf(activity).clickMenuItem(R.id.action_reverse);
  }

  @Test
  public void otherEngineStatusesAreToasted() {
    // ERROR_NOT_INSTALLED_YET gets its own toast. ERROR_NETWORK, whose value is -6, falls through
    // to the generic toast, which shows the status code.
    SpeechEngineShadow.initStatus = TextToSpeech.ERROR_NOT_INSTALLED_YET;
    launch();
    assertEquals("Downloading language data.", ShadowToast.getTextOfLatestToast());
    SpeechEngineShadow.initStatus = TextToSpeech.ERROR_NETWORK;
    launch();
    assertEquals("Ah, this android does not want to talk! Code -6",
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aLanguageWithoutVoicesIsReported() {
    // The saved tag has a language but no region.
    prefs().putString(MainActivity.prefFirstVoice, "en").commit();
    launch();
    play();
    assertEquals("Your device does not have a voice for this language.", snackbar());
  }

  // Helpers

  static SharedPreferences.Editor prefs() {
    // The preferences file is named after the package and opened in private mode, so the test can
    // write settings into it before launch.
    Context app = RuntimeEnvironment.getApplication();
    return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit();
  }

  void launch() {
    // Each launch builds a fresh activity. The idle delivers the posted onInit calls, so both
    // engines are ready before the test continues.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    idle();
  }

  static void idle() {
    shadowOf(getMainLooper()).idle();
  }

  static void idleFor(long millis) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  void play() {
    activity.fabPlay.performClick();
    idle();
  }

  String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Shadow.extract gives the shadow installed on this TextToSpeech, which holds the spoken-text
   * list and the stopped and shutdown flags.
   */
  static ShadowTextToSpeech engine(TextToSpeech tts) {
    return Shadow.extract(tts);
  }

  static List<String> spoken(TextToSpeech tts) {
    return engine(tts).getSpokenTextList();
  }

  ShadowAudioManager audio() {
    return shadowOf(activity.getAudioManager());
  }

  AlertDialog dialog(int requestCode) {
    idle();
    // Each dialog's fragment is tagged with its request code as a string, and here the request
    // code is the id of the view that was tapped.
    DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("" + requestCode);
    return (AlertDialog) fragment.getDialog();
  }

  static String dialogTitle(AlertDialog dialog) {
    // alertTitle is AppCompat's own id for the AlertDialog title view.
    return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle))
        .getText().toString();
  }

  /** Taps the view, types the text into the editor that opens and taps OK; gives its title. */
  String submit(int id, String typed) {
    activity.findViewById(id).performClick();
    AlertDialog editor = dialog(id);
    ((EditText) editor.findViewById(R.id.textEditor)).setText(typed);
    editor.getButton(Dialog.BUTTON_POSITIVE).performClick();
    idle();
    return dialogTitle(editor);
  }

  /** Taps the language label and the picker's row. */
  void pick(int id, int row) {
    activity.findViewById(id).performClick();
    AlertDialog picker = dialog(id);
    // The row is passed as both position and id, the same way a real click in the list would pass
    // them.
    picker.getListView().performItemClick(null, row, row);
    idle();
  }

  String snackbar() {
    idle();
    // Returns null when no snackbar is on screen.
    TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
    return message == null ? null : message.getText().toString();
  }

  void snackbarAction(String label) {
    TextView action = activity.findViewById(android.support.design.R.id.snackbar_action);
    assertEquals(label, action.getText().toString());
    action.performClick();
  }

  static void mediaKey(ISessionCallback session, int keyCode) throws Exception {
    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    // Only an ACTION_DOWN event is sent. The idle lets whatever the session posts run before the
    // test checks the result.
    session.onMediaButton("com.android.systemui", 0, 0, intent, 0, null);
    idle();
  }
}
