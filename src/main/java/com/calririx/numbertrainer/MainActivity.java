/*
 * Runs a number-listening drill: it speaks numbers from a user-chosen range in a study language
 * through one text-to-speech engine and, when a second language is set, speaks the same number
 * again through a second engine. Each engine starts asynchronously, and its onInit records a
 * status that the speaking and voice-setting methods check first, then restores the saved
 * language. playNext picks the next number, sequential or random, and speaks it with the play mode
 * as utterance id. The engines' completion listeners read that id to decide whether to chain the
 * translation and, while the autoplay switch is on, the next number after the seek bar's delay.
 * The autoplay switch is where continuous play starts and stops, and media buttons, audio focus
 * changes and headphone unplugging either set it or stop the engines. Range, delay, order, current
 * number and languages are kept in shared preferences, written when instance state is saved and
 * read back in onCreate.
 */
package com.calririx.numbertrainer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class MainActivity extends AppCompatActivity
    implements DialogFragmentDismissedListener, AudioManager.OnAudioFocusChangeListener {

  static String TAG = "NumberTrainer";
  /**
   * The seven pref keys name entries in the shared preferences file named after the package;
   * onSaveInstanceState writes them, and onCreate and the two onInit callbacks read them.
   */
  static String prefNumberStart = "prefNumberStart"; // Synonymous with LowerBound
  static String prefNumberEnd = "prefNumberEnd"; //Synonymous with UpperBound
  static String prefSecondsDelay = "prefSecondsDelay";
  static String prefRandom = "prefRandom";
  static String prefFirstVoice = "prefFirstVoice";
  static String prefSecondVoice = "prefSecondVoice";
  static String prefCurrentNumber = "prefCurrentNumber";

  /**
   * Launch-intent lookups for these two package names drive the edition checks in onCreate.
   */
  static String packageFull = "com.example.numbertrainer.full";
  static String packageFree = "com.example.numbertrainer.free";

  /**
   * Passed as the utterance id of each speak call; the listeners compare it with modeReplay so
   * that a replay does not chain into a translation or the next number, and otherwise they pass it
   * along.
   */
  static String modeSingle = "modeSingle";
  static String modeReplay = "modeReplay";
  static String modeAutoplay = "modeAutoplay";

  /**
   * Set while an engine is being built and cleared at the end of its onInit, whatever the status;
   * the restart menu item acts only when both are clear.
   */
  boolean initializingFirstVoice = false;
  boolean initializingSecondVoice = false;
  /**
   * -1 until onInit reports; the speaking and voice methods proceed only when this equals
   * TextToSpeech.SUCCESS, and the restart sets it back to -1 so nothing uses an engine that is
   * being rebuilt.
   */
  int firstVoiceInitStatus = -1;
  int secondVoiceInitStatus = -1;

  /**
   * Range ends offered by calcSensibleEnd, in ascending order; it returns the first entry larger
   * than the new start, so a start of 15 yields 19 and a start of 1000 yields 1099.
   */
  static final int[] sizeTable = {
      10, 19, 29, 39, 49,
      99, 199, 299, 399, 499,
      999, 1099,
      9999, 99999, 999999, 9999999,
      99999999, 999999999, Integer.MAX_VALUE};

  /**
   * Lets media buttons control play; its callback sets the autoplay switch or plays directly, and
   * the switch listener activates and deactivates it.
   */
  MediaSessionCompat mediaSession;
  PlaybackStateCompat.Builder stateBuilder;
  MediaControllerCompat mediaController;

  /**
   * Sorted by display name in getSupportedLanguagesLollipop, with localeLabels holding the names
   * at the same indexes, so a position picked in the language dialog indexes straight into
   * locales. localeLabels starts empty, so a dialog opened before the engine is ready gets an
   * empty list.
   */
  Locale[] locales;
  String[] localeLabels = new String[0];

  /**
   * Voices of the first engine for the current first language: offline ones if any exist, else
   * network ones. setFirstVoice refills it, shuffleFirstVoice samples it, and while it is empty
   * playNext refuses to speak.
   */
  ArrayList<Voice> currentLocaleVoices;

  TextView display;
  TextView startAt;
  TextView stopAt;
  TextView firstLang;
  TextView secondLang;

  TextView lblSlow;
  TextView lblFast;
  SeekBar seekDelay;
  Switch random;
  Switch autoplay;

  FloatingActionButton fabPlay;
  BroadcastReceiver noisyReceiver;
  TextToSpeech firstVoiceTTS;
  TextToSpeech secondVoiceTTS;

  /**
   * The number last shown and spoken, or one below the start after resetToLowerBound; it is saved
   * with the other prefs.
   */
  int currentNumber;

  CoordinatorLayout rootCoordinator;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Crash reporting is set up here, before any of the later Crashlytics.log calls.
    Fabric.with(this, new Crashlytics());
    setContentView(R.layout.activity_main);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // Free builds get a title suffix.
    if (isFreePackage()) {
      getSupportActionBar().setTitle(getString(R.string.app_name) + " Free Edition");
    }

    // When the full edition is also installed, the free one launches it right away; the setup
    // below still runs.
    if (isFullInstalled() && isFreePackage()) {
      Intent intent = getFullIntent();
      startActivity(intent);
    }

    display = findViewById(R.id.txtNumber);
    startAt = findViewById(R.id.txtStartAt);
    stopAt = findViewById(R.id.txtStopAt);
    firstLang = findViewById(R.id.txtFirstLang);
    secondLang = findViewById(R.id.txtSecondLang);
    lblSlow = findViewById(R.id.lblSlow);
    lblFast = findViewById(R.id.lblFast);
    seekDelay = findViewById(R.id.seekDelay);
    random = findViewById(R.id.switchRandom);
    autoplay = findViewById(R.id.switchAutoplay);
    fabPlay = findViewById(R.id.fabPlay);
    rootCoordinator = findViewById(R.id.rootCoordinator);

    // Defaults apply on first launch: range 1 to 10, seek bar at 4, current number 1. The range is
    // stored as text and parsed wherever it is used.
    SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    startAt.setText(prefs.getString(prefNumberStart, "1"));
    stopAt.setText(prefs.getString(prefNumberEnd, "10"));
    seekDelay.setProgress(prefs.getInt(prefSecondsDelay, 4));
    currentNumber = prefs.getInt(prefCurrentNumber, 1);

    display.setText(currentNumber + "");

    // The listener is attached after the saved state is restored, so restoring does not fire it.
    // Turning random off resets to one below the start, so sequential play begins at the start
    // again.
    random.setChecked(prefs.getBoolean(prefRandom, false));
    random.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (!isChecked) {
          resetToLowerBound();
        }
      }
    });

    // The switch listener is where autoplay starts and stops; media session play and pause, focus
    // loss, the restart menu item and playNext's failure paths only set the switch.
    autoplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning off shows the play button again, deactivates the media session, gives up audio
        // focus and drops the noisy receiver; the catch absorbs an unregister of a receiver that
        // was already removed or never registered.
        if (!isChecked) {
          fabPlay.setVisibility(View.VISIBLE);
          mediaSession.setActive(false);
          getAudioManager().abandonAudioFocus(MainActivity.this);
          try {
            unregisterReceiver(noisyReceiver);
          } catch (Exception e) {
          }
        } else {
          fabPlay.setVisibility(View.INVISIBLE);
          mediaSession.setActive(true);
          // A new receiver is registered each time autoplay turns on. It unregisters itself after
          // the first noisy event, or when autoplay turns off or the activity closes; the catch
          // absorbs a second unregister.
          registerReceiver(noisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pauseAutoplayImmediately();
                try {
                  unregisterReceiver(this);
                } catch (Exception e) {
                }
              }
            }
          }, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

          // Play starts only when focus is granted; the first number is spoken here, and the
          // utterance listeners chain the rest.
          int result = getAudioManager().requestAudioFocus(MainActivity.this,
              AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

          if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            promptAutoplayInstructions();
            playNext(modeAutoplay);
          }
        }
      }
    });
    currentLocaleVoices = new ArrayList<Voice>();

    // Each field opens a dialog whose request code is the view id; the result comes back to
    // onDialogFragmentDismissed, which dispatches on that id.
    startAt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextEditDialogFragment.showDialog(R.id.txtStartAt, "Start at", startAt.getText().toString(),
            InputType.TYPE_CLASS_NUMBER, getSupportFragmentManager());
      }
    });
    stopAt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextEditDialogFragment.showDialog(R.id.txtStopAt, "Stop at", stopAt.getText().toString(),
            InputType.TYPE_CLASS_NUMBER, getSupportFragmentManager());
      }
    });
    // The language pickers list localeLabels; the picked position maps back into locales by index.
    firstLang.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RadioPickerDialogFragment.showDialog(R.id.txtFirstLang, "Select a language", localeLabels, null, getSupportFragmentManager());
      }
    });
    secondLang.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RadioPickerDialogFragment.showDialog(R.id.txtSecondLang, "Select a language", localeLabels, null, getSupportFragmentManager());
      }
    });

    // FLAG_HANDLES_MEDIA_BUTTONS and the listed actions let headset and system controls send play,
    // pause, next and previous.
    mediaSession = new MediaSessionCompat(this, TAG);
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
    stateBuilder = new PlaybackStateCompat.Builder()
        .setActions(
            PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
    mediaSession.setPlaybackState(stateBuilder.build());

    // Play and pause only set the switch, so its listener does the work; skip to next speaks one
    // number without autoplay, and previous goes through the same guards as the replay button.
    mediaSession.setCallback(new MediaSessionCompat.Callback() {
      @Override
      public void onPlay() {
        super.onPlay();
        autoplay.setChecked(true);
      }

      @Override
      public void onPause() {
        super.onPause();
        autoplay.setChecked(false);
      }

      @Override
      public void onSkipToNext() {
        super.onSkipToNext();
        playNext(modeSingle);
      }

      @Override
      public void onSkipToPrevious() {
        super.onSkipToPrevious();
        replayClicked(null);
      }
    });

    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
    mediaSession.setMediaButtonReceiver(pendingIntent);

    // Registering the controller with the activity ties this session to the activity's media key
    // handling.
    mediaController = new MediaControllerCompat(this, mediaSession);
    MediaControllerCompat.setMediaController(this, mediaController);

    // Both engines start asynchronously; until their onInit runs, the statuses stay -1 and any
    // play attempt shows the engine prompt instead.
    initFirstVoice();
    initTranslationVoice();

    // The full edition offers to uninstall a free copy it finds installed.
    if (!isFreePackage() && isFreeInstalled()) {
      promptFreeUninstall();
    }
  }

  AudioManager getAudioManager() {
    return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
  }

  NotificationManager getNotificationManager() {
    return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Builds the study-language engine; the listener installed here drives the chain from a spoken
   * number to its translation or to the next number.
   */
  private void initFirstVoice() {
    initializingFirstVoice = true;
    // Initialize text-to-speech. This is an asynchronous operation.
    // The OnInitListener (second argument) is called after initialization completes.
    firstVoiceTTS = new TextToSpeech(this,
        new TextToSpeech.OnInitListener() {
          @Override
          public void onInit(int status) {
            // Stored first, because setFirstVoice below acts only once this equals SUCCESS.
            MainActivity.this.firstVoiceInitStatus = status;
            if (status == TextToSpeech.SUCCESS) {

              firstVoiceTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                  // onDone may run off the UI thread; posting to the main looper lets the
                  // follow-up read the views, and the delay spaces the number from whatever
                  // follows it.
                  new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      // A translation plays when a second language label is set and differs from
                      // the first, unless this was a replay; with autoplay on, the next number
                      // then comes from the second engine's onDone. Without a translation,
                      // autoplay waits a second delay before the next number, so the gap is two
                      // delays: with the seek bar at 4 that is 500 ms twice, 1000 ms between
                      // numbers.
                      if (secondLang.getText().length() > 0
                          && !Objects.equals(firstLang.getText(), secondLang.getText())
                          && !Objects.equals(utteranceId, modeReplay)) {
                        playTranslation(utteranceId);
                      }

                      else if (autoplay.isChecked() && !Objects.equals(utteranceId, modeReplay)) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                          @Override
                          public void run() {
                            playNext(utteranceId);
                          }
                        }, getDelayMilliSeconds());
                      }

                    }
                  }, getDelayMilliSeconds());               }

                @Override
                public void onError(String utteranceId) {
                }
              });

              // Must run before the dialog below and before any picker result, since both depend
              // on locales and localeLabels.
              getSupportedLanguagesLollipop();

              // Recall prefs:
              SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
              // A saved language tag restores the choice. With none, the device locale is set and
              // the picker asks for a study language, and its result arrives in
              // onDialogFragmentDismissed under txtFirstLang.
              String restoredTag = prefs.getString(prefFirstVoice, null);
              if (restoredTag == null) {
                setFirstVoice(Locale.getDefault());

                // Initial install?  Ask what language to study:
                RadioPickerDialogFragment.showDialog(R.id.txtFirstLang, "A language to study", localeLabels, null, getSupportFragmentManager());
              } else {
                setFirstVoice(Locale.forLanguageTag(restoredTag));
              }
            } else if (status == TextToSpeech.ERROR_NOT_INSTALLED_YET) {
              // Each failure leaves the status unequal to SUCCESS, so playNext keeps prompting
              // instead of speaking.
              Toast.makeText(MainActivity.this, "Downloading language data.", Toast.LENGTH_LONG).show();
            } else if (status == TextToSpeech.ERROR) {
              promptInstallGoogleTTS();
            } else {
              Toast.makeText(MainActivity.this, "Ah, this android does not want to talk! Code " + status, Toast.LENGTH_LONG).show();
            }

            // Cleared whatever the outcome, so the restart menu item becomes usable again.
            initializingFirstVoice = false;
          }

        } // TextToSpeech.OnInitListener()
    );
  }


  /**
   * Builds the translation engine. Unlike the first engine it reports no failure: its status just
   * stays unequal to SUCCESS, and translations are skipped.
   */
  private void initTranslationVoice() {
    initializingSecondVoice = true;
    // Initialize text-to-speech. This is an asynchronous operation.
    // The OnInitListener (second argument) is called after initialization completes.

    secondVoiceTTS = new TextToSpeech(this,
        new TextToSpeech.OnInitListener() {
          @Override
          public void onInit(int status) {
            MainActivity.this.secondVoiceInitStatus = status;
            if (status == TextToSpeech.SUCCESS) {
              secondVoiceTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                  // Only autoplay continues after a translation. The id passed on, such as
                  // translate-modeAutoplay, becomes the next utterance id and never equals
                  // modeReplay.
                  if (autoplay.isChecked()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        playNext(utteranceId);
                      }
                    }, getDelayMilliSeconds());
                  }
                }

                @Override
                public void onError(String utteranceId) {

                }
              });
              // Recall prefs:
              SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
              String restoredTag = prefs.getString(prefSecondVoice, null);
              // With no saved tags, both engines get the device locale, so the labels match and no
              // translation plays until a different second language is picked.
              if (restoredTag == null) {
                setSecondVoice(Locale.getDefault());
              } else {
                setSecondVoice(Locale.forLanguageTag(restoredTag));
              }
            }
            initializingSecondVoice = false;

        }
    }
    );
  }

  /**
   * Reads the languages the first engine offers and sorts them by display name, so the picker list
   * reads alphabetically.
   */
  private void getSupportedLanguagesLollipop() {
    //noinspection AndroidLintNewApi
    Set<Locale> localeSet = firstVoiceTTS.getAvailableLanguages();
    locales = localeSet.toArray(new Locale[localeSet.size()]);

    Arrays.sort(locales, new Comparator<Locale>() {
      @Override
      public int compare(Locale o1, Locale o2) {
        return o1.getDisplayName().compareTo(o2.getDisplayName());
      }
    });

    Crashlytics.log(Log.DEBUG, TAG, "Available locales: " + TextUtils.join(", ", locales));
    ArrayList<String> temp = new ArrayList<String>();
    for (Locale locale : locales) {
      temp.add(locale.getDisplayName());
    }
    // localeLabels matches locales index for index, which onDialogFragmentDismissed relies on.
    localeLabels = temp.toArray(new String[localeSet.size()]);
  }

  /**
   * Maps the seek bar to a pause: progress 5 gives 100 ms, and otherwise each step below 5 adds
   * 500 ms, so 4 gives 500 ms and 0 gives 2500 ms.
   */
  int getDelayMilliSeconds() {
    return seekDelay.getProgress()==5 ? 100 : (5-seekDelay.getProgress()) * 500;
  }

  /**
   * Sets the number one below the start so the next playNext increment lands on the start itself.
   */
  void resetToLowerBound() {
    currentNumber = Integer.parseInt(startAt.getText().toString());
    currentNumber--;
  }

  /**
   * Picks a number from start to stop inclusive that differs from the current one, drawing again
   * on a repeat. If stop is not above start, only start is possible, so it is taken directly and
   * the loop is skipped, since it could never find a different value. Example: start 1, stop 2 and
   * current 1 always yields 2.
   */
  void newRandomNumber() {
    // random spread
    int min = Integer.parseInt(startAt.getText().toString());
    int max = Integer.parseInt(stopAt.getText().toString());
    if (max <= min) {
      currentNumber = min;
    } else {
      int prev = currentNumber;
      while (prev == currentNumber) {
        currentNumber = ThreadLocalRandom.current().nextInt(min, max + 1);
      }
    }
  }

  void reverseLanguages() {
    // Swaps by the locales of the engines' current voices. The label texts are rewritten by the
    // two setters. An engine that has not reported SUCCESS has no voice, and nothing is swapped.
    if (firstVoiceInitStatus == TextToSpeech.SUCCESS
        && secondVoiceInitStatus == TextToSpeech.SUCCESS) {
      Locale tempLocale = firstVoiceTTS.getVoice().getLocale();
      setFirstVoice(secondVoiceTTS.getVoice().getLocale());
      setSecondVoice(tempLocale);
    }
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_tts_settings:
        // Opens the system text-to-speech settings screen through its settings action string.
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
      case R.id.action_reverse:
        reverseLanguages();
        return super.onOptionsItemSelected(item);
      case R.id.action_store:
        visitStoreCurrent();
        return true;
      case R.id.action_restart_tts:
        // Skipped while either engine is still initializing. Autoplay is turned off first so
        // chained callbacks do not keep speaking while the engines are shut down and rebuilt. As at
        // launch, the new engines' onInit sets their statuses and clears the initializing flags.
        if (!initializingFirstVoice && !initializingSecondVoice) {
          initializingFirstVoice = true;
          initializingSecondVoice = true;
          autoplay.setChecked(false);
          firstVoiceTTS.shutdown();
          secondVoiceTTS.shutdown();
          firstVoiceInitStatus = -1;
          secondVoiceInitStatus = -1;
          initFirstVoice();
          initTranslationVoice();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onDialogFragmentDismissed(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      // requestCode is the id of the view that opened the dialog. Unparsable input throws inside
      // the try and is dropped with no change.
      if (requestCode == R.id.txtStartAt) {
        try {

          String newBoxStart = data.getStringExtra("new_value");
          int newStart = Integer.parseInt(newBoxStart);
          // In the free edition range changes are not applied, and an upgrade prompt shows
          // instead.
          if (isFreePackage()) {
            promptPaid();
          } else {
            startAt.setText(newStart + "");
            int currentEnd = Integer.parseInt(stopAt.getText().toString());
            // A new start at or above the end pushes the end to the next table value: start 12
            // with end 10 gives end 19. The reset makes sequential play resume at the new start.
            if (currentEnd <= newStart) {
              stopAt.setText(calcSensibleEnd(newStart) + "");
            }
            resetToLowerBound();
          }
        } catch (Exception err) {
        }
      } else if (requestCode == R.id.txtStopAt) {
        try {
          String newBoxEnd = data.getStringExtra("new_value");
          int newEnd = Integer.parseInt(newBoxEnd);
          if (isFreePackage()) {
            promptPaid();
          } else {
            int currentStart = Integer.parseInt(startAt.getText().toString());
            // An end that is not above the start is refused with a message, which keeps start
            // below end.
            if (newEnd <= currentStart) {
              Toast.makeText(MainActivity.this, "Select a number larger than "
                  + startAt.getText(), Toast.LENGTH_SHORT).show();
            } else {
              stopAt.setText(newEnd + "");
            }
          }
        } catch (Exception err) {
        }
      } else if (requestCode == R.id.txtFirstLang) {
        // A new study language restarts the count at the start; the position, 0 if absent, indexes
        // locales, which is parallel to the labels shown.
        resetToLowerBound();
        setFirstVoice(locales[data.getIntExtra("new_value_position", 0)]);
      } else if (requestCode == R.id.txtSecondLang) {
        setSecondVoice(locales[data.getIntExtra("new_value_position", 0)]);
      }
    }
  }

  /**
   * Scans upward while start is at least the entry, so the first entry strictly larger is
   * returned: start 10 gives 19, because 10 is not larger than 10.
   */
  int calcSensibleEnd(int start) {
    // First table entry larger than start:
    int i=0;
    for(; start >= sizeTable[i]; i++) {  }
    return sizeTable[i];
  }


  /**
   * Applies a language to the first engine and rebuilds its voice list; nothing happens before the
   * engine reports SUCCESS.
   */
  void setFirstVoice(Locale locale) {
    if (firstVoiceInitStatus == TextToSpeech.SUCCESS) {
      Crashlytics.log(Log.DEBUG, TAG, "Setting first voice to: " + locale.toLanguageTag());
      int result = firstVoiceTTS.setLanguage(locale);

      // A language the engine lacks falls back to the device locale, and the label then names the
      // device locale.
      if (result == TextToSpeech.LANG_MISSING_DATA
          || result == TextToSpeech.LANG_NOT_SUPPORTED) {
        locale = Locale.getDefault();
        firstVoiceTTS.setLanguage(locale);
      }

      firstLang.setText(locale.getDisplayName());

      // Prefer voices that need no network connection.
      currentLocaleVoices.clear();
      //noinspection AndroidLintNewApi
      for (Voice voice : firstVoiceTTS.getVoices()) {
        // Voices are matched by exact language tag, so a voice for en-GB does not count for en-US.
        if (Objects.equals(voice.getLocale().toLanguageTag(), locale.toLanguageTag())
            && !voice.isNetworkConnectionRequired()) {
          currentLocaleVoices.add(voice);
        }
      }
      // If no offline voices available, take the network ones.
      if (currentLocaleVoices.size() == 0) {
        //noinspection AndroidLintNewApi
        for (Voice voice : firstVoiceTTS.getVoices()) {
          if (Objects.equals(voice.getLocale().toLanguageTag(), locale.toLanguageTag())
              && voice.isNetworkConnectionRequired()) {
            currentLocaleVoices.add(voice);
          }
        }
      }
      Crashlytics.log(Log.DEBUG, TAG, locale.toLanguageTag() + " voices: " + TextUtils.join(", ", currentLocaleVoices));

    }
  }

  /**
   * Same fallback as setFirstVoice, but no voice list is kept, so the translation is spoken by
   * whatever voice setLanguage selected.
   */
  void setSecondVoice(Locale locale) {
    if (secondVoiceInitStatus == TextToSpeech.SUCCESS) {

      Crashlytics.log(Log.DEBUG, TAG, "Setting second voice to: " + locale.toLanguageTag());
      int result = secondVoiceTTS.setLanguage(locale);

      if (result == TextToSpeech.LANG_MISSING_DATA
          || result == TextToSpeech.LANG_NOT_SUPPORTED) {
        locale = Locale.getDefault();
        secondVoiceTTS.setLanguage(locale);
      }
      secondLang.setText(locale.getDisplayName());
    }
  }

  /**
   * With two or more voices, a random one is set before each utterance, so successive numbers may
   * come in different voices; with zero or one, the engine keeps the voice setLanguage chose.
   */
  void shuffleFirstVoice() {
    if (currentLocaleVoices.size() > 1) {
      int pos = ThreadLocalRandom.current().nextInt(0, currentLocaleVoices.size());

      firstVoiceTTS.setVoice(currentLocaleVoices.get(pos));
    }
  }

  public void playClicked(View v) {
    playNext(modeSingle);
  }

  void showNotification() {
    MediaControllerCompat controller = mediaSession.getController();
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    builder
        .setContentIntent(controller.getSessionActivity())
        .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this,
            PlaybackStateCompat.ACTION_STOP))
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .addAction(
            new NotificationCompat.Action(
                android.R.drawable.ic_media_pause,
                getString(android.R.string.cancel),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                    PlaybackStateCompat.ACTION_PLAY_PAUSE)));

    getNotificationManager().notify(1, builder.build());
  }

  /**
   * Replays only when autoplay is off and neither engine is speaking, since QUEUE_FLUSH would cut
   * off speech in progress.
   */
  public void replayClicked(View v) {
    if (!autoplay.isChecked() && !firstVoiceTTS.isSpeaking()
        && !secondVoiceTTS.isSpeaking()) {
      replay();
    }
  }

  /**
   * The guards come first: without a working first engine or any voice, autoplay is switched off
   * and a prompt explains why. Otherwise a voice is shuffled, and the next number is chosen, shown
   * and spoken with mode as its utterance id, which the first engine's onDone uses to chain
   * further.
   */
  private void playNext(String mode) {
    if (firstVoiceInitStatus != TextToSpeech.SUCCESS) {
      autoplay.setChecked(false);
      promptInstallGoogleTTS();

    } else if (currentLocaleVoices.size() == 0) {
      autoplay.setChecked(false);
      promptNoVoicesAvailable();
    } else {
      shuffleFirstVoice();

      if (random.isChecked()) {
        newRandomNumber();
      } else {
        // Sequential example: with start 1 and stop 10, 9 becomes 10, and 10 wraps back to 1.
        if (currentNumber < Integer.parseInt(stopAt.getText().toString())) {
          currentNumber++;
        } else {
          resetToLowerBound();
          // resetToLowerBound leaves one below the start, so this lands on the start:
          currentNumber++;
        }
      }
      display.setText(Integer.toString(currentNumber));
      // QUEUE_FLUSH drops anything still queued, so only the new number is heard.
      firstVoiceTTS.speak(Integer.toString(currentNumber), TextToSpeech.QUEUE_FLUSH,
          null, mode);
    }

  }


  /**
   * Called when audio output is about to become noisy; it stops both engines and releases the
   * session and focus at once.
   */
  private void pauseAutoplayImmediately() {
    firstVoiceTTS.stop();
    secondVoiceTTS.stop();
    mediaSession.setActive(false);
    getAudioManager().abandonAudioFocus(MainActivity.this);
  }
  /**
   * The modeReplay id makes the first engine's onDone skip both the translation and the next
   * number.
   */
  private void replay() {
    if (firstVoiceInitStatus == TextToSpeech.SUCCESS) {
      shuffleFirstVoice();
      firstVoiceTTS.speak(Integer.toString(currentNumber), TextToSpeech.QUEUE_FLUSH,
          null, modeReplay);
    }
  }

  /**
   * The id gains a translate- prefix, and the second engine's onDone passes it on to playNext as
   * the mode.
   */
  private void playTranslation(String mode) {
    if (secondVoiceInitStatus == TextToSpeech.SUCCESS) {
      secondVoiceTTS.speak(Integer.toString(currentNumber), TextToSpeech.QUEUE_FLUSH,
          null, "translate-" + mode);
    }
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    // Permanent loss turns the switch off, and its listener abandons focus. Transient losses only
    // stop speech and keep the switch on and the focus, so that the gain comes back.
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
      autoplay.setChecked(false);

    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
      firstVoiceTTS.stop();
      secondVoiceTTS.stop();
    } else if (focusChange ==
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
      firstVoiceTTS.stop();
      secondVoiceTTS.stop();
    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
      // Regaining focus acts as a tap on the play button.
      fabPlay.performClick();

    }
  }

  boolean isFreePackage() {
    return Objects.equals("com.example.numbertrainer.free", packageFree);

  }

  /**
   * The action opens the store listing of a speech engine through a market URI.
   */
  void promptInstallGoogleTTS() {
    Snackbar snackbar = Snackbar
        .make(rootCoordinator, "A Text to Speech engine is required.",
            Snackbar.LENGTH_LONG).setAction("Get Google TTS", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.tts"));
            startActivity(intent);
          }
        });
    snackbar.setActionTextColor(Color.GREEN);

    snackbar.show();
  }

  void promptNoVoicesAvailable() {
    Snackbar snackbar = Snackbar
        .make(rootCoordinator, "Your device does not have a voice for this language.",
            Snackbar.LENGTH_LONG);
    snackbar.show();
  }

  void promptAutoplayInstructions() {
    Snackbar snackbar = Snackbar
        .make(rootCoordinator, "See if you can understand without looking at the screen.",
            Snackbar.LENGTH_LONG);
    snackbar.show();
  }

  void promptPaid() {
    Snackbar snackbar = Snackbar
        .make(rootCoordinator, "Ready to get serious?",
            Snackbar.LENGTH_LONG).setAction("Upgrade", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            visitStorePaid();
          }
        });
    snackbar.setActionTextColor(Color.GREEN);
    snackbar.show();
  }

  void promptFreeUninstall() {
    Snackbar snackbar = Snackbar
        .make(rootCoordinator, "The Free Edition is still installed.",
            Snackbar.LENGTH_LONG).setAction("Uninstall it", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // ACTION_DELETE with a package URI asks the system to uninstall that package, with the
            // user confirming.
            Intent intent = new Intent(
                Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + packageFree));
            startActivity(intent);
          }
        });
    snackbar.setActionTextColor(Color.GREEN);

    snackbar.show();
  }

  void visitStoreCurrent() {
    Intent intent = new Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=com.example.numbertrainer.free"));
    startActivity(intent);
  }

  void visitStorePaid() {
    Intent intent = new Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=" + packageFull));
    startActivity(intent);
  }

  /**
   * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
   * entry, which these checks rely on.
   */
  boolean isFreeInstalled() {
    return getFreeIntent() != null;
  }

  boolean isFullInstalled() {
    return getFullIntent() != null;
  }

  Intent getFreeIntent() {
    return getPackageManager().getLaunchIntentForPackage(packageFree);
  }

  Intent getFullIntent() {
    return getPackageManager().getLaunchIntentForPackage(packageFull);
  }


  /**
   * State goes to shared preferences rather than the bundle, so it survives a full restart and
   * onCreate reads it back.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // We need an Editor object to make preference changes.
    SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    SharedPreferences.Editor prefs = settings.edit();
    prefs.putInt(prefSecondsDelay, seekDelay.getProgress());
    prefs.putInt(prefCurrentNumber, currentNumber);
    prefs.putString(prefNumberStart, startAt.getText().toString());
    prefs.putString(prefNumberEnd, stopAt.getText().toString());
    prefs.putBoolean(prefRandom, random.isChecked());
    // Languages are saved as the tag of each engine's current voice locale, and skipped while an
    // engine has no voice. An empty second label stores null, and putString with null removes the
    // key.
    if (firstVoiceTTS != null) {
      if (firstVoiceTTS.getVoice() != null) {
        prefs.putString(prefFirstVoice, firstVoiceTTS.getVoice().getLocale().toLanguageTag());
      }
    }
    if (secondVoiceTTS != null) {
      if (secondVoiceTTS.getVoice() != null) {
        if (secondLang.getText().length() > 0) {
          prefs.putString(prefSecondVoice, secondVoiceTTS.getVoice().getLocale().toLanguageTag());
        } else {
          prefs.putString(prefSecondVoice, null);
        }
      }
    }

    // commit writes synchronously before it returns.
    prefs.commit();
  }

  @Override
  protected void onDestroy() {
    // Shutting the engines down frees their resources. The unregister is wrapped because it throws
    // when the receiver is not registered, as after it has removed itself.
    if (firstVoiceTTS != null) {
      firstVoiceTTS.shutdown();
    }
    if (secondVoiceTTS != null) {
      secondVoiceTTS.shutdown();
    }
    try {
      unregisterReceiver(noisyReceiver);
    } catch (Exception e) {
    }
    // Releasing the session stops it from receiving media buttons once the activity is gone.
    mediaSession.release();
    super.onDestroy();
  }
}
