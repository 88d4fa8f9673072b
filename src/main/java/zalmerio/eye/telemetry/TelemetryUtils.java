/*
 * Reads the telemetry settings and uses them to connect the forwarder and the provider.
 * getTelemetryListenerUrl finds the HTTP listener account, first by system account id and then by
 * configured name. It builds the URL from a base URL and the account token and caches the result
 * in a static field. initTelemetry starts the forwarder before creating the provider, so the
 * exporters' java.util.logging loggers are already redirected when the SDK begins exporting.
 */
package zalmerio.eye.telemetry;

import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingLogRecordExporter;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingMetricExporter;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingSpanExporter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import lombok.NonNull;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;

public class TelemetryUtils {

	private static final Logger log = Logger.getLogger(TelemetryUtils.class);

	/**
	 * Like TELEMETRY_ENABLED, read once when the class loads; later property changes are not seen.
	 */
	public static final String LISTENER_ACCOUNT_ID = Configuration.getInstance().getPropertiesManager()
			.getProperty("telemetry.accountId", "open-telemetry-listener");
	protected static boolean TELEMETRY_ENABLED = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean("telemetry.enabled", false);
	public static final String TELEMETRY_LISTENER_URL = "telemetryListenerUrl";
	/**
	 * Cached URL; an empty result is not cached, so a later call looks the account up again.
	 */
	private static String listenerUrl = null;

	public static Optional<String> getTelemetryListenerUrl() {
		if (listenerUrl == null) {
			// The account found is cast to HttpListenerAccount, so an account of another type
			// throws ClassCastException.
			HttpListenerAccount listenerAccount = (HttpListenerAccount) AddressBook.getInstance().getSystemAccount(LISTENER_ACCOUNT_ID);
			if (listenerAccount == null) {
				final String accountName = Configuration.getInstance().getPropertiesManager()
						.getProperty("telemetry.accountName", "OpenTelemetry Listener");
				// An empty configured name skips the lookup by name.
				if (StringUtil.isNotEmpty(accountName)) {
					listenerAccount = (HttpListenerAccount) AddressBook.getInstance().getAccountByName(accountName);
				}
			}

			if (listenerAccount == null) {
				return Optional.empty();
			}
			final String token = listenerAccount.getToken();
			String baseUrl = WebUtil.createDefaultBaseURL();
			String telemetryUrl = Configuration.getInstance().getPropertiesManager().getProperty("telemetry.baseurl",
					"");
			// A non-empty telemetry.baseurl replaces the default base URL outright.
			if (StringUtil.isNotEmpty(telemetryUrl)) {
				baseUrl = telemetryUrl;
			}

			// The real token goes into the cached URL, and only the logged copy carries the masked
			// token.
			listenerUrl = String.format(TelemetryLogForwarder.URL_PATTERN, baseUrl, token);
			// the token is masked in the log
			log.info("Telemetry URL: " + String.format(TelemetryLogForwarder.URL_PATTERN, baseUrl, "****"));
		}

		return Optional.of(listenerUrl);
	}

	/**
	 * Does nothing once the provider exists or when telemetry is disabled. A malformed URL throws
	 * before the forwarder or the provider is started.
	 */
	public static void initTelemetry(@NonNull String listenerUrl) throws MalformedURLException {
		if (!OpenTelemetryProvider.initiated() && TelemetryUtils.isTelemetryEnabled()) {
			TelemetryLogForwarder forwarder = new TelemetryLogForwarder(TelemetryLogForwarder.NAME,
					new URL(listenerUrl), new Class<?>[] { OtlpJsonLoggingSpanExporter.class,
							OtlpJsonLoggingLogRecordExporter.class, OtlpJsonLoggingMetricExporter.class });
			forwarder.start();

			OpenTelemetryProvider.instance();
		}
	}

	public static boolean isTelemetryEnabled() {
		return TELEMETRY_ENABLED;
	}

}
