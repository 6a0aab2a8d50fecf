// Stands in for the decoder library's callback types (org.MediaPlayer.PlayM4.PlayerCallBack).
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {
	public interface PlayerDisplayCB {
		void onDisplay(int nPort, byte[] data, int nDataLen, int nWidth, int nHeight, int nFrameTime, int nDataType, int reserved);
	}

	/** Fires at the end of a file and after a stream is flushed with inputData(port, null, -1). */
	public interface PlayerPlayEndCB {
		void onPlayEnd(int nPort);
	}

	public interface PlayerFileRefCB {
		void onFileRefDone(int nPort);
	}
}
