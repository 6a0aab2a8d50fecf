// Stands in for the device search SDK (com.hikvision.sadp.Sadp): it searches nothing; its log goes to dir/sadp.log.
package com.hikvision.sadp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Sadp {
	private static final Sadp INSTANCE = new Sadp();

	public static Sadp getInstance() {
		return INSTANCE;
	}

	public boolean SADP_SetLogToFile(int level, String dir, boolean autoDel) {
		File d = new File(dir);
		d.mkdirs();
		try (FileWriter w = new FileWriter(new File(d, "sadp.log"), true)) {
			w.write("log level " + level + "\n");
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
