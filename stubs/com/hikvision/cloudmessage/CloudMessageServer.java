// Stands in for the cloud message service (see the class comment below).
package com.hikvision.cloudmessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the cloud message service (the server that keeps client registrations, device push
 * bindings and pending alarm messages). No network: registrations and bindings live in memory.
 * Pending messages are read from stubs/cloudmessage-pending.txt, or the file the system property
 * "cloudmessage.pending" names, on each pull; a line is "clientId message", '#' starts a comment.
 * Each message is delivered once. Every file has its own service state.
 */
public class CloudMessageServer {

	private static final Map<String, CloudMessageServer> servers = new HashMap<String, CloudMessageServer>();

	private final File file;
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, Set<String>> bindings = new HashMap<String, Set<String>>();
	private final Set<Integer> delivered = new HashSet<Integer>();

	private CloudMessageServer(File file) {
		this.file = file;
	}

	public static synchronized CloudMessageServer getInstance() {
		String path = System.getProperty("cloudmessage.pending", "stubs/cloudmessage-pending.txt");
		CloudMessageServer server = servers.get(path);
		if (server == null) {
			server = new CloudMessageServer(new File(path));
			servers.put(path, server);
		}
		return server;
	}

	/** Registers a client with its push token (null: the client pulls its messages). */
	public synchronized boolean register(String clientId, String token) {
		if (clientId == null || clientId.length() == 0) {
			return false;
		}
		tokens.put(clientId, token);
		return true;
	}

	/** Binds a device to a registered client; false for an unregistered client or no serial. */
	public synchronized boolean bind(String clientId, String serial) {
		if (!tokens.containsKey(clientId) || serial == null || serial.length() == 0) {
			return false;
		}
		Set<String> serials = bindings.get(clientId);
		if (serials == null) {
			serials = new HashSet<String>();
			bindings.put(clientId, serials);
		}
		serials.add(serial);
		return true;
	}

	public synchronized boolean isBound(String clientId, String serial) {
		Set<String> serials = bindings.get(clientId);
		return serials != null && serials.contains(serial);
	}

	public synchronized void unbindAll(String clientId) {
		bindings.remove(clientId);
	}

	/** The messages for the client not delivered before. */
	public synchronized List<String> pull(String clientId) {
		List<String> messages = new ArrayList<String>();
		if (!file.exists()) {
			return messages;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				for (int i = 0; (line = reader.readLine()) != null; i++) {
					line = line.trim();
					int space = line.indexOf(' ');
					if (line.startsWith("#") || space < 0 || !line.substring(0, space).equals(clientId)
							|| !delivered.add(i)) {
						continue;
					}
					messages.add(line.substring(space + 1).trim());
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return messages;
	}
}
