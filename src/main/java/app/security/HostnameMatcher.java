package app.security;

import android.util.Patterns;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

final class HostnameMatcher {

	/**
	 * Wildcard certificates are refused for names made of one of these labels plus a two-letter
	 * country code, e.g. *.co.uk.
	 */
	private static final String[] SECOND_LEVEL_DOMAINS = {
			"ac",
			"co",
			"com",
			"ed",
			"edu",
			"go",
			"gouv",
			"gov",
			"info",
			"lg",
			"ne",
			"net",
			"or",
			"org",
	};

	static {
		// binarySearch in isWildcardAllowed needs sorted input, so the list is sorted once when
		// the class loads.
		Arrays.sort(SECOND_LEVEL_DOMAINS);
	}

	/**
	 * Returns true if it's acceptable to treat {@code *.hostname} as a wildcard certificate for
	 * {@code hostname}.
	 *
	 * <p> Wildcards directly below well-known second-level domains such as {@code *.co.uk}
	 * are not allowed.
	 */
	private boolean isWildcardAllowed(String hostname) {
		int length = hostname.length();
		// The pattern still holds its "*." prefix, so "*.ac.xx" is 7 characters and "*.info.xx" is
		// 9. Anything outside that range cannot be a blocked form.
		if (length < 7 || length > 9) { // *.ac.xx to *.info.xx
			return true;
		}
		// The dot in front of a two-letter country code sits 3 characters from the end.
		int index = length - 3;
		if (hostname.charAt(index) != '.') {
			return true;
		}
		// The text between "*." and the last dot, e.g. "co" in "*.co.uk".
		String secondLevelDomain = hostname.substring(2, index);
		if (Arrays.binarySearch(SECOND_LEVEL_DOMAINS, secondLevelDomain) >= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the Subject Alt Names (DNS) from the certificate. Returns an empty collection in case
	 * of certificate parsing errors.
	 */
	private List<String> getSubjectAltDnsNames(X509Certificate certificate) {
		Collection<List<?>> subjectAlternativeNames;
		try {
			subjectAlternativeNames = certificate.getSubjectAlternativeNames();
		} catch (CertificateParsingException e) {
			Logger.getLogger(HostnameMatcher.class.getName()).log(Level.FINE,
					"Error parsing certificate.", e);
			return Collections.emptyList();
		}
		if (subjectAlternativeNames == null) {
			return Collections.emptyList();
		}
		List<String> names = new ArrayList<>();
		for (List<?> item : subjectAlternativeNames) {
			// Each entry is a [type, value] list, and type 2 is dNSName in X.509 GeneralName.
			// Other name types are skipped.
			Integer type = (Integer) item.get(0);
			if (type == 2) {
				String s = (String) item.get(1);
				names.add(s);
			}
		}
		return names;
	}

	/**
	 * Returns the common name (CN) from the certificate or {@code null} if not present.
	 */
	private String getCommonName(X509Certificate certificate) {
		String subjectDn = certificate.getSubjectX500Principal().toString();
		StringTokenizer subjectDnTokenizer = new StringTokenizer(subjectDn, ",");
		while (subjectDnTokenizer.hasMoreTokens()) {
			String token = subjectDnTokenizer.nextToken();
			// This takes the first RDN containing "CN=" as the common name. Splitting on commas
			// does not handle escaped commas inside values.
			int index = token.indexOf("CN=");
			if (index >= 0) {
				return token.substring(index + 3);
			}
		}
		return null;
	}

	/**
	 * Returns true if {@code pattern} contains a wildcard matching {@code hostname}, or if {@code
	 * pattern} is identical to {@code hostname}.
	 */
	private boolean matchesHost(String hostname, String pattern) {
		if (pattern == null) {
			return false;
		}
		Pattern ipAddress = Patterns.IP_ADDRESS;
		pattern = pattern.toLowerCase(Locale.ENGLISH);
		// "*.example.com" matches "a.example.com" by comparing the suffix ".example.com" at the
		// end of the host. A negative offset makes regionMatches return false.
		if (pattern.startsWith("*.")) {
			int patternSuffixLength = pattern.length() - 1;
			int regionOffset = hostname.length() - patternSuffixLength;
			// The pattern must have a second dot after the "*." prefix, so bare "*.com" is
			// refused. IP-address hosts never match a wildcard.
			if (hostname.regionMatches(regionOffset, pattern, 1, patternSuffixLength)
					&& hostname.indexOf('.') == regionOffset
					&& pattern.indexOf('.', 2) != -1
					&& isWildcardAllowed(pattern)
					&& !ipAddress.matcher(hostname).matches()) {
				return true;
			}
		} else if (hostname.equals(pattern)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the host matches the certificate's common name or one of its DNS subject
	 * alternative names.
	 */
	public final boolean verifyHostname(String host, X509Certificate certificate) {
		// The host is trimmed and lowercased here, and each pattern is lowercased in matchesHost,
		// so the comparison ignores case.
		host = host.trim().toLowerCase(Locale.ENGLISH);
		String commonName = getCommonName(certificate);
		if (matchesHost(host, commonName)) {
			return true;
		}
		for (String subjectAlternativeDnsName : getSubjectAltDnsNames(certificate)) {
			if (matchesHost(host, subjectAlternativeDnsName)) {
				return true;
			}
		}
		return false;
	}
}
