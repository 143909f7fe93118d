/*
 * Keeps one TextToSpeech engine per wrapper and speaks notifications in the app's configured
 * locale. init creates the engine once and sets its language. speak sets the locale again if the
 * current voice differs from it. deinit stops and releases the engine so that a later init can
 * build a new one. The Activity form of init also starts a one-time voice data check, whose result
 * has to be passed to the static onActivityResult, which offers the install screen when the check
 * did not pass.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class TTSWrapper
{
    /**
     * Lets onActivityResult pick out the voice data check's result from other activity results.
     */
    private static final int REQUEST_CODE_CHECK_TTS_DATA = 1007;
    private static final String TEXT_TO_SPEECH_UTTERANCEID_VOICE_NOTIFICATION = "TEXT_TO_SPEECH_UTTERANCEID_VOICE_NOTIFICATION";

    private TextToSpeech mTTS = null;
    /**
     * Set after the first checkData attempt whether or not the check activity could be started, so
     * a failed attempt is never retried for this wrapper.
     */
    private boolean mCheckDataCalled = false;

    public void init(Context context)
    {
        // Only create an object once.
        if (mTTS == null)
        {
            // No init listener is passed, so nothing here waits for the engine to be ready before
            // setLanguage or speak use it.
            mTTS = new TextToSpeech(context, null /*TextToSpeech.OnInitListener*/);
            mTTS.setLanguage(AppSettings.getInstance().getLocale());
        }
    }

    public void deinit()
    {
        if (mTTS != null)
        {
            // stop ends any speech in progress before shutdown releases the engine; clearing the
            // field lets init create a new one.
            mTTS.stop();
            mTTS.shutdown();
            mTTS = null;
        }
    }

    public void speak(Context context, String text)
    {
        // Do nothing when the current volume is zero or nothing to speak.
        if (mTTS != null && !Util.isVolumeMuted(context) && !text.equals(""))
        {
            // The current voice may be null; the locale then counts as unknown and is set again.
            Voice voice = mTTS.getVoice();

            Locale currentLocale = null;

            if (voice != null)
                currentLocale = voice.getLocale();

            // Set the language only when it has changed.
            if (currentLocale == null || !currentLocale.equals(AppSettings.getInstance().getLocale()))
                mTTS.setLanguage(AppSettings.getInstance().getLocale());

            // QUEUE_FLUSH drops anything still queued or being spoken, so each new notification
            // cuts off the one before it. Every call uses the same utterance ID.
            mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, TEXT_TO_SPEECH_UTTERANCEID_VOICE_NOTIFICATION);
        }
    }

    public int isLanguageAvailable(Locale locale)
    {
        if (mTTS != null)
            return mTTS.isLanguageAvailable(locale);

        // Integer.MIN_VALUE is returned before init or after deinit, a value apart from the
        // engine's own language result codes, so callers can tell that no engine exists.
        return Integer.MIN_VALUE;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_CHECK_TTS_DATA)
        {
            // Any result other than CHECK_VOICE_DATA_PASS, a cancelled check included, leads to
            // the install prompt.
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {
                // Prompt the user to install the required voice data to use the text to speech functionality.
                try
                {
                    Intent intent = new Intent();
                    intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    // A device with no activity for installing voice data throws
                    // ActivityNotFoundException, which is caught so nothing is shown.
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    // No GUI to install the required voice data is available.
                }
            }
        }
    }

    public void checkData(Activity activity, boolean showMissingDataDialog)
    {
        // Only call this once.
        if (!mCheckDataCalled)
        {
            try
            {
                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                // The outcome arrives later in the activity's onActivityResult, which has to pass
                // it on to the static onActivityResult here with this request code.
                activity.startActivityForResult(intent, REQUEST_CODE_CHECK_TTS_DATA);
            }
            catch (ActivityNotFoundException ex)
            {
                // No GUI to check the voice data is available.
                if (showMissingDataDialog)
                    Dialog.showOkDialog(activity, R.string.dialog_tts_not_available);
            }

            mCheckDataCalled = true;
        }
    }

    public void init(Activity activity, boolean showMissingDataDialog)
    {
        // Only create an object once.
        if (mTTS == null)
        {
            mTTS = new TextToSpeech(activity, null /*TextToSpeech.OnInitListener*/);
            mTTS.setLanguage(AppSettings.getInstance().getLocale());

            if (activity != null)
                checkData(activity, showMissingDataDialog);
        }
    }
}
