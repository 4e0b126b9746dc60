/*
 * Stand-in for the phone's media player (JSR-135 Player), made by the Manager stand-in: it holds
 * the media's bytes and plays them for one millisecond every 16 bytes, without decoding them. A
 * video (video/*, image/gif) offers a VideoControl whose display item names the media.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;

final class BufferedPlayer implements Player {

	private final byte[] media;
	private final String type;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	/** Counts the starts, so that a playing time that ran out after a stop ends nothing. */
	private int run;

	BufferedPlayer(byte[] media, String type) {
		this.media = media;
		this.type = type;
	}

	public synchronized void realize() {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() {
		final int thisRun;
		synchronized (this) {
			prefetch();
			if (state != PREFETCHED) {
				return;
			}
			state = STARTED;
			thisRun = ++run;
		}
		System.out.println(type + " " + media.length + " bytes");
		send(PlayerListener.STARTED);
		new Thread() {
			public void run() {
				try {
					sleep(getDuration() / 1000);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (BufferedPlayer.this) {
					if (state != STARTED || run != thisRun) {
						return;
					}
					state = PREFETCHED;
				}
				send(PlayerListener.END_OF_MEDIA);
			}
		}.start();
	}

	public void stop() {
		synchronized (this) {
			if (state != STARTED) {
				return;
			}
			state = PREFETCHED;
		}
		send(PlayerListener.STOPPED);
	}

	public synchronized void deallocate() {
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
			state = CLOSED;
		}
		send(PlayerListener.CLOSED);
	}

	/** Tells each listener, from a copy of the list so that a listener may remove itself. */
	private void send(String event) {
		Vector copy;
		synchronized (listeners) {
			copy = (Vector) listeners.clone();
		}
		for (int i = 0; i < copy.size(); i++) {
			((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, null);
		}
	}

	public synchronized int getState() {
		return state;
	}

	/** In microseconds: one millisecond for every 16 bytes. */
	public long getDuration() {
		return media.length / 16 * 1000L;
	}

	public String getContentType() {
		return type;
	}

	public void addPlayerListener(PlayerListener listener) {
		synchronized (listeners) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		synchronized (listeners) {
			listeners.removeElement(listener);
		}
	}

	public Control getControl(String name) {
		boolean video = type.startsWith("video/") || type.equals("image/gif");
		if (!video || !(name.equals("VideoControl") || name.equals("GUIControl"))) {
			return null;
		}
		return new VideoControl() {
			public Object initDisplayMode(int mode, Object arg) {
				return new StringItem(null, type + " " + media.length + " bytes");
			}
		};
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public long setMediaTime(long time) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public void setLoopCount(int count) {
	}
}
