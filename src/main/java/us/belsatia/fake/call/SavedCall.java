package us.belsatia.fake.call;

import java.io.Serializable;

/**
 * One call as set up on CustomCallActivityNext, written to the private file "Call N". The time is
 * 0 for an immediate call, a delay in seconds up to 600, or else an absolute time in millis.
 */
public class SavedCall implements Serializable {

	/**
	 * Fixed so "Call N" files written earlier still read back; changing it makes every existing
	 * saved call unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String number;
	private String photo;
	private String voice;
	private boolean sound;
	private boolean vibration;
	private boolean saveLog;
	private long time;

	/**
	 * Three booleans in a row: swapping sound, vibration and saveLog still compiles, so every
	 * caller must keep this order.
	 */
	public SavedCall(String name, String number, String photo, String voice, boolean sound, boolean vibration, boolean saveLog, long time) {
		this.name = name;
		this.number = number;
		this.photo = photo;
		this.voice = voice;
		this.sound = sound;
		this.vibration = vibration;
		this.saveLog = saveLog;
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getPhoto() {
		return photo;
	}

	public String getVoice() {
		return voice;
	}

	public boolean isSound() {
		return sound;
	}

	public boolean isVibration() {
		return vibration;
	}

	public boolean isSaveLog() {
		return saveLog;
	}

	public long getTime() {
		return time;
	}
}
