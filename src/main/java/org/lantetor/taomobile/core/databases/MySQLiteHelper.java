/*
 * Opens the app's local SQLite database through SQLiteOpenHelper. onCreate builds only the users
 * table. Any version change, upgrade or downgrade, drops the module answer tables and users and
 * then rebuilds users, so stored data is lost. clearDatabase empties the answer tables but keeps
 * users.
 */
package org.lantetor.taomobile.core.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MySQLiteHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "tao_local_database";
	/**
	 * Changing this number makes the next open run onUpgrade or onDowngrade, which wipes the
	 * tables listed below.
	 */
	public static final int DATABASE_VERSION = 40;

	/**
	 * The statements are separated by ";" so they can be split and run one by one. Any spaces left
	 * after splitting are trimmed before each statement runs.
	 */
	private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS tao_module_anxiety_log_anxietymonitoring_answers; "
            + "DROP TABLE IF EXISTS tao_module_anxiety_log_exposure_answers; "
            + "DROP TABLE IF EXISTS tao_module_anxiety_log_challenge_answers; "
            + "DROP TABLE IF EXISTS tao_module_behavioral_log_feeling_answers; "
            + "DROP TABLE IF EXISTS tao_module_acceptance_log_lettinggo_answers; "
            + "DROP TABLE IF EXISTS tao_module_behavioral_log_rumination_answers; "
            + "DROP TABLE IF EXISTS tao_module_acceptance_log_mindfulness_answers; "
            + "DROP TABLE IF EXISTS tao_module_cognitive_log_cognitiverelaxation_answers; "
            + "DROP TABLE IF EXISTS tao_module_behavioral_log_activation_answers; "
            + "DROP TABLE IF EXISTS users";

	/**
	 * The users table is left out of this list, so clearing rows keeps the user record.
	 */
	private static final String SQL_DELETE_ROWS = "DELETE FROM tao_module_anxiety_log_anxietymonitoring_answers; " +
            "DELETE FROM " + "tao_module_anxiety_log_challenge_answers; "
            + "DELETE FROM " + "tao_module_anxiety_log_exposure_answers; "
            + "DELETE FROM " + "tao_module_behavioral_log_feeling_answers; "
            + "DELETE FROM " + "tao_module_acceptance_log_lettinggo_answers; "
            + "DELETE FROM " + "tao_module_behavioral_log_rumination_answers; "
            + "DELETE FROM " + "tao_module_cognitive_log_cognitiverelaxation_answers; "
            + "DELETE FROM " + "tao_module_behavioral_log_activation_answers; "
            + "DELETE FROM " + "tao_module_acceptance_log_mindfulness_answers";

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override 
	public void onCreate(SQLiteDatabase db) {
        // The user_id column is declared INTEGER PRIMARY KEY, so in SQLite it becomes an alias for
        // the rowid.
        String CREATE_USER_MIN_TABLE = "CREATE TABLE  users("
                + " user_id INTEGER PRIMARY KEY, roles TEXT"
                + ")";
        db.execSQL(CREATE_USER_MIN_TABLE);
	}

	@Override 
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// execSQL runs only one statement, so each DROP is executed separately
		for (String statement : SQL_DELETE_ENTRIES.split(";")) {
			db.execSQL(statement.trim());
		}
		// Only users is rebuilt here; the dropped answer tables are not recreated by this class.
		onCreate(db);
	}

	@Override 
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A downgrade goes through the same drop-and-recreate path, so any version mismatch
		// rebuilds the schema.
		onUpgrade(db, oldVersion, newVersion);
	}

    /**
     * The caller passes in an open, writable database; deleting the rows keeps the tables
     * themselves.
     */
    public void clearDatabase(SQLiteDatabase db) {
        // execSQL runs only one statement, so each DELETE is executed separately
        for (String statement : SQL_DELETE_ROWS.split(";")) {
            db.execSQL(statement.trim());
        }
    }
}
