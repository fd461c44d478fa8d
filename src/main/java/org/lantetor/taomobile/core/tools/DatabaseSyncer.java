/*
 * Downloads a schema description from the backend, mirrors it into the local SQLite database, then
 * hands off to SyncHelper for the user's answers. sendSchemaSyncRequest queues a GET with this
 * object as both listeners; onResponse stores three parts of the reply in fields and calls
 * createDatabase, which reads them. createDatabase upserts question metadata and the log list into
 * two fixed tables. It then creates an answer table and a Temp twin for each table name the
 * questions mention.
 */
package org.lantetor.taomobile.core.tools;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lantetor.taomobile.R;
import org.lantetor.taomobile.core.databases.MySQLiteHelper;

public class DatabaseSyncer implements Response.ErrorListener, Response.Listener<JSONObject> {

	private Context context;
	private String userid = null;
	private final String TAG = getClass().getName();
	/**
	 * These three are set by onResponse and read only by createDatabase.
	 */
	private JSONArray questions;
	private JSONObject commons;
	private JSONArray taoLogsTable;
	private List<String> availableLogs = null;
	/**
	 * Passed to SyncHelper, where it picks the first-sync message.
	 */
	private boolean login = false;


	public DatabaseSyncer(Context context, String userid){
		this.context = context;
		this.userid = userid;
	}
	
	public DatabaseSyncer(Context context, String userid, boolean firstlogin){
		this.context = context;
		this.userid = userid;
		this.login = firstlogin;
	}
	
	
	public DatabaseSyncer(Context context, String userid, boolean firstlogin, Activity caller){
		this.context = context;
		this.userid = userid;
		this.login = firstlogin;
	
	}

	public void sendSchemaSyncRequest(){
		RequestQueue queue = Utils.getRequestQueue(context);

		String url = Utils.getURL(context)+"getschema";


		// Casting null selects the constructor that takes a JSONObject body, so the GET carries no
		// body.
		JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, this, this);
		queue.add(mRequest);
		Log.e(TAG, url);

	}


	@Override
	public void onErrorResponse(VolleyError error) {
		Toast.makeText(context, R.string.volley_error_message, Toast.LENGTH_SHORT).show();
		// Stays a single space for other error kinds; only the logged text differs, and the toast
		// is the same for every kind.
		String message=" ";
		  if(error instanceof NetworkError) {
		  message = "Network error";
		  } else if(error instanceof ServerError) {
		  message= "The server could not be found. Please try again after some time!!";
		  } else if (error instanceof AuthFailureError) {
		  message= "auth fail";
		  } else if (error instanceof ParseError) {
		  message= "Parsing error! Please try again after some time!!";
		  } else if (error instanceof NoConnectionError) {
		  message= "NoConnection";
		  } else if (error instanceof TimeoutError) {
		  message= "Connection TimeOut! Please check your internet connection.";
		  }
		  Log.e(TAG, message); 
	}


	@Override
	public void onResponse(JSONObject response) {
		 Log.e(TAG, "Response " + response.toString());

		try {
			// A missing key is logged and createDatabase never runs, so the local tables stay as
			// they were.
			questions = response.getJSONObject("tao_logs_questions").getJSONArray("questions");
			commons = response.getJSONObject("tao_logs_questions").getJSONObject("commons");
			taoLogsTable = response.getJSONObject("tao_logs_questions").getJSONArray("tao_logs");
			
			createDatabase();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}


	private void createDatabase() {
		MySQLiteHelper mHelper = new MySQLiteHelper(context);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		JSONObject tablenames = new JSONObject();
		Log.e(TAG, "Creating/Updating database");

		// IF NOT EXISTS keeps rows from earlier syncs, which the loops below update in place.
		String sqlcreateComponentTable = "CREATE TABLE IF NOT EXISTS tao_log_questions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type_layout TEXT, log_shortname TEXT, question_num INTEGER, question_shortname TEXT, question_text TEXT, options TEXT, category TEXT)";
		db.execSQL(sqlcreateComponentTable);
		
		String sqlcreatetaologsTable = "CREATE TABLE IF NOT EXISTS tao_logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_shortname TEXT, log_fullname TEXT, answers_table TEXT, is_available TEXT)";
		db.execSQL(sqlcreatetaologsTable);

		for(int i=0; i<questions.length(); i++){
			try {
				JSONObject object = questions.getJSONObject(i);
				String tablename = object.getString("tablename");
				String columnName = object.getString("question_shortname");
				int questionNum = object.getInt("question_num");

				//Inserting into the meta table
				ContentValues values = new ContentValues();
				values.put("type_layout", object.getString("type_layout"));
				values.put("log_shortname",  object.getString("log_shortname"));
				values.put("question_num", object.getInt("question_num"));
				values.put("question_shortname", object.getString("question_shortname"));
				values.put("question_text", object.getString("question_text"));
				values.put("options", object.getString("options"));
				values.put("category", object.getString("category"));

				// Update first and insert only when no row matched, so a stored question keeps its
				// _id; the number is bound as text, e.g. 3 as "3".
				String whereClause = "log_shortname=? AND question_num=?";
				String[] args = new String[]{object.getString("log_shortname"), object.getString("question_num")};
				int rows = db.update("tao_log_questions", values, whereClause, args);
				Log.e(TAG, "Rows affected "+rows);
				if(rows==0)
					db.insert("tao_log_questions", null, values);


				// Groups shortnames per target table: getJSONObject throws for an unseen table and
				// the catch starts its entry. Questions {a,q1,1} and {a,q2,2} give
				// {a:{q1:1,q2:2}}, and a repeated shortname overwrites its number.
				JSONObject currentTableQuestions;
				try{
					currentTableQuestions = tablenames.getJSONObject(tablename);
					currentTableQuestions.put(columnName, questionNum);
				}catch(JSONException e){
					currentTableQuestions = new JSONObject();
					currentTableQuestions.put(columnName, questionNum);
					tablenames.put(tablename, currentTableQuestions);

				}
			} catch (JSONException e) {
				// A malformed question is logged and skipped, and the loop continues with the next
				// one.
				Log.e(TAG, "error in JSON "+e.getMessage());
			}
		}
		try {
			Log.e(TAG, tablenames.toString(10));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// Same upsert, keyed on log_shortname alone; is_available is not written here, so an
		// update keeps its stored value.
		for(int i=0; i<taoLogsTable.length(); i++){
			try {
				JSONObject currentRow = taoLogsTable.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("log_shortname",  currentRow.getString("log_shortname"));
				values.put("log_fullname",  currentRow.getString("log_fullname"));
				values.put("answers_table",  currentRow.getString("answers_table"));
				
				String whereClause = "log_shortname=?";
				String[] args = new String[]{currentRow.getString("log_shortname")};
				int rows = db.update("tao_logs", values, whereClause, args);
				if(rows==0)
					db.insert("tao_logs", null, values);
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		Log.e(TAG, tablenames.toString());
		Log.e(TAG, Utils.getTableAsString(context, "tao_logs"));



		Iterator<String> itr = tablenames.keys();

		while(itr.hasNext()){
			String values = "(_id INTEGER PRIMARY KEY, ";
			
			String table = itr.next();
			Log.e(TAG, table);
			try {
				JSONObject questionsForCurrentTable = tablenames.getJSONObject(table);
				ArrayList<String> columns = new ArrayList<String>();

				Log.e(TAG, questionsForCurrentTable.toString(10));
				int i;
				// One null per question lets set() place each column at index question_num - 1, so
				// {q2:2, q1:1} gives [q1, q2]. Numbers must run 1..n once each; one outside that
				// range throws IndexOutOfBoundsException, which the JSONException catch does not
				// handle.
				for(i=0; i<questionsForCurrentTable.length(); i++)
					columns.add(null);
				Iterator<String> questionKeys = questionsForCurrentTable.keys();

				// Order the columns by question number
				while(questionKeys.hasNext()){
					String currentQuestion = questionKeys.next();
					columns.set(questionsForCurrentTable.getInt(currentQuestion)-1, currentQuestion);
				}
				Iterator<String> itr2 = commons.keys();

				// Needs at least two commons keys, taken in parsed order: the second follows _id
				// and the first ends the list. With commons {x:TEXT, y:INTEGER} and columns
				// [q1,q2] this builds (_id INTEGER PRIMARY KEY,  y INTEGER, q1 TEXT , q2 TEXT , x
				// TEXT).
				itr2.next();
				String current = itr2.next();
				
				values += " "+current+" "+commons.getString(current);

				for(String column:columns){
					values += ", "+column+" TEXT ";
				}
				
				String curr = commons.keys().next();
				
				values += ", "+curr+"  "+commons.getString(curr)+")";

				String sqlQuery = "CREATE TABLE IF NOT EXISTS "+table+values;
				// Replacing every upper-case KEY makes the Temp twin's _id AUTOINCREMENT.
				String sqlQueryTemp = "CREATE TABLE IF NOT EXISTS "+table+"Temp"+values.replace("KEY", "KEY AUTOINCREMENT");
				
				db.execSQL(sqlQuery);
				db.execSQL(sqlQueryTemp);

			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		// Closed before SyncHelper runs, since it opens its own connection; with a null user id
		// only the schema is synced.
		db.close();
		mHelper.close();
		if(userid!=null){
			SyncHelper mSyncer = new SyncHelper(context, login);
			mSyncer.synchronize(userid);
			Log.e(TAG, "Sent the sync request");
		}
		if(availableLogs!=null){
			Utils.setAvailability(context, availableLogs);
		}
	}

	/**
	 * Turns underscores into spaces and capitalises the first letter and each letter after a
	 * space, so anxiety_log_x becomes Anxiety Log X. The name needs an underscore that is not its
	 * last character, or a substring call throws.
	 */
	private String getLongName(String table) {
		String s = table.replace("_", " ");
		String output = s.substring(0,1).toUpperCase() + s.substring(1);
		int idx = output.indexOf(" ", 1);

		do {
			 output = output.substring(0, idx) + output.substring(idx,idx+2).toUpperCase() + output.substring(idx+2);
			idx = output.indexOf(" ", idx + 1);
		} while (idx != -1);

		return output;
	}
}
