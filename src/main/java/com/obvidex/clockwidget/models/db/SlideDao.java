/*
 * Maps Slide objects to rows of the SLIDE table for greenDAO. Static helpers create and drop the
 * table, bindValues fills insert and update statements, readKey and readEntity build objects from
 * a cursor, and updateKeyAfterInsert writes the new row id back. Column positions are fixed in
 * four places: the Properties ordinals, the SQL column order, the bind slots (ordinal + 1) and the
 * cursor offsets. All four must agree, so a new column has to go in at the same place in each.
 * image64 has no column, so it is never stored.
 */
package com.obvidex.clockwidget.models.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SLIDE" (greenDAO 3.2.2). Column INDEX is an SQL keyword, so every name is quoted.
 */
public class SlideDao extends AbstractDao<Slide, Long> {

	public static final String TABLENAME = "SLIDE";

	/**
	 * Properties of entity Slide.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * The id maps to column _id, the primary key; an entity whose id is null gets one assigned
		 * by SQLite on insert.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Image = new Property(1, String.class, "image", false, "IMAGE");
		public final static Property User = new Property(2, String.class, "user", false, "USER");
		public final static Property Filename = new Property(3, String.class, "filename", false, "FILENAME");
		public final static Property Index = new Property(4, int.class, "index", false, "INDEX");
		public final static Property Large = new Property(5, boolean.class, "large", false, "LARGE");
		public final static Property Width = new Property(6, int.class, "width", false, "WIDTH");
		public final static Property Height = new Property(7, int.class, "height", false, "HEIGHT");
	}

	public SlideDao(DaoConfig config) {
		super(config);
	}

	public SlideDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(Database db, boolean ifNotExists) {
		// With ifNotExists, creating a table that already exists does nothing instead of raising
		// an SQL error.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// Only id and the three strings may be NULL; the ints and the boolean are NOT NULL, which
		// is why bindValues binds them unconditionally.
		db.execSQL("CREATE TABLE " + constraint + "\"SLIDE\" (" +
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"\"IMAGE\" TEXT," + // 1: image
				"\"USER\" TEXT," + // 2: user
				"\"FILENAME\" TEXT," + // 3: filename
				"\"INDEX\" INTEGER NOT NULL ," + // 4: index
				"\"LARGE\" INTEGER NOT NULL ," + // 5: large
				"\"WIDTH\" INTEGER NOT NULL ," + // 6: width
				"\"HEIGHT\" INTEGER NOT NULL );"); // 7: height
	}

	/** Drops the underlying database table. */
	public static void dropTable(Database db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SLIDE\"";
		db.execSQL(sql);
	}

	@Override
	protected final void bindValues(DatabaseStatement stmt, Slide entity) {
		// Statements are reused, so clearing comes first: a null string skips its bind and must
		// leave that slot NULL, not holding the previous entity's value.
		stmt.clearBindings();

		Long id = entity.getId();
		// A null id stays unbound, so the insert lets SQLite choose the key.
		if (id != null) {
			stmt.bindLong(1, id);
		}

		String image = entity.getImage();
		if (image != null) {
			stmt.bindString(2, image);
		}

		String user = entity.getUser();
		if (user != null) {
			stmt.bindString(3, user);
		}

		String filename = entity.getFilename();
		if (filename != null) {
			stmt.bindString(4, filename);
		}
		stmt.bindLong(5, entity.getIndex());
		// The boolean is stored as 1 or 0; readEntity treats any non-zero value as true.
		stmt.bindLong(6, entity.getLarge() ? 1L : 0L);
		stmt.bindLong(7, entity.getWidth());
		stmt.bindLong(8, entity.getHeight());
	}

	@Override
	protected final void bindValues(SQLiteStatement stmt, Slide entity) {
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		String image = entity.getImage();
		if (image != null) {
			stmt.bindString(2, image);
		}

		String user = entity.getUser();
		if (user != null) {
			stmt.bindString(3, user);
		}

		String filename = entity.getFilename();
		if (filename != null) {
			stmt.bindString(4, filename);
		}
		stmt.bindLong(5, entity.getIndex());
		stmt.bindLong(6, entity.getLarge() ? 1L : 0L);
		stmt.bindLong(7, entity.getWidth());
		stmt.bindLong(8, entity.getHeight());
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// offset is where this entity's columns start in the cursor; with offset 0 the key is read
		// from column 0, _id.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public Slide readEntity(Cursor cursor, int offset) {
		Slide entity = new Slide( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
				cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // image
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // user
				cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // filename
				cursor.getInt(offset + 4), // index
				cursor.getShort(offset + 5) != 0, // large
				cursor.getInt(offset + 6), // width
				cursor.getInt(offset + 7) // height
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, Slide entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setImage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setUser(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setFilename(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setIndex(cursor.getInt(offset + 4));
		entity.setLarge(cursor.getShort(offset + 5) != 0);
		entity.setWidth(cursor.getInt(offset + 6));
		entity.setHeight(cursor.getInt(offset + 7));
	}

	@Override
	protected final Long updateKeyAfterInsert(Slide entity, long rowId) {
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(Slide entity) {
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	public boolean hasKey(Slide entity) {
		// An entity without an id counts as not yet inserted.
		return entity.getId() != null;
	}

	@Override
	protected final boolean isEntityUpdateable() {
		return true;
	}

}
