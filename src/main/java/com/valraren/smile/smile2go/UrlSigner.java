package com.valraren.smile.smile2go;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public class UrlSigner {

    private static String signatureUrlQueryItemName = "_sgn";
    private static String key = generateRandom(10);

    private static String generateRandom(int count) {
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
            urlString2Sign += key;
            String hashedUrlString = Base64.encodeToString(urlString2Sign.getBytes("UTF-8"), Base64.DEFAULT);
            String signatureUrlQuery = UrlSigner.signatureUrlQueryItemName + "=" + hashedUrlString;
            String newQuery = uri.getQuery();
            if (newQuery != null && !newQuery.isEmpty()) {
                newQuery += "&" + signatureUrlQuery;
            } else {
                newQuery = signatureUrlQuery;
            }
            URI uriNew = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), newQuery, uri.getFragment());
            workingUrl = uriNew.toString();
        } catch (URISyntaxException | UnsupportedEncodingException e) {
        }
        return workingUrl;
    }

    public static String validateAndStripSignature(String signUrl) {
        String workingUrl = null;
        try {
            URI uri = new URI(signUrl);
            String newQuery = UrlSigner.removeLast(uri);
            URI uriNew = new URI(uri.getScheme(), uri.getAuthority(),uri.getPath(), newQuery, uri.getFragment());
            String strippedUrl = uriNew.toString();
            String resignedUrl = sign(strippedUrl);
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
        String[] pairs1 = Arrays.copyOf(pairs, pairs.length - 1);
        int idx;
        for (String pair : pairs1) {
            idx = pair.indexOf("=");
            if (!newQuery.isEmpty()) {
                newQuery += "&";
            }
            newQuery += URLDecoder.decode(pair.substring(0, idx), "UTF-8") + "=" + URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
        }
        return newQuery;
    }
}
