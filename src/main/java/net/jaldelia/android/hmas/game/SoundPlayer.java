/*
 * Plays short effects through SoundPool. loadSounds, or the constructor with load true, builds the
 * pool and loads the raw resources into soundIds in SOUND_RES order. playEffect does nothing
 * before loading or after release, and plays only in normal ringer mode at the music stream's
 * volume ratio. soundIds is static, so all instances share it.
 */
package net.jaldelia.android.hmas.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import net.jaldelia.android.hmas.R;

public class SoundPlayer
{
	public enum SoundEffect
	{
		/**
		 * Each code must equal the position of its resource in SOUND_RES, since it indexes
		 * soundIds.
		 */
		POSITIVE(0), NEGAIVE(1), FINISH(2), SPECIAL(3), END(4);
		
		private final int code;
		private SoundEffect(int code)
		{
			this.code = code;
		}
		
		public int getCode()
		{
			return code;
		}
	}
	
	private Context context;
	private SoundPool soundPool = null;
	private static final int[] SOUND_RES = {R.raw.click, R.raw.click2, R.raw.game_end, R.raw.nyah, R.raw.time_up};
	private final static int[] soundIds = new int[SOUND_RES.length];
	
	
	public SoundPlayer(Context context)
	{
		this(context, false);
	}
	
	public SoundPlayer(Context context, boolean load)
	{
		this.context = context;
		if (load) {
			loadSounds();
		}
	}
	
	public void loadSounds()
	{
		// Drops any previous pool so a reload never keeps old sounds. release leaves soundPool null,
		// so a new pool is always built.
		release();
		
		if (soundPool == null) {
			this.soundPool = new SoundPool(SOUND_RES.length, AudioManager.STREAM_MUSIC, 0);
			synchronized(this.soundPool) {
				for (int i = 0; i < SOUND_RES.length; i++) {
					soundIds[i] = soundPool.load(context, SOUND_RES[i], 1);
					soundPool.setLoop(soundIds[i], 0);
				}
			}
		}
	}
	
	public void playEffect(SoundEffect effect)
	{
		if (soundPool == null) {
			return;
		}
		AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// E.g. stream volume 6 of 15 gives 0.4 for both channels.
		float vol = mgr.getStreamVolume(AudioManager.STREAM_MUSIC)
				/(float)mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		if (AudioManager.RINGER_MODE_NORMAL == mgr.getRingerMode()) {
			synchronized(soundPool) {
				if (soundPool != null) {
					// Priority 1, loop count 0 (play once), normal rate 1.0.
					soundPool.play(soundIds[effect.getCode()], vol, vol, 1, 0, 1.0f);
				}
			}
		}
	}
	
	public void release()
	{
		if (soundPool == null) {
			return;
		}
		
		synchronized(soundPool) {
			if (soundPool != null) {
				for (int i = 0; i < SOUND_RES.length; i++) {
					// Failures are ignored so soundPool always ends up null.
					try { soundPool.unload(soundIds[i]); } catch (Exception e){}
					soundIds[i] = 0;
				}
				
				try { soundPool.release(); } catch (Exception e){}
			}
		}
		
		soundPool = null;
	}
}
