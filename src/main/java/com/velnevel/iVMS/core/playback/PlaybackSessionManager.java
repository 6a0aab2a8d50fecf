/*
 * Process-wide handle on the playback page's session. It keeps no state of its own: clearing it
 * empties PlaybackMemory, which drops every window's remembered channel and position.
 */
package com.velnevel.iVMS.core.playback;

import com.velnevel.iVMS.data.memory.PlaybackMemory;

/**
 * The playback page's session: the channels it remembers for its windows.
 */
public class PlaybackSessionManager {
    private static PlaybackSessionManager instance;

    public static synchronized PlaybackSessionManager getInstance() {
        if (instance == null) {
            instance = new PlaybackSessionManager();
        }
        return instance;
    }

    /** Ends the session once the page has stopped its playback: the windows' channels are forgotten. */
    public void clear() {
        PlaybackMemory.getInstance().clear();
    }
}
