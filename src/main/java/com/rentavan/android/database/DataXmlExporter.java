/*
 * Dumps a whole SQLite database into a single XML file for inspection or backup. export opens the
 * file, lists the tables from sqlite_master and has exportTable write each one through the same
 * XmlSerializer; the file stream is closed even when writing fails.
 */
package com.rentavan.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every table of a database, row by row, to an XML file beside the database file.
 */
public class DataXmlExporter {

    private final SQLiteDatabase db;

    public DataXmlExporter(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Writes &lt;database name="dbName"&gt; with one &lt;table&gt; per table, one &lt;row&gt; per
     * row and one &lt;col name=".."&gt; per column to fileName.xml.
     */
    public void export(String dbName, String fileName) throws IOException {
        // The output goes into the directory that holds the database file, and ".xml" is added to
        // fileName; for example, fileName "dump" gives dump.xml there.
        File file = new File(new File(db.getPath()).getParentFile(), fileName + ".xml");
        OutputStream out = new FileOutputStream(file);
        try {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.startTag(null, "database").attribute(null, "name", dbName);
            // sqlite_master lists every table, including SQLite's own internal ones such as
            // android_metadata, so those are exported as well.
            Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] {"table"});
            while (tables.moveToNext()) {
                exportTable(xml, tables.getString(0));
            }
            tables.close();
            xml.endTag(null, "database");
            xml.endDocument();
        } finally {
            out.close();
        }
    }

    private void exportTable(XmlSerializer xml, String tableName) throws IOException {
        xml.startTag(null, "table").attribute(null, "name", tableName);
        // Queries all columns and all rows with no filter or order, so rows come out in whatever
        // order SQLite returns them.
        Cursor rows = db.query(tableName, null, null, null, null, null, null);
        while (rows.moveToNext()) {
            xml.startTag(null, "row");
            for (int i = 0; i < rows.getColumnCount(); i++) {
                xml.startTag(null, "col").attribute(null, "name", rows.getColumnName(i));
                String value = rows.getString(i);
                // A NULL column still gets its col element, only an empty one, so NULL and an
                // empty string look the same in the file.
                if (value != null) {
                    xml.text(value);
                }
                xml.endTag(null, "col");
            }
            xml.endTag(null, "row");
        }
        rows.close();
        xml.endTag(null, "table");
    }
}
