/*
 * A contract for a log answer that is drafted in a temp table, restored from it and saved
 * permanently.
 */
package org.lantetor.taomobile.models;

import java.util.ArrayList;

public interface LogInterface {

    void insertToTempDB();

    void insertToPermanentDB();

    boolean hasTempTable();

    ArrayList<String> getColValues();

    long getTimestampDB();

    int[] getResources();

    String[] getQuestions();

    void setTimestamp(long timestamp);

    void loadParams();
}
