/*
 * Static string helpers: a split that keeps empty tokens, masking of the ecmsi and formtoken
 * values in URLs, and a digits-only check.
 */
package pt.airc.tray.util;

import org.apache.commons.lang3.StringUtils;

public final class Conversor
{
    public static String[] split(String strConverter, String separador)
    {
        String[] res = null;
        if(strConverter != null && separador != null)
        {
            // Empty tokens are kept, so "a,,b" split on "," gives ["a", "", "b"].
            res = StringUtils.splitPreserveAllTokens(strConverter, separador);
            // An empty input gives an empty array, which is replaced by one empty string so
            // callers always get at least one element.
            if(res == null || res.length == 0)
                res = new String[] {""};
        }
        else
        {
            res = null;
        }
        
        return res;
    }

    public static String mascaraUrlSensivel(String url) {
        if (url == null) {
            return null;
        }

        // Each value is masked up to the next "&", so "p?ecmsi=abc&x=1" becomes
        // "p?ecmsi=****&x=1".
        return url
            .replaceAll("ecmsi=[^&]*", "ecmsi=****")
            .replaceAll("formtoken=[^&]*", "formtoken=****");
    }

    public static boolean isNumerico(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }

        for (char c : str.toCharArray()) {
            // This accepts Unicode digits, but not signs or decimal points, so "-1" returns false.
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }
}
