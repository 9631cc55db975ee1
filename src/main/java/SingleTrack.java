/*
 * Holds a set of MIDI tunes read as byte arrays from one resource and plays one at a time,
 * building a fresh Player for each play and closing it on stop, pause or reset. curMusic,
 * curMusicLoop and isPlaying remember the last request so that unmute and resume can start it
 * again, and the player listener clears isPlaying when a non-looping tune ends. Each method that
 * touches the player array first spins on mplrsMonitor, then sets it while working.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SingleTrack implements Tracks{

	private Player[] mplrs;
	private Vector sounds;
	private int curMusic=-1;
	private boolean curMusicLoop=false;
	private boolean isPaused;
	private boolean isMuted=false;
	private boolean isPlaying;
	private boolean isWaiting;

	private SoundPlayerListener soundListener;
	private Game parent;
	
	public SingleTrack(Game parent, String filename) {
		this.parent=parent;
		readMusic(filename);
	}
	
	/**
	 * Resource layout is one unsigned byte giving the tune count, then for each tune a two-byte
	 * length followed by that many data bytes; for example, count 2 with lengths 300 and 120 gives
	 * two arrays of 300 and 120 bytes.
	 */
	private void readMusic(String filename) {
		DataInputStream strm=null;
		try{
			strm=new DataInputStream(getClass().getResourceAsStream(filename));
			int soundnumber=strm.readUnsignedByte();
			mplrs=new Player[soundnumber];
			sounds=new Vector(soundnumber);
			for(int i=0; i<soundnumber; i++) {
				int soundsize=strm.readShort();
				byte[] s=new byte[soundsize];
				for(int j=0; j<soundsize; j++) {
					s[j]=(byte)strm.readUnsignedByte();
				}
				sounds.addElement(s);
				s=null;
			}
			strm.close(); strm=null; System.gc();
		} catch (Exception e) {
			try{ strm.close(); } catch (Exception e2) {}
		}
	}
	
	private boolean mplrsMonitor;
	public void setMuted(boolean _isMuted) {
		isMuted=_isMuted;
	}
	/**
	 * The volume argument is not used; the previous tune is stopped first, and when muted the new
	 * player is prefetched but not started, yet isPlaying is still set so unmute can start it.
	 */
	public void play(int num, boolean loop, int volume) {
		if (num<0 || num>=sounds.size()) return;
		try{
			stop(volume);
			curMusic=num;
			curMusicLoop=loop;
			while (mplrsMonitor);
			mplrsMonitor=true;
			ByteArrayInputStream is= new ByteArrayInputStream((byte[])sounds.elementAt(num));
			mplrs[num]= Manager.createPlayer(is, "audio/midi");
			mplrs[num].prefetch();
			mplrs[num].addPlayerListener(new SoundPlayerListener());
			// A loop count of -1 makes the player repeat until it is stopped.
			if (curMusicLoop) mplrs[num].setLoopCount(-1);
			if(!isMuted) mplrs[num].start();
			isPlaying=true;
			mplrsMonitor=false;
		} catch (Exception e) {
			mplrsMonitor=false;
		}
	}
	
	public void play(int track, int volume) {
		play(track, false, volume);
	}
	public void playWait(int track, int volume) {
	}
	
	public void checkWait() {
	}
	
	public void stop(int fadeTime) {
		while (mplrsMonitor);
		mplrsMonitor=true;
		if (curMusic != -1 && mplrs[curMusic] != null) {
			try {
				if (mplrs[curMusic].getState() != Player.CLOSED) {
					mplrs[curMusic].stop();
					mplrs[curMusic].deallocate();
				}
				mplrs[curMusic].close();
				while (mplrs[curMusic].getState() != Player.CLOSED);
				mplrs[curMusic]=null; System.gc();
			} catch (Exception e) {}
		}
		mplrsMonitor=false;
	}
	
	public void mute() {
		isMuted=true;
		while (mplrsMonitor);
		mplrsMonitor=true;
		if (curMusic != -1 && mplrs[curMusic] != null) {
			if(isPlaying) try {
				mplrs[curMusic].stop();
			} catch (Exception e) {}
		}
		mplrsMonitor=false;

	}
	
	public void unmute() {
		isMuted=false;
		while (mplrsMonitor);
		mplrsMonitor=true;
		if (curMusic != -1 && mplrs[curMusic] != null) {
			if(isPlaying) try {
				mplrs[curMusic].start();
			} catch (Exception e) {}
		}
		mplrsMonitor=false;
	}
	
	/**
	 * Restarts the remembered tune from the beginning with a new player, because pause closed
	 * every player.
	 */
	public  void resume() {
		if(isPlaying) {
			play(curMusic, curMusicLoop, 0);
		}
		isPaused=false;
	}
	
	/**
	 * Closes every player but keeps curMusic and isPlaying, which resume relies on.
	 */
	public void pause() {
		while (mplrsMonitor);
		mplrsMonitor=true;
		try {
			for(int i=0; i<mplrs.length; i++)
				if (mplrs[i] != null) {
					if (mplrs[i].getState() != Player.CLOSED) {
						mplrs[i].stop();
						mplrs[i].deallocate();
					}
					mplrs[i].close();
					mplrs[i]=null; System.gc();
				}
		} catch (Exception e) {}
		mplrsMonitor=false;
		isPaused=true;
	}
	
	public boolean isMuted() {
		return isMuted;
	}
	
	public boolean isPlaying(int track) {
		return isPlaying;
	}

	public boolean isWaiting(int track) {
		return isWaiting;
	}

	/**
	 * Unlike pause, this also forgets the current tune, so resume and unmute do nothing until play
	 * is called again.
	 */
	public void reset() {
		while (mplrsMonitor);
		mplrsMonitor=true;
		try {
			for(int i=0; i<mplrs.length; i++)
				if (mplrs[i] != null) {
					if (mplrs[i].getState() != Player.CLOSED) {
						mplrs[i].stop();
						mplrs[i].deallocate();
					}
					mplrs[i].close();
					mplrs[i]=null; System.gc();
				}
		} catch (Exception e) {}
		mplrsMonitor=false;
		curMusic=-1;
		curMusicLoop=false;
		isPlaying=false;
		System.gc();
	}

	

	private class SoundPlayerListener implements PlayerListener{
		/**
		 * A tune ending clears isPlaying only when it is not looping, and losing the audio device
		 * calls the Game's hideNotify.
		 */
		public void playerUpdate(Player curPlayer, String event, Object eventData) {
			try{
				if (event == PlayerListener.END_OF_MEDIA) {
					if (!curMusicLoop) isPlaying=false;
				} else if(event.equals(PlayerListener.DEVICE_UNAVAILABLE )){
					parent.hideNotify();
				}
			} catch (Exception e) {} 
		}
	}

}
