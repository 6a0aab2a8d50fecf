// Stand-in helper (no outside counterpart): the sending thread of the device SDK and cloud stream client stand-ins.
// It sends one stream header (type 1) then a data packet (type 2) every 40 ms; total < 0 streams until halted;
// after limit (> 0) data packets it calls onLimit and sends nothing more (a stalled or broken stream).
package com.hikvision.netsdk;

public abstract class StreamSender extends Thread {
	public static final int PLAYBACK_PACKETS = 50;
	private final int width, height, total, limit;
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
		byte[] head = new byte[40];
		head[0] = 'S'; head[1] = 'T'; head[2] = 'U'; head[3] = 'B';
		head[4] = (byte) width; head[5] = (byte) (width >> 8); head[6] = (byte) height; head[7] = (byte) (height >> 8);
		onPacket(1, head, head.length);
		while (!halted) {
			try { sleep(40); } catch (InterruptedException e) { return; }
			if (halted || paused) continue;
			if (total >= 0 && sent >= total) { if (!halted) onEnd(); return; }
			if (limit > 0 && sent >= limit) { if (!halted) onLimit(); return; }
			byte[] data = new byte[1024];
			java.util.Arrays.fill(data, (byte) sent);
			sent++;
			onPacket(2, data, data.length);
		}
	}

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
