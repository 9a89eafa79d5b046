/*
 * Loads a fixed set of sound clips into one SoundPool and plays them by small integer ids from the
 * nested constant classes. getInstanceFor must run before play, playWithLoop, stop or release,
 * because those static methods use mSoundPool and mArray, which the private constructor builds.
 * Every playback call asks allowSound first. It passes when the app's sound setting is on or the
 * id is one of the VoIP ids in soundsAllowed. Only playWithLoop records a stream id, and stop uses
 * that id to end the loop.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.galrerel.geeveeapp.R;

import java.util.ArrayList;

public class Sounds {

	/**
	 * Held only to make later getInstanceFor calls return the first instance; all other state is
	 * static.
	 */
	private static Sounds mSound = null;
	private static SoundPool mSoundPool;
	/**
	 * Position in this list is the sound id, and the value is the sample id that SoundPool.load
	 * returned for it.
	 */
	private static ArrayList<Integer> mArray;
	/**
	 * Stream of the current looped sound; 0 means none, which is also what SoundPool.play returns
	 * on failure.
	 */
	private static int streamID = 0;
	private static boolean isplaying = false;
	
	/**
	 * Filled from soundsAllowed so allowSound can use contains().
	 */
	private static ArrayList<Integer> listSoundsAllowed;
	
	// Sounds that play even when the sound setting is off
	private static final int soundsAllowed[] = {
		VoipSounds.VOIP_BUSY,
		VoipSounds.VOIP_DISCONNECTED,
		VoipSounds.VOIP_HOLD,
		VoipSounds.VOIP_NO_ANSWER,
	};
	

	private Sounds(Context ctx) {
		// Up to five streams can play at once on the music stream.
		mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		mArray = new ArrayList<Integer>(22);
		listSoundsAllowed = new ArrayList<Integer>();
		
		// mArray.add(index, value) needs index <= size, so the ids must be added in ascending
		// order from 0 with no gaps (0 through 24 here). A skipped or out-of-order id would throw
		// IndexOutOfBoundsException. The list grows past its initial capacity of 22 as needed.
		if (mSoundPool != null) {
			// START CHAT SOUNDS
			mArray.add(ChatSounds.MESSAGE_IN,
					mSoundPool.load(ctx, R.raw.incoming_message, 1));
			mArray.add(ChatSounds.MESSAGE_OUT,
					mSoundPool.load(ctx, R.raw.outgoing_message, 1));
			mArray.add(ChatSounds.MESSAGE_PUSH,
					mSoundPool.load(ctx, R.raw.push_message, 1));
			// CALL SOUNDS
			mArray.add(VoipSounds.VOIP_BUSY,
					mSoundPool.load(ctx, R.raw.busy_tone, 1));
			mArray.add(VoipSounds.VOIP_DISCONNECTED,
					mSoundPool.load(ctx, R.raw.call_disconnected, 1));
			// No-answer loads the same clip as disconnected, but as a separate sample id.
			mArray.add(VoipSounds.VOIP_NO_ANSWER,
					mSoundPool.load(ctx, R.raw.call_disconnected, 1));
			mArray.add(VoipSounds.VOIP_HOLD,
					mSoundPool.load(ctx, R.raw.call_hold, 1));
			mArray.add(ChatSounds.MESSAGE_NUDGE,
					mSoundPool.load(ctx, R.raw.nudge, 1));
			mArray.add(ChatSounds.FILE_OUT,
					mSoundPool.load(ctx, R.raw.attach, 1));
			mArray.add(ChatSounds.VOICENOTE_OUT,
					mSoundPool.load(ctx, R.raw.voicenote_send, 1));
			mArray.add(DialpadSounds.BOTON_0, 
					mSoundPool.load(ctx, R.raw.audio_00, 1));
			mArray.add(DialpadSounds.BOTON_1, 
					mSoundPool.load(ctx, R.raw.audio_01, 1));
			mArray.add(DialpadSounds.BOTON_2, 
					mSoundPool.load(ctx, R.raw.audio_02, 1));
			mArray.add(DialpadSounds.BOTON_3, 
					mSoundPool.load(ctx, R.raw.audio_03, 1));
			mArray.add(DialpadSounds.BOTON_4, 
					mSoundPool.load(ctx, R.raw.audio_04, 1));
			mArray.add(DialpadSounds.BOTON_5, 
					mSoundPool.load(ctx, R.raw.audio_05, 1));
			mArray.add(DialpadSounds.BOTON_6, 
					mSoundPool.load(ctx, R.raw.audio_06, 1));
			mArray.add(DialpadSounds.BOTON_7, 
					mSoundPool.load(ctx, R.raw.audio_07, 1));
			mArray.add(DialpadSounds.BOTON_8, 
					mSoundPool.load(ctx, R.raw.audio_08, 1));
			mArray.add(DialpadSounds.BOTON_9, 
					mSoundPool.load(ctx, R.raw.audio_09, 1));
			mArray.add(DialpadSounds.BOTON_NUM, 
					mSoundPool.load(ctx, R.raw.audio_numeral, 1));
			mArray.add(DialpadSounds.BOTON_AST, 
					mSoundPool.load(ctx, R.raw.audio_asterisco, 1));

			mArray.add(ChatSounds.VOICENOTE_START,
					mSoundPool.load(ctx, R.raw.voicenote_start, 1));
			mArray.add(ChatSounds.VOICENOTE_STOP,
					mSoundPool.load(ctx, R.raw.voicenote_cancel, 1));
			
			mArray.add(ChatSounds.AUTODESTROY,
					mSoundPool.load(ctx, R.raw.autodestroy, 1));
			
			for (int i = 0; i < soundsAllowed.length; i++) {
				listSoundsAllowed.add(soundsAllowed[i]);
			}
		}
	}

	public static Sounds getInstanceFor(Context ctx) {

		// Only the first call's context is used to load sounds; later contexts are ignored.
		if (mSound == null) {
			mSound = new Sounds(ctx);
		} 
		return mSound;

	}

	/**
	 * Leaves isplaying and streamID untouched, so a following stop() stops only a looped sound and
	 * a one-shot sound always plays to its end.
	 */
	public static void play(int sound) {
		if (allowSound(sound)) {
			// Full left and right volume, priority 1, loop 0 (play once), normal rate. An id
			// outside 0..24 throws from mArray.get.
			mSoundPool.play(mArray.get(sound), 1, 1, 1, 0, 1);
		}
	}
	public synchronized static void playWithLoop(int sound) {
		// The flag is set even when allowSound refuses. In that case streamID keeps its old value,
		// and stop then clears the flag and stops a positive streamID left from an earlier loop.
		isplaying = true;
		if (allowSound(sound)) {
			// Loop -1 repeats until stopped.
			streamID = mSoundPool.play(mArray.get(sound), 1, 1, 1, -1, 1);
		}
	}

	public synchronized static void stop() {
		if (isplaying) {
			isplaying = false;
			// Guards against the 0 that play returns on failure or after an earlier stop.
			if (streamID > 0) {
				mSoundPool.stop(streamID);
				streamID =0;
			}
		}
	}

	public static void release() {
		// mSound is not cleared here, so a later getInstanceFor returns the same instance holding
		// this released pool.
		mSoundPool.release();
	}
	
	private static boolean allowSound(int sound) {
		// Example: with sound settings off, MESSAGE_IN (0) is refused, but VOIP_BUSY (3) still
		// plays.
		boolean allow = Settings.getAppPrefs().isSoundSettingsOn() || listSoundsAllowed.contains(sound);
		return allow; 
	}

	/**
	 * Each value here is a position in mArray and must match the order of loads in the
	 * constructor.
	 */
	public static class DialpadSounds {
		public static int BOTON_0 = 10;
		public static int BOTON_1 = 11;
		public static int BOTON_2 = 12;
		public static int BOTON_3 = 13;
		public static int BOTON_4 = 14;
		public static int BOTON_5 = 15;
		public static int BOTON_6 = 16;
		public static int BOTON_7 = 17;
		public static int BOTON_8 = 18;
		public static int BOTON_9 = 19;
		public static int BOTON_NUM = 20;
		public static int BOTON_AST = 21;


	}

	public static class VoipSounds {
		public static int VOIP_BUSY = 3;
		public static int VOIP_DISCONNECTED = 4;
		public static int VOIP_NO_ANSWER = 5;
		public static int VOIP_HOLD = 6;


	}

	public static class ChatSounds {
		public static int MESSAGE_IN = 0;
		public static int MESSAGE_OUT = 1;
		public static int MESSAGE_PUSH = 2;
		public static int MESSAGE_NUDGE = 7;
		public static int FILE_OUT = 8;
		public static int VOICENOTE_OUT = 9;
		public static int VOICENOTE_START = 22;
		public static int VOICENOTE_STOP = 23;
		public static int AUTODESTROY = 24;

		
	}

}
