/*
 * Text helpers for the app's UI: shrinking a TextView's font to fit a width, matching and building
 * comma-separated lists, filtering strings by character, choosing Korean particles by whether the
 * last syllable has a final consonant, and formatting or parsing numbers with thousands
 * separators. Every method is static and the only shared state is the month name table.
 */
package util;

import android.graphics.Point;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;

import java.util.Locale;

public class StringHelper {

	static String [] monthNames = {"Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.",
			"Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec."};

	/**
	 * Sets the starting size first, then lowers it in 0.5 dip steps and re-measures through
	 * DisplayUtil until the width fits maxWidth or the size reaches 0.5; e.g. 14 dip that is too
	 * wide at 13.5 but fits at 13 stops at 13.
	 */
	public static void adjustTextViewFontSize(TextView cv, float startSize, int maxWidth) {
		
		cv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, startSize);
		Point pt = DisplayUtil.getViewSize(cv);
		while( pt.x > maxWidth && startSize > 0.5f ) {
			startSize -= 0.5f;
			cv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, startSize);
			pt = DisplayUtil.getViewSize(cv);
		}
	}
	
	// "abc,def,123" contains "abc" -> true, "ab" -> false
	public static boolean containsString(String orgStr, String param, int startPos) {
		
		// Matches param only as a whole comma-separated item. The next char must be a comma or the
		// end, and the previous must be a comma unless the match is at startPos. On a partial
		// match the search resumes at the next item.
		int len1 = orgStr.length();
		// Example: "abc,ab" with "ab" from 0 finds pos 0, sees 'c' after it, resumes at 4 after
		// the first comma, then finds pos 4 at the string's end with pos equal to startPos, and
		// returns true.
		int pos = orgStr.indexOf(param, startPos);
		if( pos == -1 )
			return false;
		
		int pos2 = pos + param.length();
		int next = orgStr.indexOf(',', pos) + 1;
		if( pos2 < len1 ) {
			if( orgStr.charAt(pos2) != ',' )
				return next > 0 && containsString(orgStr, param, next);
		}
		if( pos > startPos ) {
			if( orgStr.charAt(pos-1) != ',' )
				return next > 0 && containsString(orgStr, param, next);
		}
		return true;
	}
	
	/**
	 * Keeps only the characters PetUtils.isLocalCharacter accepts, in their original order; input
	 * with none of them gives an empty string.
	 */
	public static String extractLocalString(String str) {
		
		StringBuffer sb = new StringBuffer();
		
		for( int i=0; i<str.length(); i++ ) {
			
			char c = str.charAt(i);
			if( PetUtils.isLocalCharacter(c) )
				sb.append(c);
		}
		
		return sb.toString();
	}

	public static String extractLocalStringForVoiceCommand(String str) {
		
		StringBuffer sb = new StringBuffer();
		
		for( int i=0; i<str.length(); i++ ) {
			
			char c = str.charAt(i);
			// Also keeps '!' and '?' and trims surrounding whitespace from the result.
			if( PetUtils.isLocalCharacter(c) || c == '!' || c == '?' )
				sb.append(c);
		}
		
		return sb.toString().trim();
	}
	
	/*
	 * pick the Korean particle depending on whether the last syllable has a final consonant.
	 */
	// eul / rul
	public static String getBottomLetterEulRul(String str) {
		
		int len = str.length();
		if( len == 0 )
			return PetUtils.getResString(R.string.common_josa_rul);

		char c = str.charAt(len-1); // 44032('가') 55203('힣')
		if( c < 44032 || c > 55203 )
			return PetUtils.getResString(R.string.common_josa_rul);
		
		// Hangul syllables are laid out as 44032 + (initial * 21 + medial) * 28 + final, so the
		// remainder by 28 is the final consonant index, 0 meaning none; e.g. '각' (44033) gives 1
		// and picks eul, '가' (44032) gives 0 and picks rul.
		int val = c - 44032; // 0~11171
		int dung = val % (21*28);
		int jong = dung % 28;
		
		if( jong != 0 )
			return PetUtils.getResString(R.string.common_josa_eul);
		else
			return PetUtils.getResString(R.string.common_josa_rul);
	}

	// eun / nun
	public static String getBottomLetterEunNun(String str) {
		
		int len = str.length();
		if( len == 0 )
			return PetUtils.getResString(R.string.common_josa_nun);

		char c = str.charAt(len-1); // 44032('가') 55203('힣')
		if( c < 44032 || c > 55203 )
			return PetUtils.getResString(R.string.common_josa_nun);
		
		// Same final-consonant test: a final consonant picks eun, otherwise nun, which is also the
		// fallback for empty or non-Hangul endings.
		int val = c - 44032; // 0~11171
		int dung = val % (21*28);
		int jong = dung % 28;
		
		if( jong != 0 )
			return PetUtils.getResString(R.string.common_josa_eun);
		else
			return PetUtils.getResString(R.string.common_josa_nun);
	}

	// i / ga
	public static String getBottomLetterIGA(String str) {
		
		int len = str.length();
		if( len == 0 )
			return PetUtils.getResString(R.string.common_josa_ga);

		char c = str.charAt(len-1); // 44032('가') 55203('힣')
		if( c < 44032 || c > 55203 )
			return PetUtils.getResString(R.string.common_josa_ga);
		
		// Same test again: a final consonant picks i, otherwise ga.
		int val = c - 44032; // 0~11171
		int dung = val % (21*28);
		int jong = dung % 28;
		
		if( jong != 0 )
			return PetUtils.getResString(R.string.common_josa_i);
		else
			return PetUtils.getResString(R.string.common_josa_ga);
	}
	
	/**
	 * Builds the string from the lowest three digits up, zero-padding every group but the leading
	 * one; e.g. 1234567 gives ",567", then ",234,567", then "1,234,567". The sign is removed first
	 * and put back at the end.
	 */
	public static String getCommaNumber(long num) {
		
		boolean fNeg = (num < 0);
		if( fNeg ) 
			num = -num;
		String strNum = "";
		while( true ) {
			long remain = num % 1000;
			num /= 1000;
			if( num > 0 ) {
				strNum = String.format(Locale.getDefault(), ",%03d", (int)remain) + strNum;
			} else {
				strNum = remain + strNum;
				break;
			}
		}
		
		if( fNeg )
			strNum = "-" + strNum;
		
		return strNum;
				
	} 

	public static String getCommaNumber(String num) {
		// Integer.parseInt throws NumberFormatException for text that is not a plain int,
		// including text that already contains commas.
		return getCommaNumber(Integer.parseInt(num));
	}

	public static String getCommaStringForArray(String[] params) {
		if( params == null )
			return "";
		
		StringBuffer sb = new StringBuffer();
		for( int i=0; i<params.length; i++ ) {
			if( i != 0 )
				sb.append(',');
			sb.append(params[i]);
		}
		
		return sb.toString();
	}
	
	/**
	 * Commas are removed before parsing, so "1,234" gives 1234; empty or non-numeric text returns
	 * defValue.
	 */
	public static int getEditTextCommaNumber(EditText et, int defValue) {
		
		String str = et.getText().toString();
		str = str.replace(",", "");
		try {
			return Integer.valueOf(str);
		} catch( Throwable e ) {
		}
		return defValue;
	}
	
	/**
	 * sel is zero-based, 0 giving "Jan."; values outside 0..11 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getMonthStr(int sel) {
		return monthNames[sel];
	}
	
	public static String [] getStringArrayForCommadString(String srcStr) {
		
		// "abc,def,ghi"
		
		if( srcStr == null || srcStr.length() == 0 )
			return new String[0];
		
		// String.split drops trailing empty items, so "a,b," gives two items, while "a,,b" keeps
		// the empty middle one.
		String [] params = srcStr.split(",");
		return params; 
		
	}
	
	public static int getStringCommaNumber(String str, int defValue) {
		str = str.replace(",", "");
		try {
			return Integer.valueOf(str);
		} catch( Throwable e ) {
		}
		return defValue;
	}

	public static boolean hasLetterBottom(String str) {
		
		int len = str.length();
		if( len == 0 )
			return false;
		
		char c = str.charAt(len-1); // 44032('가') 55203('힣')
		if( c < 44032 || c > 55203 )
			return false; // not a Hangul syllable
		
		int val = c - 44032; // 0~11171
		int dung = val % (21*28);
		int jong = dung % 28;
		
		return jong != 0;
	}

	public static boolean isEmpty(String s) {
		return (s == null || s.length() == 0);
	}

	/**
	 * Null or unparsable text gives 0, so a real 0 and bad input look the same to the caller.
	 */
	public static int parseInt(String str) {
		
		if( str == null )
			return 0;
		
		try {
			return Integer.valueOf(str);
		} catch( Throwable e ) {
		}
		return 0;
	}
	
	/**
	 * Same rule as parseInt: null or unparsable text gives 0.
	 */
	public static long parseLong(String str) {
		
		if( str == null )
			return 0;
		
		try {
			return Long.valueOf(str);
		} catch( Throwable e ) {
		}
		return 0;
	}
	
}
