/*
 * Signs local URLs by appending a query pair "_sgn" whose value is an HMAC-SHA256 of the URL path,
 * keyed by a random 10-character string made once when the class loads. validateAndStripSignature
 * drops the last query pair, signs the remainder again and accepts only if the result equals the
 * input exactly, returning the stripped URL or null. Signatures therefore hold only within one
 * process run, and NanoHTTPDRequestHandler uses this check to admit requests.
 */
package com.valraren.smile.smile2go;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UrlSigner {

    private static String signatureUrlQueryItemName = "_sgn";
    /**
     * Made once per class load, so signatures from an earlier run fail.
     */
    private static String key = generateRandom(10);

    private static String generateRandom(int count) {
        // Each character of the key is drawn from this 36-character alphabet.
        String saltchars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        Random rand = new SecureRandom();
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < count; i++) {
            int randIndex = rand.nextInt(saltchars.length());
            res.append(saltchars.charAt(randIndex));
        }
        return res.toString();
    }

    public static String sign(String urlLocal) {
        String workingUrl = urlLocal;
        try {
            URI uri = new URI(urlLocal);
            String urlString2Sign = uri.getPath();
            if (urlString2Sign.substring(urlString2Sign.length() - 1).equals("?")) {
                urlString2Sign = urlString2Sign.substring(0, urlString2Sign.length() - 1);
            }
            // Only the path is hashed, so query pairs other than _sgn do not change the signature.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            // Base64.DEFAULT ends the value with a line break, which the URI constructor below
            // percent-encodes.
            String hashedUrlString = Base64.encodeToString(mac.doFinal(urlString2Sign.getBytes("UTF-8")), Base64.DEFAULT);
            String signatureUrlQuery = UrlSigner.signatureUrlQueryItemName + "=" + hashedUrlString;
            String newQuery = uri.getQuery();
            if (newQuery != null && !newQuery.isEmpty()) {
                newQuery += "&" + signatureUrlQuery;
            } else {
                newQuery = signatureUrlQuery;
            }
            // The _sgn pair always goes last, after an "&" when a query exists, which is where
            // removeLast expects it.
            URI uriNew = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), newQuery, uri.getFragment());
            workingUrl = uriNew.toString();
        } catch (URISyntaxException | UnsupportedEncodingException | GeneralSecurityException e) {
        }
        return workingUrl;
    }

    public static String validateAndStripSignature(String signUrl) {
        String workingUrl = null;
        try {
            URI uri = new URI(signUrl);
            // For "/a?x=1&_sgn=S" this gives "x=1"; with no query it gives null, so the stripped
            // URL has no query and the re-signed one cannot match the input.
            String newQuery = UrlSigner.removeLast(uri);
            URI uriNew = new URI(uri.getScheme(), uri.getAuthority(),uri.getPath(), newQuery, uri.getFragment());
            // A URL whose only pair is the signature strips to the path plus "?".
            String strippedUrl = uriNew.toString();
            String resignedUrl = sign(strippedUrl);
            // Exact string comparison, so an input encoded differently from what sign produces is
            // rejected.
            if (signUrl.equals(resignedUrl)) {
                workingUrl = strippedUrl;
            }
        } catch (URISyntaxException | UnsupportedEncodingException e) {
        }
        return workingUrl;
    }

    public static String removeLast(URI url) throws UnsupportedEncodingException {
        String newQuery = "";
        String query = url.getQuery();
        if (query == null || query.isEmpty()) {
            return null;
        }
        String[] pairs = query.split("&");
        // The last pair is dropped whatever its name.
        String[] keptPairs = Arrays.copyOf(pairs, pairs.length - 1);
        for (String pair : keptPairs) {
            if (!newQuery.isEmpty()) {
                newQuery += "&";
            }
            // getQuery() has decoded the pairs already
            newQuery += pair;
        }
        return newQuery;
    }
}
