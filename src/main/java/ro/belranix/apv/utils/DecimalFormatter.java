/*
 * Formats a float with at most two fraction digits, a '.' separator and no grouping; e.g. 12.5f
 * gives "12.5" and 3.0f gives "3".
 */
package ro.belranix.apv.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class DecimalFormatter {
	
		public static String FormatValue(float value)
		{
			DecimalFormatSymbols decSymbols = new DecimalFormatSymbols();
			decSymbols.setDecimalSeparator('.');
			decSymbols.setGroupingSeparator(' ');
			
			DecimalFormat decFormat = new DecimalFormat("#.##", decSymbols);
			decFormat.setDecimalSeparatorAlwaysShown(false);
			decFormat.setGroupingUsed(false);
			
			return decFormat.format(value);
		}
}
