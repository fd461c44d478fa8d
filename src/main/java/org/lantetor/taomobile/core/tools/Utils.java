/*
 * Static helpers for the log questionnaires. They map between log names, answers tables and
 * question metadata in the local SQLite database, measure how far a draft "Temp" answers table has
 * been filled, turn question types into layout resources, hide the soft keyboard, and keep
 * settings in SharedPreferences. Each database helper opens its own MySQLiteHelper, runs its
 * queries and closes the database and the helper before returning, so no connection is shared
 * between calls. Lookups chain: getResourcesForLog resolves a class name through getTableName,
 * then tao_logs, then tao_log_questions. Likewise, getLastAnsweredQuestion goes from a full name
 * through getLongName to the matching Temp table. Shared static state is limited to the lazily
 * built Volley queue, the token preferences handle, and a read-write lock around the feedback
 * list.
 */
package org.lantetor.taomobile.core.tools;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.lantetor.taomobile.R;
import org.lantetor.taomobile.core.databases.MySQLiteHelper;
import org.lantetor.taomobile.models.LogAnxietyMonitoring;
import org.lantetor.taomobile.models.LogChallenge;
import org.lantetor.taomobile.models.LogCognitiveRelaxation;
import org.lantetor.taomobile.models.LogExposure;
import org.lantetor.taomobile.models.LogFeeling;
import org.lantetor.taomobile.models.LogLettingGo;
import org.lantetor.taomobile.models.LogMindfulness;
import org.lantetor.taomobile.models.LogRumination;
import org.lantetor.taomobile.models.LogSubstanceAbuse;

public class Utils {
	
	/**
	 * Reassigned on every call to isTokenRegistered and registerToken, so it holds whichever
	 * handle was fetched last rather than a cached one.
	 */
	private static SharedPreferences sharedpreferences;
	private static String UTILS_PREFERENCES = "org.lantetor.taomobile";
	private static final String TAG = "Utils";

	public static final int OFFSET_TIME = 71999;
	/**
	 * Guards only the feedback_list preference, and only between callers of updateFeedbackList and
	 * getFeedbackList.
	 */
	private static ReadWriteLock lock = new ReentrantReadWriteLock();
	public final static String DB_NAME = "tao_local_database";
	private static RequestQueue requestQueue;

	// One request queue for the whole app, so its dispatcher threads are started only once
	public static synchronized RequestQueue getRequestQueue(Context context) {
		// Built from the application context, so the static field keeps no reference to the
		// caller's Activity.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		return requestQueue;
	}

	public static String getDeviceName() {
		return "Android";
	}

	/**
	 * Compares table against entries 0 to 3 and 5 to 9 of the logs string array, and asks the
	 * first matching log model whether it has a draft table. matches treats each array entry as a
	 * regular expression that must match the whole of table. Any other input leaves the result
	 * false.
	 */
	public static boolean hasTempTable(String table, Context context) {
		boolean hasDraft = false;
		String[] logs=context.getResources().
				getStringArray(R.array.logs);
		if (table.matches(logs[0])) {
			LogAnxietyMonitoring logAnxiety = new LogAnxietyMonitoring(context);
			hasDraft = logAnxiety.hasTempTable();
		} else if (table.matches(logs[1])) {
			LogChallenge logChallenge=new LogChallenge(context);
			hasDraft = logChallenge.hasTempTable();
		} else if (table.matches(logs[2])) {
			LogExposure logExposure=new LogExposure(context);
			hasDraft = logExposure.hasTempTable();
		} else if (table.matches(logs[3])) {
			LogFeeling logFeeling=new LogFeeling(context);
			hasDraft = logFeeling.hasTempTable();
		} else if (table.matches(logs[5])) {
			LogRumination logRumination=new LogRumination(context);
			hasDraft = logRumination.hasTempTable();
		} else if (table.matches(logs[6])) {
			LogLettingGo logLettingGo=new LogLettingGo(context);
			hasDraft = logLettingGo.hasTempTable();
		} else if (table.matches(logs[7])) {
			LogMindfulness logMindfulness=new LogMindfulness(context);
			hasDraft = logMindfulness.hasTempTable();
		} else if (table.matches(logs[8])) {
			LogCognitiveRelaxation logCognitiveRelaxation=new LogCognitiveRelaxation(context);
			hasDraft = logCognitiveRelaxation.hasTempTable();
		} else if (table.matches(logs[9])) {
			LogSubstanceAbuse logSubstanceAbuse=new LogSubstanceAbuse(context);
			hasDraft = logSubstanceAbuse.hasTempTable();
		}
		return hasDraft;
	}
	/**
	 * Reverse of getLongName. Every "Temp" and every double quote are removed from the name first,
	 * so a draft name such as fooTemp looks up the row for foo. The method returns null when no
	 * tao_logs row has that answers_table.
	 */
	public static String getShortName(String table,Context context){
		MySQLiteHelper mHelper = new MySQLiteHelper(context);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String query = 	"SELECT DISTINCT log_fullname "
				+ "FROM tao_logs WHERE answers_table = ?";
		Cursor c = db.rawQuery(query,
				new String[]{table.replace("Temp", "").replace("\"", "")});
		String response=null;
		if (c.moveToFirst()) {
			response = c.getString(0);
		}
		c.close();
		db.close();
		mHelper.close();
		return response;
	}
	/**
	 * Maps a log's full name to its answers table. getLastAnsweredQuestion appends "Temp" to this
	 * result to reach the draft table. The method returns null when no row matches.
	 */
	public static String getLongName(String log,Context context){
		MySQLiteHelper mHelper = new MySQLiteHelper(context);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String query = 	"SELECT DISTINCT answers_table "
				+ "FROM tao_logs WHERE log_fullname = ?";
		Cursor c = db.rawQuery(query, new String[]{String.valueOf(log)});
		String response=null;
		if (c.moveToFirst()) {
			response = c.getString(0);
		}
		c.close();
		db.close();
		mHelper.close();
		return response;
	}
	/**
	 * Picks the log model by regex-matching table against entries 0 to 8 of the tables array, in
	 * order, and returns that model's questions. The method returns null if none match.
	 */
	public static String[] getModelQuestions(String table, Context context){
		String[] names = context.getResources().getStringArray(R.array.tables);
		return table.matches(names[0]) ? new LogAnxietyMonitoring(context).
											getQuestions()
				:table.matches(names[1]) ? new LogChallenge(
											context).getQuestions()
				:table.matches(names[2]) ? new LogExposure(context).
											getQuestions()
				:table.matches(names[3]) ? new LogFeeling(context).
											getQuestions()
				:table.matches(names[4]) ? new LogRumination(context).
											getQuestions()
				:table.matches(names[5]) ? new LogLettingGo(context).
											getQuestions()
				:table.matches(names[6]) ? new LogMindfulness(
											context).getQuestions()
				:table.matches(names[7]) ? 
						new LogCognitiveRelaxation(context).getQuestions()
				:table.matches(names[8]) ? new LogSubstanceAbuse(
											context).getQuestions()
				:null;
	}
	/**
	 * The host lookup runs first. Any exception from it, such as no DNS, returns false at once. A
	 * lookup that returns an address leaves the flag true, so the result then depends only on
	 * whether the ConnectivityManager reports an active network. The lookup blocks, so it cannot
	 * run on the main thread.
	 */
	public static boolean isNetworkConnected(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isInternetAvailable = true;
		try {
			if (!InetAddress.getByName("google.com").equals("")) {
				isInternetAvailable = true;
			} else {
				isInternetAvailable = false;
			}
		} catch (Exception e) {
			return false;
		}
		return cm.getActiveNetworkInfo() != null && isInternetAvailable;
	}

	/**
	 * The cursor must already be positioned on a row. A column counts as answered when it is
	 * neither null nor "0". Three columns are then taken off both counts. For example, 13 columns
	 * with 8 answered give (8-3)/(13-3) = 0.5.
	 */
	public static double calculateTableProgress(Cursor c){
		String[] columns= c.getColumnNames();
		double totalColumns=c.getColumnCount();
		double answeredColumns=0;
		
		for (String columnName : columns) {
			String answer=c.getString(c.getColumnIndex(columnName));
			if(answer!=null&&!answer.equals("0")){
				answeredColumns+=1;
			}
		}
		return (answeredColumns-3)/(totalColumns-3);
	}
	/**
	 * Counts the question rows whose log_shortname belongs to the log with this full name, then
	 * adds one. For example, 12 questions return 13. An unknown name returns 1.
	 */
	public static int getQuestionsInLog(String logSelected,Context context) {
		MySQLiteHelper mHelper = new MySQLiteHelper(context);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String query = 	"SELECT count(_id) "
						+ "FROM tao_log_questions "
						+ "WHERE log_shortname IN "
							+ "(SELECT log_shortname "
							+ "FROM tao_logs WHERE log_fullname = ?)";
		Cursor c = db.rawQuery(query, new String[]{String.valueOf(logSelected)});
		int response=0;
		if (c.moveToFirst()) {
			response = c.getInt(0);
		}
		c.close();
		db.close();
		mHelper.close();
		return response+1;
	}
	
	/**
	 * The order matters: every tao_logs row is first set to "no", then each listed answers table
	 * is set back to "yes". A table left out of the list therefore ends unavailable. Duplicate
	 * entries only repeat the same update. The list and the resulting table are written to the
	 * error log.
	 */
	public static void setAvailability(Context context,List<String> list){
		MySQLiteHelper mHelper = new MySQLiteHelper(context);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Log.e(TAG,list.toString());
		ContentValues cv = new ContentValues();
		cv.put("is_available", "no");
		db.update("tao_logs", cv, null, null);
		for(String table : list){
			ContentValues cv2 = new ContentValues();
			cv2.put("is_available", "yes");
			db.update("tao_logs", cv2, "answers_table=?", new String[]{table});
		}
		db.close();
		mHelper.close();
		Log.e(TAG,Utils.getTableAsString(context, "tao_logs"));
	}
	
	/**
	 * Builds an array indexed by question_num - 1. It holds question texts when
	 * isAskingForQuestions is true, and layout type names otherwise. The list is first filled with
	 * one null per row, so rows returned out of order still land in their slot. For example, rows
	 * numbered 2 then 1 yield [text1, text2]. Numbers outside 1 to the row count throw
	 * IndexOutOfBoundsException. A class name with no tao_logs row returns null.
	 */
	public static String[] getResourcesForLog(String logName, Context context, boolean isAskingForQuestions){
		MySQLiteHelper mHelper = new MySQLiteHelper(context);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String tablename= getTableName(logName, context);
		String query = 	"SELECT log_shortname "
						+"FROM tao_logs "
						+"WHERE answers_table = ?";
		Cursor c1 = db.rawQuery(query, new String[]{tablename});
		String logShortname;
		String[] response = null;
		if (c1.moveToFirst()) {
			logShortname = c1.getString(0);
			String query2;
			if (isAskingForQuestions) {
				query2 = "SELECT question_text,question_num FROM "
						+ "tao_log_questions WHERE log_shortname = ?";
			}else{
				query2= "SELECT type_layout,question_num FROM "
						+ "tao_log_questions WHERE log_shortname = ?";
			}
			Cursor c2 = db.rawQuery(query2, new String[]{String.valueOf(logShortname)});
			List<String> r = new ArrayList<String>();
			// Presizing with nulls lets set() place each row by its number; add() alone would keep
			// query order.
			for (int i=0; i < c2.getCount(); i++){
				r.add(i, null);
			}
			if(c2.moveToFirst()){
				while(!c2.isAfterLast()){
					r.set(Integer.parseInt(c2.getString(1))-1, c2.getString(0));
					c2.moveToNext();
				}
			}
			c2.close();
			response = new String[r.size()];
			response = r.toArray(response);
		}		
		c1.close();
		db.close();
		mHelper.close();
		return response;
	}
	/**
	 * Counts non-null, non-"0" columns in the first row of the log's Temp table and subtracts
	 * three, the same rule calculateTableProgress uses. For example, 7 filled columns return 4. An
	 * empty Temp table returns -3.
	 */
	public static int getLastAnsweredQuestion(String log,Context context){		
		MySQLiteHelper mHelper = new MySQLiteHelper(context);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String table = getLongName(log,context);
		String query="SELECT * FROM "+table+"Temp";
		Cursor answer=db.rawQuery(query, null);
		int totalAnswers=0;
		if(answer.moveToFirst()){
			int totalColumns=answer.getColumnCount();
			for (int i=0;i<totalColumns;i++){
				if(answer.getString(i)!=null
						&& !answer.getString(i).equals("0")){
					totalAnswers++;
				}
			}
		}
		answer.close();
		db.close();
		mHelper.close();
		return totalAnswers-3;
	}

	/**
	 * Walks the view tree depth first. Every view that is not an EditText, containers included,
	 * gets a listener that hides the keyboard.
	 */
	public static void setupUI(View view, final Activity activity) {

		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {

			view.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(activity);
					// Returning false leaves the touch unconsumed, so the view still handles its
					// own clicks and scrolling.
					return false;
				}
			});
		}

		// If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {

			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

				View innerView = ((ViewGroup) view).getChildAt(i);

				setupUI(innerView, activity);
			}
		}
	}
	/**
	 * Uses the first row whose question_text equals questionName and splits its options on commas.
	 * For example, "a,b,c" gives three options, and String.split drops trailing empties, so "a,b,"
	 * gives two. The method returns null when no row matches or options is null.
	 */
	public static String[] getOptionsForQuestion(String questionName,
			Context context) {
		String[] response=null;
		MySQLiteHelper mHelper = new MySQLiteHelper(context);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String query="SELECT options FROM tao_log_questions WHERE "
				+ "question_text = ?";
		Cursor answer=db.rawQuery(query, new String[]{String.valueOf(questionName)});
		if(answer.moveToFirst()){
			String csv = answer.getString(0);
			if(csv != null){
				response = csv.split(",");
			}
		}
		answer.close();
		db.close();
		mHelper.close();
		return response;
	}
	/**
	 * Maps each type name to a questionnaire layout resource, keeping positions. For example,
	 * ["seek_bar", "radio_button"] gives the slider and single-choice layouts. A type not listed
	 * in the switch leaves its slot null, and the unboxing below then throws NullPointerException.
	 * A null type name also throws, in the switch itself.
	 */
	public static int[] convertToLayout(String[] types, Context context) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i=0; i < types.length; i++){
			list.add(i, null);
		}
		for (int j=0; j < types.length; j++){
			switch(types[j]){
			case "date_picker":
				list.set(j, R.layout.datepicker_questionary);
				break;
			case "time_picker":
				list.set(j, R.layout.timepicker_questionary);
				break;
			case "seek_bar":
				list.set(j, R.layout.slider_questionary);
				break;
			case "text_view_long":
				list.set(j, R.layout.longresponse_questionary);
				break;
			case "text_view_short":
				list.set(j, R.layout.short_response_questionary);
				break;
			case "check_box":
				list.set(j, R.layout.multiple_choice_questionary);
				break;
			case "radio_button":
				list.set(j, R.layout.single_choice_questionary);
				break;
			}
		}
		int[] response = new int[list.size()];
		Integer[] temp  = list.toArray(new Integer[list.size()]);
		for(int k=0; k < list.size(); k++){
			response[k] = temp[k].intValue();
		}
		return response;
	}
	/**
	 * Strips any package prefix, lowercases the rest and removes "log". For example, x.LogFeeling
	 * becomes "feeling". The method then returns the first non-Temp table in sqlite_master whose
	 * name contains that text, so sqlite_master order decides between several matches. It returns
	 * an empty string when none match.
	 */
	public static String getTableName(String className, Context context){
		MySQLiteHelper mHelper = new MySQLiteHelper(context);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		int idx = className.lastIndexOf('.');
		if (idx != -1) className = className.substring(idx + 1);
		
		if (c .moveToFirst()) {
			while (!c.isAfterLast()) {
				if(c.getString(0).contains(className.toLowerCase().replace("log", ""))
						&& !c.getString(0).contains("Temp")){
					String name = c.getString(0);
					// Closed here as well because this path returns from inside the loop.
					c.close();
					db.close();
					mHelper.close();
					return name;
				}
				c.moveToNext();
			}
		}
		c.close();
		db.close();
		mHelper.close();
		return "";
	}
	/**
	 * Keeps only tables whose names contain "tao_module". Pass true for the permanent tables and
	 * false for the Temp drafts; the two lists do not overlap.
	 */
	public static String[] getTableNames(Context context, boolean isPermanent) {
		MySQLiteHelper mHelper = new MySQLiteHelper(context);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT name FROM "
				+ "sqlite_master WHERE type='table'", null);
		ArrayList<String> tablenames = new ArrayList<String>();
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				if (c.getString(0).contains("tao_module")) {
					if(isPermanent && 
							!c.getString(0).contains("Temp")){
						tablenames.add(c.getString(0));
					}
					if(!isPermanent && 
							c.getString(0).contains("Temp")){
						tablenames.add(c.getString(0));
					}
				}
				c.moveToNext();
			}
		}
		
		c.close();
		db.close();
		mHelper.close();
		return tablenames.toArray(new String[tablenames.size()]);
	}

	
	/**
	 * Reads from the named preferences file, not the default one the other settings use. The
	 * method returns false until registerToken has stored a value.
	 */
	public static boolean isTokenRegistered(Context context){
		sharedpreferences = context.
				getSharedPreferences(UTILS_PREFERENCES, Context.MODE_PRIVATE);
		String key = UTILS_PREFERENCES+".token";
		return sharedpreferences.getBoolean(key, false);
	}
	
	public static void registerToken(Context context, boolean value){
		sharedpreferences = context.getSharedPreferences(UTILS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		String key = UTILS_PREFERENCES+".token";
		editor.putBoolean(key, value);
		// commit writes synchronously, so isTokenRegistered sees the new value as soon as this
		// returns.
		editor.commit();
	}
	/**
	 * Dumps every row as "column: value" lines with a blank line between rows. It is used for
	 * debug logging in setAvailability. String concatenation in the loop grows with rows times
	 * columns.
	 */
	public static String getTableAsString(Context context, String tableName) {
		MySQLiteHelper mHelper = new MySQLiteHelper(context);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Log.d("Utils", "getTableAsString called");
		String tableString = String.format("Table %s:\n", tableName);
		Cursor allRows  = db.rawQuery("SELECT * FROM " + tableName, null);
		if (allRows.moveToFirst() ){
			String[] columnNames = allRows.getColumnNames();
			do {
				for (String name: columnNames) {
					tableString += String.format("%s: %s\n", name, 
							allRows.getString(allRows.getColumnIndex(name)));
				}
				tableString += "\n";
			} while (allRows.moveToNext());
		}
		allRows.close();
		db.close();
		return tableString;
	}

	public static void setURL(String url, Context context) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		mEditor.putString("url_backend", url);
		mEditor.commit();
	}

	public static String getURL(Context context) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to the built-in backend address until setURL stores one; deleteURL restores
		// that fallback.
		return mPreferences.getString("url_backend","https://backend.example/");
	}

	public static void deleteURL(Context context) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		mEditor.remove("url_backend");
		mEditor.commit();
	}
	public static void setURLtoLRS(String url, Context context) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		mEditor.putString("url_mindelevator_to_lrs", url);
		mEditor.commit();
	}

	public static String getURLtoLRS(Context context) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Same pattern as getURL, with its own key and built-in default.
		return mPreferences.getString("url_mindelevator_to_lrs","https://sentiment.example/interactives"+
				"/all/mind-elevator/analyze_sentiment.php");
	}

	public static void deleteURLtoLRS(Context context) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		mEditor.remove("url_mindelevator_to_lrs");
		mEditor.commit();
	}

	// Dismiss the soft-keyboard
	public static void hideSoftKeyboard(Activity activity) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity
					.getCurrentFocus().getWindowToken(), 0);
		} catch (NullPointerException e) {
			Log.e("Utils", e.getMessage());
		}
	}

	// Save feedback list in SharedPreferences
	public static void updateFeedbackList(String feedback_list, Context context) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		// The editor is taken before the lock, but the put and commit run under the write lock, so
		// a concurrent getFeedbackList never reads midway through this update.
		lock.writeLock().lock();
		mEditor.putString("feedback_list", feedback_list);
		mEditor.commit();
		lock.writeLock().unlock();
	}

	public static String getFeedbackList(Context context) {
		lock.readLock().lock();
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty JSON-style list "[]" is the default when nothing has been saved.
		String feedback_list = mPreferences.getString("feedback_list", "[]");
		lock.readLock().unlock();
		return feedback_list;
	}

	// Save token time stamp
	public static void saveTokenRegistrationTimestamp(Context context,
			long timestamp) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putLong("tokenTimestamp", timestamp);
		// apply persists asynchronously; loadTokenTimestamp still sees the value at once through
		// the in-memory preferences.
		editor.apply();
	}

	// Save whether a session has started
	public static void setIsSessionStarted(Context context, boolean isFirst) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean("isSessionStarted", isFirst);
		editor.apply();
	}

	// Get stored bool to determine if the session has started
	public static boolean getIsSessionStarted(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to false until setIsSessionStarted stores a value.
		return mSharedPreferences.getBoolean("isSessionStarted", false);
	}

	// Load token time stamp
	// If no value, return current time
	public static long loadTokenTimestamp(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Because the default is the current time, a missing timestamp reads as a token registered
		// just now.
		return mSharedPreferences.getLong("tokenTimestamp",
				System.currentTimeMillis());
	}

	// Save logout timestamp
	public static void setLogoutTimestamp(Context context, long timestamp) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putLong("tmLogout", timestamp);
		editor.apply();
	}

	// Load the user_id of previous logged in user
	public static String loadUserId(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The preference key comes from a string resource; an empty string means no user was
		// stored.
		return mSharedPreferences.getString(
				context.getResources().getString(R.string.last_user_id), "");
	}

}
