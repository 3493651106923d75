/*
 * Produces simulated position fixes: each call opens a socket, reads text until the peer closes
 * the stream, and parses one comma-separated line of time, latitude, longitude, speed, heading,
 * altitude and a final value. getPositionData owns the connection and closes stream and socket in
 * its finally block; phraseData turns the trimmed text into two fixes with identical values, the
 * second marked as a cell-site fix.
 */
package com.solbemex.fleetpro.common.tracking;

import com.solbemex.fleetpro.common.gpsreader.GPSData;
import com.solbemex.fleetpro.common.gpsreader.GPSReader;

import java.io.InputStream;
import java.net.Socket;

// Reading format: "41400,1891,9370,19,230,264,0"

public class SimMViewerGPSReader extends GPSReader {

	public SimMViewerGPSReader() throws Exception {
	}

	@Override
	protected GPSData[] getPositionData() throws Exception {
		StringBuffer sb = new StringBuffer();
		Socket sock = null;
		InputStream is = null;
		try {
			sock = new Socket("10.0.2.2", 11159);
			is = sock.getInputStream();

			// Read the whole message
			byte[] buffer = new byte[512];
			int result;
			// The message ends only when read returns -1, that is, when the peer closes its side.
			while (true) {
				result = is.read(buffer);
				if (-1 == result) {
					break;
				} else {
					String s = new String(buffer, 0, result);
					sb.append(s);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A connect or read failure yields a two-slot array of nulls rather than an exception.
			errorType = 31;
			return new GPSData[] { null, null };
		} finally
		// close this connection
		{
			if (null != is) {
				try {
					is.close();
				} catch (Exception e) {
					System.out
							.println("Exception thrown in SimMViewerGPSReader.getPositionData(): ");
					e.printStackTrace();
				}
			}
			if (null != sock)
				try {
					sock.close();
				} catch (Exception e) {
					System.out
							.println("Exception thrown in SimMViewerGPSReader.getPositionData(): ");
					e.printStackTrace();
				}
		}

		String s = sb.toString();
		s = s.trim();

		// Parsing runs outside the try, so a malformed number throws NumberFormatException out of
		// this method.
		return phraseData(s);
	}

	/**
	 * Fields are cut at each comma in turn, and the text left after the last cut becomes hepe.
	 * "41400,1891,9370,19,230,264,0" gives time 4140, lat 1891, lon 9370, speed 19, heading 230,
	 * altitude 264 and hepe 0.
	 */
	private GPSData[] phraseData(String s) {
		long time = 0;
		int lat = 0;
		int lon = 0;
		int speed = 0;
		int heading = 0;
		int altitude = 0;
		int hepe = -1;
		int index = 0;
		int numSats = 6;

		index = s.indexOf(",");
		if (index >= 0) {
			time = Long.parseLong(s.substring(0, index));
			time = time / 10;
			s = s.substring(index + 1);
		}
		index = s.indexOf(",");
		if (index >= 0) {
			lat = Integer.parseInt(s.substring(0, index));
			s = s.substring(index + 1);
		}
		index = s.indexOf(",");
		if (index >= 0) {
			lon = Integer.parseInt(s.substring(0, index));
			s = s.substring(index + 1);
		}
		index = s.indexOf(",");
		if (index >= 0) {
			speed = Integer.parseInt(s.substring(0, index));
			s = s.substring(index + 1);
		}
		index = s.indexOf(",");
		if (index >= 0) {
			heading = Integer.parseInt(s.substring(0, index));
			// At or below MIN_USABLE_SPEED the previous lastKnownHeading is kept.
			if (speed > MIN_USABLE_SPEED)
					lastKnownHeading = heading;
			s = s.substring(index + 1);
		}
		index = s.indexOf(",");
		if (index >= 0) {
			altitude = Integer.parseInt(s.substring(0, index));
			s = s.substring(index + 1);
		}
		if (s.trim().length() > 0)
			hepe = Integer.parseInt(s);

		errorType = 0;
		nFixes++;

		GPSData fixData = new GPSData(time, lat, lon, speed, heading, altitude,
				hepe);
		GPSData cellFix = new GPSData(time, lat, lon, speed, heading, altitude,
				hepe);
		fixData.numSats = (byte) numSats; // Simulate 6 sats
		fixData.localTime = System.currentTimeMillis();
		cellFix.type = GPSData.TYPE_CELLSITE;
		cellFix.numSats = (byte) numSats; // Simulate 6 sats
		cellFix.localTime = System.currentTimeMillis();
		return new GPSData[] { fixData, cellFix };
	}
}
