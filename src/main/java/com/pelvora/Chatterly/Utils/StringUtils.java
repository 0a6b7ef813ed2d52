package com.pelvora.Chatterly.Utils;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class with useful String functions
 */
public class StringUtils
{
    public static final String urlWithScheme = "([A-Za-z0-9\\-_\\.]+://[A-Za-z0-9\\-_\\.~!\\*'\\(\\);:@&%=+$,/\\?#\\[\\]]*)"; //URL with a protocol
    public static final String urlWithoutScheme = "([A-Za-z0-9\\-_\\.]+\\.[A-Za-z\\-]{2,}[A-Za-z0-9\\-_\\.~!\\*'\\(\\);:@&%=+$,/\\?#\\[\\]\\\\]*)"; //URL with no protocol

    public static final Pattern urlRegexPattern = Pattern.compile
    (
            urlWithScheme + "|" + urlWithoutScheme);

    /** Shortens a string
     * 
     * @param str A string
     * @param max Maximum amount of characters
     * @return The shortened string */
    public static String shorten(String str, int max)
    {
        if(max < 3) max = 3;
        if(str.length() > max) str = str.substring(0, max - 3) + "...";
        return str;
    }

    /** Extracts the URLs/links from a text string
     * 
     * @param str The string
     * @return A list of all of the links */
    public static List<Uri> extractURLs(String str)
    {
        ArrayList<Uri> urls = new ArrayList<Uri>();

        //Search for matches
        Matcher m = urlRegexPattern.matcher(str);
        while(m.find())
        {
            String url = m.group();

            //Add http:// to urls without scheme headers
            if(!url.contains("://"))
                url = "http://" + url;
            
            //Add it
            urls.add(Uri.parse(url));
        }

        return urls;
    }

    /** Checks if something is a valid web URL
     *
     * @param str The string
     * @return If it is a valid URL */
    public static boolean isValidURL(String str)
    {
        Pattern regex = Pattern.compile("^(" + urlWithScheme + "|" + urlWithoutScheme + ")$", Pattern.CASE_INSENSITIVE);
        return regex.matcher(str).matches();
    }
    
    /** Checks if something is a valid email
     * 
     * @param email The email
     * @return If it is a valid email */
    public static boolean isValidEmail(String email)
    {
        Pattern regex = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        return regex.matcher(email).matches();
    }

    /** Checks if something is a valid MD5 hash
     * 
     * @param hash The hash
     * @return If it is a valid MD5 hash */
    public static boolean isValidMD5Hash(String hash)
    {
        Pattern regex = Pattern.compile("^([A-F\\d]{32})$", Pattern.CASE_INSENSITIVE);
        return regex.matcher(hash).matches();
    }
}
