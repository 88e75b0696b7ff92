/*
 * Keeps quiz progress in a local SQLite database with three tables: the last outcome per test and
 * question, every raw test score, and one running summary row per test. Each save first reads the
 * existing row through the matching read method, then chooses between insert and update. Every
 * public method opens its own connection and closes it before returning, so the read inside a save
 * is closed before the writable connection opens. Summaries are handed back as JSONObject and
 * JSONArray values.
 */
package com.prilalix.DrivingLogin2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrilaLixDB extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "prilalix";
	
	/**
	 * Version given to SQLiteOpenHelper; onUpgrade runs when an installed database reports a lower
	 * one.
	 */
	private static final int DATABASE_VERSION = 2;
	
	private static final String PREVIOUS_QUESTION_RESULT_TABLE_NAME = "previous_question_results";
	
	private static final String PREVIOUS_QUESTION_RESULT_TESTREF_COLUMN = "testRef";
	
	private static final String PREVIOUS_QUESTION_RESULT_QUESTIONNUMBER_COLUMN = "questionNumber";
	
	private static final String PREVIOUS_QUESTION_RESULT_CORRECT_COLUMN = "correct";
	
	/**
	 * Parameterised match used by both the lookup and the update, so both pick the same row for a
	 * question; both values are bound as strings.
	 */
	private static final String PREVIOUS_QUESTION_RESULT_WHERE_CLAUSE = PREVIOUS_QUESTION_RESULT_TESTREF_COLUMN + " = ? AND " + PREVIOUS_QUESTION_RESULT_QUESTIONNUMBER_COLUMN + " = ?";
	
	/**
	 * No unique constraint covers testRef and questionNumber; savePreviousQuestionResult keeps one
	 * row per pair by updating a row that already exists.
	 */
	private static final String PREVIOUS_QUESTION_RESULT_TABLE_CREATE =
		                "CREATE TABLE " + PREVIOUS_QUESTION_RESULT_TABLE_NAME + " ( " +
		                "id INTEGER PRIMARY KEY, " +
		                PREVIOUS_QUESTION_RESULT_TESTREF_COLUMN + " VARCHAR(255) NOT NULL, " +
		                PREVIOUS_QUESTION_RESULT_QUESTIONNUMBER_COLUMN + " VARCHAR(4) NOT NULL, " +
		                PREVIOUS_QUESTION_RESULT_CORRECT_COLUMN + " INTEGER(1) NOT NULL " +
		                ");";
	
	private static final String PREVIOUS_QUESTION_RESULT_TABLE_INDEX =
		                "CREATE INDEX PQRmainIndex ON " + PREVIOUS_QUESTION_RESULT_TABLE_NAME + " ( " +
		                PREVIOUS_QUESTION_RESULT_TESTREF_COLUMN + " , " +
		                PREVIOUS_QUESTION_RESULT_QUESTIONNUMBER_COLUMN + " ) ";
	
	private static final String TEST_RESULT_TABLE_NAME = "test_results";
	
	private static final String TEST_RESULT_TESTREF_COLUMN = "testRef";
	
	private static final String TEST_RESULT_DATETAKEN_COLUMN = "dateTaken";
	
	private static final String TEST_RESULT_MAXSCORE_COLUMN = "maxScore";
	
	private static final String TEST_RESULT_SCORE_COLUMN = "score";
	
	/**
	 * report_card_entries has no id column; saveTestResult keeps one row per testRef by updating
	 * it after the first insert.
	 */
	private static final String REPORT_CARD_ENTRY_TESTREF_COLUMN = "testRef";
	
	private static final String TEST_RESULT_WHERE_CLAUSE = TEST_RESULT_TESTREF_COLUMN + " = ?";
	
	private static final String REPORT_CARD_ENTRY_WHERE_CLAUSE = REPORT_CARD_ENTRY_TESTREF_COLUMN + " = ?";
	
	/**
	 * dateTaken holds whole seconds since the epoch, as written by saveTestResult.
	 */
	private static final String TEST_RESULT_TABLE_CREATE =
		                "CREATE TABLE " + TEST_RESULT_TABLE_NAME + " ( " +
		                "id INTEGER PRIMARY KEY, " +
		                TEST_RESULT_TESTREF_COLUMN + " VARCHAR(255) NOT NULL, " +
		                TEST_RESULT_DATETAKEN_COLUMN + " INTEGER(8) NOT NULL, " +
		                TEST_RESULT_MAXSCORE_COLUMN + " INTEGER(1) NOT NULL, " +
		                TEST_RESULT_SCORE_COLUMN + " INTEGER(1) NOT NULL " +
		                ") ";
	
	private static final String TEST_RESULT_TABLE_INDEX =
		                "CREATE INDEX TRmainIndex ON " + TEST_RESULT_TABLE_NAME + " (" +
		                TEST_RESULT_TESTREF_COLUMN + " ) ";
	
	private static final String REPORT_CARD_ENTRY_TABLE_NAME = "report_card_entries";
	
	private static final String REPORT_CARD_ENTRY_NUMATTEMPTS_COLUMN = "numAttempts";
	
	private static final String REPORT_CARD_ENTRY_AVGSCORE_COLUMN = "avgScore";
	
	private static final String REPORT_CARD_ENTRY_HIGHESTSCORE_COLUMN = "highestScore";
	
	private static final String REPORT_CARD_ENTRY_LASTSCORE_COLUMN = "lastScore";
	
	private static final String REPORT_CARD_ENTRY_TABLE_CREATE =
		                "CREATE TABLE " + REPORT_CARD_ENTRY_TABLE_NAME + " (" +
		                REPORT_CARD_ENTRY_TESTREF_COLUMN + " VARCHAR(255) NOT NULL, " +
		                REPORT_CARD_ENTRY_NUMATTEMPTS_COLUMN + " INTEGER(4) NOT NULL, " +
		                REPORT_CARD_ENTRY_AVGSCORE_COLUMN + " DOUBLE NOT NULL, " +
		                REPORT_CARD_ENTRY_HIGHESTSCORE_COLUMN + " INTEGER(1) NOT NULL, " +
		                REPORT_CARD_ENTRY_LASTSCORE_COLUMN + " INTEGER(1) NOT NULL " +
		                ") ";
	
	private static final String REPORT_CARD_ENTRY_TABLE_INDEX =
		                "CREATE INDEX RCEmainIndex ON " + REPORT_CARD_ENTRY_TABLE_NAME + " (" +
		                REPORT_CARD_ENTRY_TESTREF_COLUMN + " ) ";
	
	public PrilaLixDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * A new database is built by running the upgrade path from version 0, so the creation
	 * statements live in one place.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		onUpgrade(db, 0, DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 1) {
			db.execSQL(PREVIOUS_QUESTION_RESULT_TABLE_CREATE);
			db.execSQL(PREVIOUS_QUESTION_RESULT_TABLE_INDEX);
			db.execSQL(TEST_RESULT_TABLE_CREATE);
			db.execSQL(TEST_RESULT_TABLE_INDEX);
			db.execSQL(REPORT_CARD_ENTRY_TABLE_CREATE);
			db.execSQL(REPORT_CARD_ENTRY_TABLE_INDEX);
		}
	}
	
	/**
	 * Records one answer outcome, inserting the first time a test and question pair is seen and
	 * overwriting it afterwards. The lookup runs before the writable connection is opened and
	 * closes its own connection first.
	 */
	public void savePreviousQuestionResult(String testRef, String questionNumber, boolean correct) {
		String previousResult = previousQuestionResult(testRef, questionNumber);
		
		// Assuming the DB is not already open, gain a connection with write permissions...
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues(3);
		// The boolean is stored as 1 or 0, and previousQuestionResult maps 1 back to "true".
		values.put(PREVIOUS_QUESTION_RESULT_CORRECT_COLUMN, correct);

		if (previousResult == null) {
			// There's no result for the same question yet. Store a new one...
			values.put(PREVIOUS_QUESTION_RESULT_TESTREF_COLUMN, testRef);
			values.put(PREVIOUS_QUESTION_RESULT_QUESTIONNUMBER_COLUMN, questionNumber);
		    db.insert(PREVIOUS_QUESTION_RESULT_TABLE_NAME, null, values);
		} else {
			// Save this result over the old one...
			String[] whereArgs = new String[2];
			whereArgs[0] = testRef;
			whereArgs[1] = questionNumber;
		    db.update(PREVIOUS_QUESTION_RESULT_TABLE_NAME, values, PREVIOUS_QUESTION_RESULT_WHERE_CLAUSE, whereArgs);
		}

		// Release the connection to the DB.
		db.close();
	}
	
	/**
	 * Returns "true" or "false" as a string for the stored outcome, or null when no row exists;
	 * that null is what makes savePreviousQuestionResult insert. Only the first matching row is
	 * read.
	 */
	public String previousQuestionResult(String testRef, String questionNumber) {
		// Get a read-only connection to the DB.
		SQLiteDatabase db = getReadableDatabase();
		
		String[] columns = new String[1];
		columns[0] = PREVIOUS_QUESTION_RESULT_CORRECT_COLUMN;

		String[] selectionArgs = new String[2];
		selectionArgs[0] = testRef;
		selectionArgs[1] = questionNumber;
		
	    Cursor cursor = db.query(PREVIOUS_QUESTION_RESULT_TABLE_NAME, columns, PREVIOUS_QUESTION_RESULT_WHERE_CLAUSE, selectionArgs, null, null, null);
	    
	    String result = null;
	    
	    if (cursor.getCount() > 0) {
	    	cursor.moveToFirst();
	    	int correctColumnIndex = cursor.getColumnIndex(PREVIOUS_QUESTION_RESULT_CORRECT_COLUMN);
	    	// getColumnIndex returns -1 for an absent column, which leaves the result null.
	    	if (correctColumnIndex != -1) {
	    		boolean isPreviouslyCorrect = (cursor.getInt(correctColumnIndex) == 1);
	    		result = isPreviouslyCorrect ? "true" : "false";
	    	}
	    }
	    
		// close the Cursor
	    cursor.close();
	    
		// Release the connection to the DB.
		db.close();
		
		return result;
	}
	
	/**
	 * Appends the raw score to test_results with the current time, then folds it into the test's
	 * summary row. A new row starts with this score as the average, highest and last score and one
	 * attempt; an existing row gets a running mean. If the stored entry can't be read as JSON, the
	 * raw score is still saved but the summary is not updated.
	 */
	public void saveTestResult(String testRef, int score, int maxScore) {
		// See if a ReportCardEntry already exists for this test...
		JSONObject reportCard = reportCardEntryForTest(testRef);
		
		Date dateTaken = new Date();
		
		// Get a writable connection to the DB.
		SQLiteDatabase db = getWritableDatabase();
		
		// Save the raw test result in its own table...
		ContentValues values = new ContentValues(4);
		values.put(TEST_RESULT_TESTREF_COLUMN, testRef);
		// Milliseconds divided by 1000 give whole seconds since the epoch.
		values.put(TEST_RESULT_DATETAKEN_COLUMN, dateTaken.getTime() / 1000);
		values.put(TEST_RESULT_MAXSCORE_COLUMN, maxScore);
		values.put(TEST_RESULT_SCORE_COLUMN, score);
	    db.insert(TEST_RESULT_TABLE_NAME, null, values);
		
		// Now save the ReportCardEntry in its own table...
		values = new ContentValues(5);

		if (reportCard != null) {
			try {
				double avgScore = reportCard.getDouble("avgScore");
				int highestScore = reportCard.getInt("highestScore");
				int numAttempts = reportCard.getInt("numAttempts");
				int lastScore = score;
				
				// Running mean without the old scores: for example, an average of 6.0 over 2
				// attempts plus a score of 9 gives (6.0*2+9)/3 = 7.0.
				avgScore = (avgScore * numAttempts + score) / (numAttempts + 1.0);
				Log.v("DB", "avgScore is " + avgScore);
				if (score > highestScore) highestScore = score;
				numAttempts += 1;
				
				values.put(REPORT_CARD_ENTRY_AVGSCORE_COLUMN, avgScore);
				values.put(REPORT_CARD_ENTRY_HIGHESTSCORE_COLUMN, highestScore);
				values.put(REPORT_CARD_ENTRY_LASTSCORE_COLUMN, lastScore);
				values.put(REPORT_CARD_ENTRY_NUMATTEMPTS_COLUMN, numAttempts);
				
				String[] selectionArgs = new String[1];
				selectionArgs[0] = testRef;
				
			    db.update(REPORT_CARD_ENTRY_TABLE_NAME, values, REPORT_CARD_ENTRY_WHERE_CLAUSE, selectionArgs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			values.put(REPORT_CARD_ENTRY_TESTREF_COLUMN, testRef);
			// The first integer score is stored as the average; the column is DOUBLE, so later
			// running means keep their fractions.
			values.put(REPORT_CARD_ENTRY_AVGSCORE_COLUMN, score);
			values.put(REPORT_CARD_ENTRY_HIGHESTSCORE_COLUMN, score);
			values.put(REPORT_CARD_ENTRY_LASTSCORE_COLUMN, score);
			values.put(REPORT_CARD_ENTRY_NUMATTEMPTS_COLUMN, 1);
			
		    db.insert(REPORT_CARD_ENTRY_TABLE_NAME, null, values);
		}

		// Release the connection to the DB.
		db.close();
	}
	
	/**
	 * Returns one test's summary as a JSONObject with testRef, avgScore, lastScore, highestScore,
	 * numAttempts and up to ten recent raw results. It returns null when the test has no entry or
	 * when building the object throws.
	 */
	public JSONObject reportCardEntryForTest(String testRef) {
		// Get a read-only connection to the DB.
		SQLiteDatabase db = getReadableDatabase();
		
		String[] columns = new String[4];
		columns[0] = REPORT_CARD_ENTRY_AVGSCORE_COLUMN;
		columns[1] = REPORT_CARD_ENTRY_HIGHESTSCORE_COLUMN;
		columns[2] = REPORT_CARD_ENTRY_LASTSCORE_COLUMN;
		columns[3] = REPORT_CARD_ENTRY_NUMATTEMPTS_COLUMN;

		String[] selectionArgs = new String[1];
		selectionArgs[0] = testRef;
		
	    Cursor cursor = db.query(REPORT_CARD_ENTRY_TABLE_NAME, columns, REPORT_CARD_ENTRY_WHERE_CLAUSE, selectionArgs, null, null, null);
	    
	    JSONObject result = null;
	    
	    if (cursor.getCount() > 0) {
	    	cursor.moveToFirst();
	    	int avgScoreColumnIndex = cursor.getColumnIndex(REPORT_CARD_ENTRY_AVGSCORE_COLUMN);
	    	int highestScoreColumnIndex = cursor.getColumnIndex(REPORT_CARD_ENTRY_HIGHESTSCORE_COLUMN);
	    	int lastScoreColumnIndex = cursor.getColumnIndex(REPORT_CARD_ENTRY_LASTSCORE_COLUMN);
	    	int numAttemptsColumnIndex = cursor.getColumnIndex(REPORT_CARD_ENTRY_NUMATTEMPTS_COLUMN);
	    	
	    	result = new JSONObject();
	    	try {
	    		result.put("testRef", testRef);
	    		result.put("avgScore", cursor.getDouble(avgScoreColumnIndex));
	    		result.put("lastScore", cursor.getInt(lastScoreColumnIndex));
	    		result.put("highestScore", cursor.getInt(highestScoreColumnIndex));
	    		result.put("numAttempts", cursor.getInt(numAttemptsColumnIndex));
	    		
	    		// Provide some additional data in the JSONObject for any interested pages...
	    		result.put("results", this.getPreviousTestResults(testRef));
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
	    }
	    
		// close the Cursor
	    cursor.close();
	    
		// Release the connection to the DB.
		db.close();
		
		return result;
	}
	
	/**
	 * Fetches at most ten results, the newest by id, and returns them oldest first. The query
	 * sorts by id descending with a limit of 10, and the loop walks the cursor from its last row
	 * back to its first. For example, with ids 1 to 12 stored, the array holds ids 3 to 12 in
	 * order, each as maxScore and score.
	 */
	protected JSONArray getPreviousTestResults(String testRef) {
		// Get a read-only connection to the DB.
		SQLiteDatabase db = getReadableDatabase();
		
		// Specify which data we actually want to fetch from the DB.
		String[] columns = new String[2];
		columns[0] = TEST_RESULT_MAXSCORE_COLUMN;
		columns[1] = TEST_RESULT_SCORE_COLUMN;
		
		String[] selectionArgs = new String[1];
		selectionArgs[0] = testRef;
		
		// Run the query to fetch the latest ten results, newest first.
	    Cursor cursor = db.query(TEST_RESULT_TABLE_NAME, columns, TEST_RESULT_WHERE_CLAUSE, selectionArgs, null, null, "id DESC", "10");
	    
	    // Create a JSONArray in which to store the result objects.
	    JSONArray result = new JSONArray();
	    
	    // Step through all the result rows, oldest first...
	    cursor.moveToLast();
	    // With no rows, moveToLast fails and the cursor sits before the first row, so the loop
	    // never runs and an empty array is returned.
	    while(!cursor.isBeforeFirst()) {
	    	// Populate another JSONObject with the data about this test result.
	    	int maxScoreColumnIndex = cursor.getColumnIndex(TEST_RESULT_MAXSCORE_COLUMN);
	    	int scoreColumnIndex = cursor.getColumnIndex(TEST_RESULT_SCORE_COLUMN);
	    	
			JSONObject oneResult = new JSONObject();
			try {
				oneResult.put("maxScore", cursor.getInt(maxScoreColumnIndex));
				oneResult.put("score", cursor.getInt(scoreColumnIndex));
				// Add this JSONObject to the Array of test result JSONObjects...
				result.put(oneResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Moving before the first row ends the loop.
			cursor.moveToPrevious();
	    }
	    
		// close the Cursor
	    cursor.close();
	    
		// Release the connection to the DB.
		db.close();
		
		return result;
	}
}
