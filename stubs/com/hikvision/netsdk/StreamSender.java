// Stand-in helper (no outside counterpart): the sending thread of the device SDK and cloud stream client stand-ins.
// It sends one stream header (type 1) then a data packet (type 2) every PACKET_MS, each marked with the picture
// size; total < 0 streams until halted; after limit (> 0) data packets it calls onLimit and sends nothing more
// (a stalled or broken stream).
package com.hikvision.netsdk;

public abstract class StreamSender extends Thread {
	/** The stream time one data packet carries. */
	public static final int PACKET_MS = 40;
	private final int total, limit;
	private volatile int width, height;
	private volatile boolean paused, halted;
	private volatile int sent;

	public StreamSender(int width, int height, int total, int limit) {
		this.width = width; this.height = height; this.total = total; this.limit = limit;
		setDaemon(true);
	}

	protected abstract void onPacket(int type, byte[] data, int len);
	protected void onEnd() {}
	protected void onLimit() {}

	public void run() {
		onPacket(1, mark(new byte[40]), 40);
		while (!halted) {
			try { sleep(PACKET_MS); } catch (InterruptedException e) { return; }
			if (halted || paused) continue;
			if (total >= 0 && sent >= total) { if (!halted) onEnd(); return; }
			if (limit > 0 && sent >= limit) { if (!halted) onLimit(); return; }
			byte[] data = new byte[1024];
			java.util.Arrays.fill(data, (byte) sent);
			sent++;
			onPacket(2, mark(data), data.length);
		}
	}

	private byte[] mark(byte[] b) {
		b[0] = 'S'; b[1] = 'T'; b[2] = 'U'; b[3] = 'B';
		b[4] = (byte) width; b[5] = (byte) (width >> 8); b[6] = (byte) height; b[7] = (byte) (height >> 8);
		return b;
	}

	/** The picture size of the packets sent from now on. */
	public void setPicture(int w, int h) { width = w; height = h; }
	public void setPaused(boolean p) { paused = p; }
	public int position() { return total <= 0 ? 0 : sent * 100 / total; }

	/** Stops sending; waits (bounded) for the thread unless called from it. */
	public void halt() {
		halted = true;
		if (currentThread() != this && isAlive()) {
			try { join(500); } catch (InterruptedException e) { currentThread().interrupt(); }
		}
	}
}
