package pt.airc.tray.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class UrlUtil
{
    private UrlUtil()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Lê todo o conteúdo da stream como texto. Uma stream nula (ex.: getErrorStream sem corpo) dá texto vazio.
     */
    public static String contentStreamToString(InputStream is) throws IOException
    {
        if (is == null)
        {
            return "";
        }
        try (InputStream in = is)
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
