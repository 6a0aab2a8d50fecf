// Stands in for the decoder and renderer library (org.MediaPlayer.PlayM4.Player): it decodes nothing, it counts
// the frames it is given (stream mode) or reads from a file (1 frame per 1024 bytes, 25 fps) and fires the callbacks.
package org.MediaPlayer.PlayM4;

import android.view.SurfaceHolder;

import java.io.File;

public class Player {
	public static final int STREAM_REALTIME = 0, STREAM_FILE = 1;
	private static final int BAD_PARAM = 1, ORDER_ERROR = 2, OPEN_FILE_FAILED = 6, NO_FREE_PORT = 8, FRAME_BYTES = 1024;
	private static final Player INSTANCE = new Player();
	private final Port[] ports = new Port[16];
	private volatile int lastError, soundPort = -1;

	public static class MPInteger {
		public int value;
	}

	private static class Port {
		boolean streamOpen, fileOpen, playing, paused;
		int totalFrames, frame, width, height, buffered, error, hardDecode;
		PlayerCallBack.PlayerDisplayCB displayCB;
		PlayerCallBack.PlayerPlayEndCB endCB;
		PlayerCallBack.PlayerFileRefCB refCB;
		Thread fileThread;
	}

	public static Player getInstance() {
		return INSTANCE;
	}

	private synchronized Port port(int port) {
		Port p = port >= 0 && port < ports.length ? ports[port] : null;
		if (p == null) lastError = BAD_PARAM;
		return p;
	}

	private boolean err(Port p, int code) {
		p.error = lastError = code;
		return false;
	}

	public synchronized int getPort() {
		for (int i = 0; i < ports.length; i++) {
			if (ports[i] == null) {
				ports[i] = new Port();
				return i;
			}
		}
		lastError = NO_FREE_PORT;
		return -1;
	}

	public boolean freePort(int port) {
		Port p = port(port);
		if (p == null) return false;
		stopThread(p);
		synchronized (this) {
			ports[port] = null;
		}
		if (soundPort == port) soundPort = -1;
		return true;
	}

	public int getLastError(int port) {
		Port p = port >= 0 && port < ports.length ? ports[port] : null;
		return p == null ? lastError : p.error;
	}

	public boolean setStreamOpenMode(int port, int mode) {
		Port p = port(port);
		if (p == null) return false;
		if (mode != STREAM_REALTIME && mode != STREAM_FILE) return err(p, BAD_PARAM);
		return true;
	}

	public boolean openStream(int port, byte[] header, int headerLen, int bufSize) {
		Port p = port(port);
		if (p == null) return false;
		synchronized (p) {
			if (p.streamOpen || p.fileOpen) return err(p, ORDER_ERROR);
			if (header == null || headerLen <= 0 || bufSize < 0) return err(p, BAD_PARAM);
			readSize(p, header, headerLen);
			p.streamOpen = true;
			p.frame = p.buffered = 0;
			return true;
		}
	}

	// the device stand-ins put the picture size after a "STUB" mark, in the header and in each data packet
	private static void readSize(Port p, byte[] b, int len) {
		if (len >= 8 && b[0] == 'S' && b[1] == 'T' && b[2] == 'U' && b[3] == 'B') {
			p.width = (b[4] & 0xff) | (b[5] & 0xff) << 8;
			p.height = (b[6] & 0xff) | (b[7] & 0xff) << 8;
		}
	}

	public boolean closeStream(int port) {
		Port p = port(port);
		if (p == null) return false;
		synchronized (p) {
			if (!p.streamOpen) return err(p, ORDER_ERROR);
			p.streamOpen = p.playing = false;
			return true;
		}
	}

	public boolean openFile(int port, String path) {
		Port p = port(port);
		if (p == null) return false;
		PlayerCallBack.PlayerFileRefCB cb;
		synchronized (p) {
			if (p.streamOpen || p.fileOpen) return err(p, ORDER_ERROR);
			File f = path == null ? null : new File(path);
			if (f == null || !f.isFile() || !f.canRead()) return err(p, OPEN_FILE_FAILED);
			p.totalFrames = (int) Math.max(1, f.length() / FRAME_BYTES);
			p.frame = 0;
			// A fixed 704 by 576 size stands in for the picture size that the real library reads
			// from the file's own stream.
			p.width = 704;
			p.height = 576;
			p.fileOpen = true;
			cb = p.refCB;
		}
		if (cb != null) cb.onFileRefDone(port);
		return true;
	}

	public boolean closeFile(int port) {
		Port p = port(port);
		if (p == null) return false;
		stopThread(p);
		synchronized (p) {
			if (!p.fileOpen) return err(p, ORDER_ERROR);
			p.fileOpen = p.playing = false;
			return true;
		}
	}

	public boolean setFileRefCB(int port, PlayerCallBack.PlayerFileRefCB cb) {
		Port p = port(port);
		if (p != null) p.refCB = cb;
		return p != null;
	}

	public boolean setDisplayCB(int port, PlayerCallBack.PlayerDisplayCB cb) {
		Port p = port(port);
		if (p != null) p.displayCB = cb;
		return p != null;
	}

	public boolean setFileEndCB(int port, PlayerCallBack.PlayerPlayEndCB cb) {
		Port p = port(port);
		if (p != null) p.endCB = cb;
		return p != null;
	}

	public boolean setHardDecode(int port, int mode) {
		Port p = port(port);
		if (p != null) p.hardDecode = mode;
		return p != null;
	}

	public int getDecoderType(int port) {
		Port p = port(port);
		return p == null ? -1 : p.hardDecode;
	}

	/**
	 * The sync argument is ignored and nothing is synchronised here, whereas the real call ties
	 * video timing to the audio stream.
	 */
	public boolean syncToAudio(int port, int sync) {
		return port(port) != null;
	}

	/**
	 * The holder is ignored, so nothing is ever drawn, unlike the real library, which renders
	 * decoded frames into the given surface.
	 */
	public boolean play(final int port, SurfaceHolder holder) {
		final Port p = port(port);
		if (p == null) return false;
		synchronized (p) {
			if (!p.streamOpen && !p.fileOpen) return err(p, ORDER_ERROR);
			if (p.playing) return true;
			p.playing = true;
			p.paused = false;
			if (p.fileOpen) {
				p.fileThread = new Thread("PlayM4-file-" + port) {
					public void run() {
						playFile(port, p, this);
					}
				};
				p.fileThread.setDaemon(true);
				p.fileThread.start();
			}
			return true;
		}
	}

	private void playFile(int port, Port p, Thread self) {
		while (true) {
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
			PlayerCallBack.PlayerDisplayCB display;
			int frame;
			synchronized (p) {
				if (p.fileThread != self) return;
				if (p.paused) continue;
				if (p.frame >= p.totalFrames) {
					p.fileThread = null;
					break;
				}
				frame = ++p.frame;
				display = p.displayCB;
			}
			if (display != null) display.onDisplay(port, null, 0, p.width, p.height, frame * 40, 0, 0);
		}
		PlayerCallBack.PlayerPlayEndCB end = p.endCB;
		if (end != null) end.onPlayEnd(port);
	}

	private void stopThread(Port p) {
		Thread t;
		synchronized (p) {
			t = p.fileThread;
			p.fileThread = null;
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public boolean stop(int port) {
		Port p = port(port);
		if (p == null) return false;
		stopThread(p);
		synchronized (p) {
			p.playing = p.paused = false;
		}
		return true;
	}

	public boolean pause(int port, int pause) {
		Port p = port(port);
		if (p == null) return false;
		synchronized (p) {
			if (!p.playing) return err(p, ORDER_ERROR);
			p.paused = pause == 1;
			return true;
		}
	}

	/** One call with data is one frame; (null, -1) flushes the stream and the end callback fires. */
	public boolean inputData(final int port, byte[] data, int len) {
		Port p = port(port);
		if (p == null) return false;
		PlayerCallBack.PlayerDisplayCB display = null;
		synchronized (p) {
			if (!p.streamOpen) return err(p, ORDER_ERROR);
			if (data == null && len == -1) {
				final PlayerCallBack.PlayerPlayEndCB end = p.endCB;
				if (end != null) {
					new Thread("PlayM4-end-" + port) {
						public void run() {
							end.onPlayEnd(port);
						}
					}.start();
				}
				return true;
			}
			if (data == null || len <= 0 || len > data.length) return err(p, BAD_PARAM);
			readSize(p, data, len);
			if (!p.playing || p.paused) {
				p.buffered += len;
				return true;
			}
			p.frame++;
			display = p.displayCB;
		}
		if (display != null) display.onDisplay(port, data, len, p.width, p.height, p.frame * 40, 0, 0);
		return true;
	}

	/**
	 * Only the port is recorded and no sound is played, unlike the real library, which outputs the
	 * port's decoded audio.
	 */
	public boolean playSound(int port) {
		Port p = port(port);
		if (p == null) return false;
		if (!p.playing) return err(p, ORDER_ERROR);
		soundPort = port;
		return true;
	}

	public boolean stopSound() {
		soundPort = -1;
		return true;
	}

	public int getFileTotalFrames(int port) {
		Port p = port(port);
		if (p == null) return -1;
		if (!p.fileOpen) {
			err(p, ORDER_ERROR);
			return -1;
		}
		return p.totalFrames;
	}

	public boolean setCurrentFrameNum(int port, int frame) {
		Port p = port(port);
		if (p == null) return false;
		synchronized (p) {
			if (!p.fileOpen) return err(p, ORDER_ERROR);
			if (frame < 0 || frame >= p.totalFrames) return err(p, BAD_PARAM);
			p.frame = frame;
			return true;
		}
	}

	/** Seconds. */
	public long getFileTime(int port) {
		Port p = port(port);
		if (p == null) return -1L;
		if (!p.fileOpen) {
			err(p, ORDER_ERROR);
			return -1L;
		}
		return p.totalFrames / 25;
	}

	/** Seconds played. */
	public int getPlayedTime(int port) {
		Port p = port(port);
		return p == null ? -1 : p.frame / 25;
	}

	public boolean getPictureSize(int port, MPInteger width, MPInteger height) {
		Port p = port(port);
		if (p == null) return false;
		width.value = p.width;
		height.value = p.height;
		return true;
	}

	public int getSourceBufferRemain(int port) {
		Port p = port(port);
		return p == null ? -1 : p.buffered;
	}

	public int getCurrentFrameNum(int port) {
		Port p = port(port);
		return p == null ? -1 : p.frame;
	}

	/**
	 * Always 25 here, whatever the stream carries, whereas the real library reports the stream's
	 * own frame rate.
	 */
	public int getCurrentFrameRate(int port) {
		Port p = port(port);
		return p == null ? -1 : 25;
	}

	public int getSdkVersion() {
		return 0x07030000;
	}
}
