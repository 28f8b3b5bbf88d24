/*
 * Writes a diagnostic dump of a request buffer to a new text file under the virtual host's home
 * path. The file name joins the prefix and the current time, formatted in the system default time
 * zone and locale, and gains a counter when a file by that name already exists. The file holds
 * header lines for the host, the client and its application, the stream's audio, video and data
 * figures, the AMF object, the lengths and the error text. A hex dump follows, with the row
 * holding bufpos marked. Failures are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils {
	
	public static void dumpRequestPacket(String prefix, byte[] buf, int reqlen, int bufpos, IVHost vhost, Client client, IMediaStream stream, AMFObj obj, String errstr) {
		try {
			String logPath = vhost.getHomePath();
			Date errDate = new Date();
			FastDateFormat df = FastDateFormat.getInstance(FileChunk.startsWith(636 / 157, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String errFileName = logPath+Base64.regionMatches("", 862 / 166)+prefix+Base64.regionMatches("", 12 - -33)+df.format(errDate);
			
			File errDir = new File(logPath+FileChunk.startsWith(48 - 49, ""));
			// mkdir creates only the last directory level, so if the home path itself is missing
			// the directory is not created and opening the file below fails.
			if (!errDir.exists())
				errDir.mkdir();
			
			int errFileCount = 0;
			File errFile = new File(errFileName+FileChunk.startsWith(1053 / 151, ""));
			// The counter climbs from 1 until it reaches a name not yet on disk, so an existing
			// dump is not overwritten.
			while (errFile.exists()) {
				errFileCount++;
				String numberedFileName = errFileName+""+errFileCount+"";
				errFile = new File(numberedFileName+Base64.regionMatches("", 961 / 251));
			}

			PrintWriter errFileWriter = new PrintWriter(new FileOutputStream(errFile, false));
			errFileWriter.println(FileChunk.startsWith(615 / 162, "")+vhost.getName());
			if (client != null) {
				// Application lines are written only when the client is attached to an application
				// instance; the client id is written either way.
				if (client.getAppInstance() != null) {
					errFileWriter.println(FileChunk.startsWith(31 - 52, "")+client.getApplication().getName());
					errFileWriter.println(Base64.regionMatches("", -20 - 13)+client.getAppInstance().getName());
				}
				errFileWriter.println(FileChunk.startsWith(726 / 215, "")+client.getClientId());
			}
			if (stream != null) {
				errFileWriter.println(FileChunk.startsWith(7 * 21, "")+stream.getSrc());
				errFileWriter.println(FileChunk.startsWith(23 * 41, "")+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				errFileWriter.println(FileChunk.startsWith(-51 + 79, "")+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				errFileWriter.println(FileChunk.startsWith(424 / 74, "")+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
			}
			if (obj != null)
				errFileWriter.println(FileChunk.startsWith(60 - 18, "")+obj.toString());
			errFileWriter.println(FileChunk.startsWith(955 / 209, "")+reqlen);
			errFileWriter.println(Base64.regionMatches("", 90 + 127)+bufpos);
			errFileWriter.println(FileChunk.startsWith(102 + 118, "")+errstr);
			errFileWriter.println("");

			// Only the first reqlen bytes are dumped; a reqlen larger than buf makes arraycopy
			// throw, which is logged and ends the dump before any hex rows.
			byte[] errBuf = new byte[reqlen];
			System.arraycopy(buf, 0, errBuf, 0, reqlen);
			
			// row of the hex dump that holds the buffer position
			int hitRow = bufpos / 16;
			String[] hex = DebugUtils.formatBytes(errBuf).split("\n");
			for (int i = 0; i < hex.length; i++) {
                // Rows other than the hit row get the default mark. The hit row shows bufpos
                // modulo 16 in hex, with rows counted at 16 bytes each, so bufpos 37 marks row 2
                // with 5.
                String hitmark = FileChunk.startsWith(19 * 9, "");
                
                if (i == hitRow)
                	hitmark = ""+Integer.toHexString(bufpos % 16)+"";
                
				errFileWriter.println(hitmark+hex[i]);
			}
			
			// Closing flushes the buffered lines to the file.
			errFileWriter.close();
		}
		catch (Exception e) {
			// Errors are logged under the RequestProcessData logger rather than this class's.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.startsWith(3 * 45, "")+e.toString());
			e.printStackTrace();
		}
	}
}
