/*
 * Opens the SQLite database through OrmLite and creates the tables for CMUser, AdminMessage and
 * CMMessage on first open. When the schema version rises, it drops all three tables and creates
 * them again. Callers then read and write through one DAO per entity class: users are keyed by
 * String, and both message kinds by Integer.
 */
package com.soldenor.mlplayer.hudong.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.soldenor.mlplayer.hudong.AdminMessage;
import com.soldenor.mlplayer.hudong.CMMessage;
import com.soldenor.mlplayer.hudong.CMUser;

import java.sql.SQLException;

/**
 * 互动数据库: the chat users, the chat messages and the group admin messages.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "hudong.db";
	/**
	 * Raising this number makes onUpgrade run on the next open, which throws away every stored
	 * row.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// A failed creation is only logged and not rethrown, so opening the database does not fail
		// here.
		try {
			TableUtils.createTableIfNotExists(connectionSource, CMUser.class);
			TableUtils.createTableIfNotExists(connectionSource, AdminMessage.class);
			TableUtils.createTableIfNotExists(connectionSource, CMMessage.class);
		} catch (SQLException e) {
			Log.e(TAG, "create tables", e);
		}
	}

	/**
	 * Version 1 is the only schema, so an upgrade rebuilds the tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Messages are dropped first and users last. The true flag ignores errors, so a
			// missing table doesn't stop the other drops.
			TableUtils.dropTable(connectionSource, CMMessage.class, true);
			TableUtils.dropTable(connectionSource, AdminMessage.class, true);
			TableUtils.dropTable(connectionSource, CMUser.class, true);
		} catch (SQLException e) {
			Log.e(TAG, "drop tables", e);
		}
		// Runs even after a logged drop failure; createTableIfNotExists leaves any table that
		// survived as it is.
		onCreate(database, connectionSource);
	}

	public Dao<CMUser, String> getUserDao() throws SQLException {
		// OrmLite caches DAOs, so repeated calls give back the same DAO for the class.
		return getDao(CMUser.class);
	}

	public Dao<AdminMessage, Integer> getAdminMessageDao() throws SQLException {
		return getDao(AdminMessage.class);
	}

	public Dao<CMMessage, Integer> getMessageDao() throws SQLException {
		return getDao(CMMessage.class);
	}
}
