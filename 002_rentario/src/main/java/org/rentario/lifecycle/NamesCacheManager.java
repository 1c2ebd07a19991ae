/*
 * Refreshes the directory names cache on each pass, rereading the interval from the server profile
 * every time.
 */
package org.rentario.lifecycle;

import java.util.Date;

import org.rentario.base.Rentario;
import org.rentario.dir.Directory;

public class NamesCacheManager extends AbstractProcessThread {
	public long getSleepOnStart() {
		return 300000;
	}

	@Override
	public String getThreadTitle() {
		return "NamesCacheManager";
	}

	public void process() throws Exception {
		long interval = 0L;
		String value = Rentario.getServerProfile()
			.getProperty("rentario.namescache.refresh.min");
		// The seconds key overrides the minutes key: min=10 and sec=30 give 30000 ms. With neither
		// set, or a value of 0, the interval is 300000 ms.
		if (value != null) interval = Long.parseLong(value) * 60000L;
		value = Rentario.getServerProfile()
			.getProperty("rentario.namescache.refresh.sec");
		if (value != null) interval = Long.parseLong(value) * 1000L;
		if (interval == 0L) interval = 300000L;
		super.setInterval(interval);

		Directory.refreshNamesCache();
		super.setLastComplite(new Date());
	}
}
