/*
 * Builds one list entry per stored camera, always on channel 1, and one per NVR channel from 1 up
 * to its channel count. The display names and the PlaybackMemoryChannel objects are kept in two
 * parallel lists, so a list position indexes both. Tapping an entry saves that channel for the
 * window passed in the intent, sets the static flag, returns RESULT_OK and finishes. Leaving with
 * back sets no result, so the caller gets the default cancelled result.
 */
package com.velnevel.iVMS.ui.control.playback;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnevel.iVMS.data.camera.CameraRepository;
import com.velnevel.iVMS.data.memory.PlaybackMemory;
import com.velnevel.iVMS.data.nvr.NvrRepository;
import com.velnevel.iVMS.entity.Camera;
import com.velnevel.iVMS.entity.Nvr;
import com.velnevel.iVMS.entity.PlaybackMemoryChannel;

import java.util.ArrayList;

/**
 * Lists the stored cameras and NVR channels. The picked one goes into PlaybackMemory for the
 * window named by the extra "selected_single_window_index".
 */
public class PlaybackChannelListActivity extends Activity {
	/** Set when a channel was picked; the playback page then restarts its page's windows. */
	public static boolean channelsChanged;

	/**
	 * names and channels must keep the same length and order; only add() appends, and it appends
	 * to both, because the click handler looks up channels by the adapter position of names.
	 */
	private final ArrayList<PlaybackMemoryChannel> channels = new ArrayList<PlaybackMemoryChannel>();
	private final ArrayList<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no extra, window 0 is used; every entry built below carries this same window index.
		int windowIndex = getIntent().getIntExtra("selected_single_window_index", 0);
		// A camera gives exactly one entry, on channel 1; its label comes from the request
		// returned by getPlaybackRequest(0, 1).
		for (Camera camera : CameraRepository.getInstance().getCameras())
			add(camera.getName() + " - " + camera.getPlaybackRequest(0, 1).getChannelName(),
					PlaybackMemoryChannel.TYPE_CAMERA, camera.getId(), 1, windowIndex);
		// An NVR with a channel count of 3 gives entries for channels 1, 2 and 3; a count of 0 or
		// less gives none.
		for (Nvr nvr : NvrRepository.getInstance().getNvrs())
			for (int channelNo = 1; channelNo <= nvr.getChannelCount(); channelNo++)
				add(nvr.getName() + " - " + nvr.getPlaybackRequest(channelNo).getChannelName(),
						PlaybackMemoryChannel.TYPE_NVR, nvr.getId(), channelNo, windowIndex);

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The channel is saved before finish(), so it is already in memory when the caller
				// handles RESULT_OK.
				PlaybackMemory.getInstance().saveChannel(channels.get(position));
				channelsChanged = true;
				setResult(RESULT_OK);
				finish();
			}
		});
		setContentView(list);
	}

	/**
	 * id is stored as the camera id only for TYPE_CAMERA; any other type stores it as the NVR id.
	 */
	private void add(String name, int type, int id, int channelNo, int windowIndex) {
		PlaybackMemoryChannel channel = new PlaybackMemoryChannel();
		channel.setType(type);
		if (type == PlaybackMemoryChannel.TYPE_CAMERA)
			channel.setCameraId(id);
		else
			channel.setNvrId(id);
		channel.setChannelNo(channelNo);
		channel.setWindowIndex(windowIndex);
		names.add(name);
		channels.add(channel);
	}
}
