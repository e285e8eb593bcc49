/*
 * Maps annotated fields of an object to ContentValues and JSON, and fills them back from a Cursor,
 * by reflection driven by the annotation type a subclass gives as its type argument.
 * toContentValues and toJson both run buildValues, which walks the object's declared fields and
 * writes each through one ValueCollector into both targets. fillObject walks the same fields in
 * the other direction. Subclasses decide per annotation the column name and, on the write path
 * only, whether a field is skipped.
 */
package com.jalvatia.report;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONObject;

public abstract class AnnotationParser<T extends Annotation> {

	public ContentValues toContentValues(Object object) {

		ValueCollector collector = buildValues(object);

		return collector.values;

	}

	public JSONObject toJson(Object o) {

		ValueCollector collector = buildValues(o);

		return collector.json;
	}

	private ValueCollector buildValues(Object object) {

		ValueCollector collector = new ValueCollector(this, new JSONObject(), new ContentValues());

		// A null object yields empty JSON and ContentValues instead of failing.
		if (object != null) {

			// getDeclaredFields covers only fields declared on the runtime class itself, not
			// inherited ones.
			Field[] fields = object.getClass().getDeclaredFields();

			for (Field field : fields) {

				putField(object, field, collector, getAnnotationClass());
			}
		}

		return collector;
	}

	public void fillObject(Cursor cursor, Object object) {

		Field[] fields = object.getClass().getDeclaredFields();

		for (Field field : fields) {

			fillField(cursor, object, field, getAnnotationClass());

		}

	}

	@SuppressWarnings("unchecked")
	private Class<T> getAnnotationClass() {

		// Works only when the runtime class directly extends AnnotationParser with a concrete
		// argument, e.g. class P extends AnnotationParser<Column> gives Column.class; otherwise
		// the cast to ParameterizedType fails.
		Type superclass = getClass().getGenericSuperclass();

		ParameterizedType type = (ParameterizedType)superclass;

		return (Class<T>)type.getActualTypeArguments()[0];

	}

	protected abstract boolean isIgnored(T annotation);

	protected abstract String getColumnName(T annotation, Field field);

	private void putField(Object object, Field field, ValueCollector collector, Class<T> clazz) {

		field.setAccessible(true);
		Class<?> type = field.getType();
		final T columnAnnotation = field.getAnnotation(clazz);
		if (columnAnnotation == null || isIgnored(columnAnnotation)) {
			return;
		}

		try {
			String name = getColumnName(columnAnnotation, field);
			// int, long, short, double and their boxes are stored as numbers, with int widened to
			// long; a null box is skipped but a null String is written. Other types such as
			// boolean or float are ignored, and any reflection error drops that field silently.
			if (type == String.class) {
				collector.putString(name, (String) field.get(object));
			} else if (type == int.class) {
				collector.putLong(name, field.getInt(object));
			} else if (type == Integer.class) {
				Integer val = (Integer) field.get(object);
				if (val != null) {
					collector.putLong(name, val);
				}
			} else if (type == long.class) {
				collector.putLong(name, field.getLong(object));
			} else if (type == Long.class) {
				Long val = (Long) field.get(object);
				if (val != null) {
					collector.putLong(name, val);
				}
			} else if (type == double.class) {
				collector.putDouble(name, field.getDouble(object));
			} else if (type == Double.class) {
				Double val = (Double) field.get(object);
				if (val != null) {
					collector.putDouble(name, val);
				}
			} else if (type == short.class) {
				collector.putShort(name, field.getShort(object));
			} else if (type == Short.class) {
				Short val = (Short) field.get(object);
				if (val != null) {
					collector.putShort(name, val);
				}
			}

		} catch (Exception e) {

		}

	}

	protected void fillField(Cursor cursor, Object object, Field field, Class<T> clazz) {

		field.setAccessible(true);
		Class<?> type = field.getType();
		final T columnAnnotation = field.getAnnotation(clazz);
		// Unlike putField, isIgnored is not checked here, so ignored fields are still filled;
		// double fields are not read back.
		if (columnAnnotation == null) {
			return;
		}

		try {
			String name = getColumnName(columnAnnotation, field);
			if (type == int.class || type == Integer.class) {
				field.set(object, getInt(cursor, name));
			} else if (type == String.class) {
				field.set(object, getString(cursor, name));
			} else if (type == long.class || type == Long.class) {
				field.set(object, getLong(cursor, name));
			} else if (type == short.class || type == Short.class) {
				field.set(object, getShort(cursor, name));
			}
		} catch (Exception e) {
			Log.e("AnnotationParse", e.getMessage(), e);
		}

	}

	protected final long getLong(Cursor cursor, String column) {
		return cursor.getLong(cursor.getColumnIndex(column));
	}

	protected final String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndex(column));
	}

	protected final int getInt(Cursor cursor, String column) {
		return cursor.getInt(cursor.getColumnIndex(column));
	}

	protected final short getShort(Cursor cursor, String column) {
		return cursor.getShort(cursor.getColumnIndex(column));
	}

}
