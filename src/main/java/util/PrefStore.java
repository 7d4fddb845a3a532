/*
 * Wraps Android SharedPreferences for two stores, "Default" for general values and "Config" for
 * settings, and guards each store's XML file with two backup copies. initPref must run first: it
 * fills the static path fields that every write method and clearAll pass to FileUtils, and
 * replaces a broken main file with a backup. Each writing method follows the same order: shift the
 * backups, commit synchronously, then copy the freshly written main file into the newer backup.
 * Getters only read through getPref and never touch the backups.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 
 * preference module
 *
 */
/*
 * Every write to a preferences XML file keeps two rotating backup copies
 * (_Name.xml and __Name.xml). At startup, if the main file is empty or
 * cannot be parsed, it is deleted and replaced by the older backup.
 */

public class PrefStore {

	public static final String DEF_PREF_NAME	= "Default";
	public static final String CONFIG_PREF_NAME	= "Config";

	/**
	 * These paths stay null until initPref has run, so any setter called earlier hands null paths
	 * to FileUtils.
	 */
	public static String configFilename;
	public static String configBackupFilename;
	public static String configBackupFilename2;
	public static String prefFilename;
	public static String prefBackupFilename;
	public static String prefBackupFilename2;
	
	/**
	 * Validate xml file
	 * @param path file path
	 * @return true - valid xml, false - empty or invalid xml
	 */
	static boolean isValidXml(String path) {
		
		// An empty file fails here before any parsing; a file that does not parse fails below,
		// where any Throwable is caught, so even a parser crash counts as invalid and never
		// reaches the caller.
		if( FileUtils.getFileSize(path) == 0 ) {
			if( Logger.canLog )
				Logger.writeLog(Logger.TAG_RECOVER, "XML Size 0 : " + path);
			return false;
		}
			
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.parse(new File(path));
		}
		catch( Throwable e ) {
			e.printStackTrace();
			if( Logger.canLog )
				Logger.writeLog(Logger.TAG_RECOVER, "XML Parse Error : " + path);
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Clears only the Default store and deletes both of its backups, leaving Config untouched;
	 * apply() writes asynchronously, unlike the commit() used by the setters.
	 */
	public static void clearAll(Context context) {
		
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor edit = pref.edit();
		edit.clear();
		edit.apply();
		FileUtils.deleteFile(prefBackupFilename);
		FileUtils.deleteFile(prefBackupFilename2);
		
	}
	
	public static boolean getBoolValue(Context context, String name, boolean defValue) {
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		return pref.getBoolean(name, defValue);
	}
	
	public static boolean getConfigBool(Context context, String name, boolean defValue) {
		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		return pref.getBoolean(name, defValue);
	}

	public static float getConfigFloat(Context context, String name, float defValue) {
		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		return pref.getFloat(name, defValue);
	}
	
	public static long getConfigLong(Context context, String name, long defValue) {
		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		return pref.getLong(name, defValue);
	}
	
	public static String getConfigString(Context context, String name, String defValue) {
		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		return pref.getString(name, defValue);
	}

	public static float getFloatValue(Context context, String name, float defValue) {
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		return pref.getFloat(name, defValue);
	}

	public static int getIntValue(Context context, String name, int defValue) {
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		return pref.getInt(name, defValue);
	}

	public static long getLongValue(Context context, String name, long defValue) {
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		return pref.getLong(name, defValue);
	}
	
	public static SharedPreferences getPref(Context context, String pref_name) {
		// MODE_MULTI_PROCESS asks the platform to reload the file when another process has changed
		// it, so values written in one process can be read in another.
		return context.getSharedPreferences(pref_name, Context.MODE_MULTI_PROCESS);
	}
	
	public static String getStrValue(Context context, String name, String defValue) {
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		return pref.getString(name, defValue);
	}
	
	public static void initPref(Context context) {
		// Strips the last path segment from the files directory, e.g. "/data/data/app/files"
		// becomes "/data/data/app", whose shared_prefs subfolder holds one XML file per store
		// name.
		String path = context.getFilesDir().toString();
		int idx = path.lastIndexOf('/');
		path = path.substring(0, idx);

		configFilename = path + "/shared_prefs/" + CONFIG_PREF_NAME + ".xml";
		configBackupFilename = path + "/shared_prefs/_" + CONFIG_PREF_NAME + ".xml";
		configBackupFilename2 = path + "/shared_prefs/__" + CONFIG_PREF_NAME + ".xml";
		prefFilename = path + "/shared_prefs/" + DEF_PREF_NAME + ".xml";
		prefBackupFilename = path + "/shared_prefs/_" + DEF_PREF_NAME + ".xml";
		prefBackupFilename2 = path + "/shared_prefs/__" + DEF_PREF_NAME + ".xml";

		// Recovery replaces the main file with the double-underscore copy, which after a write
		// holds the state from before that write, so at most the latest write is lost; the
		// single-underscore copy is left in place.
		if( !isValidXml(configFilename) ) {
			if( Logger.canLog )
				Logger.writeLog(Logger.TAG_RECOVER, "Recover Pref : " + configFilename);
			FileUtils.deleteFile(configFilename);
			FileUtils.move(configBackupFilename2, configFilename);
		}
		
		if( !isValidXml(prefFilename) ) {
			if( Logger.canLog )
				Logger.writeLog(Logger.TAG_RECOVER, "Recover Pref : " + prefFilename);
			FileUtils.deleteFile(prefFilename);
			FileUtils.move(prefBackupFilename2, prefFilename);
		}
		
	}

	public static void removeConfigValue(Context context, String name) {
		// rotate the backup copies before writing
		FileUtils.deleteFile(configBackupFilename2);
		FileUtils.move(configBackupFilename, configBackupFilename2);
		
		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove(name);
		// commit() finishes writing the file before it returns, which the copy on the next line
		// relies on so the backup holds the new contents; with apply() the copy could pick up the
		// old file.
		edit.commit();
		// Trace: after writes A then B, the single-underscore copy holds the state after B and the
		// double-underscore copy the state after A.
		FileUtils.copy(configFilename, configBackupFilename);
	}

	public static void removeValue(Context context, String name) {
		FileUtils.deleteFile(prefBackupFilename2);
		FileUtils.move(prefBackupFilename, prefBackupFilename2);
		
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove(name);
		edit.commit();
		FileUtils.copy(prefFilename, prefBackupFilename);
	}
	
	public static void setBoolValue(Context context, String name, boolean value) {
		FileUtils.deleteFile(prefBackupFilename2);
		FileUtils.move(prefBackupFilename, prefBackupFilename2);
		
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(name, value);
		edit.commit();
		FileUtils.copy(prefFilename, prefBackupFilename);
	}
	
	/**
	 * Unlike the other typed config setters it has no unchanged-value check, so every call rotates
	 * the backups and rewrites the file.
	 */
	public static void setConfigBool(Context context, String name, boolean value) {
		FileUtils.deleteFile(configBackupFilename2);
		FileUtils.move(configBackupFilename, configBackupFilename2);

		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(name, value);
		edit.commit();
		FileUtils.copy(configFilename, configBackupFilename);		
	}
	
	public static void setConfigFloat(Context context, String name, float value) {
		// Reads the stored value with a fixed default and returns early when it equals the new
		// one, so an unchanged value costs no disk write and leaves the backups as they are;
		// comparing floats with == means NaN never matches and is always written.
		if( getConfigFloat(context, name, -999999) == value )
			return;
		
		FileUtils.deleteFile(configBackupFilename2);
		FileUtils.move(configBackupFilename, configBackupFilename2);

		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		SharedPreferences.Editor edit = pref.edit();
		edit.putFloat(name, value);
		edit.commit();
		FileUtils.copy(configFilename, configBackupFilename);		
	}
	
	public static void setConfigLong(Context context, String name, long value) {
		if( getConfigLong(context, name, -999999) == value )
			return;
		
		FileUtils.deleteFile(configBackupFilename2);
		FileUtils.move(configBackupFilename, configBackupFilename2);

		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong(name, value);
		edit.commit();
		FileUtils.copy(configFilename, configBackupFilename);		
	}
	
	public static void setConfigString(Context context, String name, String value) {
		// A null value skips the equality check and always goes through the full write and
		// rotation; non-null values are compared like the numeric setters.
		if( value != null && value.equals(getConfigString(context, name, "--------")) )
			return;
		
		FileUtils.deleteFile(configBackupFilename2);
		FileUtils.move(configBackupFilename, configBackupFilename2);

		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(name, value);
		edit.commit();
		FileUtils.copy(configFilename, configBackupFilename);
	}
	
	public static void setFloatValue(Context context, String name, float value) {
		if( getFloatValue(context, name, -999999) == value )
			return;
		
		FileUtils.deleteFile(prefBackupFilename2);
		FileUtils.move(prefBackupFilename, prefBackupFilename2);
		
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor edit = pref.edit();
		edit.putFloat(name, value);
		edit.commit();
		FileUtils.copy(prefFilename, prefBackupFilename);
	}

	public static void setIntValue(Context context, String name, int value) {
		if( getIntValue(context, name, -999999) == value )
			return;
		
		FileUtils.deleteFile(prefBackupFilename2);
		FileUtils.move(prefBackupFilename, prefBackupFilename2);
		
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(name, value);
		edit.commit();
		FileUtils.copy(prefFilename, prefBackupFilename);
	}

	public static void setLongValue(Context context, String name, long value) {
		if( getLongValue(context, name, -999999) == value )
			return;
		
		FileUtils.deleteFile(prefBackupFilename2);
		FileUtils.move(prefBackupFilename, prefBackupFilename2);
		
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong(name, value);
		edit.commit();
		FileUtils.copy(prefFilename, prefBackupFilename);
	}

	/**
	 * Only puts the value on the caller's editor: no commit and no backup rotation, so the caller
	 * must commit, and the backups do not include this change until a later rotating write.
	 */
	public static void setStrValue(SharedPreferences.Editor editor, String name, String value) {
		editor.putString(name, value);
	}

	public static void setStrValue(Context context, String name, String value) {
		if( value != null && value.equals(getStrValue(context, name, "----------")) )
			return;
		
		FileUtils.deleteFile(prefBackupFilename2);
		FileUtils.move(prefBackupFilename, prefBackupFilename2);
		
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(name, value);
		edit.commit();
		FileUtils.copy(prefFilename, prefBackupFilename);
	}
	
}
