/*
 * Sends an ACRA crash report as an HTTP form POST. Each report field becomes NAME=value, keyed by
 * the field's enum name with the value URL-encoded, joined by '&'. The target URL is a string
 * resource into which the URL-encoded ACRA form key is formatted. Any I/O failure, or a response
 * status of 300 or more, becomes a ReportSenderException so ACRA treats the send as failed.
 */
package cz.ixvovo.android;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts ACRA's crash report, form-encoded field by field, to the crash-report service under the
 * app's form key.
 */
public class HockeySender implements ReportSender {

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<ReportField, String> field : report.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(field.getKey().name()).append('=')
						.append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
			}
			String url = String.format(KJPda.getApplication().getString(R.string.crashReportServerURL),
					URLEncoder.encode(ACRA.getConfig().formKey(), "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			connection.disconnect();
			// Any status from 300 up, e.g. 302 or 500, is reported as refused.
			if (status >= 300) {
				throw new ReportSenderException("Crash report refused: HTTP " + status);
			}
		} catch (java.io.IOException e) {
			throw new ReportSenderException("Crash report not sent", e);
		}
	}
}
