/*
 * Decides whether an X.509 certificate names a given host. It first tries the subject common name,
 * then each DNS subject alternative name, and accepts an exact match or a restricted wildcard
 * match. verify is the entry point and lower-cases the host. The private helpers pull names out of
 * the certificate and compare one name at a time, and the sorted suffix table backs the wildcard
 * guard.
 */
package safetynet;

import android.util.Patterns;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

final class CertificateHostnameVerifier {
    private static final String[] KNOWN_SUFFIXES;

    static {
        KNOWN_SUFFIXES = new String[]{"ac", "co", "com", "ed", "edu", "go", "gouv", "gov", "info", "lg", "ne", "net", "or", "org"};
        // Sorting is required because isNotPublicSuffix looks names up with Arrays.binarySearch.
        Arrays.sort(KNOWN_SUFFIXES);
    }

    // Rejects wildcards such as "*.co.uk" that cover a whole second-level domain.
    private boolean isNotPublicSuffix(String wildcard) {
        boolean result = true;
        int length = wildcard.length();
        // Only names of 7 to 9 characters with a dot three from the end are looked up. For
        // "*.co.uk" (length 7), charAt(4) is '.', and substring(2, 4) is "co", which is found, so
        // the result is false. "*.example.com" is too long and passes.
        if ((length < 7) || (length > 9) || (wildcard.charAt(length - 3) != '.')) {
            return result;
        }
        if (Arrays.binarySearch(KNOWN_SUFFIXES, wildcard.substring(2, length - 3)) >= 0) {
            result = false;
        }
        return result;
    }

    private List<String> getSubjectAltDnsNames(X509Certificate certificate) {
        Collection<List<?>> altNames;
        try {
            altNames = certificate.getSubjectAlternativeNames();
            if (altNames == null) {
                return Collections.emptyList();
            }
        } catch (CertificateParsingException e) {
            Logger.getLogger(CertificateHostnameVerifier.class.getName()).log(Level.FINE, "Error parsing certificate.", e);
            // A certificate whose alternative names cannot be parsed counts as having none, so
            // only its common name can match.
            return Collections.emptyList();
        }
        List<String> dnsNames = new ArrayList<>();
        Iterator<List<?>> iterator = altNames.iterator();
        for (; ; ) {
            if (!iterator.hasNext()) {
                return dnsNames;
            }
            List<?> entry = iterator.next();
            // Entry type 2 is a DNS name.
            if (((Integer) entry.get(0)).intValue() == 2) {
                dnsNames.add((String) entry.get(1));
            }
        }
    }

    /**
     * Returns the text after "CN=" in the first comma-separated token that contains it, e.g.
     * "attest.android.com" from "CN=attest.android.com, O=Example". The result is null when there
     * is none, and matchesHostname rejects null.
     */
    private String getCommonName(X509Certificate certificate) {
        String subject = certificate.getSubjectX500Principal().toString();
        StringTokenizer tokenizer = new StringTokenizer(subject, ",");
        do {
            if (!tokenizer.hasMoreTokens()) {
                return null;
            }
            String token = tokenizer.nextToken();
            int index = token.indexOf("CN=");
            if (index >= 0) {
                return token.substring(index + "CN=".length());
            }
        } while (true);
    }

    private boolean matchesHostname(String hostname, String certName) {
        if (certName == null) {
            return false;
        }
        Pattern ipPattern = Patterns.IP_ADDRESS;
        certName = certName.toLowerCase(Locale.ENGLISH);
        if (certName.startsWith("*.")) {
            // suffixLength counts the name without the star. For "*.example.com" it is 12, so
            // "a.example.com" (13 chars) is compared from offset 1 against ".example.com". A
            // shorter host gives a negative offset and regionMatches returns false. The name also
            // needs a second dot ("*.com" fails), and a host that is an IP address never matches a
            // wildcard.
            int suffixLength = certName.length() - 1;
            return hostname.regionMatches(hostname.length() - suffixLength, certName, 1, suffixLength)
                    && certName.indexOf('.', 2) != -1
                    && isNotPublicSuffix(certName)
                    && !ipPattern.matcher(hostname).matches();
        }
        return hostname.equals(certName);
    }

    public final boolean verify(String hostname, X509Certificate certificate) {
        // The host is lower-cased with a fixed locale and certificate names are lowered in
        // matchesHostname, so matching ignores case whatever the device language.
        hostname = hostname.trim().toLowerCase(Locale.ENGLISH);
        if (matchesHostname(hostname, getCommonName(certificate))) {
            return true;
        }
        Iterator<String> iterator = getSubjectAltDnsNames(certificate).iterator();
        while (iterator.hasNext()) {
            if (matchesHostname(hostname, iterator.next())) {
                return true;
            }
        }
        return false;
    }
}
