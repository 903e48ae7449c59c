/*
 * Keeps a local SQLite store of devices, their version records, their per-parameter configuration
 * rows and a separate list of saved favorites, created and migrated through an anonymous
 * SQLiteOpenHelper. open() must run before any other method, because every insert, update, delete
 * and query goes through the mDb handle it sets, and close() releases that handle. Every write
 * runs in its own transaction that is marked successful only when the statement does not throw
 * SQLiteException, so a failing write is rolled back without notice to the caller. Queries hand
 * back Cursors for the caller to close, or null when the query throws. Version and configuration
 * rows refer to a device by storing the device _id in their text dvc_id column.
 */
package mc.demo.apps.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Calendar;

import mc.demo.apps.remconfig.classes.RemConfigUtils;

public class RemConfigDataBase {

	private static final String DB_NAME = "remConfigDb.db";
	/**
	 * Raising this number makes the helper call onUpgrade on existing files, so each new schema
	 * change needs a matching step there.
	 */
	private static final int DB_VERSION = 3;

    Context mContext;
	/**
	 * Owns the database file; mDb stays null until open() asks this helper for a writable
	 * database.
	 */
	SQLiteOpenHelper mDBHelper;
    SQLiteDatabase mDb;

    public RemConfigDataBase(Context ctx) {
        mContext = ctx;
		mDBHelper = new SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Fresh installs already get dvc_class_name from onCreate, so only files older
				// than version 3 need the column. Because the check is "< 3", a later upgrade from
				// 3 to 4 skips this step instead of adding the column twice.
				if(oldVersion < 3){
					db.execSQL("ALTER TABLE DEVICES ADD dvc_class_name TEXT NULL");
				}
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
                // IF NOT EXISTS lets onCreate run against a file that already holds some tables
                // without failing.
                String CREATE_DEVICES_TABLE
                        = "CREATE TABLE IF NOT EXISTS \"DEVICES\" ("
                        + " \"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + " \"dvc_name\" TEXT NOT NULL, "
                        + " \"dvc_phonenumber\" TEXT NULL, "
                        + " \"dvc_apn\" TEXT NULL, "
                        + " \"dvc_securitypassword\" TEXT NULL, "
                        + " \"dvc_last_contact_date\" TEXT NULL, "
						+ " \"dvc_class_name\" TEXT NULL "
                        + ")";
				db.execSQL(CREATE_DEVICES_TABLE);
                // dvc_id is TEXT while DEVICES._id is INTEGER, and the join and deletes compare
                // them directly. dvcvrs_configuration_sent starts as true for any row inserted
                // without that column.
                String CREATE_DEVICEVERSIONS_TABLE
                        = "CREATE TABLE IF NOT EXISTS \"DEVICEVERSIONS\" ("
                        + " \"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + " \"dvc_id\" TEXT NOT NULL, "
                        + " \"dvcvrs_configuration_version\" TEXT NOT NULL, "
                        + " \"dvcvrs_firmware_version\" TEXT NULL, "
                        + " \"dvcvrs_boot_version\" TEXT NULL, "
                        + " \"dvcvrs_identification\" TEXT NULL, "
                        + " \"dvcvrs_serial_number\" TEXT NULL,"
                        + " \"dvcvrs_configuration_sent\" BOOL NULL DEFAULT true "
                        + ")";
				db.execSQL(CREATE_DEVICEVERSIONS_TABLE);
                // One row per parameter of one device; dvccfn_group_id lets the UI page parameters
                // by group.
                String CREATE_DEVICECONFIGURATIONS_TABLE
                        = "CREATE TABLE IF NOT EXISTS \"DEVICECONFIGURATIONS\" ("
                        + " \"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + " \"dvc_id\" TEXT NOT NULL, "
                        + " \"dvccfn_param_id\" TEXT NOT NULL, "
                        + " \"dvccfn_group_id\" TEXT NOT NULL, "
                        + " \"dvccfn_description\" TEXT NOT NULL, "
                        + " \"dvccfn_value\" TEXT NULL, "
                        + " \"dvccfn_max\" TEXT NULL, "
                        + " \"dvccfn_min\" TEXT NULL, "
                        + " \"dvccfn_maxlength\" TEXT NULL "
                        + ")";
				db.execSQL(CREATE_DEVICECONFIGURATIONS_TABLE);
				// Favorites carry no dvc_id, so they are shared across all devices.
				String CREATE_FAVORITES_TABLE
						= "CREATE TABLE IF NOT EXISTS \"FAVORITES\" ("
						+ " \"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ " \"fvt_param_id\" TEXT NOT NULL, "
						+ " \"fvt_description\" TEXT NOT NULL, "
						+ " \"fvt_value\" TEXT NOT NULL "
						+ ")";
				db.execSQL(CREATE_FAVORITES_TABLE);
			}
		};
    }

    /**
     * Only name, phone number, APN and password are written. _id comes from AUTOINCREMENT, and the
     * last contact date and class name stay NULL until updateLastContactDate or updateClassName
     * sets them. The new row id returned by insert is dropped.
     */
    public void insertADevice(DeviceMetaData dmd) {

        mDb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(DeviceMetaData.NAME, dmd.getName());
            values.put(DeviceMetaData.PHONENUMBER, dmd.getPhoneNumber());
            values.put(DeviceMetaData.APN, dmd.getApn());
            values.put(DeviceMetaData.SECURITY_PASSWORD, dmd.getSecurityPassword());
            mDb.insert(DeviceMetaData.TABLE_NAME, null, values);
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
        } finally {
            mDb.endTransaction();
        }
    }

	/**
	 * Matches on both parameter id and description, so every duplicate row with that pair is
	 * removed together.
	 */
	public void deleteAFavorite(FavoriteMetaData favmd) {

		mDb.beginTransaction();
		try {
			mDb.delete(FavoriteMetaData.TABLE_NAME, "fvt_param_id=? and fvt_description=?", new String[]{favmd.getParamid(), favmd.getDescription()});
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			mDb.endTransaction();
		}
	}

    /**
     * id is passed as a text bind argument. A missing id deletes nothing and raises no error.
     */
    public void deleteAFavoriteById(String id) {

        mDb.beginTransaction();
        try {
            mDb.delete(FavoriteMetaData.TABLE_NAME, "_id=?", new String[]{id});
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
        } finally {
            mDb.endTransaction();
        }
    }

	/**
	 * No duplicate check is made, so inserting the same favorite twice stores two rows.
	 * fetchFavorites hides this with DISTINCT.
	 */
	public void insertAFavorite(FavoriteMetaData favmd) {

		mDb.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(FavoriteMetaData.DESCRIPTION, favmd.getDescription());
			values.put(FavoriteMetaData.PARAMID, favmd.getParamid());
			values.put(FavoriteMetaData.VALUE, favmd.getValue());
			mDb.insert(FavoriteMetaData.TABLE_NAME, null, values);
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			mDb.endTransaction();
		}
	}

	public void updateLastContactDate(String dvcid) {

		// The timestamp is taken and formatted before the transaction opens, so the stored value
		// is the moment of the call. An unknown dvcid updates zero rows silently.
		Calendar c = Calendar.getInstance();
		String lastContactDate = RemConfigUtils.formatCalendarDateToString(c);
		mDb.beginTransaction();
		ContentValues values = new ContentValues();
		values.put(DeviceMetaData.LAST_CONTACT_DATE, lastContactDate);
		try {
			mDb.update(DeviceMetaData.TABLE_NAME, values, "_id=?", new String[]{dvcid});
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Writes only dvc_class_name and leaves every other device column unchanged.
	 */
	public void updateClassName(String dvcid, String className) {

		mDb.beginTransaction();
		ContentValues values = new ContentValues();
		values.put(DeviceMetaData.CLASS_NAME, className);
		try {
			mDb.update(DeviceMetaData.TABLE_NAME, values, "_id=?", new String[]{dvcid});
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			mDb.endTransaction();
		}
	}

    /**
     * SENT is never put here, so each new version row takes the column default of true.
     */
    public void insertADeviceVersion(DeviceVersionMetaData dvmd) {

        mDb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(DeviceVersionMetaData.BOOT_VERSION, dvmd.getBootVersion());
            values.put(DeviceVersionMetaData.CONFIGURATION_VERSION, dvmd.getConfigurationVersion());
            values.put(DeviceVersionMetaData.FIRMWARE_VERSION, dvmd.getFirmwareVersion());
            values.put(DeviceVersionMetaData.IDENTIFICATION, dvmd.getIdentification());
            values.put(DeviceVersionMetaData.SERIAL_NUMBER, dvmd.getSerialNumber());
            values.put(DeviceVersionMetaData.DVCID, dvmd.getDvcid());
            mDb.insert(DeviceVersionMetaData.TABLE_NAME, null, values);
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Min, max and max length are stored as given so the editing screen can check user input
     * against them later.
     */
    public void insertADeviceConfiguration(DeviceConfigurationMetaData ccmd) {
        mDb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(DeviceConfigurationMetaData.DVCID, ccmd.getDvcid());
            values.put(DeviceConfigurationMetaData.PARAMID, ccmd.getParamid());
            values.put(DeviceConfigurationMetaData.GROUP, ccmd.getGroupid());
            values.put(DeviceConfigurationMetaData.DESCRIPTION, ccmd.getDescription());
            values.put(DeviceConfigurationMetaData.VALUE, ccmd.getValue());
            values.put(DeviceConfigurationMetaData.MAX, ccmd.getMax());
            values.put(DeviceConfigurationMetaData.MIN, ccmd.getMin());
            values.put(DeviceConfigurationMetaData.MAXLENGTH, ccmd.getMaxlength());
            mDb.insert(DeviceConfigurationMetaData.TABLE_NAME, null, values);
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric id, and nothing here
     * catches it.
     */
    public void updateADevice(DeviceMetaData dmd) {

        // An id of -1 marks a device that is not stored yet
        if(Integer.parseInt(dmd.getID())==-1) {
			// The insert assigns a fresh AUTOINCREMENT id rather than storing -1.
			insertADevice(dmd);
			return;
		}

		mDb.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(DeviceMetaData.NAME, dmd.getName());
			values.put(DeviceMetaData.PHONENUMBER, dmd.getPhoneNumber());
			values.put(DeviceMetaData.APN, dmd.getApn());
			values.put(DeviceMetaData.SECURITY_PASSWORD, dmd.getSecurityPassword());
			// The inner catch sits inside the outer try, so endTransaction in the finally still
			// runs and rolls back when the update fails.
			try {
				mDb.update(DeviceMetaData.TABLE_NAME, values, "_id=?", new String[]{dmd.getID()});
				mDb.setTransactionSuccessful();
			} catch (SQLiteException e) {
			}
		} finally {
			mDb.endTransaction();
		}
    }

    /**
     * Only the value column changes, and the row is found by its own _id, not by the device id.
     */
    public void updateADeviceConfiguration(DeviceConfigurationMetaData ccmd) {
        mDb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(DeviceConfigurationMetaData.VALUE, ccmd.getValue());
            try {
                mDb.update(DeviceConfigurationMetaData.TABLE_NAME, values, "_id=?", new String[]{ccmd.getId()});
                mDb.setTransactionSuccessful();
            } catch (SQLiteException e) {
            }
        } finally {
            mDb.endTransaction();
        }
    }

	/**
	 * Sets the sent flag on every version row whose dvc_id matches, not just the newest one.
	 */
	public void changeADeviceConfigurationState(String dvcid,boolean state) {
		mDb.beginTransaction();
		ContentValues values = new ContentValues();
		values.put(DeviceVersionMetaData.SENT, state);
		try {
			mDb.update(DeviceVersionMetaData.TABLE_NAME, values, "dvc_id=?", new String[]{dvcid});
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			mDb.endTransaction();
		}
	}

    /**
     * Configuration rows and the device row are deleted in one transaction, so either both go or
     * neither does. Version rows are removed separately through deleteADeviceVersion.
     */
    public void deleteADevice(String dvcid) {
        String whereClauseConfiguration = "dvc_id=?";
        String whereClauseDevice = "_id=?";
		mDb.beginTransaction();
		try {
			mDb.delete(DeviceConfigurationMetaData.TABLE_NAME, whereClauseConfiguration, new String[]{dvcid});
			mDb.delete(DeviceMetaData.TABLE_NAME, whereClauseDevice, new String[]{dvcid});
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			mDb.endTransaction();
		}
    }

    public void deleteADeviceConfiguration(String dvcid) {
		mDb.beginTransaction();
		try {
			mDb.delete(DeviceConfigurationMetaData.TABLE_NAME, "dvc_id=?", new String[]{dvcid});
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			mDb.endTransaction();
		}
    }

    public void deleteADeviceVersion(String dvcid) {
		mDb.beginTransaction();
		try {
			mDb.delete(DeviceVersionMetaData.TABLE_NAME, "dvc_id=?", new String[]{dvcid});
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
		} finally {
			mDb.endTransaction();
		}
    }

    /**
     * Applies no where clause or ordering, so all devices come back in SQLite's own order.
     */
    public Cursor fetchDevices() {
        try {
            Cursor c = mDb.query(DeviceMetaData.TABLE_NAME, DeviceMetaData.COLUMNS, null, null,
                    null, null,  null);
            return c;
        } catch (SQLiteException e) {
            return null;
        }
    }

    /**
     * The LEFT OUTER JOIN keeps devices that have no version row, with NULL in the version
     * columns. A device with two version rows appears twice. Null projection returns all columns
     * of both tables, sorted by device name.
     */
    public Cursor fetchDevicesWithVersions() {
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String orderBy = DeviceMetaData.NAME+" ASC";
			queryBuilder.setTables(DeviceMetaData.TABLE_NAME + " LEFT OUTER JOIN " + DeviceVersionMetaData.TABLE_NAME + " ON " +DeviceMetaData.TABLE_NAME+"."+DeviceMetaData.ID+" = "+DeviceVersionMetaData.TABLE_NAME+"."+DeviceVersionMetaData.DVCID);
			Cursor cx = queryBuilder.query(mDb,	null,null, null, null, null, orderBy);
            return cx;
        } catch (SQLiteException e) {
        }
        return null;
    }

    /**
     * The filter is wrapped in % on both sides for a substring match. For example, "12" becomes
     * "%12%" and matches phone "+3912345". Any % or _ typed by the user also acts as a wildcard.
     * Unlike fetchDevicesWithVersions, the result is not sorted.
     */
    private Cursor fetchDevicesWithFilter(String filter) {
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(DeviceMetaData.TABLE_NAME + " LEFT OUTER JOIN " + DeviceVersionMetaData.TABLE_NAME + " ON " +DeviceMetaData.TABLE_NAME+"."+DeviceMetaData.ID+" = "+DeviceVersionMetaData.TABLE_NAME+"."+DeviceVersionMetaData.DVCID);
            String selection = "dvc_name like ? or dvc_phonenumber like ?" ;
            Cursor cx = queryBuilder.query(mDb, null, selection, new String[]{'%' + filter + '%', '%' + filter + '%'}, null,null, null);
            return cx;
        } catch (SQLiteException e) {
        }
        return null;
    }

    /**
     * A null or empty filter falls back to the full sorted list. Otherwise it searches name and
     * phone number.
     */
    public Cursor filterDevices(String filter) {
        Cursor c = null;
        try {
            if (filter != null && filter.length() != 0) {
                c = fetchDevicesWithFilter(filter);
            } else {
                c = fetchDevicesWithVersions();
            }
        } catch (SQLException e) {
        }
        return c;
    }

    /**
     * Returns every version row stored for the device; the caller decides which one applies.
     */
    public Cursor fetchDeviceVersion(String pdvcid) {
        try {
            Cursor c = mDb.query(DeviceVersionMetaData.TABLE_NAME, DeviceVersionMetaData.COLUMNS, "dvc_id=?", new String[]{pdvcid}, null, null, null, null);
            return c;
        } catch (SQLiteException e) {
            return null;
        }
    }

	/**
	 * Grouping on the group column gives one row per distinct group id of the device.
	 */
	public Cursor fetchDeviceConfigurationGroups(String pdvcid) {
		try {
			Cursor c = mDb.query(DeviceConfigurationMetaData.TABLE_NAME, new String[]{DeviceConfigurationMetaData.GROUP}, "dvc_id=?", new String[]{pdvcid}, DeviceConfigurationMetaData.GROUP,null, null, null);
			return c;
		} catch (SQLiteException e) {
			return null;
		}
	}

	/**
	 * Narrows the device's configuration rows to a single group, for example to fill one page of a
	 * grouped editor.
	 */
	public Cursor fetchADeviceConfigurationByGroup(String pdvcid,String pgroupid) {
		try {
			Cursor c = mDb.query(DeviceConfigurationMetaData.TABLE_NAME, DeviceConfigurationMetaData.COLUMNS, "dvc_id=? AND dvccfn_group_id=?", new String[]{pdvcid,pgroupid}, null, null, null, null);
			return c;
		} catch (SQLiteException e) {
			return null;
		}
	}

    /**
     * Returns all parameters of the device without ordering.
     */
    public Cursor fetchADeviceConfiguration(String pdvcid) {
        try {
            Cursor c = mDb.query(DeviceConfigurationMetaData.TABLE_NAME, DeviceConfigurationMetaData.COLUMNS, "dvc_id=?", new String[]{pdvcid}, null, null, null, null);
            return c;
        } catch (SQLiteException e) {
            return null;
        }
    }

	/**
	 * Returns full favorite rows, all of which share the given parameter id.
	 */
	public Cursor fetchFavoritesByParamId(String paramid) {

		try {
			Cursor c = mDb.query(FavoriteMetaData.TABLE_NAME, FavoriteMetaData.COLUMNS, "fvt_param_id=?", new String[]{paramid}, null, null, null, null);
			return c;
		} catch (SQLException e) {
		}
		return null;
	}

	/**
	 * Returns only distinct descriptions, so favorites stored under several parameters with one
	 * description collapse into a single row.
	 */
	public Cursor fetchFavorites() {

		try {
			String query = "SELECT DISTINCT " + FavoriteMetaData.DESCRIPTION + " as "+FavoriteMetaData.DESCRIPTION+" FROM " + FavoriteMetaData.TABLE_NAME;
			Cursor c = mDb.rawQuery(query, null);
			if (c != null) {
				// The cursor is already on its first row when returned, so a caller must read the
				// current row before calling moveToNext or it will skip that row.
				c.moveToFirst();
			}
			return c;
		} catch (SQLException e) {
			return null;
		}
	}

    public void open() {
        // The first call creates or upgrades the file through onCreate or onUpgrade, and that call
        // can throw if the database cannot be opened.
        mDb = mDBHelper.getWritableDatabase();
    }

    public void close() {
        // Only the database handle is closed. The helper stays, so open() can be called again
        // later.
        mDb.close();
    }

}
