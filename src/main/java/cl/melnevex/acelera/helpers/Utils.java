/*
 * Stateless static helpers. validRut strips the dots, checks the shape with a regex, then
 * recomputes the check digit and compares it ignoring case.
 */
package cl.melnevex.acelera.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Random;

/**
 * Small helpers shared by the screens: keyboard, form validation and random file names.
 */
public class Utils {

    /**
     * The 62 characters that generateRandom draws from, each equally likely.
     */
    private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Hides the soft keyboard from the focused view, or from the window when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view a new, unattached View stands in, so getWindowToken is never called
        // on null.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean validEmail(String email) {
        // A null email throws, since Pattern.matcher rejects null.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Checks a Chilean RUT such as "12.345.678-5" or "12345678-5". The check digit after the dash
     * follows the modulo-11 rule: digits from the right are weighted 2 to 7 (then 2 again), and
     * 11 minus the remainder gives the digit, with 11 written "0" and 10 written "K" or "k".
     */
    public static boolean validRut(String rut) {
        String clean = rut.replace(".", "");
        // Only digits may come before the single dash, so charAt minus '0' below is always 0 to 9;
        // a RUT without a dash fails here.
        if (!clean.matches("\\d+-[\\dkK]")) {
            return false;
        }
        int dash = clean.indexOf('-');
        int sum = 0;
        int weight = 2;
        for (int i = dash - 1; i >= 0; i--) {
            sum += (clean.charAt(i) - '0') * weight;
            weight = (weight == 7) ? 2 : weight + 1;
        }
        // For 12345678-5 the sum is 8*2+7*3+6*4+5*5+4*6+3*7+2*2+1*3 = 138, 138 % 11 = 6 and 11 - 6
        // = 5, which matches. A remainder of 0 gives 11 and so "0", and a remainder of 1 gives
        // "K".
        int digit = 11 - sum % 11;
        String expected = (digit == 11) ? "0" : (digit == 10) ? "K" : String.valueOf(digit);
        return expected.equalsIgnoreCase(clean.substring(dash + 1));
    }

    /**
     * Returns length random letters and digits, e.g. for upload file names.
     */
    public static String generateRandom(int length) {
        Random random = new Random();
        // A length of 0 returns an empty string, and a negative length throws from the
        // StringBuilder constructor.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }
}
