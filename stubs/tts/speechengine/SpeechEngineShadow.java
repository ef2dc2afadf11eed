// Stand-in for the device's text-to-speech engine, which Robolectric (the host here) does not
// bind: a Robolectric shadow of android.speech.tts.TextToSpeech on top of Robolectric's own
// ShadowTextToSpeech. It reports onInit with the engine's status, holds a few languages and voices,
// and sets a language's voice as an engine does. Speaking stays Robolectric's: speak() records the
// text and posts onStart and onDone with the utterance id.
package speechengine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class SpeechEngineShadow extends ShadowTextToSpeech {
  /** The status the engine reports to onInit; a test may set another and must set it back. */
  public static int initStatus = TextToSpeech.SUCCESS;

  /**
   * English (the device default) has two offline voices and a network one, French an offline one,
   * German only a network one.
   */
  static final Voice[] HELD_VOICES = {
      voice("en-us-x-one", "en-US", false),
      voice("en-us-x-two", "en-US", false),
      voice("en-us-x-net", "en-US", true),
      voice("fr-fr-x-one", "fr-FR", false),
      voice("de-de-x-net", "de-DE", true)};

  private int utterancesUnfinished;

  static Voice voice(String name, String tag, boolean network) {
    return new Voice(name, Locale.forLanguageTag(tag), Voice.QUALITY_NORMAL,
        Voice.LATENCY_NORMAL, network, Collections.<String>emptySet());
  }

  @Implementation
  @Override
  protected void __constructor__(Context context, TextToSpeech.OnInitListener listener,
      String engine, String packageName, boolean useFallback) {
    super.__constructor__(context, listener, engine, packageName, useFallback);
    for (Voice voice : HELD_VOICES) {
      addVoice(voice);
      addLanguageAvailability(voice.getLocale());
    }
    if (listener != null) {
      new Handler(Looper.getMainLooper()).post(() -> listener.onInit(initStatus));
    }
  }

  @Implementation
  protected Set<Locale> getAvailableLanguages() {
    Set<Locale> languages = new HashSet<>();
    for (Voice voice : getVoices()) {
      languages.add(voice.getLocale());
    }
    return languages;
  }

  /** Sets the language and, as an engine does, its first offline voice (else its first voice). */
  @Implementation
  @Override
  protected int setLanguage(Locale locale) {
    int result = super.setLanguage(locale);
    Voice chosen = null;
    for (Voice voice : getVoices()) {
      if (voice.getLocale().getLanguage().equals(locale.getLanguage())
          && (chosen == null || chosen.isNetworkConnectionRequired()
              && !voice.isNetworkConnectionRequired())) {
        chosen = voice;
      }
    }
    if (result >= TextToSpeech.LANG_AVAILABLE && chosen != null) {
      setVoice(chosen);
    }
    return result;
  }

  @Implementation
  @Override
  protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
    int result = super.speak(text, queueMode, params, utteranceId);
    if (result == TextToSpeech.SUCCESS) {
      utterancesUnfinished++;
    }
    return result;
  }

  /** Speaking from speak() until its onDone, unless stopped. */
  @Implementation
  protected boolean isSpeaking() {
    return utterancesUnfinished > 0 && !isStopped();
  }

  /** Counts each onDone that Robolectric delivers, and hands each call on to the app's listener. */
  @Override
  public UtteranceProgressListener getUtteranceProgressListener() {
    UtteranceProgressListener app = super.getUtteranceProgressListener();
    return new UtteranceProgressListener() {
      @Override
      public void onStart(String utteranceId) {
        if (app != null) {
          app.onStart(utteranceId);
        }
      }

      @Override
      public void onDone(String utteranceId) {
        utterancesUnfinished--;
        if (app != null) {
          app.onDone(utteranceId);
        }
      }

      @Override
      public void onError(String utteranceId) {
        if (app != null) {
          app.onError(utteranceId);
        }
      }
    };
  }
}
