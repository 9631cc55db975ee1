/**
 * The music player that the Game drives: tunes are numbered in the order of the music resource.
 * playWait and checkWait are part of the contract even where an implementation leaves them empty.
 */
public interface Tracks
{
	public void setMuted(boolean _isMuted);
	public void play(int num, boolean loop, int volume);
	public void play(int track, int volume);
	public void playWait(int track, int volume);
	public void checkWait();
	public void stop(int fadeTime);
	public void mute();
	public void unmute();
	/**
	 * After reset there is nothing for resume to restart.
	 */
	public void resume();
	public void pause();
	public boolean isMuted();
	/**
	 * False for a tune that failed to start.
	 */
	public boolean isPlaying(int track);
	public boolean isWaiting(int track);
	public void reset();
}
