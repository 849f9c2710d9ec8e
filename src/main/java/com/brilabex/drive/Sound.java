/*
 * Wraps one streaming 16-bit PCM AudioTrack on the music stream. Init builds it for a sample rate
 * and channel count and replaces any earlier track. SetVolume, Write, Play and Stop act on the
 * track only when one exists. Write loops until the whole buffer has been taken and then pauses
 * for half a second.
 */
package com.brilabex.drive;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class Sound {

	private android.media.AudioTrack mAudioTrack = null;

	public int Init(long lRate, int nChannels) {
		int nConfig = 0;
		// One or two channels map to mono or stereo, using the older constants below Android 2.0;
		// any other count falls back to a default config.
		if(nChannels == 1) {
			if(BrilabexMain.GetAndroidVersion() < 2.0)
				nConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			else
				nConfig = AudioFormat.CHANNEL_OUT_MONO;
		} else if(nChannels == 2) {
			if(BrilabexMain.GetAndroidVersion() < 2.0)
				nConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			else
				nConfig = AudioFormat.CHANNEL_OUT_STEREO;
		} else {
			if(BrilabexMain.GetAndroidVersion() < 2.0)
				nConfig = AudioFormat.CHANNEL_CONFIGURATION_DEFAULT;
			else
				nConfig = AudioFormat.CHANNEL_IN_DEFAULT;
		}

		// The earlier track is released first, so repeated Init calls do not keep two tracks open.
		if (mAudioTrack != null)
			mAudioTrack.release();
		mAudioTrack = null;
		try {
			// The buffer is fixed at 32768 bytes; at 44100 Hz stereo 16-bit, which is 4 bytes per
			// frame, that holds about 0.19 seconds.
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, (int)(lRate), nConfig, AudioFormat.ENCODING_PCM_16BIT, 32768, AudioTrack.MODE_STREAM);
		} 
		catch(Exception e) {
			e.printStackTrace();
			// Result codes: -2 when the constructor throws, -1 when no track exists, 0 on success.
			return -2;
		}

		return mAudioTrack != null ? 0 : -1;
	}

	public void SetVolume(int nVolume) {
		if(mAudioTrack != null) {
			// Volume is divided by 10 and applied to both channels, e.g. 7 becomes 0.7.
			mAudioTrack.setStereoVolume((float)nVolume / 10, (float)nVolume / 10);	
		}
	}

	public void Write(byte[] lpBuffer, int nSize) {
		if (mAudioTrack != null) {
			int nCount = 0;
			int nTotal = 0;
			byte[] pData = lpBuffer;

			while (nTotal < nSize) {
				// write may take fewer bytes than asked; a zero or negative count leaves the
				// method at once, without the sleep below.
				nCount = mAudioTrack.write(pData, 0, nSize - nTotal);

				if (nCount > 0) {
					nTotal += nCount;
					// Shift the unwritten rest to the start of the buffer.
					System.arraycopy(lpBuffer, nCount, pData, 0, nSize - nTotal);
				}
				else
					return;
			}

			try {
				// This half-second sleep blocks the calling thread after every fully written
				// buffer.
				Thread.sleep(500);
			}
			catch(InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void Play() {
		if (mAudioTrack != null)
			mAudioTrack.play();
	}

	public void Stop() {
		if (mAudioTrack != null)
			mAudioTrack.stop();	
	}

	/**
	 * Empty, so the flag has no effect.
	 */
	public void Mutex(boolean bMutex) {

	}
}
