package stec.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import stec.iws.iws;

/**
 * LocalStrings is used to retrieve language specific strings.
 *
 */

public final class LocalStrings {
    /**
     * Fixed once the constructor runs; every lookup uses this one bundle and locale.
     */
    private ResourceBundle bundle;

    /** 
     * Set the language default for the local strings.
     */
    public LocalStrings(String bundleName) {
        // The locale is read from iws once, at construction, so a later change to the default
        // locale does not affect this instance. A bundle that cannot be found throws
        // MissingResourceException here.
        bundle = ResourceBundle.getBundle(bundleName, iws.getDefaultLocale());
    }

    /** 
     * Set the language for the local strings.
     */
    public LocalStrings(String bundleName, Locale locale) {
        bundle = ResourceBundle.getBundle(bundleName, locale);
    }

    /** 
     * Get the translation of a string into the current language.
     * @param key the string to look up
     * @return translated value for key
     */
    public final String getLocalString(String key) {
        // Passing an empty array still runs the text through MessageFormat, so the quoting rules
        // apply the same way as for keys that take arguments.
        return getLocalString(key, new Object[0]);
    }

    /** 
     * Get the translation of a string into the current language.
     * @param key the string to look up
     * @param args values to substitute into the string
     * @return translated value for key
     */
    public final String getLocalString(String key, Object[] args) {
        // Every lookup, even with no arguments, goes through MessageFormat, so a single quote in a
        // bundle value must be written as two quotes and braces are read as placeholders. A
        // missing key throws MissingResourceException rather than returning null.
        return MessageFormat.format(bundle.getString(key), args);
    }

    /** 
     * Get the translation of a string into the current language.
     * @param key the string to look up
     * @param arg1 value to substitute into the string
     * @return translated value for key
     */
    public final String getLocalString(String key, String arg1) {
        // The value fills placeholder {0}; a null argument is shown as the text "null".
        Object [] args = new Object[1];
        args[0] = arg1;
        return getLocalString(key, args);
    }

    /** 
     * Get the translation of a string into the current language.
     * @param key the string to look up
     * @param arg1 value to substitute into the string
     * @param arg2 value to substitute into the string
     * @return translated value for key
     */
    public final String getLocalString(String key, String arg1, String arg2) {
        Object [] args = new Object[2];
        args[0] = arg1;
        args[1] = arg2;
        return getLocalString(key, args);
    }

    /** 
     * Get the translation of a string into the current language.
     * @param key the string to look up
     * @param arg1 value to substitute into the string
     * @param arg2 value to substitute into the string
     * @param arg3 value to substitute into the string
     * @return translated value for key
     */
    public final String getLocalString(String key, String arg1, String arg2,
				       String arg3) {
        Object [] args = new Object[3];
        args[0] = arg1;
        args[1] = arg2;
        args[2] = arg3;
        return getLocalString(key, args);
    }

    /** 
     * Get the translation of a string into the current language.
     * @param key the string to look up
     * @param arg1 value to substitute into the string
     * @param arg2 value to substitute into the string
     * @param arg3 value to substitute into the string
     * @param arg4 value to substitute into the string
     * @return translated value for key
     */
    public final String getLocalString(String key, String arg1, String arg2,
				       String arg3, String arg4) {
        // Elements fill placeholders {0} to {3} in order, so index 2 supplies {2}.
        Object [] args = new Object[4];
        args[0] = arg1;
        args[1] = arg2;
        args[2] = arg3;
        args[3] = arg4;
        return getLocalString(key, args);
    }
}
