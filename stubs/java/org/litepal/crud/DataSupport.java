/*
 * Replaces LitePal: the base class of the app's stored records, on Android's SQLite.
 *
 * One table per stored class (its simple name lower-cased), made on first use in the database
 * "litepal.db" of the application context that org.litepal.LitePalApplication keeps.
 * Columns are the record's non-static, non-transient fields of type int, long, short, byte,
 * boolean, float, double, String, java.util.Date or int[], each named by its field name
 * lower-cased. The field "id" (long) is the primary key. Dates are stored as epoch
 * milliseconds, booleans as 0/1 and int[] as text "a,b,c,d". Fields of other types (lists,
 * enums) and transient fields are not stored.
 * Conditions are SQL with "?" placeholders followed by their values, bound as parameters.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.litepal.LitePalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DataSupport {

    /**
     * The database name is fixed here, whereas LitePal takes it from its litepal.xml
     * configuration.
     */
    private static final String DB_NAME = "litepal.db";

    private static Context dbContext;
    private static SQLiteDatabase db;
    /** 当前数据库中已建的表 */
    private static final Set<String> tables = new HashSet<>();

    // -----------------------------------
    //              查询
    // -----------------------------------

    /** 按条件查询：conditions[0]为SQL条件，其后为参数值 */
    public static Query where(String... conditions) {
        Query query = new Query();
        query.conditions = conditions;
        return query;
    }

    /** 按排序查询全部 */
    public static Query order(String column) {
        return new Query().order(column);
    }

    public static <T extends DataSupport> List<T> findAll(Class<T> modelClass) {
        return find(modelClass, null, null, null);
    }

    /** 查询对象, 由where和order得到 */
    public static class Query {
        private String[] conditions;
        private String orderBy;
        private String limit;

        public Query order(String column) {
            orderBy = column;
            return this;
        }

        public Query limit(int value) {
            limit = String.valueOf(value);
            return this;
        }

        public <T extends DataSupport> List<T> find(Class<T> modelClass) {
            return DataSupport.find(modelClass, conditions, orderBy, limit);
        }
    }

    private static synchronized <T extends DataSupport> List<T> find(Class<T> modelClass,
            String[] conditions, String orderBy, String limit) {
        List<T> records = new ArrayList<>();
        Cursor cursor = db(modelClass).query(table(modelClass), null, selection(conditions),
                args(conditions), null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                T record = modelClass.getDeclaredConstructor().newInstance();
                for (Field field : columns(modelClass)) {
                    read(record, field, cursor, cursor.getColumnIndexOrThrow(column(field)));
                }
                records.add(record);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return records;
    }

    // -----------------------------------
    //         删除与更新（返回行数）
    // -----------------------------------

    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        return db(modelClass).delete(table(modelClass), selection(conditions), args(conditions));
    }

    public static synchronized int delete(Class<?> modelClass, long id) {
        return deleteAll(modelClass, "id = ?", Long.toString(id));
    }

    public static synchronized int update(Class<?> modelClass, ContentValues values, long id) {
        return updateAll(modelClass, values, "id = ?", Long.toString(id));
    }

    public static synchronized int updateAll(Class<?> modelClass, ContentValues values,
            String... conditions) {
        return db(modelClass).update(table(modelClass), values, selection(conditions),
                args(conditions));
    }

    public static synchronized <T extends DataSupport> void saveAll(Collection<T> collection) {
        if (collection.isEmpty()) {
            return;
        }
        SQLiteDatabase database = db(collection.iterator().next().getClass());
        database.beginTransaction();
        try {
            for (T record : collection) {
                record.save();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // -----------------------------------
    //            记录的保存
    // -----------------------------------

    /**
     * 保存记录：已存储的记录（id所指的行存在）被更新，否则插入新行并设置id
     */
    public boolean save() {
        synchronized (DataSupport.class) {
            long id = getIdValue();
            if (id > 0 && update(getClass(), values(), id) > 0) {
                return true;
            }
            id = db(getClass()).insert(table(getClass()), null, values());
            if (id == -1) {
                return false;
            }
            setIdValue(id);
            return true;
        }
    }

    /**
     * 条件找到的行都以本记录的字段更新，记录取得其中第一行的id；找不到时按save()保存。
     * 查找与写入在同一锁下完成
     */
    public boolean saveOrUpdate(String... conditions) {
        synchronized (DataSupport.class) {
            List<? extends DataSupport> found = where(conditions).find(getClass());
            if (found.isEmpty()) {
                return save();
            }
            DataSupport first = found.get(0);
            updateAll(getClass(), values(), conditions);
            setIdValue(first.getIdValue());
            return true;
        }
    }

    /**
     * 将记录的所有字段写入id所指的行，记录随之取得该id
     *
     * @return 更新的行数
     */
    public int update(long id) {
        synchronized (DataSupport.class) {
            int rows = update(getClass(), values(), id);
            if (rows > 0) {
                setIdValue(id);
            }
            return rows;
        }
    }

    /**
     * Every stored field is written, default values included, so update(id) and saveOrUpdate in
     * this stub overwrite columns with 0, false or null. LitePal's instance updates instead skip
     * fields left at their default values unless setToDefault names them.
     */
    private ContentValues values() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                String name = column(field);
                Object value = field.get(this);
                if ("id".equals(name)) {
                    continue;
                } else if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof int[]) {
                    StringBuilder text = new StringBuilder();
                    for (int i : (int[]) value) {
                        text.append(text.length() == 0 ? "" : ",").append(i);
                    }
                    values.put(name, text.toString());
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    private long getIdValue() {
        try {
            return idField(getClass()).getLong(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void setIdValue(long id) {
        try {
            idField(getClass()).setLong(this, id);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // -----------------------------------
    //          表、列与数据库
    // -----------------------------------

    /** 数据库随应用而定：新的应用（如每个测试）打开自己的数据库，并重新建表 */
    private static SQLiteDatabase db(Class<?> modelClass) {
        // Tables here are created on first use from the class's fields with CREATE TABLE IF NOT
        // EXISTS, so a table that already exists never gains new columns. LitePal instead builds
        // tables from the mapping in litepal.xml and upgrades them when the configured version
        // changes.
        Context context = LitePalApplication.getContext();
        if (db == null || dbContext != context) {
            db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            dbContext = context;
            tables.clear();
        }
        String table = table(modelClass);
        if (tables.add(table)) {
            List<String> definitions = new ArrayList<>();
            for (Field field : columns(modelClass)) {
                String name = column(field);
                Class<?> type = field.getType();
                if ("id".equals(name)) {
                    definitions.add(0, "id INTEGER PRIMARY KEY AUTOINCREMENT");
                } else if (type == String.class || type == int[].class) {
                    definitions.add("\"" + name + "\" TEXT");
                } else if (type == float.class || type == double.class) {
                    definitions.add("\"" + name + "\" REAL");
                } else {
                    definitions.add("\"" + name + "\" INTEGER");
                }
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
                    + TextUtils.join(", ", definitions) + ")");
        }
        return db;
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    private static String column(Field field) {
        return field.getName().toLowerCase(Locale.ROOT);
    }

    /** 存储的字段：非static、非transient，且为可存储的类型 */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                Class<?> type = field.getType();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || !(type.isPrimitive() && type != char.class || type == String.class
                        || type == Date.class || type == int[].class)) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Records in this stub must declare a field named id, or IllegalStateException is thrown.
     * LitePal keeps the row id in its own baseObjId and does not require such a field.
     */
    private static Field idField(Class<?> modelClass) {
        for (Field field : columns(modelClass)) {
            if ("id".equals(column(field))) {
                return field;
            }
        }
        throw new IllegalStateException(modelClass.getName() + " 缺少id字段");
    }

    /** 将游标当前行的一列读入字段 */
    private static void read(Object record, Field field, Cursor cursor, int index)
            throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) {
                field.set(record, null);
            }
        } else if (type == int.class) {
            field.setInt(record, cursor.getInt(index));
        } else if (type == long.class) {
            field.setLong(record, cursor.getLong(index));
        } else if (type == short.class) {
            field.setShort(record, cursor.getShort(index));
        } else if (type == byte.class) {
            field.setByte(record, (byte) cursor.getInt(index));
        } else if (type == boolean.class) {
            field.setBoolean(record, cursor.getInt(index) != 0);
        } else if (type == float.class) {
            field.setFloat(record, cursor.getFloat(index));
        } else if (type == double.class) {
            field.setDouble(record, cursor.getDouble(index));
        } else if (type == String.class) {
            field.set(record, cursor.getString(index));
        } else if (type == Date.class) {
            field.set(record, new Date(cursor.getLong(index)));
        } else {
            String text = cursor.getString(index);
            String[] parts = text.isEmpty() ? new String[0] : text.split(",");
            int[] values = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Integer.parseInt(parts[i]);
            }
            field.set(record, values);
        }
    }

    private static String selection(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2
                ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
