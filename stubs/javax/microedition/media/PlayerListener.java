/*
 * Stand-in for the part of JSR-135 (Mobile Media API) that the host lacks: MicroEmulator's
 * PlayerListener has no SIZE_CHANGED. Its other constants keep MicroEmulator's values.
 */
package javax.microedition.media;

public interface PlayerListener {
	String STARTED = "started";
	String STOPPED = "stopped";
	String END_OF_MEDIA = "endOfMedia";
	String DURATION_UPDATED = "durationUpdated";
	String DEVICE_UNAVAILABLE = "deviceUnavailable";
	String DEVICE_AVAILABLE = "deviceAvailable";
	String VOLUME_CHANGED = "volumeChanged";
	String SIZE_CHANGED = "sizeChanged";
	String ERROR = "error";
	String CLOSED = "closed";

	void playerUpdate(Player player, String event, Object eventData);
}
